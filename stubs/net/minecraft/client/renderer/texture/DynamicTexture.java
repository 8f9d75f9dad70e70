// Stand-in for Minecraft's net.minecraft.client.renderer.texture.DynamicTexture.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.function.Supplier;

/** A texture made from pixels in memory; it owns and closes them. */
public class DynamicTexture extends AbstractTexture {
    private final Supplier<String> label;
    private final NativeImage pixels;

    public DynamicTexture(Supplier<String> label, NativeImage pixels) {
        this.label = label;
        this.pixels = pixels;
    }

    public NativeImage getPixels() {
        return this.pixels;
    }

    @Override
    public void close() {
        this.pixels.close();
    }

    @Override
    public String toString() {
        return "DynamicTexture{" + this.label.get() + "}";
    }
}
