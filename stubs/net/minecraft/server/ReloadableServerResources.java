// Stand-in for Minecraft's net.minecraft.server.ReloadableServerResources.
package net.minecraft.server;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.commands.Commands;
import net.minecraft.core.LayeredRegistryAccess;
import net.minecraft.core.Registry;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.flag.FeatureFlagSet;

/** The server's data loaded from data packs; the stand-in loads none of the game's. */
public class ReloadableServerResources {
    private ReloadableServerResources() {
    }

    public static CompletableFuture<ReloadableServerResources> loadResources(ResourceManager resourceManager, LayeredRegistryAccess<RegistryLayer> contextLayers, List<Registry.PendingTags<?>> updatedContextTags, FeatureFlagSet enabledFeatures, Commands.CommandSelection commandSelection, PermissionSet functionCompilationPermissions, Executor backgroundExecutor, Executor mainThreadExecutor) {
        // Uses only the background executor and loads nothing, unlike Minecraft, which loads data
        // from the resource manager.
        return CompletableFuture.supplyAsync(ReloadableServerResources::new, backgroundExecutor);
    }
}
