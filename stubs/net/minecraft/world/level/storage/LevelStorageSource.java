// Stand-in for Minecraft's net.minecraft.world.level.storage.LevelStorageSource.
package net.minecraft.world.level.storage;

import java.nio.file.Path;

public class LevelStorageSource {
    /** One world folder. */
    public static class LevelStorageAccess {
        private final Path folder;

        public LevelStorageAccess(Path folder) {
            this.folder = folder;
        }

        public Path getLevelPath(LevelResource resource) {
            return resource.getId().isEmpty() ? this.folder : this.folder.resolve(resource.getId());
        }
    }
}
