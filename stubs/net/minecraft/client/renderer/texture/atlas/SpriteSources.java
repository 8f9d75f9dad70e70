// Stand-in for Minecraft's net.minecraft.client.renderer.texture.atlas.SpriteSources.
package net.minecraft.client.renderer.texture.atlas;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.List;

public final class SpriteSources {
    /** Decodes to {@link SpriteSource.Json}, which encodes back to the same JSON. */
    public static final Codec<SpriteSource> CODEC = Codec.of(value -> value instanceof SpriteSource.Json source ? DataResult.success(source.json().deepCopy()) : DataResult.error(() -> "Not a JSON sprite source: " + value),
        json -> DataResult.success(new SpriteSource.Json(json.deepCopy())));
    /** An atlas file: {@code {"sources": [...]}}. */
    public static final Codec<List<SpriteSource>> FILE_CODEC = CODEC.listOf().fieldOf("sources").codec();

    private SpriteSources() {}
}
