// Stand-in for Minecraft's net.minecraft.client.renderer.texture.atlas.SpriteSource.
package net.minecraft.client.renderer.texture.atlas;

import com.google.gson.JsonElement;

/** One entry of an atlas file's {@code sources}. */
public interface SpriteSource {
    /** A source kept as its JSON. */
    record Json(JsonElement json) implements SpriteSource {
    }
}
