package it.elsavex.cobweb.api.pack.generation;

import it.elsavex.cobweb.Constants;
import it.elsavex.cobweb.platform.services.PackHelper;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.repository.Pack;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Nullable;

/**
 * Zip archives of the asset packs a dedicated server publishes. Each archive holds the pack's
 * bundled files with its publication output on top, and is named after the SHA-256 of its bytes,
 * so an unchanged pack keeps its address.
 */
@ApiStatus.Internal
public final class AssetPackArchives {
    /**
     * Every entry gets this fixed time, so equal contents give byte-identical archives.
     */
    private static final LocalDateTime ENTRY_TIME = LocalDateTime.of(2000, 1, 1, 0, 0);

    private AssetPackArchives() {
    }

    /**
     * Runs each pack's publication capture against the server; call it on the server thread. The
     * callbacks that turn the captured data into files run later, in {@link Build#write}. With
     * {@code warn}, packs whose generation callbacks cannot run for the archive are reported.
     */
    public static Build capture(MinecraftServer server, List<PackHelper.RegisteredPack> packs, boolean warn, Reuse reuse, BooleanSupplier current) {
        List<Entry> entries = new ArrayList<>(packs.size());
        for (PackHelper.RegisteredPack pack : packs) {
            if (warn && pack.generation().generates()) {
                Constants.LOGGER.warn("Generation callbacks of asset pack {} do not run for its published archive, which holds only its bundled files and publication output", pack.declaration().id());
            }
            entries.add(new Entry(pack, pack.publication() == null ? null : publisher(pack.publication(), server)));
        }
        return new Build(List.copyOf(entries), reuse, current);
    }

    private static <T> Publisher publisher(PackHelper.PublicationCallbacks<T> callbacks, MinecraftServer server) {
        T data = callbacks.capture().apply(server);
        return output -> callbacks.callback().generate(data, output);
    }

    /**
     * Opens the pack as the game does, with the overlays its metadata selects, since writing the
     * archive flattens them in and drops their declarations. Then runs its publication callback
     * into it and writes the archive.
     */
    private static Archive archive(Entry entry, Path directory, Path staging) throws IOException {
        PackHelper.RegisteredPack registration = entry.pack();
        Pack opened = registration.pack().toPack();
        if (opened == null) {
            throw new IOException("Cannot read the metadata of asset pack " + registration.declaration().id());
        }
        try (var pack = (GeneratedPackResources) opened.open()) {
            if (entry.publisher() != null) {
                AssetPublicationOutput output = new AssetPublicationOutput();
                try {
                    entry.publisher().publish(output);
                    output.publishTo(pack);
                } finally {
                    output.close();
                }
            }
            return zip(registration.declaration().id(), pack, directory, staging);
        }
    }

    private static Archive zip(Identifier id, GeneratedPackResources pack, Path directory, Path staging) throws IOException {
        Path pending = Files.createTempFile(staging, ".pending-", ".zip");
        try {
            MessageDigest sha256 = CacheObservations.digest();
            MessageDigest sha1 = sha1();
            try (OutputStream file = Files.newOutputStream(pending);
                 ZipOutputStream zip = new ZipOutputStream(new DigestOutputStream(new DigestOutputStream(file, sha256), sha1))) {
                // Entries come in a stable order, without the pack's cobweb metadata.
                GeneratedPackExport.writeContents(pack, false, (path, input) -> {
                    ZipEntry entry = new ZipEntry(path);
                    entry.setTimeLocal(ENTRY_TIME);
                    zip.putNextEntry(entry);
                    input.transferTo(zip);
                    zip.closeEntry();
                });
            }
            long size = Files.size(pending);
            String address = CacheObservations.hex(sha256);
            Path target = directory.resolve(address + ".zip");
            // An archive with this address already holds the same bytes, so it is kept as it is.
            if (!Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
                try {
                    Files.move(pending, target, StandardCopyOption.ATOMIC_MOVE);
                } catch (AtomicMoveNotSupportedException unsupported) {
                    Files.move(pending, target);
                }
            }
            // The offer UUID depends only on the pack, so it is stable across revisions.
            UUID uuid = UUID.nameUUIDFromBytes(id.toString().getBytes(StandardCharsets.UTF_8));
            return new Archive(id, uuid, address, CacheObservations.hex(sha1), target, size);
        } finally {
            Files.deleteIfExists(pending);
        }
    }

    private static MessageDigest sha1() {
        try {
            return MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * One published archive. {@code address} is the lowercase hex SHA-256 of the file and
     * {@code sha1} the hex SHA-1 that clients verify.
     */
    public record Archive(Identifier id, UUID uuid, String address, String sha1, Path path, long size) {}

    /**
     * Archives kept between revisions of one service. A pack without publication callbacks holds
     * only bundled files, which do not change while the server runs, so its archive is built once
     * and reused while the file exists.
     */
    public static final class Reuse {
        private final Map<Identifier, Archive> bundled = new ConcurrentHashMap<>();

        public Reuse() {
        }
    }

    /**
     * The captured state of one revision, written on the publication worker.
     */
    public static final class Build {
        private final List<Entry> entries;
        private final Reuse reuse;
        private final BooleanSupplier current;

        private Build(List<Entry> entries, Reuse reuse, BooleanSupplier current) {
            this.entries = entries;
            this.reuse = reuse;
            this.current = current;
        }

        /**
         * Writes the archives into {@code directory} through staging files, in the order of the
         * configured packs. A revision that is superseded meanwhile stops with a
         * {@link CancellationException}.
         */
        public List<Archive> write(Path directory, Path staging) throws IOException {
            Files.createDirectories(directory);
            Files.createDirectories(staging);
            List<Archive> archives = new ArrayList<>(this.entries.size());
            for (Entry entry : this.entries) {
                if (!this.current.getAsBoolean()) {
                    throw new CancellationException("Asset publication revision was superseded");
                }
                Identifier id = entry.pack().declaration().id();
                Archive archive = entry.publisher() == null ? this.reuse.bundled.get(id) : null;
                if (archive == null || !Files.isRegularFile(archive.path(), LinkOption.NOFOLLOW_LINKS)) {
                    archive = archive(entry, directory, staging);
                    if (entry.publisher() == null) {
                        this.reuse.bundled.put(id, archive);
                    }
                }
                archives.add(archive);
            }
            return List.copyOf(archives);
        }
    }

    private record Entry(PackHelper.RegisteredPack pack, @Nullable Publisher publisher) {}

    @FunctionalInterface
    private interface Publisher {
        void publish(AssetPublicationOutput output) throws IOException;
    }
}
