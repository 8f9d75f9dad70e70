// Stand-in for Minecraft's net.minecraft.client.renderer.texture.TextureManager.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

/** The registered textures by id. A replaced or released texture is closed. */
public class TextureManager {
    private final Map<Identifier, AbstractTexture> textures = new HashMap<>();

    public void register(Identifier id, AbstractTexture texture) {
        AbstractTexture previous = this.textures.put(id, texture);
        if (previous != null && previous != texture) previous.close();
    }

    /**
     * Unregistered ids give null here; Minecraft loads and registers a texture for them instead.
     */
    public @Nullable AbstractTexture getTexture(Identifier id) {
        return this.textures.get(id);
    }

    public void release(Identifier id) {
        AbstractTexture texture = this.textures.remove(id);
        if (texture != null) texture.close();
    }
}
