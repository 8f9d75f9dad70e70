/*
 * Holds the bytes a writer callback produces, either as a heap array or as a temporary file under
 * a per-process session directory, and frees that storage when its lease count reaches zero. write
 * runs the callback against a Spool. The Spool buffers up to 256 KiB in memory and spills to disk
 * beyond that, or when the shared 32 MiB memory budget cannot take the finished file. Disk bytes
 * are charged to a shared 4 GiB scratch budget as they are written. Each open adds a lease that
 * the returned stream gives back on close, and the final release returns the size to whichever
 * budget was charged. The first scratch request also starts a background sweep of session
 * directories left behind by dead processes.
 */
package it.elsavex.cobweb.api.pack.generation;

import it.elsavex.cobweb.Constants;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.jspecify.annotations.NonNull;

/**
 * Written bytes kept either in heap memory or in a session-owned scratch file, shared through counted leases.
 */
final class PackFile {
    /**
     * A file of exactly this many bytes still stays in memory, because Spool spills only when a
     * write would go past it.
     */
    private static final int MEMORY_PER_FILE = 256 * 1024;
    private static final long MEMORY_LIMIT = 32L * 1024 * 1024;
    private static final long SCRATCH_LIMIT = 4L * 1024 * 1024 * 1024;
    /**
     * Process-wide bytes currently charged against MEMORY_LIMIT and SCRATCH_LIMIT; Spool.reserve
     * raises them by compare-and-set, and release or an unfinished Spool.close lowers them.
     */
    private static final AtomicLong MEMORY = new AtomicLong();
    private static final AtomicLong SCRATCH = new AtomicLong();
    /**
     * Group 1 captures the pid of the process that created the directory; cleanAbandoned uses it
     * to test whether that process is still alive.
     */
    private static final Pattern SESSION_DIRECTORY = Pattern.compile("session-(\\d+)-\\d+");
    private static Path scratchDirectory;

    /**
     * Exactly one of bytes and path is non-null, because finish builds either a memory file or a
     * scratch file.
     */
    private final byte[] bytes;
    private final Path path;
    private final long size;
    /** Starts with the writer's lease. */
    private int leases = 1;
    /**
     * Lazily filled by digest() and then reused for later calls.
     */
    private String digest;

    private PackFile(byte[] bytes, Path path, long size) {
        this.bytes = bytes;
        this.path = path;
        this.size = size;
    }

    long size() {
        return this.size;
    }

    /**
     * The wrapper forwards bulk writes straight to the spool instead of FilterOutputStream's
     * byte-by-byte default, and it ignores close so the callback cannot close the spool. If the
     * callback or finish throws, the try-with-resources close returns any scratch reservation and
     * deletes the partial file.
     */
    static PackFile write(GenerationOutput.FileWriter writer) throws IOException {
        try (Spool spool = new Spool()) {
            writer.write(new FilterOutputStream(spool) {
                @Override
                public void write(byte @NonNull [] data, int offset, int length) throws IOException {
                    this.out.write(data, offset, length);
                }

                @Override
                public void close() {
                }
            });
            return spool.finish();
        }
    }

    /**
     * Once the count has reached zero the storage may already be freed or deleted, so a late
     * retain is refused.
     */
    synchronized void retain() {
        if (this.leases == 0) {
            throw new IllegalStateException("Pack file has already been released");
        }
        this.leases++;
    }

    /**
     * Fails before opening when the file is larger than the limit bound by PackIO.open. The lease
     * is added only after the underlying stream is created, so a failing Files.newInputStream does
     * not leave a lease behind.
     */
    synchronized InputStream open() throws IOException {
        if (this.leases == 0) {
            throw new IOException("Pack file has already been released");
        }
        if (this.size > PackIO.captureLimit()) {
            throw new IOException(PackIO.resourceLimitMessage(PackIO.captureLimit()));
        }
        InputStream input = this.path == null ? new ByteArrayInputStream(this.bytes) : Files.newInputStream(this.path);
        this.leases++;
        return new FileStream(input);
    }

    /**
     * Reads the full contents once through a DigestOutputStream and caches the hex result. The
     * method is synchronized, so concurrent callers share a single computation.
     */
    private synchronized String digest() throws IOException {
        if (this.digest == null) {
            MessageDigest hash = CacheObservations.digest();
            try (InputStream input = this.path == null ? new ByteArrayInputStream(this.bytes) : Files.newInputStream(this.path)) {
                input.transferTo(new DigestOutputStream(OutputStream.nullOutputStream(), hash));
            }
            this.digest = CacheObservations.hex(hash);
        }
        return this.digest;
    }

    /** A captured stream exposing the digest and size of its contents. */
    interface CapturedStream {
        String digest() throws IOException;

        long size() throws IOException;
    }

    /**
     * The closed flag makes close idempotent, so the lease taken by open is returned exactly once.
     * That release happens even when closing the underlying stream throws.
     */
    private final class FileStream extends FilterInputStream implements CapturedStream {
        private boolean closed;

        private FileStream(InputStream input) {
            super(input);
        }

        @Override
        public String digest() throws IOException {
            return PackFile.this.digest();
        }

        @Override
        public long size() {
            return PackFile.this.size;
        }

        @Override
        public void close() throws IOException {
            if (!this.closed) {
                this.closed = true;
                try {
                    super.close();
                } finally {
                    PackFile.this.release();
                }
            }
        }
    }

    /**
     * On the last lease, returns the size to the budget it was charged against. Memory files
     * reserved exactly their size in finish, and scratch files reserved their size across spill
     * and later writes.
     */
    synchronized void release() {
        if (--this.leases == 0) {
            if (this.path == null) {
                MEMORY.addAndGet(-this.size);
            } else {
                delete(this.path);
                SCRATCH.addAndGet(-this.size);
            }
        }
    }

    /**
     * Failures are logged rather than thrown, so release and session cleanup carry on.
     */
    private static void delete(Path path) {
        try {
            Files.deleteIfExists(path);
        } catch (IOException failure) {
            Constants.LOGGER.error("Cannot remove Cobweb scratch file {}", path, failure);
        }
    }

    /**
     * Created once per process under cobweb/scratch, resolved against the working directory. The
     * sweep runs on a virtual thread, so the first write does not wait for it.
     */
    private static synchronized Path scratchDirectory() throws IOException {
        if (scratchDirectory == null) {
            Path root = Files.createDirectories(Path.of("cobweb", "scratch").toAbsolutePath().normalize());
            scratchDirectory = Files.createTempDirectory(root, "session-" + ProcessHandle.current().pid() + "-");
            Thread.ofVirtual().name("Cobweb scratch cleanup").start(() -> cleanAbandoned(root));
        }
        return scratchDirectory;
    }

    private static void cleanAbandoned(Path root) {
        try (Stream<Path> paths = Files.list(root)) {
            for (Path path : paths.toList()) {
                Matcher name = SESSION_DIRECTORY.matcher(path.getFileName().toString());
                // Skips entries that leave the root, do not match the session pattern, are not
                // real directories (links are not followed), or belong to a live pid. The current
                // process's own directory is skipped by that last check.
                if (!path.normalize().startsWith(root) || !name.matches()
                        || !Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)
                        || ProcessHandle.of(Long.parseLong(name.group(1))).filter(ProcessHandle::isAlive).isPresent()) {
                    continue;
                }
                cleanSession(path);
            }
        } catch (IOException | RuntimeException failure) {
            Constants.LOGGER.error("Unable to clean abandoned pack scratch storage under {}", root, failure);
        }
    }

    /**
     * Deletes only regular resource-*.bin files inside the directory, then the directory itself.
     * If other entries remain, the directory delete fails and is logged.
     */
    private static void cleanSession(Path path) throws IOException {
        try (DirectoryStream<Path> files = Files.newDirectoryStream(path, "resource-*.bin")) {
            for (Path file : files) {
                if (file.normalize().startsWith(path) && Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
                    delete(file);
                }
            }
        }
        delete(path);
    }

    /**
     * Buffers written bytes in memory and spills them to a session-owned scratch file once they pass the
     * per-file memory threshold or the shared memory budget is exhausted.
     */
    private static final class Spool extends OutputStream {
        /**
         * Set to null after spilling, so it is only valid while disk is null.
         */
        private ByteArrayOutputStream memory = new ByteArrayOutputStream();
        private OutputStream disk;
        private Path path;
        private long size;
        /**
         * Scratch bytes charged so far; close returns this amount if the spool never finishes.
         */
        private long reservedDisk;
        private boolean finished;

        @Override
        public void write(int value) throws IOException {
            if (this.finished) {
                throw new IOException("Pack file writer has ended");
            }
            // Spills exactly when the buffer already holds MEMORY_PER_FILE bytes, so memory never
            // holds more than that.
            if (this.disk == null && this.size == MEMORY_PER_FILE) spill();
            if (this.disk == null) this.memory.write(value);
            else {
                reserveDisk(1);
                this.disk.write(value);
            }
            this.size++;
        }

        @Override
        public void write(byte[] source, int offset, int length) throws IOException {
            Objects.checkFromIndexSize(offset, length, source.length);
            if (this.finished) {
                throw new IOException("Pack file writer has ended");
            }
            // For example, with 200 KiB buffered, a 100 KiB chunk would reach 300 KiB, so the
            // buffer spills first and the whole chunk goes to disk.
            if (this.disk == null && this.size + length > MEMORY_PER_FILE) spill();
            if (this.disk == null) this.memory.write(source, offset, length);
            else {
                reserveDisk(length);
                this.disk.write(source, offset, length);
            }
            this.size += length;
        }

        private void spill() throws IOException {
            // Reserves scratch space for the already-buffered bytes before any file is created. A
            // full budget therefore fails without touching the disk.
            reserveDisk(this.size);
            this.path = Files.createTempFile(scratchDirectory(), "resource-", ".bin");
            this.disk = new BufferedOutputStream(Files.newOutputStream(this.path));
            this.memory.writeTo(this.disk);
            this.memory = null;
        }

        private void reserveDisk(long length) throws IOException {
            if (!reserve(SCRATCH, length, SCRATCH_LIMIT)) {
                throw new IOException("Cobweb resource scratch limit reached");
            }
            // Counted only after the reservation succeeds, so close returns exactly what was
            // charged.
            this.reservedDisk += length;
        }

        PackFile finish() throws IOException {
            // The memory path also needs room in the shared 32 MiB budget. If the reservation
            // fails, even a small file is spilled to disk.
            if (this.disk == null && reserve(MEMORY, this.size, MEMORY_LIMIT)) {
                this.finished = true;
                return new PackFile(this.memory.toByteArray(), null, this.size);
            }
            if (this.disk == null) spill();
            this.disk.close();
            this.disk = null;
            // Once finished, close keeps the reservation, and the returned PackFile owns it until
            // its last release.
            this.finished = true;
            return new PackFile(null, this.path, this.size);
        }

        @Override
        public void close() throws IOException {
            try {
                if (this.disk != null) this.disk.close();
            } finally {
                if (!this.finished) {
                    SCRATCH.addAndGet(-this.reservedDisk);
                    if (this.path != null) delete(this.path);
                }
            }
        }

        /**
         * Retries until the compare-and-set succeeds. It tests size > limit - current instead of
         * current + size > limit to avoid overflow; for example, current 30 MiB, size 3 MiB and
         * limit 32 MiB fail because 3 > 2.
         */
        private static boolean reserve(AtomicLong budget, long size, long limit) {
            long current;
            do {
                current = budget.get();
                if (size > limit - current) return false;
            } while (!budget.compareAndSet(current, current + size));
            return true;
        }
    }
}
