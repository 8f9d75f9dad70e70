package it.elsavex.cobweb.api.pack.generation;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.metadata.MetadataSectionType;
import net.minecraft.server.packs.resources.IoSupplier;

import org.jetbrains.annotations.Nullable;

/**
 * Content of native and bundled packs as first read in one stage, so every task of the stage sees
 * the same bytes. Entries are keyed by the source pack, not by a wrapper, and each is captured at
 * most once, on first read. Only resources of this snapshot's pack type are captured; others pass
 * through. close releases the captured files; streams already reading keep their own lease.
 */
final class StageResourceSnapshots {
    private final PackType type;
    private final Map<PackResources, Map<Identifier, Entry>> entries = Collections.synchronizedMap(new IdentityHashMap<>());
    private final PackFileOwner owned = new PackFileOwner();
    private boolean closed;

    StageResourceSnapshots(PackType type) {
        this.type = type;
    }

    /**
     * The wrapper does not own the source, so closing it leaves the source open.
     */
    PackResources wrap(PackResources source) {
        return new Snapshot(source);
    }

    @Nullable IoSupplier<InputStream> wrap(PackResources source, PackType type, Identifier id, @Nullable IoSupplier<InputStream> resource) {
        if (resource == null || type != this.type) return resource;
        Entry entry = this.entries.computeIfAbsent(source, ignored -> new ConcurrentHashMap<>())
                .computeIfAbsent(id, ignored -> new Entry(resource));
        // The limit PackIO.open binds while the supplier runs applies to the stream's lazy start.
        return () -> new SnapshotStream(entry, PackIO.captureLimit());
    }

    synchronized void close() {
        this.closed = true;
        this.owned.close();
    }

    private static IOException closedFailure() {
        return new IOException("Stage resource snapshots have closed");
    }

    private final class Entry {
        private final IoSupplier<InputStream> source;
        private @Nullable PackFile file;

        private Entry(IoSupplier<InputStream> source) {
            this.source = source;
        }

        /**
         * Captures the content under maxBytes the first time. A capture refused by its limit is
         * tried again by a later open with a larger one.
         */
        synchronized InputStream open(long maxBytes) throws IOException {
            if (this.file == null) {
                PackFile captured;
                try (InputStream input = this.source.get()) {
                    captured = PackFile.write(output -> PackIO.copy(input, output, maxBytes));
                }
                synchronized (StageResourceSnapshots.this) {
                    if (closed) {
                        captured.release();
                        throw closedFailure();
                    }
                    owned.adopt(captured);
                }
                this.file = captured;
            }
            if (this.file.size() > maxBytes) throw new IOException(PackIO.resourceLimitMessage(maxBytes));
            synchronized (StageResourceSnapshots.this) {
                if (closed) throw closedFailure();
                return this.file.open();
            }
        }
    }

    /**
     * Starts on initialize or on first use, whichever comes first. Digest and size are those of the
     * captured content.
     */
    static final class SnapshotStream extends InputStream implements PackFile.CapturedStream {
        private final Entry entry;
        private final long limit;
        private @Nullable InputStream input;
        private boolean closed;

        private SnapshotStream(Entry entry, long limit) {
            this.entry = entry;
            this.limit = limit;
        }

        void initialize(long maxBytes) throws IOException {
            // Also fails when content captured earlier under a larger limit exceeds this one.
            if (captured(Math.min(this.limit, maxBytes)).size() > maxBytes) throw new IOException(PackIO.resourceLimitMessage(maxBytes));
        }

        private synchronized InputStream input(long maxBytes) throws IOException {
            if (this.closed) throw new IOException("Snapshot stream has closed");
            if (this.input == null) this.input = this.entry.open(maxBytes);
            return this.input;
        }

        private PackFile.CapturedStream captured(long maxBytes) throws IOException {
            return (PackFile.CapturedStream) input(maxBytes);
        }

        @Override
        public int read() throws IOException {
            return input(this.limit).read();
        }

        @Override
        public int read(byte[] target, int offset, int length) throws IOException {
            return input(this.limit).read(target, offset, length);
        }

        @Override
        public String digest() throws IOException {
            return captured(this.limit).digest();
        }

        @Override
        public long size() throws IOException {
            return captured(this.limit).size();
        }

        @Override
        public synchronized void close() throws IOException {
            this.closed = true;
            if (this.input != null) this.input.close();
        }
    }

    private final class Snapshot implements PackResources {
        private final PackResources source;

        private Snapshot(PackResources source) {
            this.source = source;
        }

        @Override
        public PackLocationInfo location() {
            return this.source.location();
        }

        @Override
        public @Nullable IoSupplier<InputStream> getRootResource(String... elements) {
            return this.source.getRootResource(elements);
        }

        @Override
        public @Nullable IoSupplier<InputStream> getResource(PackType type, Identifier id) {
            return wrap(this.source, type, id, this.source.getResource(type, id));
        }

        @Override
        public void listResources(PackType type, String namespace, String path, ResourceOutput output) {
            this.source.listResources(type, namespace, path, (id, resource) -> output.accept(id, wrap(this.source, type, id, resource)));
        }

        @Override
        public Set<String> getNamespaces(PackType type) {
            return this.source.getNamespaces(type);
        }

        @Override
        public <T> @Nullable T getMetadataSection(MetadataSectionType<T> type) throws IOException {
            return this.source.getMetadataSection(type);
        }

        @Override
        public void close() {
        }
    }
}
