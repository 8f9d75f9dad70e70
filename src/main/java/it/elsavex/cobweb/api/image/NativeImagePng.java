/*
 * Writes a NativeImage's encoded bytes to an output stream through mixin invokers. It first checks
 * that the image's native buffer is still allocated, then writes through a channel wrapping the
 * stream, and turns a false result into an IOException. The stream is not closed here.
 */
package it.elsavex.cobweb.api.image;

import com.mojang.blaze3d.platform.NativeImage;

import it.elsavex.cobweb.mixin.client.NativeImageMixin;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.Channels;

import org.jetbrains.annotations.ApiStatus;

@ApiStatus.Internal
public final class NativeImagePng {
    private NativeImagePng() {
    }

    public static void write(NativeImage image, OutputStream stream) throws IOException {
        NativeImageMixin nativeImage = (NativeImageMixin) image;
        nativeImage.invokeCheckAllocated();

        if (!nativeImage.invokeWriteToChannel(Channels.newChannel(stream))) {
            throw new IOException("Unable to encode sprite");
        }
    }
}
