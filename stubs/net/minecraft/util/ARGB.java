// Stand-in for Minecraft's net.minecraft.util.ARGB.
package net.minecraft.util;

/** Packed 0xAARRGGBB colours. */
public final class ARGB {
    private ARGB() {
    }

    public static int alpha(int argb) {
        return argb >>> 24;
    }

    public static int red(int argb) {
        return (argb >> 16) & 0xFF;
    }

    public static int green(int argb) {
        return (argb >> 8) & 0xFF;
    }

    public static int blue(int argb) {
        return argb & 0xFF;
    }

    public static int color(int alpha, int rgb) {
        return (alpha << 24) | (rgb & 0xFFFFFF);
    }

    public static int color(int alpha, int red, int green, int blue) {
        // Channels are not masked here, so an out-of-range value spills into its neighbour;
        // Minecraft's ARGB masks each to 0xFF.
        return (alpha << 24) | (red << 16) | (green << 8) | blue;
    }

    /** The same colour with alpha 0. */
    public static int transparent(int argb) {
        return argb & 0xFFFFFF;
    }

    /** {@code foreground} drawn over {@code background} (source-over). */
    public static int alphaBlend(int background, int foreground) {
        int top = alpha(foreground);
        int below = alpha(background) * (255 - top) / 255;
        int out = top + below;
        if (out == 0) return 0;
        return color(out,
            (red(foreground) * top + red(background) * below) / out,
            (green(foreground) * top + green(background) * below) / out,
            (blue(foreground) * top + blue(background) * below) / out);
    }
}
