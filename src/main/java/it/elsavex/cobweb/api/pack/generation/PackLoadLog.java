package it.elsavex.cobweb.api.pack.generation;

import com.mojang.datafixers.util.Pair;

import it.elsavex.cobweb.Constants;
import it.elsavex.cobweb.api.pack.generation.lifecycle.LoadKind;

import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.CloseableResourceManager;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.world.level.WorldDataConfiguration;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Nullable;

/**
 * Log of one pack load. Tasks report from background threads, and the load may be finished from
 * any thread, so counters are atomic and the outcome is reported once: a validation failure and
 * the finish that follows it with the same failure give one record.
 */
@ApiStatus.Internal
public final class PackLoadLog {
    private static final AtomicInteger LOADS = new AtomicInteger();

    private final PackType type;
    private final LoadKind kind;
    /**
     * For example "Cobweb data reload #3".
     */
    private final String label;
    private final long startedAt = System.nanoTime();
    private final AtomicInteger packs = new AtomicInteger();
    private final AtomicInteger callbacks = new AtomicInteger();
    private final AtomicInteger rules = new AtomicInteger();
    private final AtomicInteger hits = new AtomicInteger();
    private final AtomicInteger misses = new AtomicInteger();
    private final AtomicBoolean reported = new AtomicBoolean();

    public PackLoadLog(PackType type, LoadKind kind) {
        this.type = type;
        this.kind = kind;
        this.label = "Cobweb " + (type == PackType.SERVER_DATA ? "data " : "assets ")
                + (kind == LoadKind.FULL_LOAD ? "full load" : "reload") + " #" + LOADS.incrementAndGet();
    }

    /**
     * Runs the native pack-opening supplier and prepares the packs it opened, since nothing else
     * prepares a server full load. When preparing wraps a pack, a manager over the prepared list
     * replaces the native one. The native manager is not closed: it holds only the packs, which the
     * prepared list now owns, as each wrapper closes the pack it replaced.
     */
    public Pair<WorldDataConfiguration, CloseableResourceManager> prepareFullLoad(Supplier<Pair<WorldDataConfiguration, CloseableResourceManager>> supplier) {
        var opened = supplier.get();
        List<PackResources> packs = opened.getSecond().listPacks().toList();
        List<PackResources> prepared = DynamicPackLoads.prepare(this.type, packs, this.kind, null, this);
        return prepared.equals(packs) ? opened : Pair.of(opened.getFirst(), new MultiPackResourceManager(this.type, prepared));
    }

    public void handoff() {
        Constants.LOGGER.debug("{} handed off to the game after {} ms", this.label, elapsed());
    }

    public void debug(String message) {
        Constants.LOGGER.debug("{} {}", this.label, message);
    }

    void select(List<PackResources> packs) {
        if (Constants.LOGGER.isDebugEnabled())
            debug("selected " + packs.stream().map(PackResources::packId).toList());
    }

    /**
     * Called once for each pack prepared for generation.
     */
    void start() {
        this.packs.incrementAndGet();
    }

    void task(boolean fileRule) {
        (fileRule ? this.rules : this.callbacks).incrementAndGet();
    }

    void cacheHit() {
        this.hits.incrementAndGet();
    }

    void cacheMiss(GeneratedPackResources pack, PackGeneration.Task task, String reason) {
        this.misses.incrementAndGet();
        Constants.LOGGER.debug("{} did not reuse {} {} in {}: {}", this.label, task.origin().label(), task.index(), pack.packId(), reason);
    }

    String label() {
        return this.label;
    }

    void validationFailed(Throwable failure) {
        if (this.reported.compareAndSet(false, true))
            Constants.LOGGER.error("{} rejected its packs", this.label, failure);
    }

    /**
     * A cancellation is routine and logged at debug level. A load that ran no task reports
     * success at debug level too.
     */
    void finish(@Nullable Throwable failure) {
        if (!this.reported.compareAndSet(false, true))
            return;
        if (failure instanceof CancellationException)
            Constants.LOGGER.debug("{} cancelled after {} ms", this.label, elapsed());
        else if (failure != null)
            Constants.LOGGER.error("{} failed after {} ms", this.label, elapsed(), failure);
        else if (this.callbacks.get() + this.rules.get() == 0)
            Constants.LOGGER.debug("{} completed without generation", this.label);
        else
            Constants.LOGGER.info("{} ran {} callbacks and {} rules for {} packs in {} ms; {} reused, {} not reused", this.label, this.callbacks.get(), this.rules.get(), this.packs.get(), elapsed(), this.hits.get(), this.misses.get());
    }

    private long elapsed() {
        return TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - this.startedAt);
    }
}
