// Stand-in for Minecraft's net.minecraft.server.packs.repository.RepositorySource.
package net.minecraft.server.packs.repository;

import java.util.function.Consumer;

/** Finds packs each time a repository reloads. */
@FunctionalInterface
public interface RepositorySource {
    void loadPacks(Consumer<Pack> sink);
}
