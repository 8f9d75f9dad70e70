/*
 * Declares ResourceKind constants for client asset directories, and static helpers that write
 * models and sprites into a GenerationOutput. Every constant pairs a directory with a codec and
 * has RELOADABLE lifetime and the CLIENT_RESOURCES deadline. putModel builds the model file path
 * from the given id. putSprite hands the output a writer that encodes the image as PNG, plus an
 * optional JSON sidecar holding the animation metadata.
 */
package it.elsavex.cobweb.api.pack.generation.output;

import com.google.gson.JsonObject;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.serialization.JsonOps;

import it.elsavex.cobweb.api.image.NativeImagePng;
import it.elsavex.cobweb.api.pack.generation.GenerationOutput;
import it.elsavex.cobweb.api.pack.generation.lifecycle.Phase;

import java.io.IOException;
import java.util.List;

import net.minecraft.client.data.models.model.ModelInstance;
import net.minecraft.client.gui.font.providers.GlyphProviderDefinition;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelDispatcher;
import net.minecraft.client.renderer.item.ClientItem;
import net.minecraft.client.renderer.texture.atlas.SpriteSource;
import net.minecraft.client.renderer.texture.atlas.SpriteSources;
import net.minecraft.client.resources.metadata.animation.AnimationMetadataSection;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

/** Built-in client resources. */
public final class AssetResourceKinds {
    /**
     * Blockstate files decode straight into a dispatcher through its own codec.
     */
    public static final ResourceKind<BlockStateModelDispatcher> BLOCKSTATES = ResourceKind.json(
            "blockstates", BlockStateModelDispatcher.CODEC, ResourceLifetime.RELOADABLE, Phase.CLIENT_RESOURCES
    );
    public static final ResourceKind<ClientItem> ITEMS = ResourceKind.json(
            "items", ClientItem.CODEC, ResourceLifetime.RELOADABLE, Phase.CLIENT_RESOURCES
    );
    /**
     * Each atlas file decodes to a list of sprite sources through SpriteSources.FILE_CODEC.
     */
    public static final ResourceKind<List<SpriteSource>> ATLASES = ResourceKind.json(
            "atlases", SpriteSources.FILE_CODEC, ResourceLifetime.RELOADABLE, Phase.CLIENT_RESOURCES
    );
    /**
     * The directory is "font". Each file holds its provider list under a "providers" field, so the
     * codec reads that field rather than a bare list.
     */
    public static final ResourceKind<List<GlyphProviderDefinition.Conditional>> FONTS = ResourceKind.json(
            "font", GlyphProviderDefinition.Conditional.CODEC.listOf().fieldOf("providers").codec(),
            ResourceLifetime.RELOADABLE, Phase.CLIENT_RESOURCES
    );
    /**
     * A file without a "textures" field decodes to an empty list instead of failing.
     */
    public static final ResourceKind<List<Identifier>> PARTICLES = ResourceKind.json(
            "particles", Identifier.CODEC.listOf().optionalFieldOf("textures", List.of()).codec(),
            ResourceLifetime.RELOADABLE, Phase.CLIENT_RESOURCES
    );

    private AssetResourceKinds() {}

    public static void putModel(final GenerationOutput output, final Identifier id, final ModelInstance model) {
        // For id "mymod:block/stone" the file is "mymod:models/block/stone.json", and its body is
        // the JSON from model.get().
        output.putJson(id.withPath(path -> "models/" + path + ".json"), model.get());
    }

    public static void putSprite(
            final GenerationOutput output, final Identifier id, final NativeImage image, final @Nullable AnimationMetadataSection animation
    ) throws IOException {
        // The sidecar stays null when there is no animation, so the output receives null for it.
        JsonObject sidecar = null;
        if (animation != null) {
            sidecar = new JsonObject();
            // The sidecar's key is the metadata section's type name and its value is the encoded
            // animation. getOrThrow throws if encoding fails, before anything is written.
            sidecar.add(AnimationMetadataSection.TYPE.name(), AnimationMetadataSection.CODEC
                    .encodeStart(JsonOps.INSTANCE, animation).getOrThrow());
        }
        // The lambda writes the image as PNG to the stream the output supplies. IOException from
        // it can propagate out of this method.
        output.putSprite(id, stream -> NativeImagePng.write(image, stream), sidecar);
    }
}
