// Stand-in for Minecraft's net.minecraft.client.Minecraft.
package net.minecraft.client;

import java.io.File;
import java.util.concurrent.Executor;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * The client. Constructing one makes it the instance {@link #getInstance()} returns. As an
 * executor it runs each task at once on the calling thread.
 */
public class Minecraft implements Executor {
    private static Minecraft instance;

    public final File gameDirectory;
    public final Gui gui = new Gui();
    public final Options options;
    private final PackRepository resourcePackRepository;
    private final ResourceManager resourceManager;
    private final TextureManager textureManager = new TextureManager();

    public Minecraft(File gameDirectory, PackRepository resourcePackRepository, ResourceManager resourceManager) {
        this.gameDirectory = gameDirectory;
        this.resourcePackRepository = resourcePackRepository;
        this.resourceManager = resourceManager;
        this.options = new Options(this);
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public PackRepository getResourcePackRepository() {
        return this.resourcePackRepository;
    }

    public ResourceManager getResourceManager() {
        return this.resourceManager;
    }

    public TextureManager getTextureManager() {
        return this.textureManager;
    }

    @Override
    public void execute(Runnable task) {
        // The game instead queues tasks called from other threads to run later on its own thread.
        task.run();
    }
}
