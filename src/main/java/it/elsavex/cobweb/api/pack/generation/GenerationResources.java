/*
 * Gives generation tasks read access to the current resource manager. Each public lookup first
 * checks that the context is still open, then reports what it read to CacheObservations so that a
 * cached result can be tied to the inputs it saw. Lookups return File handles that carry the ID,
 * the listing directory and the position in the stack. Opening or reading metadata through a File
 * is observed as well. While observations are tracking, the listing methods fetch the whole
 * directory from the manager and apply the caller's filter afterwards, so the recorded listing
 * does not depend on that filter.
 */
package it.elsavex.cobweb.api.pack.generation;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;

import it.elsavex.cobweb.api.pack.generation.output.ResourceKind;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.metadata.MetadataSectionType;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceMetadata;

import org.jetbrains.annotations.Nullable;

/**
 * Live lookups into the currently mounted resource stack.
 */
@SuppressWarnings("UnstableApiUsage")
public final class GenerationResources {
    private final GenerationContext context;
    private final ResourceManager manager;
    private final CacheObservations observations;

    GenerationResources(GenerationContext context, ResourceManager manager, CacheObservations observations) {
        this.context = context;
        this.manager = manager;
        this.observations = observations;
    }

    /**
     * @return the currently visible binary resource
     */
    public Optional<File> get(Identifier location) {
        this.context.checkOpen();
        var resource = this.manager.getResource(location);
        // The digest callback appends the supplying pack ID only when the resource exists, so a
        // missing resource adds no text. The returned File has no directory and a stack index of
        // -1.
        this.observations.observe(CacheObservations.Kind.RESOURCE, location.toString(), digest -> resource.ifPresent(file -> CacheObservations.text(digest, file.sourcePackId())));
        return resource.map(file -> new File(file, location, null, -1));
    }

    /**
     * Decodes one JSON resource of the given {@link ResourceKind}.
     */
    public <T> Optional<T> get(ResourceKind<T> kind, Identifier location) throws IOException {
        this.context.checkOpen();
        // A kind whose deadline belongs to the other pack type than the current phase is rejected
        // before any lookup.
        if (kind.deadline().type() != this.context.phase().type()) {
            throw new IllegalArgumentException("Resource kind " + kind.directory() + " is unavailable in " + this.context.phase());
        }
        var resource = this.get(PackPaths.jsonFile(kind.directory(), location));
        // Decoding reads through the unlimited open, so the content is observed, and a parse or
        // codec failure propagates.
        return resource.isEmpty() ? Optional.empty() : Optional.of(resource.get().decode(kind.codec()));
    }

    /**
     * @return all visible resources for the location
     */
    public List<File> stack(Identifier location) {
        this.context.checkOpen();
        var stack = this.manager.getResourceStack(location);
        // The whole stack's sources go into the digest, and each File records its position in the
        // stack.
        this.observations.observe(CacheObservations.Kind.STACK, location.toString(), digest -> CacheObservations.appendSources(digest, stack));
        return this.stackFiles(location, null, stack);
    }

    public Map<Identifier, File> list(String directory, ResourceManager.Selector filter) {
        this.context.checkOpen();
        var observing = this.observations.tracking();
        // When not tracking, the manager applies the filter itself and the stream below keeps
        // every entry.
        var resources = this.manager.listResources(directory, observing ? id -> true : filter);
        if (observing) {
            this.observations.observe(CacheObservations.Kind.LIST, directory, digest -> CacheObservations.appendList(digest, resources));
        }
        return resources.entrySet().stream().filter(entry -> !observing || filter.isIncluded(entry.getKey()))
                .collect(Collectors.toUnmodifiableMap(Map.Entry::getKey, entry -> new File(entry.getValue(), entry.getKey(), directory, -1)));
    }

    public Map<Identifier, List<File>> listStacks(String directory, ResourceManager.Selector filter) {
        this.context.checkOpen();
        var observing = this.observations.tracking();
        var stacks = this.manager.listResourceStacks(directory, observing ? id -> true : filter);
        if (observing) {
            this.observations.observe(CacheObservations.Kind.LIST_STACKS, directory, digest -> CacheObservations.appendStacks(digest, stacks));
        }
        return stacks.entrySet().stream().filter(entry -> !observing || filter.isIncluded(entry.getKey()))
                .collect(Collectors.toUnmodifiableMap(Map.Entry::getKey, entry -> this.stackFiles(entry.getKey(), directory, entry.getValue())));
    }

    /**
     * Each File's stack index is its position in the list returned by the manager.
     */
    private List<File> stackFiles(Identifier location, @Nullable String directory, List<Resource> stack) {
        var files = new ArrayList<File>(stack.size());
        for (int index = 0; index < stack.size(); index++) {
            files.add(new File(stack.get(index), location, directory, index));
        }
        return List.copyOf(files);
    }

    public Set<String> namespaces() {
        this.context.checkOpen();
        var namespaces = new LinkedHashSet<>(this.manager.getNamespaces());
        // Namespaces are sorted only for the digest, so the recorded value does not depend on the
        // manager's ordering; the returned set keeps the manager's order.
        this.observations.observe(CacheObservations.Kind.NAMESPACES, "", digest -> namespaces.stream().sorted().forEach(namespace -> CacheObservations.text(digest, namespace)));
        return Collections.unmodifiableSet(namespaces);
    }

    /**
     * Immutable handle to one concrete source resource.
     */
    public final class File {
        private final Resource resource;
        private final Identifier id;
        /**
         * Set only for files that come from a listing; null otherwise.
         */
        private final @Nullable String directory;
        /**
         * Position within a resource stack, or -1 for files from single lookups or listings.
         */
        private final int stackIndex;

        private File(Resource resource, Identifier id, @Nullable String directory, int stackIndex) {
            this.resource = resource;
            this.id = id;
            this.directory = directory;
            this.stackIndex = stackIndex;
        }

        /**
         * @return the pack that supplied this particular resource
         */
        public String packId() {
            context.checkOpen();
            return this.resource.sourcePackId();
        }

        /**
         * Opens the concrete source resource without a size limit.
         */
        public InputStream open() throws IOException {
            return this.open(Long.MAX_VALUE);
        }

        /**
         * Opens the concrete source resource, failing when it exceeds {@code maxBytes}.
         */
        public InputStream open(long maxBytes) throws IOException {
            // A negative limit is rejected before the open check or any I/O.
            if (maxBytes < 0) {
                throw new IllegalArgumentException("Resource size limit must be nonnegative");
            }
            context.checkOpen();
            try {
                // If the limit check, the content observation or the wrapping fails, the stream is
                // closed before the error is rethrown, and any close failure is attached as
                // suppressed.
                var stream = PackIO.open(this.resource, maxBytes);
                try {
                    PackIO.checkLimit(stream, maxBytes);
                    observations.observeContent(this.id, this.directory, this.stackIndex, maxBytes, this.resource, stream);
                    return context.stream(stream);
                } catch (IOException | RuntimeException | Error failure) {
                    try {
                        stream.close();
                    } catch (IOException cleanup) {
                        failure.addSuppressed(cleanup);
                    }
                    throw failure;
                }
            } catch (IOException | RuntimeException failure) {
                // I/O and runtime failures mark the observations as unsupported before
                // propagating; an Error propagates without this.
                observations.unsupported();
                throw failure;
            }
        }

        public <T> Optional<T> metadata(MetadataSectionType<T> type) throws IOException {
            return this.observedMetadata().getSection(type);
        }

        public Optional<JsonObject> metadataJson() throws IOException {
            // Only JSON-backed metadata yields a value, and a deep copy is returned so the caller
            // cannot change the held object.
            return this.observedMetadata() instanceof ResourceMetadataJson raw ? Optional.of(raw.json().deepCopy()) : Optional.empty();
        }

        private ResourceMetadata observedMetadata() throws IOException {
            context.checkOpen();
            try {
                var metadata = this.resource.metadata();
                observations.observeMetadata(this.id, this.directory, this.stackIndex, metadata);
                return metadata;
            } catch (IOException | RuntimeException failure) {
                // A failed metadata read is reported to the context through untrackedRead before
                // it is rethrown.
                context.untrackedRead();
                throw failure;
            }
        }

        /**
         * Parses this file as JSON and decodes it with the codec using the context's JSON operations.
         */
        public <T> T decode(Codec<T> codec) throws IOException {
            // Reads as UTF-8 through the unlimited open, so the content is observed; the reader is
            // closed even if parsing or decoding throws.
            try (var reader = new InputStreamReader(this.open(), StandardCharsets.UTF_8)) {
                return codec.parse(context.jsonOps(), JsonParser.parseReader(reader)).getOrThrow();
            }
        }
    }
}
