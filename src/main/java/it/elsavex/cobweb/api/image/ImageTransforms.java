/*
 * Recolouring and overlay return a new image the caller must close. Recolouring builds a
 * luminance-sorted palette of visible colours from the template (limited by an optional mask) and
 * from the reference. It spreads the template's shades evenly across the reference's shades and
 * rewrites each eligible pixel's colour while keeping its alpha.
 */
package it.elsavex.cobweb.api.image;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.util.ARGB;

import org.jetbrains.annotations.Nullable;

/**
 * Deterministic image operations for recolouring and overlaying textures.
 */
public final class ImageTransforms {
    /**
     * Luminance weights scaled to integers that sum to 10000, so the brightest white gives 255 *
     * 10000 = 2,550,000, which fits in an int.
     */
    private static final int RED_WEIGHT = 2126;

    private static final int GREEN_WEIGHT = 7152;

    private static final int BLUE_WEIGHT = 722;

    private ImageTransforms() {
    }

    /**
     * The mask must match the template's size, and its alpha alone decides which template pixels
     * join the palette and get recoloured; the reference is read unmasked and may be any size.
     */
    public static NativeImage recolor(NativeImage template, NativeImage reference, @Nullable NativeImage mask) {
        if (mask != null) {
            requireSameSize(template, mask);
        }

        int[] source = palette(template, mask);
        // With no eligible template pixels, an unchanged copy is returned, and the reference is
        // never inspected.
        if (source.length == 0) {
            return transform(template, (x, y, pixel) -> pixel);
        }

        int[] target = palette(reference, null);
        if (target.length == 0) {
            throw new IllegalArgumentException("Texture palette has no visible colors");
        }

        Map<Integer, Integer> remap = new HashMap<>();

        // Ranks are spread linearly: with 3 source shades and 5 target shades, indices 0, 1, 2 map
        // to ranks 0, round(1 * 4 / 2) = 2 and 4; a single source shade takes the middle rank (5 -
        // 1) / 2 = 2.
        for (int index = 0; index < source.length; index++) {
            int rank = source.length == 1
                    ? (target.length - 1) / 2
                    : Math.round(index * (target.length - 1.0F) / (source.length - 1));

            remap.put(source[index], target[rank]);
        }

        return transform(template, (x, y, pixel) -> {
            if (eligible(pixel, mask, x, y)) {
                // The lookup key has alpha zeroed, matching how palette stored it, and eligibility
                // is the same test, so every eligible pixel has an entry.
                return ARGB.color(ARGB.alpha(pixel), remap.get(ARGB.transparent(pixel)));
            }

            return pixel;
        });
    }

    public static NativeImage overlay(NativeImage background, NativeImage foreground) {
        requireSameSize(background, foreground);
        // Each background pixel is alpha-blended with the foreground pixel at the same position.
        return transform(background, (x, y, pixel) -> ARGB.alphaBlend(pixel, foreground.getPixel(x, y)));
    }

    private static int[] palette(NativeImage image, @Nullable NativeImage mask) {
        Set<Integer> shades = new HashSet<>();

        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int pixel = image.getPixel(x, y);

                if (eligible(pixel, mask, x, y)) {
                    shades.add(ARGB.transparent(pixel));
                }
            }
        }

        // A HashSet has no fixed order, so ties in luminance are broken by the colour's integer
        // value to keep the palette order deterministic.
        return shades.stream()
                .sorted(Comparator.comparingInt(ImageTransforms::luminance).thenComparingInt(Integer::intValue))
                .mapToInt(Integer::intValue)
                .toArray();
    }

    /**
     * A pixel qualifies only if it is not fully transparent and, when a mask is given, the mask
     * pixel at the same spot is not fully transparent.
     */
    private static boolean eligible(int pixel, @Nullable NativeImage mask, int x, int y) {
        return ARGB.alpha(pixel) != 0 && (mask == null || ARGB.alpha(mask.getPixel(x, y)) != 0);
    }

    private static int luminance(int color) {
        return RED_WEIGHT * ARGB.red(color) + GREEN_WEIGHT * ARGB.green(color) + BLUE_WEIGHT * ARGB.blue(color);
    }

    private static void requireSameSize(NativeImage first, NativeImage second) {
        if (first.getWidth() != second.getWidth() || first.getHeight() != second.getHeight()) {
            throw new IllegalArgumentException("Texture dimensions must match");
        }
    }

    /**
     * Allocates a same-size result and closes it if the operation throws, so a failed transform
     * leaves no native image for the caller to release.
     */
    private static NativeImage transform(NativeImage image, PixelTransform operation) {
        NativeImage result = new NativeImage(image.getWidth(), image.getHeight(), false);
        try {
            for (int y = 0; y < image.getHeight(); y++) {
                for (int x = 0; x < image.getWidth(); x++) {
                    result.setPixel(x, y, operation.apply(x, y, image.getPixel(x, y)));
                }
            }

            return result;
        } catch (RuntimeException | Error failure) {
            result.close();
            throw failure;
        }
    }

    @FunctionalInterface
    private interface PixelTransform {
        int apply(int x, int y, int pixel);
    }
}
