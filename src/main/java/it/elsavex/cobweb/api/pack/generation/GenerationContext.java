/*
 * Gives one generation callback gated access to its scope: pack identity, phase, captured inputs,
 * registries, prepared tags, feature flags and wrapped input streams. Gated accessors first call
 * checkOpen, and data- or asset-only ones also check the phase's pack type. Reads of the pack list
 * and feature flags are recorded as cache observations, while registry, prepared-tag and untracked
 * reads mark the observations unsupported. Streams passed through stream() are wrapped and tracked
 * so that close() can clear the open flag and close every stream still registered, after which
 * reads on the wrappers fail.
 */
package it.elsavex.cobweb.api.pack.generation;

import com.google.gson.JsonElement;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;

import it.elsavex.cobweb.Constants;
import it.elsavex.cobweb.api.pack.generation.input.CapturedInput;
import it.elsavex.cobweb.api.pack.generation.lifecycle.LoadKind;
import it.elsavex.cobweb.api.pack.generation.lifecycle.Phase;
import it.elsavex.cobweb.api.pack.generation.lifecycle.Stage;
import it.elsavex.cobweb.api.pack.query.PackQueries;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.tags.TagKey;
import net.minecraft.world.flag.FeatureFlagSet;

/**
 * Per-callback view of a generation scope.
 *
 * <p>Every gated accessor fails once the callback has ended; input streams handed out through this
 * context are closed together with it.</p>
 */
public final class GenerationContext implements CallbackRegistration.CapturedValues {
    /**
     * Diagnostic prefix for unavailable client assets.
     */
    static final String ASSETS_UNAVAILABLE = "Client assets are unavailable in ";

    private final GenerationResources resources;
    private final Identifier pack;
    private final Phase phase;
    private final Stage stage;
    private final LoadKind loadKind;
    private final HolderLookup.Provider registries;
    private final Map<CapturedInput<?>, Object> captured;
    private final Map<TagKey<?>, List<? extends Holder<?>>> tags;
    private final CacheObservations observations;
    private final PackQueries packs;
    private final FeatureFlagSet features;
    /**
     * A concurrent key set, because ScopedStream.close removes itself while close() may be
     * iterating here; its weakly consistent iterator tolerates that removal.
     */
    private final Set<ScopedStream> streams = ConcurrentHashMap.newKeySet();
    /**
     * Volatile so that checkOpen and the stream checks see a close from another thread without
     * taking the context's lock.
     */
    private volatile boolean open = true;

    GenerationContext(
            GenerationScope scope,
            ResourceManager manager,
            HolderLookup.Provider registries,
            Map<CapturedInput<?>, Object> captured,
            Map<TagKey<?>, List<? extends Holder<?>>> tags,
            CacheObservations observations) {
        // Built first with a back-reference to this context, sharing the same observation sink.
        this.resources = new GenerationResources(this, manager, observations);
        this.pack = scope.pack();
        this.phase = scope.phase();
        this.stage = scope.stage();
        this.loadKind = scope.loadKind();
        this.registries = registries;
        this.captured = captured;
        this.tags = tags;
        this.observations = observations;
        this.packs = scope.packs();
        this.features = scope.features();
    }

    public Identifier pack() {
        return this.pack;
    }

    public Phase phase() {
        return this.phase;
    }

    public Stage stage() {
        return this.stage;
    }

    public LoadKind loadKind() {
        return this.loadKind;
    }

    public GenerationResources resources() {
        this.checkOpen();
        return this.resources;
    }

    public DataGenerationResources data() {
        this.checkData();
        // A fresh wrapper is created on each call, but only after the server-data phase check
        // passes.
        return new DataGenerationResources(this);
    }

    public AssetGenerationResources assets() {
        this.checkAssets();
        return new AssetGenerationResources(this);
    }

    public PackQueries packs() {
        this.checkOpen();
        // Recorded with an empty key, marking that the callback's result depends on the pack list
        // as a whole.
        this.observe(CacheObservations.Kind.PACKS, "");
        return this.packs;
    }

    @Override
    public <T> T value(CapturedInput<T> input) {
        this.checkOpen();
        // Checks key presence rather than a null result, so an input declared with a null value
        // returns null instead of being rejected.
        if (!this.captured.containsKey(input)) {
            throw new IllegalArgumentException("Captured input was not declared for " + this.pack);
        }
        @SuppressWarnings("unchecked")
        var value = (T) this.captured.get(input);
        return value;
    }

    <T> HolderLookup.RegistryLookup<T> registry(ResourceKey<? extends Registry<T>> key) {
        // Goes through registries(), which also checks openness and marks the observations
        // unsupported.
        this.checkData();
        return this.registries().lookup(key).orElseThrow(() -> new IllegalStateException(
                "Registry " + key.identifier() + " unavailable in " + this.phase));
    }

    <T> List<Holder<T>> preparedTag(TagKey<T> tag) {
        this.checkData();
        // Marked before the phase check, so even a call rejected below leaves the observations
        // unsupported.
        this.observations.unsupported();
        if (this.phase == Phase.DATA_RESOURCES || this.phase == Phase.CLIENT_RESOURCES) {
            throw new IllegalStateException("Prepared tags are unavailable in " + this.phase);
        }
        @SuppressWarnings("unchecked")
        var value = (List<Holder<T>>) this.tags.getOrDefault(tag, List.of());
        return value;
    }

    HolderLookup.Provider registries() {
        this.checkOpen();
        this.observations.unsupported();
        return this.registries;
    }

    FeatureFlagSet features() {
        this.checkData();
        this.observe(CacheObservations.Kind.FEATURES, "");
        return this.features;
    }

    void untrackedRead() {
        this.checkOpen();
        this.observations.unsupported();
    }

    DynamicOps<JsonElement> jsonOps() {
        this.checkOpen();
        // Client-resource phases get plain JSON ops; other phases get registry-aware ops whose
        // lookups are checked again each time they run.
        return this.phase.type() == PackType.CLIENT_RESOURCES
                ? JsonOps.INSTANCE
                : RegistryOps.create(
                        JsonOps.INSTANCE,
                        new RegistryOps.RegistryInfoLookup() {
                            @Override
                            public <T> Optional<HolderGetter<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) {
                                // Rechecked at lookup time, so a codec that runs after the
                                // callback has ended fails here instead of reading registries.
                                GenerationContext.this.checkOpen();
                                GenerationContext.this.observations.unsupported();
                                // The identity map only widens the optional's element type from
                                // RegistryLookup to HolderGetter.
                                return GenerationContext.this.registries.lookup(key).map(value -> value);
                            }
                        });
    }

    void observe(CacheObservations.Kind kind, String key) {
        this.observations.observe(kind, key);
    }

    /**
     * Synchronized with close() so that a stream cannot be registered after close() has already
     * iterated the set.
     */
    synchronized InputStream stream(InputStream input) throws IOException {
        if (!this.open) {
            // The raw input is closed before the failure so that it is not left open when no
            // wrapper is handed back.
            input.close();
            // Open is false on this path, so this call always throws.
            this.checkOpen();
        }
        var scoped = new ScopedStream(input);
        this.streams.add(scoped);
        return scoped;
    }

    /**
     * The set is not cleared here; each wrapper removes itself when it closes.
     */
    synchronized void close() {
        this.open = false;
        for (var stream : this.streams) {
            try {
                stream.close();
            } catch (IOException failure) {
                // A failure is logged and the loop goes on, so one stream that fails to close does
                // not leave the rest open.
                Constants.LOGGER.error("Unable to close an input stream of {}", this.pack, failure);
            }
        }
    }

    void checkOpen() {
        if (!this.open) {
            throw new IllegalStateException("Generation callback has ended for " + this.pack);
        }
    }

    void checkAssets() {
        this.checkOpen();
        // Asset access requires the client-resources pack type.
        if (this.phase.type() != PackType.CLIENT_RESOURCES) {
            throw new IllegalStateException(ASSETS_UNAVAILABLE + this.phase);
        }
    }

    void checkData() {
        this.checkOpen();
        // Data access requires the server-data pack type.
        if (this.phase.type() != PackType.SERVER_DATA) {
            throw new IllegalStateException("Server data inputs are unavailable in " + this.phase);
        }
    }

    /**
     * Each wrapper checks both its own flag and the context's open flag before reading, skipping,
     * reporting availability or resetting.
     */
    private final class ScopedStream extends FilterInputStream {
        private volatile boolean closed;

        private ScopedStream(InputStream input) {
            super(input);
        }

        @Override
        public int read() throws IOException {
            this.checkStream();
            return super.read();
        }

        @Override
        public int read(byte[] target, int offset, int size) throws IOException {
            this.checkStream();
            return super.read(target, offset, size);
        }

        @Override
        public long skip(long size) throws IOException {
            this.checkStream();
            return super.skip(size);
        }

        @Override
        public int available() throws IOException {
            this.checkStream();
            return super.available();
        }

        @Override
        public void reset() throws IOException {
            this.checkStream();
            super.reset();
        }

        @Override
        public synchronized void close() throws IOException {
            // Idempotent: a second close, including one from the context's loop after the caller
            // already closed it, does nothing.
            if (!this.closed) {
                this.closed = true;
                // Deregistering here keeps the context's set holding only streams that are still
                // open.
                GenerationContext.this.streams.remove(this);
                super.close();
            }
        }

        private void checkStream() throws IOException {
            // Fails when either this stream or the whole context has closed, even if the
            // underlying stream still works.
            if (this.closed || !GenerationContext.this.open) {
                throw new IOException("Generation input stream has closed for "
                        + GenerationContext.this.pack);
            }
        }
    }
}
