// Stand-in for Minecraft's net.minecraft.client.renderer.texture.AbstractTexture.
package net.minecraft.client.renderer.texture;

/** A texture that can be registered with the {@link TextureManager}. */
public abstract class AbstractTexture implements AutoCloseable {
    @Override
    public void close() {
    }
}
