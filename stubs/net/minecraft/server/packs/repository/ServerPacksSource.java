// Stand-in for Minecraft's net.minecraft.server.packs.repository.ServerPacksSource.
package net.minecraft.server.packs.repository;

import net.minecraft.world.level.storage.LevelStorageSource;

/** Makes the pack repository of a world folder; the stand-in's repository starts with no sources. */
public class ServerPacksSource {
    public static PackRepository createPackRepository(LevelStorageSource.LevelStorageAccess access) {
        return new PackRepository();
    }
}
