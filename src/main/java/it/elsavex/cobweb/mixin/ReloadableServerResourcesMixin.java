/*
 * Makes the game's reloadable server resource loading wait until DynamicPackLoads.beforeReloadable
 * has finished with the same resource manager, registry layers and pending context tags.
 */
package it.elsavex.cobweb.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import it.elsavex.cobweb.api.pack.generation.DynamicPackLoads;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.commands.Commands;
import net.minecraft.core.LayeredRegistryAccess;
import net.minecraft.core.Registry;
import net.minecraft.server.RegistryLayer;
import net.minecraft.server.ReloadableServerResources;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.flag.FeatureFlagSet;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(ReloadableServerResources.class)
public abstract class ReloadableServerResourcesMixin {
    /**
     * Wraps the whole loadResources method. beforeReloadable is called at once, while the original
     * body runs only inside thenCompose. If beforeReloadable's future fails, the original never
     * runs and the returned future carries that failure. All eight arguments reach the original
     * unchanged, including both executors.
     */
    @WrapMethod(method = "loadResources")
    private static CompletableFuture<ReloadableServerResources> wrapLoadResources(ResourceManager resourceManager, LayeredRegistryAccess<RegistryLayer> contextLayers, List<Registry.PendingTags<?>> updatedContextTags, FeatureFlagSet enabledFeatures, Commands.CommandSelection commandSelection, PermissionSet functionCompilationPermissions, Executor backgroundExecutor, Executor mainThreadExecutor, Operation<CompletableFuture<ReloadableServerResources>> operation) {
        return DynamicPackLoads.beforeReloadable(resourceManager, contextLayers, updatedContextTags).thenCompose(ignored -> {
            return operation.call(resourceManager, contextLayers, updatedContextTags, enabledFeatures, commandSelection, functionCompilationPermissions, backgroundExecutor, mainThreadExecutor);
        });
    }
}
