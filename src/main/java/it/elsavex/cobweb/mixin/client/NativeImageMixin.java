package it.elsavex.cobweb.mixin.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.nio.channels.WritableByteChannel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * {@link Invoker Invoker} mixin exposing internal methods of Minecraft's {@link NativeImage}.
 */
@Mixin(NativeImage.class)
public interface NativeImageMixin {
    /**
     * Throws an exception if the image is no longer allocated.
     */
    @Invoker("checkAllocated")
    void invokeCheckAllocated();

    /**
     * Writes the pixels of the {@link NativeImage} as PNG data to the given channel.
     *
     * @param channel The channel to write the PNG data to.
     * @return {@code true} if the {@link NativeImage} was written successfully.
     * @see NativeImage#writeToChannel
     */
    @Invoker("writeToChannel")
    boolean invokeWriteToChannel(WritableByteChannel channel) throws IOException;
}
