// Stand-in for Minecraft's net.minecraft.server.packs.resources.ReloadInstance.
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;

/** A running resource reload. */
public interface ReloadInstance {
    CompletableFuture<?> done();

    float getActualProgress();
}
