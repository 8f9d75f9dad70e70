/*
 * Runs generated resource packs through a resource or data load. prepare reads file rules and
 * swaps qualifying file packs for GeneratedPackResources wrappers. open validates dependencies and
 * builds an Attempt around a GenerationPlan. The registry-loading hooks then find that Attempt
 * through the resource manager's packs and advance it phase by phase. Each phase runs every Stage
 * in order, and a pack's tasks start only after its plan predecessors have published.
 * AttemptTracker links the platform's reload future to the Attempt, so cancellation and completion
 * reach it. Attempt.finish publishes cache updates and notifies pack observers at most once per
 * Attempt.
 */
package it.elsavex.cobweb.api.pack.generation;

import it.elsavex.cobweb.Constants;
import it.elsavex.cobweb.api.pack.generation.input.CapturedInput;
import it.elsavex.cobweb.api.pack.generation.lifecycle.LoadKind;
import it.elsavex.cobweb.api.pack.generation.lifecycle.PackLoadOutcome;
import it.elsavex.cobweb.api.pack.generation.lifecycle.Phase;
import it.elsavex.cobweb.api.pack.generation.lifecycle.Stage;
import it.elsavex.cobweb.api.pack.query.PackQueryLifecycle;
import it.elsavex.cobweb.platform.Services;
import it.elsavex.cobweb.platform.services.PackHelper;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.LayeredRegistryAccess;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryDataLoader;
import net.minecraft.server.RegistryLayer;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.ReloadInstance;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.tags.TagKey;
import net.minecraft.tags.TagLoader;
import net.minecraft.util.Util;
import net.minecraft.world.flag.FeatureFlagSet;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Nullable;
import org.jspecify.annotations.NonNull;

/**
 * Coordinates generated pack discovery, execution, planning, and reporting for a load attempt.
 */
@ApiStatus.Internal
public final class DynamicPackLoads {
    /**
     * Weak keys let a repository that is no longer referenced drop its world binding. The
     * synchronized wrapper serializes puts and gets.
     */
    private static final Map<PackRepository, Path> WORLD_ROOTS = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Set once by closeDeclarations, and nothing here resets it.
     */
    private static final AtomicBoolean declarationsClosed = new AtomicBoolean();

    private DynamicPackLoads() {
    }

    /**
     * Wraps a registered pack definition in a supplier of GeneratedPackResources.
     */
    public static Pack.ResourcesSupplier resources(PackHelper.RegisteredPack definition) {
        return new GeneratedPackResources.Supplier(definition);
    }

    /**
     * Returns an immutable list in the original order. Registered generated packs get their rules
     * re-read. A non-server "file/" pack is replaced at the same index by a wrapper only if it has
     * rules or retained full-load files. On any failure the log and observers are told, every
     * entry of the working list is closed, and the failure is rethrown.
     */
    public static List<PackResources> prepare(PackType type, List<PackResources> packs, LoadKind kind, @Nullable FullLoadFiles fullLoadFiles, PackLoadLog log) {
        ArrayList<PackResources> prepared = new ArrayList<>(packs);
        log.select(packs);
        try {
            for (int index = 0; index < prepared.size(); index++) {
                PackResources pack = prepared.get(index);
                if (pack instanceof GeneratedPackResources generated) {
                    log.start();
                    // Rules are read again on every load, even for packs that were already
                    // generated.
                    generated.rules = FilePackRules.read(type, pack);
                    if (fullLoadFiles != null)
                        fullLoadFiles.restore(generated, log);
                } else if (pack.location().source() != PackSource.SERVER && pack.packId().startsWith("file/")) {
                    FilePackRules rules = FilePackRules.read(type, pack);
                    // && binds tighter than ||, so this reads: rules present, or (full-load files
                    // exist and retain this pack id).
                    if (!rules.rules().isEmpty() || fullLoadFiles != null && fullLoadFiles.contains(pack.packId())) {
                        log.start();
                        GeneratedPackResources wrapper = GeneratedPackResources.wrap(type, pack);
                        wrapper.rules = rules;
                        // Replacing at the same index keeps the pack order that later overlay
                        // lookups rely on.
                        prepared.set(index, wrapper);
                        if (fullLoadFiles != null)
                            fullLoadFiles.restore(wrapper, log);
                    }
                }
            }
            return List.copyOf(prepared);
        } catch (RuntimeException | Error failure) {
            log.validationFailed(failure);
            notifyObservers(type, prepared, kind, failure);
            // The working list already holds wrappers in place of the packs replaced so far, so
            // those wrappers are what get closed.
            closeAfterFailure(prepared, failure);
            throw failure;
        }
    }

    /**
     * Closes every pack even if some fail to close, so one failing pack does not leave the rest
     * open.
     */
    public static void closeAfterFailure(List<PackResources> packs, Throwable failure) {
        packs.forEach(pack -> closeAfterFailure(pack::close, failure));
    }

    public static void closeAfterFailure(Runnable cleanup, Throwable failure) {
        try {
            cleanup.run();
        } catch (RuntimeException | Error closeFailure) {
            // Throwable.addSuppressed rejects self-suppression with IllegalArgumentException, so
            // the same throwable is never added to itself.
            if (closeFailure != failure)
                failure.addSuppressed(closeFailure);
        }
    }

    public static boolean declarationsClosed() {
        return declarationsClosed.get();
    }

    public static void bindWorld(PackRepository repository, Path root) {
        WORLD_ROOTS.put(repository, root);
    }

    /**
     * Null when the repository was never passed to bindWorld or has since been collected.
     */
    public static @Nullable Path worldCache(PackRepository repository) {
        Path world = WORLD_ROOTS.get(repository);
        return world == null ? null : worldCache(world);
    }

    public static Path worldCache(Path world) {
        // Example: world folder saves/w resolves to saves/w/cobweb/cache/data.
        return world.resolve("cobweb").resolve("cache").resolve("data");
    }

    public static void closeDeclarations() {
        // compareAndSet runs before the debug check, so the flag is set even when debug logging is
        // off; the declaration dump happens at most once.
        if (declarationsClosed.compareAndSet(false, true) && Constants.LOGGER.isDebugEnabled()) {
            Services.PACK.logDeclarations();
            Services.REGISTRY.logEntryDeclarations();
        }
    }

    /**
     * done() is the tracker-watched continuation of the inner reload's done future, so cancelling
     * it goes through AttemptTracker. Progress reports 0 until the outer future has completed
     * normally.
     */
    public static ReloadInstance gatedReload(CompletableFuture<ReloadInstance> reload, AttemptTracker tracker) {
        CompletableFuture<?> done = tracker.watch(reload.thenCompose(ReloadInstance::done));
        return new ReloadInstance() {
            @Override
            public @NonNull CompletableFuture<?> done() {
                return done;
            }

            @Override
            public float getActualProgress() {
                // join cannot block or throw here, because the future is done and
                // isCompletedExceptionally also covers cancellation.
                return reload.isDone() && !reload.isCompletedExceptionally() ? reload.join().getActualProgress() : 0F;
            }
        };
    }

    /**
     * Bridges a load future with an Attempt that may be bound only later. attempt and cancellation
     * are read and written under this tracker's monitor.
     */
    public static final class AttemptTracker {
        private final PackLoadLog log;
        private @Nullable Attempt attempt;
        private @Nullable CancellationException cancellation;

        public AttemptTracker(PackLoadLog log) {
            this.log = log;
        }

        public PackLoadLog log() {
            return log;
        }

        /**
         * A cancellation requested before the Attempt existed is forwarded right away, so a
         * late-bound Attempt stops instead of running.
         */
        public synchronized void bind(Attempt opened) {
            this.attempt = opened;
            if (this.cancellation != null)
                opened.cancel(this.cancellation);
        }

        public <T> CompletableFuture<T> watch(CompletableFuture<T> nativeResult) {
            return watch(nativeResult, () -> {
            });
        }

        /**
         * The returned future settles after nativeResult. The outcome goes first to the bound
         * Attempt, or to the log when none is bound, and applied runs only on success. Cancelling
         * the returned future records the cancellation and aborts the Attempt.
         */
        public <T> CompletableFuture<T> watch(CompletableFuture<T> nativeResult, Runnable applied) {
            var result = new CompletableFuture<T>() {
                @Override
                public boolean cancel(boolean mayInterruptIfRunning) {
                    synchronized (AttemptTracker.this) {
                        // Only the first cancel before completion records a cancellation; later
                        // calls just report whether the result ended cancelled.
                        if (!isDone()) {
                            cancellation = new CancellationException("Resource load cancelled");
                            if (attempt != null)
                                attempt.cancel(cancellation);
                            else
                                log.finish(cancellation);
                            // super.cancel completes the result with a CancellationException, so
                            // callers waiting on it see the cancellation.
                            return super.cancel(mayInterruptIfRunning);
                        }
                        return isCancelled();
                    }
                }
            };

            nativeResult.whenComplete((value, failure) -> {
                // Uses the same monitor as cancel. Once a cancellation is recorded, the native
                // outcome is ignored and the result stays cancelled.
                synchronized (this) {
                    if (cancellation == null) {
                        if (attempt != null)
                            attempt.finish(failure);
                        else
                            log.finish(failure);
                        // The Attempt has already received finish(null) at this point. Since
                        // finish acts only once, a failure thrown by applied reaches only the
                        // returned future.
                        if (failure == null)
                            try {
                                applied.run();
                                result.complete(value);
                            } catch (RuntimeException | Error actionFailure) {
                                result.completeExceptionally(actionFailure);
                            }
                        else
                            result.completeExceptionally(failure);
                    }
                }
            });
            return result;
        }
    }

    /**
     * Captures retained generation files for full resubmitting reloads.
     */
    public static final class FullLoadFiles implements AutoCloseable {
        /**
         * Keyed by the generated pack's owner key. The snapshots are owned here and closed by
         * close.
         */
        private final Map<Object, GeneratedPackResources> retained = new HashMap<>();
        private boolean captured;

        /**
         * Captures only once per instance. Snapshots without files are closed at once instead of
         * being kept.
         */
        public synchronized void capture(ResourceManager resources) {
            if (!captured) {
                generated(resources.listPacks()).forEach(pack -> {
                    GeneratedPackResources snapshot = pack.fullLoadSnapshot();
                    if (snapshot.hasFiles())
                        retained.put(pack.ownerKey(), snapshot);
                    else
                        snapshot.close();
                });
                captured = true;
            }
        }

        /**
         * The entry stays in the retained map after restore, so close still visits it.
         */
        private synchronized void restore(GeneratedPackResources pack, PackLoadLog log) {
            GeneratedPackResources earlier = retained.get(pack.ownerKey());
            if (earlier != null) {
                pack.retainFullLoad(earlier);
                if (Constants.LOGGER.isDebugEnabled())
                    log.debug("retained full-load files for " + pack.packId());
            }
        }

        /**
         * Keys are owner keys, so a pack id matches only where a pack's owner key equals that id
         * string.
         */
        private synchronized boolean contains(String id) {
            return retained.containsKey(id);
        }

        @Override
        public synchronized void close() {
            // Marking captured makes any later capture call a no-op after close.
            captured = true;
            retained.values().forEach(GeneratedPackResources::close);
            retained.clear();
        }
    }

    /**
     * Owns one source snapshot and plan for a server or client load attempt.
     */
    public static final class Attempt {
        /**
         * The sequence number lets a cache batch keep submission order even when callbacks run
         * concurrently.
         */
        private record Recorded(long sequence, PackContribution contribution) {
        }

        /**
         * A cache write deferred until finish. hit marks a replay rather than a fresh recording,
         * and batch is null when the inputs could not be verified.
         */
        private record CacheUpdate(Path address, @Nullable CallbackCache.Batch batch, boolean hit, boolean persistent) {
        }

        private final PackLoadLog log;
        private final PackType type;
        private final List<PackResources> packs;
        private final LoadKind kind;
        private final PackQueryLifecycle.Request request;
        private final GenerationPlan plan;
        /**
         * Filled by captureTags and shared with every GenerationContext this Attempt creates.
         */
        private final Map<TagKey<?>, List<? extends Holder<?>>> tags = new HashMap<>();
        /**
         * One counter for the whole Attempt, so ordering holds across all tasks, stages and
         * phases.
         */
        private final AtomicLong sequence = new AtomicLong();
        /**
         * Guards finish so reporting, cache publication and observer notification happen once.
         */
        private final AtomicBoolean reported = new AtomicBoolean();
        private final @Nullable Path cacheRoot;
        private final Collection<CacheUpdate> cacheUpdates = new ConcurrentLinkedQueue<>();
        /**
         * Phases already started; changed only inside the synchronized advance.
         */
        private final Set<Phase> started = EnumSet.noneOf(Phase.class);
        private volatile boolean closed;
        /**
         * Completed, exceptionally, only by cancel. advance races each phase's stages against it.
         */
        private final CompletableFuture<Void> aborted = new CompletableFuture<>();
        private final Set<GenerationContext> contexts = ConcurrentHashMap.newKeySet();
        private final Set<StageResourceSnapshots> stageSnapshots = ConcurrentHashMap.newKeySet();
        private volatile boolean applied;
        /**
         * Replaced by begin before the first phase runs.
         */
        private FeatureFlagSet features = FeatureFlagSet.of();

        /**
         * Each generated pack gets a back-reference to this Attempt, which is how find locates it
         * from a resource manager.
         */
        private Attempt(PackType type, List<PackResources> packs, List<GeneratedPackResources> generated, Map<String, List<String>> required, LoadKind kind, @Nullable Path cacheRoot, PackQueryLifecycle.Request request, PackLoadLog log) {
            this.type = type;
            this.packs = packs;
            this.kind = kind;
            this.cacheRoot = cacheRoot;
            this.request = request;
            this.log = log;
            this.plan = new GenerationPlan(type, generated, required, kind, cacheRoot);
            packs.stream().filter(GeneratedPackResources.class::isInstance).map(GeneratedPackResources.class::cast).forEach(pack -> pack.attempt = this);
        }

        /**
         * Server data starts at DATA_RESOURCES; any other pack type starts at CLIENT_RESOURCES.
         */
        public CompletableFuture<Void> begin(HolderLookup.Provider registryAccess, FeatureFlagSet enabledFeatures) {
            this.features = enabledFeatures;
            return advance(type == PackType.SERVER_DATA ? Phase.DATA_RESOURCES : Phase.CLIENT_RESOURCES, registryAccess);
        }

        /**
         * Unlike cancel, this does not complete aborted. checkActive still rejects new work
         * through the closed flag.
         */
        void markClosed() {
            closed = true;
            contexts.forEach(GenerationContext::close);
            stageSnapshots.forEach(StageResourceSnapshots::close);
        }

        /**
         * aborted is completed first so checkActive rejects new work before contexts and snapshots
         * close and the failure is reported.
         */
        private void cancel(CancellationException failure) {
            aborted.completeExceptionally(failure);
            contexts.forEach(GenerationContext::close);
            stageSnapshots.forEach(StageResourceSnapshots::close);
            finish(failure);
        }

        private void checkActive() {
            if (closed || aborted.isDone())
                throw new CancellationException("Resource load no longer accepts generated contributions");
        }

        public boolean closed() {
            return closed;
        }

        public boolean generates() {
            return !this.plan.order.isEmpty();
        }

        public boolean hasRegisteredPacks() {
            return this.packs.stream().anyMatch(GeneratedPackResources.class::isInstance);
        }

        boolean applied() {
            return this.applied;
        }

        /**
         * Only the first call acts. Cache updates are published on success and discarded
         * otherwise. A failing cache write is logged and does not stop the others.
         */
        public void finish(@Nullable Throwable failure) {
            if (this.reported.compareAndSet(false, true)) {
                this.applied = failure == null;
                this.request.finish(this.applied);
                if (this.applied)
                    this.cacheUpdates.forEach(update -> {
                        try {
                            CallbackCache.apply(update.address, update.batch, update.hit, update.persistent);
                        } catch (RuntimeException cacheFailure) {
                            Constants.LOGGER.error("Unable to publish callback cache {}", update.address, cacheFailure);
                        }
                    });
                this.cacheUpdates.clear();
                if (this.applied)
                    this.plan.order.keySet().forEach(GeneratedPackResources::releaseSuperseded);
                this.log.finish(failure);
                notifyObservers(this.type, this.packs, this.kind, failure);
            }
        }

        /**
         * A phase runs at most once. A repeat call returns an already-completed future, even while
         * the first run is still going. Stages are chained in enum order. Waiting on aborted too
         * means a cancel ends the wait, and checkActive turns a completion after close or abort
         * into a CancellationException.
         */
        private synchronized CompletableFuture<Void> advance(Phase phase, HolderLookup.Provider registries) {
            if (this.aborted.isDone())
                return this.aborted;
            if (!this.started.add(phase))
                return CompletableFuture.completedFuture(null);
            CompletableFuture<Void> stages = CompletableFuture.completedFuture(null);
            for (Stage stage : Stage.values())
                stages = stages.thenCompose(ignored -> runStage(phase, stage, registries));
            return CompletableFuture.anyOf(stages, this.aborted).thenRun(this::checkActive);
        }

        /**
         * The snapshot set is registered first so cancel can close it. If the Attempt is already
         * inactive, it is closed and checkActive throws, which fails this stage's future.
         */
        private CompletableFuture<Void> runStage(Phase phase, Stage stage, HolderLookup.Provider registries) {
            var snapshots = new StageResourceSnapshots(this.type);
            this.stageSnapshots.add(snapshots);
            if (this.closed || this.aborted.isDone()) {
                snapshots.close();
                this.stageSnapshots.remove(snapshots);
                checkActive();
            }
            // The stage-start view of every pack, keyed by identity. Packs without predecessors in
            // this stage read from it.
            Map<PackResources, PackResources> baseline = new IdentityHashMap<>();
            this.packs.forEach(resources -> baseline.put(resources, resources instanceof GeneratedPackResources generated
                    ? generated.snapshot(snapshots)
                    : snapshots.wrap(resources)));
            // Insertion follows plan order. Each pack's predecessors must already have entries, or
            // finished::get yields null and allOf throws.
            Map<GeneratedPackResources, CompletableFuture<Void>> finished = new LinkedHashMap<>();
            long startedAt = 0;
            for (var entry : this.plan.order.entrySet()) {
                var pack = entry.getKey();
                var tasks = pack.javaTasks().stream()
                        .filter(task -> task.phases().get(this.kind) == phase && task.stage() == stage)
                        .toList();
                var rules = this.plan.fileTasks.get(pack).stream()
                        .filter(task -> task.phases().get(this.kind) == phase && task.stage() == stage)
                        .toList();
                var ready = all(entry.getValue().stream().map(finished::get).toList());
                // Stored before the empty-task check, so a pack with no work here still passes its
                // predecessors' completion on to its dependents.
                finished.put(pack, ready);
                if (tasks.isEmpty() && rules.isEmpty())
                    continue;
                // startedAt 0 means untimed; the timer starts at the first pack that has work in
                // this stage.
                if (startedAt == 0 && Constants.LOGGER.isDebugEnabled()) {
                    startedAt = System.nanoTime();
                    Constants.LOGGER.debug("{} started {}/{}", this.log.label(), phase, stage);
                }
                // Predecessor packs are snapshotted again after their futures complete. All other
                // packs keep the stage-start baseline.
                var predecessors = Set.copyOf(entry.getValue());
                finished.put(pack, ready.thenCompose(ignored -> {
                    var snapshot = new MultiPackResourceManager(this.type, this.packs.stream()
                            .map(source -> source instanceof GeneratedPackResources generated && predecessors.contains(generated)
                                    ? generated.snapshot(snapshots)
                                    : baseline.get(source))
                            .toList());
                    var submissions = new ConcurrentHashMap<Identifier, ConcurrentLinkedQueue<ContributionMerger.Submission>>();
                    var runs = new ArrayList<CompletableFuture<Void>>();
                    // Java tasks start together, while file rules are chained one after another in
                    // listed order, alongside them.
                    tasks.forEach(task -> runs.add(invoke(pack, task, phase, snapshot, registries, submissions)));
                    CompletableFuture<Void> ordered = CompletableFuture.completedFuture(null);
                    for (var rule : rules)
                        ordered = ordered.thenCompose(result -> invoke(pack, rule, phase, snapshot, registries, submissions));
                    runs.add(ordered);
                    // Merged output is published only after every task and rule of this pack in
                    // this stage has completed.
                    return all(runs).thenRun(() -> publishStage(pack, phase, stage, snapshots, submissions));
                }));
            }
            long traceStartedAt = startedAt;
            // Snapshots are closed and deregistered whether the stage completed or failed.
            return all(finished.values()).whenComplete((ignored, failure) -> {
                snapshots.close();
                this.stageSnapshots.remove(snapshots);
                if (traceStartedAt != 0)
                    Constants.LOGGER.debug("{} {} {}/{} in {} ms", this.log.label(), failure == null ? "completed" : "stopped", phase, stage, TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - traceStartedAt));
            });
        }

        /**
         * Does nothing once the Attempt is inactive. Otherwise all submissions for each id are
         * merged into a single file, then published together.
         */
        private void publishStage(GeneratedPackResources pack, Phase phase, Stage stage, StageResourceSnapshots snapshots, Map<Identifier, ConcurrentLinkedQueue<ContributionMerger.Submission>> submissions) {
            if (this.closed || this.aborted.isDone())
                return;
            var files = new HashMap<Identifier, GeneratedPackResources.File>();
            submissions.forEach((id, operations) -> files.put(id, ContributionMerger.merge(pack, id, operations, phase, stage, snapshots)));
            pack.publish(files);
        }

        private CompletableFuture<Void> invoke(GeneratedPackResources pack, PackGeneration.Task task, Phase phase, ResourceManager manager, HolderLookup.Provider registries, Map<Identifier, ConcurrentLinkedQueue<ContributionMerger.Submission>> submissions) {
            // Only CapturedInput values are looked up from the plan; other input kinds are left
            // out of this map.
            var values = new IdentityHashMap<CapturedInput<?>, Object>();
            task.inputs().values().forEach(input -> {
                if (input instanceof CapturedInput<?> capture)
                    values.put(capture, this.plan.captured.get(capture));
            });

            var caching = this.plan.caching.get(task);
            var policy = caching.callback();
            boolean persistent = caching.mode() == TaskCachePolicy.Mode.PERSISTENT;
            // A null address turns off every cache read and write for this task.
            Path address = caching.mode() == TaskCachePolicy.Mode.DISABLED
                    ? null
                    : CallbackCache.address(this.cacheRoot, pack, task, policy);
            var observations = new CacheObservations(manager, this.request.queries(), this.features, address != null);
            // A pack without a logical id, as built from file rules, is attributed to
            // cobweb:file_pack.
            Identifier owner = pack.logicalId == null ? Identifier.fromNamespaceAndPath("cobweb", "file_pack") : pack.logicalId;
            var scope = new GenerationScope(owner, phase, task.stage(), this.kind, this.request.queries(), this.features);
            var context = new GenerationContext(scope, manager, registries, values, this.tags, observations);
            this.contexts.add(context);
            var recorded = new ConcurrentLinkedQueue<Recorded>();
            var output = new GenerationOutput(context, contribution -> submit(pack, task, phase, submissions, recorded, contribution));

            // Runs on the background executor and re-checks activity first, because the Attempt
            // may have been cancelled while queued.
            return CompletableFuture.supplyAsync(() -> {
                        checkActive();
                        this.log.task(task.fileRule());
                        String fingerprint = null;
                        // A fingerprint failure is logged and treated as a miss; the callback
                        // still runs without a cache read.
                        if (address != null)
                            try {
                                fingerprint = CallbackCache.fingerprint(task, context, values, policy, persistent);
                            } catch (RuntimeException failure) {
                                Constants.LOGGER.error("Cannot fingerprint callback {} in {}", task.index(), pack.packId(), failure);
                            }
                        if (address != null && fingerprint != null) {
                            var hit = CallbackCache.read(address, fingerprint, observations, reason -> this.log.cacheMiss(pack, task, reason));
                            // A hit whose replay fails validation is logged as a miss and falls
                            // through to run the callback.
                            if (hit != null) {
                                if (replay(pack, task, phase, submissions, recorded, hit)) {
                                    this.log.cacheHit();
                                    this.cacheUpdates.add(new CacheUpdate(address, hit, true, persistent));
                                    return CompletableFuture.completedFuture(null);
                                }
                                this.log.cacheMiss(pack, task, "cached contribution failed validation");
                            }
                        } else if (address != null)
                            this.log.cacheMiss(pack, task, "callback fingerprint unavailable");
                        else if (task.fileRule() || policy != null)
                            this.log.cacheMiss(pack, task, "cache scope unavailable for this load");

                        try {
                            // A null completion stage is rejected, and a synchronous throw from
                            // generate becomes a failed future.
                            CompletionStage<Void> result = Objects.requireNonNull(task.callback().generate(context, output), "Generation completion stage");
                            if (address == null)
                                return result;
                            var cache = new CacheProof(address, fingerprint, persistent);
                            // The recording is made only after the callback's own stage has
                            // completed, so every contribution it submitted is included.
                            return result.thenRun(() -> recordCache(pack, task, cache, observations, recorded));
                        } catch (Exception failure) {
                            return CompletableFuture.<Void>failedFuture(failure);
                        }
                    }, Util.backgroundExecutor())
                    .thenCompose(CompletionStage::toCompletableFuture)
                    .handle((ignored, failure) -> {
                        context.close();
                        this.contexts.remove(context);
                        if (failure != null)
                            throw new IllegalStateException(this.log.label() + ": pack " + pack.packId() + " " + (task.fileRule() ? "rule " : "callback ") + task.index() + " failed during " + phase + "/" + task.stage(), failure);
                        return null;
                    });
        }

        /**
         * The batch stays null when there is no fingerprint or an observed input fails validation.
         * A null-batch update is still queued for finish. Contributions are sorted back into
         * submission order.
         */
        private void recordCache(GeneratedPackResources pack, PackGeneration.Task task, CacheProof cache, CacheObservations observations, Collection<Recorded> recorded) {
            CallbackCache.Batch batch = null;
            if (cache.fingerprint == null || !observations.validate())
                Constants.LOGGER.debug("{} could not cache {} {} in {} because an input could not be verified", this.log.label(), task.origin().label(), task.index(), pack.packId());
            else {
                var contributions = recorded.stream()
                        .sorted(Comparator.comparingLong(Recorded::sequence))
                        .map(Recorded::contribution)
                        .toList();
                batch = new CallbackCache.Batch(UUID.randomUUID().toString(), cache.fingerprint, observations.entries(), contributions);
            }
            this.cacheUpdates.add(new CacheUpdate(cache.address, batch, false, cache.persistent));
        }

        private record CacheProof(Path address, @Nullable String fingerprint, boolean persistent) {
        }

        /**
         * Any validation failure is thrown back to the callback's GenerationOutput call before
         * anything is recorded or adopted.
         */
        private void submit(GeneratedPackResources pack, PackGeneration.Task task, Phase phase, Map<Identifier, ConcurrentLinkedQueue<ContributionMerger.Submission>> submissions, Collection<Recorded> recorded, PackContribution contribution) {
            validateSubmission(pack, task, phase, contribution);
            record(task, submissions, recorded, contribution);
            pack.adoptBatch(List.of(contribution));
        }

        /**
         * A WithMetadata contribution produces two submissions with the same order number: its
         * contents under its id, and its metadata under metadataId. Null metadata becomes a clear
         * operation.
         */
        private void record(PackGeneration.Task task, Map<Identifier, ConcurrentLinkedQueue<ContributionMerger.Submission>> submissions, Collection<Recorded> recorded, PackContribution contribution) {
            long order = this.sequence.incrementAndGet();
            ContributionMerger.Operation operation = switch (contribution) {
                case PackContribution.File file -> new ContributionMerger.Replacement(file.contents(), false);
                case PackContribution.Tag tag -> new ContributionMerger.TagAddition(tag.addition());
                case PackContribution.Member member -> new ContributionMerger.Member(member.name(), member.contents());
                case PackContribution.WithMetadata grouped ->
                        new ContributionMerger.Replacement(grouped.contents(), false);
            };
            submissions.computeIfAbsent(contribution.id(), ignored -> new ConcurrentLinkedQueue<>())
                    .add(new ContributionMerger.Submission(order, task, operation));
            if (contribution instanceof PackContribution.WithMetadata grouped) {
                ContributionMerger.Operation metadata = grouped.metadata() == null
                        ? new ContributionMerger.ClearMetadata()
                        : new ContributionMerger.Replacement(grouped.metadata(), true);
                submissions.computeIfAbsent(grouped.metadataId(), ignored -> new ConcurrentLinkedQueue<>())
                        .add(new ContributionMerger.Submission(order, task, metadata));
            }
            recorded.add(new Recorded(order, contribution));
        }

        /**
         * The whole batch is validated before anything is adopted. On failure every contribution
         * is released, nothing is recorded, and false makes the caller run the callback instead.
         */
        private boolean replay(GeneratedPackResources pack, PackGeneration.Task task, Phase phase, Map<Identifier, ConcurrentLinkedQueue<ContributionMerger.Submission>> submissions, Collection<Recorded> recorded, CallbackCache.Batch batch) {
            try {
                batch.values().forEach(contribution -> validateSubmission(pack, task, phase, contribution));
                pack.adoptBatch(batch.values());
            } catch (RuntimeException failure) {
                batch.values().forEach(PackContribution::release);
                Constants.LOGGER.error("Invalid cached contribution in {}", pack.packId(), failure);
                return false;
            }
            batch.values().forEach(contribution -> record(task, submissions, recorded, contribution));
            return true;
        }

        /**
         * Java callbacks may write only to namespaces their pack definition declares; file rules
         * skip this check. The plan then checks that the output is allowed for this phase.
         */
        private void validateSubmission(GeneratedPackResources pack, PackGeneration.Task task, Phase phase, PackContribution contribution) {
            var id = contribution.id();
            if (!task.fileRule() && !Objects.requireNonNull(pack.definition).generation().namespaces.contains(id.getNamespace()))
                throw new IllegalArgumentException("Undeclared resource namespace in " + pack.packId() + ": " + id);
            checkActive();
            this.plan.checkOutput(task, phase, id);
        }

        private static CompletableFuture<Void> all(Collection<CompletableFuture<Void>> futures) {
            return CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new));
        }
    }

    /**
     * Declarations are closed and the query request is begun before dependency validation. A
     * validation failure finishes that request unsuccessfully and is rethrown after observers are
     * told.
     */
    public static Attempt open(PackType type, List<PackResources> packs, LoadKind kind, @Nullable Path cacheRoot, PackRepository repository, PackLoadLog log) {
        var generated = generated(packs.stream());
        closeDeclarations();
        var request = PackQueryLifecycle.begin(type, repository, packs);
        try {
            var required = Services.PACK.validateDependencies(type, packs);
            return new Attempt(type, List.copyOf(packs), generated, required, kind, cacheRoot, request, log);
        } catch (RuntimeException | Error failure) {
            log.validationFailed(failure);
            request.finish(false);
            notifyObservers(type, packs, kind, failure);
            throw failure;
        }
    }

    /**
     * Notifies once per distinct pack id. An observer that throws is logged and does not stop the
     * others.
     */
    private static void notifyObservers(PackType type, List<PackResources> packs, LoadKind kind, @Nullable Throwable failure) {
        packs.stream().map(PackResources::packId).distinct().forEach(id -> {
            var declaration = Services.PACK.packDeclaration(type, id);
            if (declaration == null || declaration.observer() == null)
                return;
            try {
                declaration.observer().accept(new PackLoadOutcome(declaration.id(), type, kind, failure));
            } catch (RuntimeException | Error observerFailure) {
                Constants.LOGGER.error("Pack outcome observer failed for {}", id, observerFailure);
            }
        });
    }

    /**
     * Returns the Attempt of the first generated pack that has one, or null when none is bound.
     */
    private static @Nullable Attempt find(ResourceManager manager) {
        return generated(manager.listPacks()).stream()
                .map(pack -> pack.attempt)
                .filter(Objects::nonNull)
                .findFirst()
                .orElse(null);
    }

    /**
     * Member lists are copied so later changes to the load result do not reach generation
     * contexts.
     */
    public static void captureTags(ResourceManager manager, TagLoader.LoadResult<?> tags) {
        Attempt attempt = find(manager);
        if (attempt != null)
            tags.tags().forEach((tag, members) -> attempt.tags.put(tag, List.copyOf(members)));
    }

    /**
     * Only full loads advance here, and only for the registry batch that includes enchantments.
     */
    public static CompletableFuture<Void> beforeBatch(ResourceManager manager, List<HolderLookup.RegistryLookup<?>> available, List<RegistryDataLoader.RegistryData<?>> definitions) {
        Attempt attempt = find(manager);
        if (attempt != null && attempt.kind == LoadKind.FULL_LOAD && contains(definitions, Registries.ENCHANTMENT))
            return attempt.advance(Phase.STATIC_TAGS_READY, HolderLookup.Provider.create(available.stream()));
        return CompletableFuture.completedFuture(null);
    }

    /**
     * A batch with enchantments maps to WORLD_REGISTRIES_READY. Otherwise a batch with recipes
     * maps to RELOADABLE_REGISTRIES_READY. The decoded access is returned unchanged once the phase
     * completes.
     */
    public static CompletableFuture<RegistryAccess.Frozen> afterBatch(ResourceManager manager, List<HolderLookup.RegistryLookup<?>> available, List<RegistryDataLoader.RegistryData<?>> definitions, RegistryAccess.Frozen decoded) {
        Attempt attempt = find(manager);
        if (attempt != null) {
            Phase phase = contains(definitions, Registries.ENCHANTMENT) ? Phase.WORLD_REGISTRIES_READY
                    : contains(definitions, Registries.RECIPE) ? Phase.RELOADABLE_REGISTRIES_READY : null;
            if (phase != null) {
                var lookups = HolderLookup.Provider.create(Stream.concat(available.stream(), decoded.listRegistries()));
                return attempt.advance(phase, lookups).thenApply(ignored -> decoded);
            }
        }
        return CompletableFuture.completedFuture(decoded);
    }

    public static CompletableFuture<Void> beforeReloadable(ResourceManager manager, LayeredRegistryAccess<RegistryLayer> layers, List<Registry.PendingTags<?>> tags) {
        Attempt attempt = find(manager);
        if (attempt != null) {
            // Lookups include the pending tags applied over the reloadable layer, so this phase
            // sees them.
            var lookups = HolderLookup.Provider.create(TagLoader.buildUpdatedLookups(layers.getAccessForLoading(RegistryLayer.RELOADABLE), tags).stream());
            return attempt.advance(Phase.WORLD_CONTEXT_READY, lookups);
        }
        return CompletableFuture.completedFuture(null);
    }

    private static boolean contains(List<RegistryDataLoader.RegistryData<?>> definitions, Object key) {
        // Registry keys are compared with equals, so only an exact registry key match counts.
        return definitions.stream().anyMatch(definition -> definition.key().equals(key));
    }

    /**
     * Keeps only GeneratedPackResources whose generates() is true; other generated packs are left
     * out.
     */
    private static List<GeneratedPackResources> generated(Stream<PackResources> packs) {
        return packs.filter(GeneratedPackResources.class::isInstance).map(GeneratedPackResources.class::cast).filter(GeneratedPackResources::generates).toList();
    }
}
