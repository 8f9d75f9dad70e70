/*
 * Wraps every call of RegistryDataLoader.load so that DynamicPackLoads gets a step before and a
 * step after each registry batch, chained on futures. The vanilla load starts only once the future
 * from beforeBatch completes. The caller receives the future from afterBatch, which is given the
 * decoded registries.
 */
package it.elsavex.cobweb.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import it.elsavex.cobweb.api.pack.generation.DynamicPackLoads;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.RegistryDataLoader;
import net.minecraft.server.packs.resources.ResourceManager;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(RegistryDataLoader.class)
public abstract class RegistryDataLoaderMixin {
    /**
     * The original load gets the same arguments, and the value from beforeBatch is discarded. If
     * any stage fails, the returned future fails and the later stages are skipped.
     */
    @WrapMethod(method = "load")
    private static CompletableFuture<RegistryAccess.Frozen> wrapLoad(ResourceManager manager, List<HolderLookup.RegistryLookup<?>> available, List<RegistryDataLoader.RegistryData<?>> definitions, Executor executor, Operation<CompletableFuture<RegistryAccess.Frozen>> operation) {
        // Each batch runs between the phases that wait for it and the phases it makes ready.
        return DynamicPackLoads.beforeBatch(manager, available, definitions)
                .thenCompose(ignored -> operation.call(manager, available, definitions, executor))
                .thenCompose(decoded -> DynamicPackLoads.afterBatch(manager, available, definitions, decoded));
    }
}
