/*
 * Exports the currently applied contents of one generated pack as a plain pack directory under
 * cobweb/exports. write picks the pack and takes a retained snapshot of it. It hands the snapshot
 * to a single background writer thread, which fills a staging directory through writeContents and
 * renames it into place. The snapshot is closed when the export succeeds, fails or is rejected.
 * writeContents can feed any EntryWriter: it emits pack.mcmeta, then pack.png, then every visible
 * resource in sorted order, and callers get a stage that completes with the final directory or the
 * failure.
 */
package it.elsavex.cobweb.api.pack.generation;

import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import it.elsavex.cobweb.Constants;
import it.elsavex.cobweb.api.pack.query.PackReference;
import it.elsavex.cobweb.platform.Services;
import it.elsavex.cobweb.platform.services.PackHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.metadata.MetadataSectionType;
import net.minecraft.server.packs.metadata.pack.PackMetadataSection;
import net.minecraft.server.packs.resources.IoSupplier;
import net.minecraft.server.packs.resources.ResourceManager;

import org.jetbrains.annotations.ApiStatus;

@ApiStatus.Internal
@SuppressWarnings("resource")
public final class GeneratedPackExport {
    /**
     * At most one thread exists. It is created only while work is queued and stops after 30 idle
     * seconds, so exports run one at a time in submission order. Up to four exports can wait in
     * the queue; if the thread is busy and the queue is full, a new submission is rejected with an
     * unchecked exception, which queueSnapshot turns into a failed future. The thread is a daemon,
     * so a pending export does not keep the JVM alive.
     */
    private static final ThreadPoolExecutor WRITER = new ThreadPoolExecutor(0, 1, 30L, TimeUnit.SECONDS, new ArrayBlockingQueue<>(4), task -> {
        Thread thread = new Thread(task, "Cobweb pack export");
        thread.setDaemon(true);
        return thread;
    });

    private GeneratedPackExport() {
    }

    /**
     * Every problem fails the returned stage instead of being thrown: no match, several matches, a
     * pack that is not applied (retainAppliedSnapshot throws), or a runtime error while listing
     * packs. Only generated packs with a definition and the requested type count. A Logical
     * reference matches the logical id and a Native reference matches the pack id.
     */
    public static CompletionStage<Path> write(ResourceManager resources, PackType type, PackReference reference) {
        try {
            List<GeneratedPackResources> matches = resources.listPacks()
                    .filter(GeneratedPackResources.class::isInstance)
                    .map(GeneratedPackResources.class::cast)
                    .filter(pack -> pack.definition != null && pack.type == type)
                    .filter(pack -> switch (reference) {
                        case PackReference.Logical(Identifier id) -> id.equals(pack.logicalId);
                        case PackReference.Native(String id) -> id.equals(pack.packId());
                    })
                    .toList();
            if (matches.size() != 1) {
                return CompletableFuture.failedFuture(new IllegalArgumentException(
                        "Expected one applied Cobweb pack for " + reference + ", found " + matches.size()));
            }
            // The snapshot holds its own references to file contents and bundles, so the export
            // can run while the pack itself is reloaded or closed.
            return queueSnapshot(matches.getFirst().retainAppliedSnapshot());
        } catch (RuntimeException e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    private static CompletionStage<Path> queueSnapshot(GeneratedPackResources snapshot) {
        CompletableFuture<Path> future = new CompletableFuture<>();
        try {
            WRITER.execute(() -> writeSnapshot(snapshot, future));
        } catch (RuntimeException e) {
            // The task will never run, so without this the retained files and bundles would stay
            // held.
            snapshot.close();
            future.completeExceptionally(e);
        }
        // Callers get a stage they cannot complete themselves; only the writer task or the
        // rejection path completes the future.
        return future.minimalCompletionStage();
    }

    private static void writeSnapshot(GeneratedPackResources snapshot, CompletableFuture<Path> future) {
        // try-with-resources closes the snapshot after the copy succeeds or fails, releasing what
        // retainAppliedSnapshot retained.
        try (snapshot) {
            future.complete(copy(snapshot));
        } catch (IOException | RuntimeException e) {
            future.completeExceptionally(e);
        }
    }

    private static Path copy(GeneratedPackResources snapshot) throws IOException {
        // Resolved against the process working directory.
        Path base = Files.createDirectories(Path.of("cobweb", "exports")).toAbsolutePath().normalize();
        // The staging name starts with a dot and gets a unique suffix, which keeps partial exports
        // apart from finished pack- directories and from each other.
        Path staging = Files.createTempDirectory(base, ".pack-");
        try {
            writeContents(snapshot, true, (path, input) -> {
                Path target = staging.resolve(path);
                Files.createDirectories(target.getParent());
                Files.copy(input, target);
            });
            // The random suffix is reused, so staging .pack-123 becomes pack-123 and each export
            // gets a distinct final name.
            Path destination = base.resolve("pack-" + staging.getFileName().toString().substring(".pack-".length()));
            try {
                // A single atomic rename makes the finished directory appear complete or not at
                // all. Where the file system refuses, a plain move is used instead.
                return Files.move(staging, destination, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException unsupported) {
                return Files.move(staging, destination);
            }
        } finally {
            // After a successful move staging no longer exists, so this removes leftovers only
            // when writing or moving failed.
            if (Files.exists(staging)) {
                try (var entries = Files.walk(staging)) {
                    // Reverse path order visits children before their parent directories, so each
                    // directory is already empty when it is deleted.
                    for (Path path : entries.sorted(Comparator.reverseOrder()).toList()) {
                        Files.deleteIfExists(path);
                    }
                } catch (IOException e) {
                    // A cleanup failure is only logged, so it neither replaces the original
                    // exception nor fails a finished export.
                    Constants.LOGGER.error("Unable to remove unfinished pack export {}", staging, e);
                }
            }
        }
    }

    /**
     * Each stream is closed as soon as writer.write returns, so the writer must consume it during
     * the call.
     */
    static void writeContents(GeneratedPackResources snapshot, boolean includeDependencyIntegrity, EntryWriter writer) throws IOException {
        PackType type = snapshot.type;
        MetadataSectionType<PackMetadataSection> metadataType = PackMetadataSection.forPackType(type);
        JsonObject pack = PackHelper.readMetadataFile(snapshot);
        // listAll already merges the bundled overlay directories into the flat resource list, so
        // the exported metadata must not list overlays to apply again.
        pack.remove("overlays");
        pack.remove("neoforge:overlays");
        // The pack section is replaced by the snapshot's effective metadata, which for defined
        // packs is built from the declared description and formats.
        pack.add(metadataType.name(), metadataType.codec().encodeStart(JsonOps.INSTANCE, Objects.requireNonNull(snapshot.getMetadataSection(metadataType))).getOrThrow());
        // With dependency integrity the cobweb section is regenerated from the declaration;
        // otherwise any cobweb section copied from the bundled file is dropped.
        if (includeDependencyIntegrity) {
            Services.PACK.writeDependencyMetadata(pack, Objects.requireNonNull(snapshot.definition).declaration());
        } else {
            pack.remove("cobweb");
        }
        try (ByteArrayInputStream input = new ByteArrayInputStream(pack.toString().getBytes(StandardCharsets.UTF_8))) {
            writer.write("pack.mcmeta", input);
        }

        // The icon can only come from the bundled base pack, since generated files are never root
        // resources.
        IoSupplier<InputStream> icon = snapshot.getRootResource("pack.png");
        if (icon != null) {
            try (InputStream input = icon.get()) {
                writer.write("pack.png", input);
            }
        }

        // The TreeMap orders entries by id so output is deterministic. listAll has already
        // resolved overrides, so each id is written once.
        Map<Identifier, IoSupplier<InputStream>> contents = new TreeMap<>();
        snapshot.listAll(type, contents::put);
        for (Map.Entry<Identifier, IoSupplier<InputStream>> entry : contents.entrySet()) {
            String path = PackPaths.resourcePath(type, entry.getKey());
            try (InputStream input = entry.getValue().get()) {
                writer.write(path, input);
            }
        }
    }

    /**
     * Receives each entry's pack-relative path and a stream that is valid only for the duration of
     * the call.
     */
    @FunctionalInterface
    interface EntryWriter {
        void write(String path, InputStream input) throws IOException;
    }
}
