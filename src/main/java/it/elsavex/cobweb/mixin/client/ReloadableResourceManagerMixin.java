package it.elsavex.cobweb.mixin.client;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import it.elsavex.cobweb.api.pack.generation.DynamicPackLoads;
import it.elsavex.cobweb.api.pack.generation.PackLoadLog;
import it.elsavex.cobweb.api.pack.generation.lifecycle.LoadKind;
import it.elsavex.cobweb.api.pack.query.PackQueryLifecycle;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.core.HolderLookup;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.resources.ReloadInstance;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.minecraft.util.Unit;
import net.minecraft.world.flag.FeatureFlagSet;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

/**
 * Generates dynamic client resource packs before the client resource reload runs. The pack list is
 * prepared, the dynamic pack attempt is opened against the client pack repository and, if it
 * generates anything, the native reload is created on the main thread once generation has finished.
 * The first reload is a full load, every later one a reload.
 */
@Mixin(ReloadableResourceManager.class)
public abstract class ReloadableResourceManagerMixin {
    @Shadow
    @Final
    private PackType type;

    /**
     * Stays false until the first createReload of any pack type, and decides FULL_LOAD versus
     * RELOAD for client resources.
     */
    @Unique
    private boolean started;

    /**
     * Wraps {@code createReload} for client resources. Other pack types only mark the manager as
     * started and call the native operation unchanged.
     */
    @WrapMethod(method = "createReload")
    private ReloadInstance wrapCreateReload(Executor backgroundExecutor, Executor mainThreadExecutor, CompletableFuture<Unit> initialTask, List<PackResources> resourcePacks, Operation<ReloadInstance> original) {
        // Non-client managers still set started, although the load kind is read only for client
        // resources.
        if (this.type != PackType.CLIENT_RESOURCES) {
            this.started = true;
            return original.call(backgroundExecutor, mainThreadExecutor, initialTask, resourcePacks);
        }
        LoadKind kind = this.started ? LoadKind.RELOAD : LoadKind.FULL_LOAD;
        this.started = true;
        PackLoadLog log = new PackLoadLog(this.type, kind);
        DynamicPackLoads.AttemptTracker tracker = new DynamicPackLoads.AttemptTracker(log);
        List<PackResources> prepared;
        try {
            prepared = DynamicPackLoads.prepare(this.type, resourcePacks, kind, null, log);
        } catch (RuntimeException | Error failure) {
            // No attempt is bound and prepared is unassigned, so nothing is closed here.
            // gatedReload receives the failure directly.
            return DynamicPackLoads.gatedReload(CompletableFuture.failedFuture(failure), tracker);
        }
        CompletableFuture<ReloadInstance> nativeReload;
        try {
            PackRepository repository = Minecraft.getInstance().getResourcePackRepository();
            PackQueryLifecycle.bindClient(repository, (ReloadableResourceManager) (Object) this);
            // Client assets use the relative cache path cobweb/cache/assets, while server data
            // uses the world cache.
            DynamicPackLoads.Attempt attempt = DynamicPackLoads.open(this.type, prepared, kind, Path.of("cobweb", "cache", "assets"), repository, log);
            tracker.bind(attempt);
            if (attempt.generates()) {
                // Create the native reload on the main thread once generation has finished.
                nativeReload = attempt.begin(HolderLookup.Provider.create(Stream.empty()), FeatureFlagSet.of()).<ReloadInstance> thenApplyAsync(v -> {
                    log.handoff();
                    // The native reload receives the prepared list, not the incoming
                    // resourcePacks.
                    return original.call(backgroundExecutor, mainThreadExecutor, initialTask, prepared);
                }, mainThreadExecutor);
            } else {
                // Nothing to generate: hand off and create the native reload right away.
                log.handoff();
                nativeReload = CompletableFuture.completedFuture(original.call(backgroundExecutor, mainThreadExecutor, initialTask, prepared));
            }
        } catch (RuntimeException | Error failure) {
            // A failure in binding, opening, or a synchronous native call becomes a failed future,
            // so the prepared packs are closed below.
            nativeReload = CompletableFuture.failedFuture(failure);
        }
        nativeReload.whenComplete((reload, failure) -> {
            // Close the prepared packs if opening, generation or the native reload failed.
            if (failure != null) {
                DynamicPackLoads.closeAfterFailure(prepared, failure);
            }
        });
        // The returned reload is gated by the tracker, which was given the log before any attempt
        // existed.
        return DynamicPackLoads.gatedReload(nativeReload, tracker);
    }
}
