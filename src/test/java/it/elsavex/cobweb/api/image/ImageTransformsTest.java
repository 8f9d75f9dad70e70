/*
 * Checks ImageTransforms.recolor and ImageTransforms.overlay on one-row NativeImages built by
 * image() and flattened by pixels(). recolor maps each visible template shade to a reference
 * colour by luminance rank; overlay draws one image over another. start() declares, as another
 * mod, an asset pack whose CLIENT_RESOURCES generator recolours, overlays and stores a sprite, and
 * the first test reloads the client and reads that sprite back as a PNG. The other tests call the
 * transforms and NativeImagePng directly and close each image through try-with-resources.
 */
package it.elsavex.cobweb.api.image;

import com.mojang.blaze3d.platform.NativeImage;

import it.elsavex.cobweb.api.pack.AssetPack;
import it.elsavex.cobweb.api.pack.generation.lifecycle.LoadKind;
import it.elsavex.cobweb.api.pack.generation.lifecycle.Phase;
import it.elsavex.cobweb.api.pack.generation.output.AssetResourceKinds;
import it.elsavex.cobweb.api.pack.query.PackActivation;
import it.elsavex.cobweb.example.Host;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.file.Path;

import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** Recolour and overlay of textures, and PNG output of generated sprites. */
class ImageTransformsTest {
    /**
     * DARK, GREY and LIGHT are opaque greys of rising luminance; CLEAR has a red colour but zero
     * alpha, so it counts as invisible.
     */
    private static final int DARK = 0xFF101010, GREY = 0xFF808080, LIGHT = 0xFFF0F0F0, CLEAR = 0x00FF0000;
    /** Five reds of rising luminance, listed out of order. */
    private static final int[] REDS = {0xFFB00000, 0xFF100000, 0xFFF00000, 0xFF400000, 0xFF800000};

    @TempDir
    static Path root;
    static Host host;

    @BeforeAll
    static void start() throws Exception {
        host = new Host(root);
        // As another mod: a sprite recoloured from a template and a palette, then a badge laid over it.
        AssetPack.registrar(Identifier.fromNamespaceAndPath("img", "sprites")).activation(PackActivation.DEFAULT_ENABLED).register()
                .onGenerate(Phase.CLIENT_RESOURCES, (context, output) -> {
                    // All five images, the intermediate recoloured one included, are closed when
                    // the block ends, after putSprite has been given the sprite.
                    try (NativeImage template = image(DARK, LIGHT); NativeImage palette = image(0xFF0000AA, 0xFF00AA00);
                         NativeImage badge = image(0, 0xFFFFFFFF); NativeImage recolored = ImageTransforms.recolor(template, palette, null);
                         NativeImage sprite = ImageTransforms.overlay(recolored, badge)) {
                        // The sprite id item/gem is read back in the test from the path
                        // textures/item/gem.png.
                        AssetResourceKinds.putSprite(output, Identifier.fromNamespaceAndPath("img", "item/gem"), sprite, null);
                    }
                });
        host.finishLoading();
    }

    @Test
    void generatedSpriteIsReadBackAsPng() throws Exception {
        // A full client reload runs the CLIENT_RESOURCES generators, which produce the sprite
        // opened next.
        host.reloadClient(LoadKind.FULL_LOAD);
        try (InputStream stream = host.clientResources.open(Identifier.fromNamespaceAndPath("img", "textures/item/gem.png"));
             NativeImage read = NativeImage.read(stream)) {
            // Blue is darker than green, so the dark pixel takes blue; the light one is covered by the badge.
            assertArrayEquals(new int[]{0xFF0000AA, 0xFFFFFFFF}, pixels(read));
        }
    }

    @Test
    void recolorMapsLuminanceRanksAndKeepsAlpha() {
        // Three visible shades (grey twice, once half transparent) spread over five: ranks 0, 2 and 4.
        try (NativeImage template = image(LIGHT, 0x80808080, CLEAR, DARK, GREY); NativeImage reference = image(REDS);
             NativeImage result = ImageTransforms.recolor(template, reference, null)) {
            // Trace: DARK, grey and LIGHT take 0xFF100000, 0x800000 and 0xFFF00000; the
            // half-transparent grey keeps its 0x80 alpha, giving 0x80800000, and CLEAR is copied
            // untouched.
            assertArrayEquals(new int[]{0xFFF00000, 0x80800000, CLEAR, 0xFF100000, 0xFF800000}, pixels(result));
        }
        // A single shade takes the middle rank.
        try (NativeImage template = image(GREY, GREY); NativeImage reference = image(REDS);
             NativeImage result = ImageTransforms.recolor(template, reference, null)) {
            // With five references the middle rank is 2, the 0x80 red.
            assertArrayEquals(new int[]{0xFF800000, 0xFF800000}, pixels(result));
        }
    }

    @Test
    void maskLimitsPaletteAndRecoloredPixels() {
        // The black pixel outside the mask neither joins the palette nor changes.
        try (NativeImage template = image(DARK, LIGHT, 0xFF000000); NativeImage reference = image(0xFFF00000, 0xFF100000);
             NativeImage mask = image(0xFFFFFFFF, 0x01000000, 0); NativeImage result = ImageTransforms.recolor(template, reference, mask)) {
            // Inside the mask only DARK and LIGHT are ranked, taking the darker and the lighter of
            // the two reds; the mask pixel 0x01000000 still counts as inside, so any alpha above
            // zero selects a pixel.
            assertArrayEquals(new int[]{0xFF100000, 0xFFF00000, 0xFF000000}, pixels(result));
        }
    }

    @Test
    void recolorAndOverlayErrors() {
        try (NativeImage template = image(DARK, LIGHT); NativeImage empty = image(CLEAR, 0); NativeImage small = image(DARK)) {
            // A reference with no visible pixel cannot supply colours for a visible template; a
            // mask or a foreground whose size differs from the template is refused as well.
            assertThrows(IllegalArgumentException.class, () -> ImageTransforms.recolor(template, empty, null));
            assertThrows(IllegalArgumentException.class, () -> ImageTransforms.recolor(template, template, small));
            assertThrows(IllegalArgumentException.class, () -> ImageTransforms.overlay(template, small));
            // Nothing visible to recolour: an unchanged copy, even with an empty palette.
            try (NativeImage copy = ImageTransforms.recolor(empty, empty, null)) {
                assertArrayEquals(pixels(empty), pixels(copy));
            }
        }
    }

    @Test
    void overlayDrawsForegroundOverBackground() {
        try (NativeImage background = image(0xFF0000FF, 0xFF0000FF, 0); NativeImage foreground = image(0xFFFF0000, 0, 0xFF00FF00);
             NativeImage result = ImageTransforms.overlay(background, foreground)) {
            // An opaque foreground pixel replaces the background, a transparent one leaves the
            // background showing, and an opaque foreground over a transparent background is kept
            // as it is.
            assertArrayEquals(new int[]{0xFFFF0000, 0xFF0000FF, 0xFF00FF00}, pixels(result));
        }
    }

    @Test
    void pngRoundTripAndClosedImage() throws Exception {
        // The half-transparent and zero-alpha pixels check that alpha survives the PNG round trip
        // exactly.
        NativeImage image = image(DARK, 0x80FF8040, CLEAR);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        NativeImagePng.write(image, bytes);
        try (NativeImage read = NativeImage.read(new ByteArrayInputStream(bytes.toByteArray()))) {
            assertArrayEquals(pixels(image), pixels(read));
        }
        image.close();
        // Once the image is closed, writing it is refused with IllegalStateException.
        assertThrows(IllegalStateException.class, () -> NativeImagePng.write(image, new ByteArrayOutputStream()));
    }

    /** A one-row image of the given ARGB pixels. */
    private static NativeImage image(int... pixels) {
        // Width is the pixel count and height is 1, so pixels(image) returns the same values in
        // the same order.
        NativeImage image = new NativeImage(pixels.length, 1, false);
        for (int x = 0; x < pixels.length; x++) image.setPixel(x, 0, pixels[x]);
        return image;
    }

    private static int[] pixels(NativeImage image) {
        // Row-major layout: index y * width + x, matching the order image() wrote.
        int[] result = new int[image.getWidth() * image.getHeight()];
        for (int y = 0; y < image.getHeight(); y++)
            for (int x = 0; x < image.getWidth(); x++) result[y * image.getWidth() + x] = image.getPixel(x, y);
        return result;
    }
}
