// Stand-in for Minecraft's net.minecraft.world.level.storage.LevelResource.
package net.minecraft.world.level.storage;

/** A file or folder within a world folder, by relative path; empty for the folder itself. */
public class LevelResource {
    public static final LevelResource ROOT = new LevelResource("");

    private final String id;

    public LevelResource(String id) {
        this.id = id;
    }

    public String getId() {
        return this.id;
    }
}
