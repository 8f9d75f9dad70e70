// Stand-in for Minecraft's com.mojang.blaze3d.platform.NativeImage.
package com.mojang.blaze3d.platform;

import it.elsavex.cobweb.mixin.client.NativeImageMixin;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;

import javax.imageio.ImageIO;

/**
 * An RGBA image held as ARGB ints, read and written as PNG through {@code javax.imageio}.
 * Implements the mod's invoker mixin itself.
 */
public class NativeImage implements AutoCloseable, NativeImageMixin {
    private final int width;
    private final int height;
    private int[] pixels;

    public NativeImage(int width, int height, boolean useCalloc) {
        this.width = width;
        this.height = height;
        // useCalloc is ignored because a Java array always starts zeroed, while the game's image
        // leaves memory uninitialised when it is false.
        this.pixels = new int[width * height];
    }

    public static NativeImage read(InputStream stream) throws IOException {
        BufferedImage decoded = ImageIO.read(stream);
        if (decoded == null) throw new IOException("Not a readable image");
        NativeImage image = new NativeImage(decoded.getWidth(), decoded.getHeight(), false);
        decoded.getRGB(0, 0, image.width, image.height, image.pixels, 0, image.width);
        return image;
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    /** The pixel as ARGB. */
    public int getPixel(int x, int y) {
        // There is no bounds check, so an x past the width reads into the next row; the game's
        // image throws IllegalArgumentException instead.
        return this.pixels[y * this.width + x];
    }

    public void setPixel(int x, int y, int argb) {
        this.pixels[y * this.width + x] = argb;
    }

    private void checkAllocated() {
        if (this.pixels == null) throw new IllegalStateException("Image is not allocated.");
    }

    /** Writes the image as PNG; the channel is left open. */
    private boolean writeToChannel(WritableByteChannel channel) throws IOException {
        BufferedImage encoded = new BufferedImage(this.width, this.height, BufferedImage.TYPE_INT_ARGB);
        encoded.setRGB(0, 0, this.width, this.height, this.pixels, 0, this.width);
        return ImageIO.write(encoded, "png", Channels.newOutputStream(channel));
    }

    @Override
    public void close() {
        this.pixels = null;
    }

    @Override
    public void invokeCheckAllocated() {
        this.checkAllocated();
    }

    @Override
    public boolean invokeWriteToChannel(WritableByteChannel channel) throws IOException {
        return this.writeToChannel(channel);
    }
}
