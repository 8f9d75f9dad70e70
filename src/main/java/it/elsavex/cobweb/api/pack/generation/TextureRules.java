package it.elsavex.cobweb.api.pack.generation;

import com.mojang.blaze3d.platform.NativeImage;

import it.elsavex.cobweb.api.image.ImageTransforms;
import it.elsavex.cobweb.api.image.NativeImagePng;

import java.io.IOException;

import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

/**
 * The recolor_texture and overlay_texture file rules. Inputs are read through the generation
 * resources, so the reads are observed for caching, and the result is written as PNG at the exact
 * destination path.
 */
final class TextureRules {
    /**
     * Each input texture may hold at most 64 MiB, the same cap as a copy rule.
     */
    private static final long MAX_TEXTURE = 64L * 1024 * 1024;

    private TextureRules() {
    }

    static void recolor(GenerationOutput output, Identifier to, GenerationResources.File template, GenerationResources.File palette, @Nullable GenerationResources.File mask) throws IOException {
        // A null mask resource is skipped by try-with-resources.
        try (NativeImage source = read(template); NativeImage reference = read(palette); NativeImage maskImage = mask == null ? null : read(mask)) {
            write(output, to, ImageTransforms.recolor(source, reference, maskImage));
        }
    }

    static void overlay(GenerationOutput output, Identifier to, GenerationResources.File background, GenerationResources.File overlay) throws IOException {
        try (NativeImage below = read(background); NativeImage above = read(overlay)) {
            write(output, to, ImageTransforms.overlay(below, above));
        }
    }

    private static NativeImage read(GenerationResources.File file) throws IOException {
        try (var stream = file.open(MAX_TEXTURE)) {
            return NativeImage.read(stream);
        }
    }

    private static void write(GenerationOutput output, Identifier to, NativeImage result) throws IOException {
        // The writer runs before write returns, so the result can be closed right after. The
        // destination already names the PNG under textures/, so putTexture would prefix it again.
        try (result) {
            output.write(to, stream -> NativeImagePng.write(result, stream));
        }
    }
}
