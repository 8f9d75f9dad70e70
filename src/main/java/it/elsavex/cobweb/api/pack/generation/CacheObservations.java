/*
 * Records SHA-256 fingerprints of what a generation run read from a resource manager, so that a
 * later check can recompute them and decide whether cached output still matches. Each fingerprint
 * is keyed by a Request: a single resource, a stack, a directory listing, the namespaces, the pack
 * list, the feature flags, or one file's metadata or contents. The observe methods compute a
 * fingerprint and store it. validate and matches rebuild every stored fingerprint through one
 * Verification, which caches directory listings for that pass. Any exception, or one request
 * recorded with two different fingerprints, clears the shared volatile supported flag; after that,
 * observing stops and validate returns false.
 */
package it.elsavex.cobweb.api.pack.generation;

import it.elsavex.cobweb.api.pack.query.PackQueries;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceMetadata;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.flag.FeatureFlags;

import org.jetbrains.annotations.Nullable;

final class CacheObservations {
    private final ResourceManager manager;
    private final PackQueries packs;
    private final FeatureFlagSet features;
    /**
     * The first fingerprint stored for a request is kept, because record uses putIfAbsent; the
     * concurrent map lets observe calls and entries() share it.
     */
    private final Map<Request, String> entries = new ConcurrentHashMap<>();
    /**
     * Only the constructor can set this to true; every other write sets it to false, so once
     * tracking stops it stays stopped for this instance.
     */
    private volatile boolean supported = true;

    CacheObservations(ResourceManager manager, PackQueries packs, FeatureFlagSet features, boolean supported) {
        this.manager = manager;
        this.packs = packs;
        this.features = features;
        this.supported = supported;
    }

    /**
     * The fingerprint comes from a fresh Verification of the manager's current state. A CONTENT or
     * METADATA kind without a file address makes the Request constructor throw, and that disables
     * tracking.
     */
    void observe(Kind kind, String key) {
        if (!supported) return;
        try {
            Request request = new Request(kind, key);
            record(request, fingerprint(request));
        } catch (IOException | RuntimeException exception) {
            supported = false;
        }
    }

    /**
     * The caller feeds the digest itself, so no I/O happens here and only runtime failures are
     * caught.
     */
    void observe(Kind kind, String key, Consumer<MessageDigest> append) {
        if (!supported) return;
        try {
            MessageDigest digest = digest();
            append.accept(digest);
            record(new Request(kind, key), hex(digest));
        } catch (RuntimeException exception) {
            supported = false;
        }
    }

    /**
     * A CapturedStream already carries its own digest. Any other stream is left unread, and the
     * resource is opened again through PackIO with the same byte limit.
     */
    void observeContent(Identifier id, @Nullable String directory, int stackIndex, long maxBytes, Resource resource, InputStream content) {
        if (!supported) return;
        try {
            Request request = new Request(Kind.CONTENT, new FileAddress(id, directory, stackIndex, maxBytes));
            MessageDigest digest = digest();
            if (content instanceof PackFile.CapturedStream) {
                appendContent(digest, resource, content);
            } else {
                try (InputStream stream = PackIO.open(resource, maxBytes)) {
                    appendContent(digest, resource, stream);
                }
            }
            record(request, hex(digest));
        } catch (IOException | RuntimeException exception) {
            supported = false;
        }
    }

    /**
     * The byte limit plays no part in a metadata fingerprint, but it is part of FileAddress
     * equality, so a fixed Long.MAX_VALUE keeps repeated observations of one file on the same key.
     */
    void observeMetadata(Identifier id, @Nullable String directory, int stackIndex, ResourceMetadata metadata) {
        if (!supported) return;
        try {
            record(new Request(Kind.METADATA, new FileAddress(id, directory, stackIndex, Long.MAX_VALUE)), metadataFingerprint(metadata));
        } catch (IOException | RuntimeException exception) {
            supported = false;
        }
    }

    /**
     * If the same request reads differently twice, the input changed during the run. For example,
     * a RESOURCE key observed once from one pack and later from another gives two different
     * hashes, and tracking is turned off.
     */
    private void record(Request request, String fingerprint) {
        String previous = entries.putIfAbsent(request, fingerprint);
        if (previous != null && !previous.equals(fingerprint)) supported = false;
    }

    void unsupported() {
        supported = false;
    }

    boolean tracking() {
        return supported;
    }

    /**
     * Returns an immutable snapshot, so later observations do not show up in a map that has
     * already been handed out.
     */
    Map<Request, String> entries() {
        return Map.copyOf(entries);
    }

    /**
     * Checks this run's own observations against the manager's state as it is now.
     */
    boolean validate() {
        return supported && matches(entries);
    }

    /**
     * One Verification is shared across all entries, so each directory is listed at most once per
     * check. An empty map passes, and any exception counts as a mismatch rather than escaping.
     */
    boolean matches(Map<Request, String> previous) {
        try {
            Verification verification = new Verification();
            for (var entry : previous.entrySet()) {
                if (!entry.getValue().equals(verification.fingerprint(entry.getKey()))) return false;
            }
            return true;
        } catch (IOException | RuntimeException exception) {
            return false;
        }
    }

    /**
     * A new Verification is built on every call, so listings are not reused between separate
     * observe calls.
     */
    String fingerprint(Request request) throws IOException {
        return new Verification().fingerprint(request);
    }

    Verification verification() {
        return new Verification();
    }

    final class Verification {
        /**
         * The listing caches live only as long as this Verification, so each pass sees one
         * consistent listing per directory.
         */
        private final Map<String, Map<Identifier, Resource>> listings = new HashMap<>();
        private final Map<String, Map<Identifier, List<Resource>>> stackListings = new HashMap<>();

        private Map<Identifier, Resource> listing(String directory) {
            return this.listings.computeIfAbsent(directory, key -> CacheObservations.this.manager.listResources(key, identifier -> true));
        }

        private Map<Identifier, List<Resource>> stacks(String directory) {
            return this.stackListings.computeIfAbsent(directory, key -> CacheObservations.this.manager.listResourceStacks(key, identifier -> true));
        }

        /**
         * Each kind feeds its own inputs into the digest. When nothing is found, as with a missing
         * RESOURCE or CONTENT file, the result is the hash of empty input.
         */
        String fingerprint(Request request) throws IOException {
            MessageDigest digest = CacheObservations.digest();
            switch (request.kind()) {
                case RESOURCE -> CacheObservations.this.manager.getResource(Identifier.parse(request.key())).ifPresent(resource -> CacheObservations.text(digest, resource.sourcePackId()));
                case STACK -> CacheObservations.appendSources(digest, CacheObservations.this.manager.getResourceStack(Identifier.parse(request.key())));
                case LIST -> CacheObservations.appendList(digest, listing(request.key()));
                case LIST_STACKS -> CacheObservations.appendStacks(digest, stacks(request.key()));
                // The namespaces are sorted so that the order the manager returns them in does not
                // change the hash.
                case NAMESPACES -> CacheObservations.this.manager.getNamespaces().stream().sorted()
                        .forEach(namespace -> CacheObservations.text(digest, namespace));
                case PACKS -> CacheObservations.text(digest, CacheObservations.this.packs.toString());
                case FEATURES -> FeatureFlags.REGISTRY.toNames(CacheObservations.this.features).stream()
                        .sorted().forEach(feature -> CacheObservations.text(digest, feature.toString()));
                case METADATA -> {
                    Resource resource = fileResource(request.file());
                    // A missing file gives the empty-input hash, which differs from an existing
                    // file with EMPTY metadata, since that one hashes the "absent" label.
                    return resource == null ? CacheObservations.hex(digest) : CacheObservations.metadataFingerprint(resource.metadata());
                }
                case CONTENT -> {
                    Resource resource = fileResource(request.file());
                    if (resource != null) {
                        try (InputStream stream = PackIO.open(resource, request.file().maxBytes())) {
                            PackIO.checkLimit(stream, request.file().maxBytes());
                            CacheObservations.appendContent(digest, resource, stream);
                        }
                    }
                }
            }
            // This is reached by every kind except METADATA, which returns early.
            return HexFormat.of().formatHex(digest.digest());
        }

        /**
         * A stackIndex of 0 or more picks that position in the file's stack; -1 picks the single
         * top resource. When a directory is given, the lookup uses the cached listing for that
         * directory instead of a direct lookup. For example, stackIndex 2 against a stack of two
         * entries yields null.
         */
        private @Nullable Resource fileResource(FileAddress file) {
            int index = file.stackIndex();
            Identifier id = file.id();
            String directory = file.directory();
            if (index >= 0) {
                List<Resource> stack = directory == null ? CacheObservations.this.manager.getResourceStack(id) : stacks(directory).get(id);
                if (stack != null && index < stack.size()) return stack.get(index);
            } else {
                Resource resource = directory == null ? CacheObservations.this.manager.getResource(id).orElse(null) : listing(directory).get(id);
                if (resource != null) return resource;
            }
            return null;
        }
    }

    /**
     * Pack ids are hashed in stack order, so reordering packs changes the fingerprint.
     */
    static void appendSources(MessageDigest digest, List<Resource> resources) {
        resources.forEach(resource -> text(digest, resource.sourcePackId()));
    }

    static void appendList(MessageDigest digest, Map<Identifier, Resource> resources) {
        // Copying into a TreeMap sorts the entries by identifier, so the hash does not depend on
        // the iteration order of the listing.
        new TreeMap<>(resources).forEach((id, resource) -> {
            text(digest, id.toString());
            text(digest, resource.sourcePackId());
        });
    }

    static void appendStacks(MessageDigest digest, Map<Identifier, List<Resource>> resources) {
        new TreeMap<>(resources).forEach((id, stack) -> {
            text(digest, id.toString());
            // The stack size is written before the pack ids, so one stack's sources cannot be read
            // as belonging to the next identifier.
            text(digest, Integer.toString(stack.size()));
            appendSources(digest, stack);
        });
    }

    /**
     * Only JSON metadata and EMPTY have a hashable form. Any other metadata throws an IOException,
     * which the callers catch and turn into disabled tracking or a failed check.
     */
    private static String metadataFingerprint(ResourceMetadata metadata) throws IOException {
        MessageDigest digest = digest();
        if (metadata instanceof ResourceMetadataJson json) {
            text(digest, "json");
            text(digest, json.json().toString());
        } else if (metadata == ResourceMetadata.EMPTY) {
            text(digest, "absent");
        } else {
            throw new IOException("Resource metadata has no stable file representation");
        }
        return hex(digest);
    }

    /**
     * The source pack id is hashed first, then a hash of the bytes. A captured stream supplies a
     * digest computed earlier, while any other stream is read to its end through a separate
     * SHA-256.
     */
    private static void appendContent(MessageDigest digest, Resource resource, InputStream content) throws IOException {
        text(digest, resource.sourcePackId());
        if (content instanceof PackFile.CapturedStream captured) {
            text(digest, captured.digest());
        } else {
            MessageDigest fileDigest = digest();
            content.transferTo(new DigestOutputStream(OutputStream.nullOutputStream(), fileDigest));
            text(digest, hex(fileDigest));
        }
    }

    /**
     * SHA-256 is a required algorithm on every Java platform, so the checked exception is only
     * rethrown as unchecked.
     */
    static MessageDigest digest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * Each string is written as a 4-byte big-endian length followed by its UTF-8 bytes. For
     * example, "ab" becomes 00 00 00 02 61 62, so the pair ("a","bc") and the pair ("ab","c") hash
     * differently.
     */
    static void text(MessageDigest digest, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        digest.update(ByteBuffer.allocate(Integer.BYTES).putInt(bytes.length).array());
        digest.update(bytes);
    }

    /**
     * Calling digest() finishes the hash and resets the MessageDigest.
     */
    static String hex(MessageDigest digest) {
        return HexFormat.of().formatHex(digest.digest());
    }

    enum Kind {
        RESOURCE,
        STACK,
        LIST,
        LIST_STACKS,
        NAMESPACES,
        PACKS,
        FEATURES,
        METADATA,
        CONTENT
    }

    /**
     * CONTENT and METADATA requests must carry a file address, and every other kind must not. File
     * requests use an empty key and are told apart by their address.
     */
    record Request(Kind kind, String key, @Nullable FileAddress file) {
        Request {
            Objects.requireNonNull(kind);
            Objects.requireNonNull(key);
            if ((kind == Kind.CONTENT || kind == Kind.METADATA) != (file != null)) {
                throw new IllegalArgumentException("Resource observations require a file address");
            }
        }

        Request(Kind kind, String key) {
            this(kind, key, null);
        }

        Request(Kind kind, FileAddress file) {
            this(kind, "", file);
        }
    }

    /**
     * A stackIndex of -1 means the top resource. Because maxBytes is part of equality, the same
     * file read with two different limits counts as two requests.
     */
    record FileAddress(Identifier id, @Nullable String directory, int stackIndex, long maxBytes) {
        FileAddress {
            Objects.requireNonNull(id);
            if (stackIndex < -1 || maxBytes < 0) throw new IllegalArgumentException("Invalid resource stack index");
        }
    }
}
