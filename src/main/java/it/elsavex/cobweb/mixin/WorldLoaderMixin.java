/*
 * Wraps two future stages inside WorldLoader.load. The first is the supplyAsync that produces the
 * data configuration and resource manager, and the second is the thenComposeAsync continuation
 * that consumes them. The first wrapper creates a PackLoadLog and passes it to the second through
 * the shared local "packLoadLog", so it must run first within the same load call. The second
 * wrapper opens the dynamic attempt and waits for begin. Only then does it hand off to the native
 * continuation.
 */
package it.elsavex.cobweb.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.llamalad7.mixinextras.sugar.Share;
import com.llamalad7.mixinextras.sugar.ref.LocalRef;
import com.mojang.datafixers.util.Pair;

import it.elsavex.cobweb.api.pack.generation.DynamicPackLoads;
import it.elsavex.cobweb.api.pack.generation.PackLoadLog;
import it.elsavex.cobweb.api.pack.generation.lifecycle.LoadKind;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.server.RegistryLayer;
import net.minecraft.server.WorldLoader;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.resources.CloseableResourceManager;
import net.minecraft.world.level.WorldDataConfiguration;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Mixes into the {@link WorldLoader#load} future chain so dynamic server data packs are opened and
 * begun once the resource manager has been opened, before the native continuation runs. The
 * {@link DynamicPackLoads.AttemptTracker tracker} is bound to the {@link DynamicPackLoads.Attempt attempt}
 * and watches the returned future. Open failures close the resource manager and fail the future.
 */
@Mixin(WorldLoader.class)
public abstract class WorldLoaderMixin {
    /**
     * The native supplier is not called here. It is handed to log.prepareFullLoad inside a new
     * supplier, which still runs on the executor that load passed in.
     */
    @WrapOperation(method = "load", at = @At(value = "INVOKE", target = "Ljava/util/concurrent/CompletableFuture;supplyAsync(Ljava/util/function/Supplier;Ljava/util/concurrent/Executor;)Ljava/util/concurrent/CompletableFuture;"))
    private static CompletableFuture<Pair<WorldDataConfiguration, CloseableResourceManager>> wrapSupplyAsync(Supplier<Pair<WorldDataConfiguration, CloseableResourceManager>> supplier, Executor executor, Operation<CompletableFuture<Pair<WorldDataConfiguration, CloseableResourceManager>>> original, @Share("packLoadLog") LocalRef<PackLoadLog> shared) {
        PackLoadLog log = new PackLoadLog(PackType.SERVER_DATA, LoadKind.FULL_LOAD);
        // Stored before the future is created, so the thenComposeAsync wrapper of this same load
        // call reads this log instead of null.
        shared.set(log);
        return original.call((Supplier<Pair<WorldDataConfiguration, CloseableResourceManager>>) () -> log.prepareFullLoad(supplier), executor);
    }

    /**
     * The generic R lets the wrapper return whatever future type the native continuation produces.
     * That generic signature is why the plugin checks are suppressed.
     */
    @SuppressWarnings({"InvalidInjectorMethodSignature", "MixinAnnotationTarget"})
    @WrapOperation(method = "load", at = @At(value = "INVOKE", target = "Ljava/util/concurrent/CompletableFuture;thenComposeAsync(Ljava/util/function/Function;Ljava/util/concurrent/Executor;)Ljava/util/concurrent/CompletableFuture;"))
    private static <R> CompletableFuture<R> wrapThenComposeAsync(CompletableFuture<Pair<WorldDataConfiguration, CloseableResourceManager>> instance, Function<Pair<WorldDataConfiguration, CloseableResourceManager>, CompletableFuture<R>> fn, Executor executor, Operation<CompletableFuture<R>> original, @Local(argsOnly = true) WorldLoader.InitConfig config, @Share("packLoadLog") LocalRef<PackLoadLog> shared) {
        // This is the log that wrapSupplyAsync stored for this load call.
        PackLoadLog log = shared.get();
        // The tracker exists before any attempt does. It is bound later, only if opening succeeds.
        DynamicPackLoads.AttemptTracker tracker = new DynamicPackLoads.AttemptTracker(log);
        // Watching the future returned by the native thenComposeAsync covers opening, generation
        // and the native continuation together.
        return tracker.watch(original.call(instance, (Function<Pair<WorldDataConfiguration, CloseableResourceManager>, CompletableFuture<R>>) opened -> {
            CloseableResourceManager manager = opened.getSecond();
            DynamicPackLoads.Attempt attempt;
            try {
                PackRepository repository = config.packConfig().packRepository();
                // The pack list comes from the manager that was just opened. The repository comes
                // from the load config and also selects the world cache.
                attempt = DynamicPackLoads.open(PackType.SERVER_DATA, manager.listPacks().toList(), LoadKind.FULL_LOAD, DynamicPackLoads.worldCache(repository), repository, log);
            } catch (RuntimeException | Error failure) {
                // The native function never runs on this path, so the manager is closed here. The
                // failure is returned as a failed future, not thrown, so it travels down the
                // composed chain.
                DynamicPackLoads.closeAfterFailure(manager::close, failure);
                return CompletableFuture.failedFuture(failure);
            }
            // Binding happens only after open returned, so a failed open leaves the tracker
            // unbound.
            tracker.bind(attempt);
            // thenCompose skips fn when begin fails, so the native continuation runs only after
            // generation completes normally.
            return attempt.begin(RegistryLayer.createRegistryAccess().getLayer(RegistryLayer.STATIC), opened.getFirst().enabledFeatures()).thenCompose(ignored -> {
                // The handoff is logged before control passes to the native continuation.
                log.handoff();
                return fn.apply(opened);
            }).whenComplete((v, failure) -> {
                // On failure, the manager is closed only if the attempt registered packs that are not
                // closed yet; a packless attempt owns nothing to clean up here.
                if (failure != null && attempt.hasRegisteredPacks() && !attempt.closed()) {
                    DynamicPackLoads.closeAfterFailure(manager::close, failure);
                }
            });
        }, executor));
    }
}
