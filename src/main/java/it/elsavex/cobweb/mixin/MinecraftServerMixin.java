/*
 * Hooks server startup, data pack selection, data reloads and shutdown into dynamic pack
 * generation and asset delivery. On a dedicated server, asset delivery starts right after
 * runServer first builds the server status, and it is stopped when stopServer returns. Each
 * reloadResources call creates a PackLoadLog and an AttemptTracker at its head. The @Share slot
 * passes them to the thenCompose wrapper, which prepares and opens a generation attempt before the
 * game's own continuation runs. It also passes them to the return hook, which ties
 * AssetDelivery.reload to the reload future. The fullLoadFiles instance lives as long as the
 * server, is refreshed on every reload and is closed on stop.
 */
package it.elsavex.cobweb.mixin;

import com.google.common.collect.ImmutableList;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.llamalad7.mixinextras.sugar.Share;
import com.llamalad7.mixinextras.sugar.ref.LocalRef;

import it.elsavex.cobweb.api.pack.delivery.AssetDelivery;
import it.elsavex.cobweb.api.pack.generation.DynamicPackLoads;
import it.elsavex.cobweb.api.pack.generation.PackLoadLog;
import it.elsavex.cobweb.api.pack.generation.lifecycle.LoadKind;
import it.elsavex.cobweb.api.pack.selection.DataPackSelection;

import java.util.Collection;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.storage.LevelResource;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(MinecraftServer.class)
public abstract class MinecraftServerMixin {
    /**
     * The server's pack repository; modifyPacksToEnable resolves the required packs against it at
     * the start of each reload.
     */
    @Shadow
    @Final
    private PackRepository packRepository;
    /**
     * One instance per server. capture refreshes it from the current resource manager before
     * prepare reads it on each reload, and onStopServer closes it.
     */
    @Unique private final DynamicPackLoads.FullLoadFiles fullLoadFiles = new DynamicPackLoads.FullLoadFiles();

    /**
     * ordinal 0 limits this to the first buildServerStatus call in runServer, so delivery is
     * started once.
     */
    @Inject(method = "runServer", at = @At(value = "INVOKE", target = "Lnet/minecraft/server/MinecraftServer;buildServerStatus()Lnet/minecraft/network/protocol/status/ServerStatus;", ordinal = 0, shift = At.Shift.AFTER))
    private void onBuildServerStatus(CallbackInfo ci) {
        // Servers that are not a DedicatedServer never start asset delivery here.
        if ((Object) this instanceof DedicatedServer server) {
            AssetDelivery.start(server);
        }
    }

    @WrapOperation(method = "configurePackRepository", at = @At(value = "INVOKE", target = "Lnet/minecraft/server/packs/repository/PackSource;shouldAddAutomatically()Z"))
    private static boolean wrapShouldAddAutomatically(PackSource instance, Operation<Boolean> operation, @Local(name = "pack") Pack pack) {
        return DataPackSelection.addAutomatically(pack, operation.call(instance));
    }

    @WrapOperation(method = "configurePackRepository", at = @At(value = "INVOKE", target = "Lnet/minecraft/server/MinecraftServer;configureRepositoryWithSelection(Lnet/minecraft/server/packs/repository/PackRepository;Ljava/util/Collection;Lnet/minecraft/world/flag/FeatureFlagSet;Z)Lnet/minecraft/world/level/WorldDataConfiguration;"))
    private static WorldDataConfiguration wrapConfigureRepositoryWithSelection(PackRepository repo, Collection<String> selected, FeatureFlagSet enabledFeatures, boolean normalLoad, Operation<WorldDataConfiguration> operation, @Local(argsOnly = true) WorldDataConfiguration worldDataConfiguration) {
        // The game passes true on a normal load and false in safe mode. Only when it is true is the
        // selection reordered against the world's previously enabled packs; otherwise vanilla's
        // selection passes through unchanged.
        return operation.call(repo, normalLoad ? DataPackSelection.orderNewPacks(repo, selected, worldDataConfiguration.dataPacks().getEnabled()) : selected, enabledFeatures, normalLoad);
    }

    /**
     * Runs first in reloadResources. It replaces the requested pack ids with DataPackSelection's
     * list and stores a fresh tracker in the shared slot for the later hooks.
     */
    @ModifyVariable(method = "reloadResources", at = @At("HEAD"), argsOnly = true)
    private Collection<String> modifyPacksToEnable(Collection<String> original, @Share("generationAttempt") LocalRef<DynamicPackLoads.AttemptTracker> shared) {
        // This one log is passed to requirePacks, prepare and open, and is kept in the tracker.
        PackLoadLog log = new PackLoadLog(PackType.SERVER_DATA, LoadKind.RELOAD);
        shared.set(new DynamicPackLoads.AttemptTracker(log));
        return DataPackSelection.requirePacks(this.packRepository, original, log);
    }

    /**
     * Wraps only the first thenCompose in reloadResources, so generation runs once the opened
     * PackResources list is ready and before the game's continuation fn.
     */
    @WrapOperation(method = "reloadResources", at = @At(value = "INVOKE", target = "Ljava/util/concurrent/CompletableFuture;thenCompose(Ljava/util/function/Function;)Ljava/util/concurrent/CompletableFuture;", ordinal = 0))
    private <R> CompletableFuture<R> wrapThenCompose(CompletableFuture<ImmutableList<PackResources>> instance, Function<ImmutableList<PackResources>, CompletableFuture<R>> fn, Operation<CompletableFuture<R>> operation, @Share("generationAttempt") LocalRef<DynamicPackLoads.AttemptTracker> shared) {
        MinecraftServer server = (MinecraftServer) (Object) this;
        // Set by modifyPacksToEnable at the head of the same call.
        DynamicPackLoads.AttemptTracker tracker = shared.get();
        PackLoadLog log = tracker.log();
        return operation.call(instance, (Function<ImmutableList<PackResources>, CompletableFuture<R>>) packResources -> {
            // A capture failure closes the incoming packResources and turns into a failed future
            // rather than an exception thrown out of the stage.
            try {
                this.fullLoadFiles.capture(server.getResourceManager());
            } catch (RuntimeException | Error exception) {
                DynamicPackLoads.closeAfterFailure(packResources, exception);
                return CompletableFuture.failedFuture(exception);
            }
            ImmutableList<PackResources> prepared;
            try {
                // prepare's output is copied into an immutable list; that list, not packResources,
                // is what open, fn and the failure cleanup use from here on.
                prepared = ImmutableList.copyOf(DynamicPackLoads.prepare(PackType.SERVER_DATA, packResources, LoadKind.RELOAD, this.fullLoadFiles, log));
            } catch (RuntimeException | Error exception) {
                return CompletableFuture.failedFuture(exception);
            }
            DynamicPackLoads.Attempt attempt;
            // If open throws, the prepared list is closed and the reload future fails.
            try {
                attempt = DynamicPackLoads.open(PackType.SERVER_DATA, prepared, LoadKind.RELOAD, DynamicPackLoads.worldCache(server.getWorldPath(LevelResource.ROOT)), server.getPackRepository(), log);
            } catch (RuntimeException | Error exception) {
                DynamicPackLoads.closeAfterFailure(prepared, exception);
                return CompletableFuture.failedFuture(exception);
            }
            // Records the attempt in the tracker that onReloadResources later reads.
            tracker.bind(attempt);
            // The game's continuation runs only after begin completes; log.handoff is called just
            // before it.
            return attempt.begin(server.registryAccess(), server.getWorldData().enabledFeatures()).thenCompose(ignored -> {
                log.handoff();
                return fn.apply(prepared);
            }).whenComplete((ignored, throwable) -> {
                // Cleanup runs only when the chain failed, the attempt registered packs and the
                // attempt is not already closed.
                if (throwable != null && attempt.hasRegisteredPacks() && !attempt.closed()) {
                    DynamicPackLoads.closeAfterFailure(prepared, throwable);
                }
            });
        });
    }

    /**
     * Replaces the returned future so that AssetDelivery.reload is tied to the end of the reload.
     */
    @Inject(method = "reloadResources", at = @At("RETURN"), cancellable = true)
    private void onReloadResources(CallbackInfoReturnable<CompletableFuture<Void>> cir, @Share("generationAttempt") LocalRef<DynamicPackLoads.AttemptTracker> shared) {
        DynamicPackLoads.AttemptTracker tracker = shared.get();
        MinecraftServer server = (MinecraftServer) (Object) this;
        Runnable apply = () -> AssetDelivery.reload(server);
        CompletableFuture<Void> future;
        // With no tracker, apply runs via thenRun, only after the reload completes normally.
        // Otherwise tracker.watch decides how apply is attached to the future.
        if (tracker == null) {
            future = cir.getReturnValue().thenRun(apply);
        } else {
            future = tracker.watch(cir.getReturnValue(), apply);
        }
        cir.setReturnValue(future);
    }

    /**
     * Unlike start, stop is called for every server type. The captured full-load files are closed
     * after it.
     */
    @Inject(method = "stopServer", at = @At("RETURN"))
    private void onStopServer(CallbackInfo ci) {
        AssetDelivery.stop((MinecraftServer) (Object) this);
        this.fullLoadFiles.close();
    }
}
