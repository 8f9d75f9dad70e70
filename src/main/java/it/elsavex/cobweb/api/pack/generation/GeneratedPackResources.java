/*
 * Serves one pack's resources by stacking three layers: the bundled base directory, the files
 * published by generation, and any selected bundled overlay directories. A later layer hides the
 * same id in an earlier one. The published file map is replaced whole under the object lock and
 * read without it, so every lookup sees one complete map. Bundled packs are reference counted
 * through Bundles and file contents are held by a PackFileOwner, so snapshots for full loads,
 * stages or exports can outlive the pack that made them. close releases both and marks the load
 * attempt closed.
 */
package it.elsavex.cobweb.api.pack.generation;

import it.elsavex.cobweb.api.pack.generation.output.ResourceLifetime;
import it.elsavex.cobweb.mixin.OverlayedPackResourcesAccessor;
import it.elsavex.cobweb.platform.Services;
import it.elsavex.cobweb.platform.services.PackHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.AbstractPackMetadataResources;
import net.minecraft.server.packs.OverlayedPackResources;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackMetadataResources;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.metadata.MetadataSectionType;
import net.minecraft.server.packs.metadata.pack.PackMetadataSection;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.resources.IoSupplier;

import org.jetbrains.annotations.Nullable;
import org.jspecify.annotations.NonNull;

/// Resource pack exposed for a Cobweb definition.
///
/// Generated files are layered over the bundled base pack, and bundled overlay directories are
/// layered on top of both. Published files are owned by this pack and released when it closes.
final class GeneratedPackResources implements PackResources {
    /**
     * Null when wrap adapts a native pack. In that case metadata comes only from the base bundle
     * and javaTasks is empty.
     */
    @Nullable
    final PackHelper.RegisteredPack definition;
    final PackType type;
    @Nullable
    final Identifier logicalId;
    /**
     * Assigned after construction. snapshot and copy carry it over explicitly, because
     * constructors always start from EMPTY.
     */
    FilePackRules rules = FilePackRules.EMPTY;

    private final PackLocationInfo location;
    @Nullable
    private final Bundles bundles;
    private final boolean ownsBundles;
    private final PackResources view;
    /**
     * Set from outside. retainAppliedSnapshot requires it to report applied, and close marks it
     * closed.
     */
    volatile DynamicPackLoads.Attempt attempt;
    /**
     * An immutable map swapped whole by publish, retainFullLoad and close, while GeneratedContent
     * reads it without locking. publish turns a null value into a removal, and Map.copyOf would
     * reject nulls anyway, so no value is ever null.
     */
    private volatile Map<Identifier, File> files;
    /**
     * Holds the PackFile references this instance is responsible for; close releases them.
     */
    private final PackFileOwner owned = new PackFileOwner();
    private boolean closed;

    private GeneratedPackResources(
            @Nullable PackHelper.RegisteredPack definition,
            PackType type,
            @Nullable Identifier logicalId,
            PackLocationInfo location,
            Map<Identifier, File> files,
            @Nullable Bundles bundles,
            boolean ownsBundles
    ) {
        this(definition, type, logicalId, location, files, bundles, ownsBundles, null);
    }

    /**
     * When snapshots is given, every bundled layer is wrapped so that reads go through the stage's
     * snapshots. The generated layer is used as is.
     */
    private GeneratedPackResources(
            @Nullable PackHelper.RegisteredPack definition,
            PackType type,
            @Nullable Identifier logicalId,
            PackLocationInfo location,
            Map<Identifier, File> files,
            @Nullable Bundles bundles,
            boolean ownsBundles,
            @Nullable StageResourceSnapshots snapshots
    ) {
        this.definition = definition;
        this.type = type;
        this.logicalId = logicalId;
        this.location = location;
        this.files = files;
        this.bundles = bundles;
        this.ownsBundles = ownsBundles;
        PackResources generated = new GeneratedContent();
        if (bundles != null) {
            if (bundles.base != null) {
                PackResources base = bundles.base.pack();
                // Generated files sit above the base, so a published file replaces the bundled
                // resource with the same id.
                generated = new OverlayedPackResources(snapshots == null ? base : snapshots.wrap(base), List.of(generated));
            }
            if (!bundles.overlays.isEmpty()) {
                Stream<PackResources> layers = bundles.overlays.stream().map(PackHelper.BundledResources::pack);
                // Overlay directories go on top of both, so a bundled overlay still wins over a
                // generated file with the same id.
                generated = new OverlayedPackResources(generated, (snapshots == null ? layers : layers.map(snapshots::wrap)).toList());
            }
        }
        this.view = generated;
    }

    /**
     * Shares files and bundles without owning them: ownsBundles is false and the new owner is
     * empty. Closing this snapshot releases nothing, so the original must stay open while the
     * snapshot is used.
     */
    GeneratedPackResources snapshot(StageResourceSnapshots snapshots) {
        GeneratedPackResources result = new GeneratedPackResources(definition, type, logicalId, location, files, bundles, false, snapshots);
        result.rules = rules;
        return result;
    }

    private GeneratedPackResources copy(Map<Identifier, File> files, @Nullable Bundles bundles, boolean ownsBundles) {
        GeneratedPackResources result = new GeneratedPackResources(definition, type, logicalId, location, files, bundles, ownsBundles);
        result.rules = rules;
        return result;
    }

    /**
     * Adapts an existing pack into one with no definition and no files. The reversed accessor
     * stack is read as base first, then the overlays in order; a pack that is not overlaid becomes
     * the base alone. The result owns the bundles, so closing it closes the wrapped packs.
     */
    static GeneratedPackResources wrap(PackType type, PackResources pack) {
        List<PackResources> stack = pack instanceof OverlayedPackResources overlay
                ? ((OverlayedPackResourcesAccessor) overlay).getPackResourcesStack().reversed()
                : List.of(pack);
        Bundles bundles = new Bundles(nativeBundle(stack.getFirst()), stack.subList(1, stack.size()).stream()
                .map(GeneratedPackResources::nativeBundle)
                .toList());
        return new GeneratedPackResources(null, type, Services.PACK.packInfo(type, pack.packId(), pack).logicalId(), pack.location(), Map.of(), bundles, true);
    }

    private static PackHelper.BundledResources nativeBundle(PackResources pack) {
        // An empty path prefix lists the whole namespace.
        return new PackHelper.BundledResources(pack, (packType, namespace, output) -> pack.listResources(packType, namespace, "", output));
    }

    Object ownerKey() {
        return definition == null ? packId() : definition.pack();
    }

    boolean generates() {
        // The && binds first, so a null definition skips only the first check and the rules and
        // files checks still apply.
        return definition != null && definition.generation().generates() || !rules.rules().isEmpty() || !files.isEmpty();
    }

    boolean hasFiles() {
        return !files.isEmpty();
    }

    List<PackGeneration.Task> javaTasks() {
        return definition == null ? List.of() : definition.generation().tasks();
    }

    File file(Identifier resourceId) {
        return files.get(resourceId);
    }

    /**
     * Starts with no files and no bundles and then takes over only the FULL_LOAD files with their
     * contents retained, so they stay usable after this pack closes.
     */
    synchronized GeneratedPackResources fullLoadSnapshot() {
        GeneratedPackResources snapshot = copy(Map.of(), null, false);
        snapshot.retainFullLoad(this);
        return snapshot;
    }

    /**
     * Unlike snapshot, this copy owns what it uses. The bundle count rises once and each published
     * content is retained in the copy's owner, so closing the copy undoes exactly these steps.
     * Holding the lock stops close and publish from changing files or releasing bundles halfway
     * through.
     */
    synchronized GeneratedPackResources retainAppliedSnapshot() {
        if (closed || attempt == null || !attempt.applied()) {
            throw new IllegalStateException("Pack is not currently applied: " + packId());
        }
        if (bundles != null) {
            bundles.retain();
        }
        GeneratedPackResources retained = copy(files, bundles, true);
        files.values().forEach(file -> retained.owned.retain(file.content));
        return retained;
    }

    /**
     * Example: previous files {a: FULL_LOAD, b: any other lifetime} leave only {a} here, and a's
     * content gains a reference held by this owner.
     */
    synchronized void retainFullLoad(GeneratedPackResources previous) {
        Map<Identifier, File> retained = new HashMap<>();
        previous.files.forEach((resourceId, file) -> {
            if (file.lifetime == ResourceLifetime.FULL_LOAD) {
                owned.retain(file.content);
                retained.put(resourceId, file);
            }
        });
        files = Map.copyOf(retained);
    }

    /**
     * All three adopt variants refuse after close, so nothing is handed to an owner that close has
     * already released.
     */
    synchronized void adopt(PackFile file) {
        if (closed) throw new IllegalStateException("Resource pack opening has closed: " + packId());
        owned.adopt(file);
    }

    synchronized void adoptBatch(List<PackContribution> contributions) {
        if (closed) throw new IllegalStateException("Resource pack opening has closed: " + packId());
        contributions.forEach(contribution -> contribution.backing().forEach(owned::adopt));
    }

    synchronized void adopt(PackFileOwner transferred) {
        if (closed) throw new IllegalStateException("Resource pack opening has closed: " + packId());
        transferred.transferTo(owned);
    }

    synchronized void releaseSuperseded() {
        // Compared by identity rather than equals, so only the exact PackFile instances still
        // published count as visible when the owner decides what to keep.
        Set<PackFile> visibleFiles = Collections.newSetFromMap(new IdentityHashMap<>());
        files.values().forEach(file -> visibleFiles.add(file.content));
        owned.keep(visibleFiles);
    }

    /**
     * A null value removes its id. Example: files {a: F1, b: F2} with changes {a: null, c: F3}
     * become {b: F2, c: F3}. Contents that are replaced stay in owned until releaseSuperseded.
     * After close the call is ignored, so late results cannot refill a closed pack.
     */
    synchronized void publish(Map<Identifier, File> changes) {
        if (closed) return;
        Map<Identifier, File> updated = new HashMap<>(files);
        changes.forEach((resourceId, file) -> {
            if (file == null) {
                updated.remove(resourceId);
            } else {
                updated.put(resourceId, file);
            }
        });
        files = Map.copyOf(updated);
    }

    @Override
    public @NonNull PackLocationInfo location() {
        // Returns location unchanged when there are no rules and no files, or when it has no
        // known-pack info anyway. Otherwise it returns the same location without the known-pack
        // info.
        return (rules.rules().isEmpty() && !hasFiles()) || !location.knownPackInfo().isPresent()
                ? location
                : new PackLocationInfo(location.id(), location.title(), location.source(), Optional.empty());
    }

    @Override
    public IoSupplier<InputStream> getRootResource(final String @NonNull ... elements) {
        return bundles == null || bundles.base == null ? null : bundles.base.pack().getRootResource(elements);
    }

    @Override
    public IoSupplier<InputStream> getResource(final @NonNull PackType type, final @NonNull Identifier id) {
        return view.getResource(type, id);
    }

    @Override
    public void listResources(final @NonNull PackType type, final @NonNull String namespace, final @NonNull String path, final ResourceOutput resourceOutput) {
        view.listResources(type, namespace, path, resourceOutput);
    }

    /**
     * Flat listing used by export. It adds the base first, then published files of this pack's
     * type, then overlays, so a later put replaces an earlier one for the same id, the same order
     * as in view. Bundles are listed through their own listing rather than through listResources
     * on view.
     */
    void listAll(final PackType type, final ResourceOutput resourceOutput) {
        Map<Identifier, IoSupplier<InputStream>> visible = new HashMap<>();
        if (bundles != null && bundles.base != null) {
            listBundle(bundles.base, type, visible);
        }
        if (type == this.type) {
            files.forEach((id, file) -> visible.put(id, file.content::open));
        }
        if (bundles != null) {
            bundles.overlays.forEach(bundle -> listBundle(bundle, type, visible));
        }
        visible.forEach(resourceOutput);
    }

    private static void listBundle(PackHelper.BundledResources bundle, PackType type, Map<Identifier, IoSupplier<InputStream>> visible) {
        bundle.pack().getNamespaces(type).forEach(namespace -> bundle.listing().list(type, namespace, visible::put));
    }

    @Override
    public @NonNull Set<String> getNamespaces(final @NonNull PackType type) {
        return view.getNamespaces(type);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getMetadataSection(final @NonNull MetadataSectionType<T> type) throws IOException {
        PackResources bundled = bundles == null || bundles.base == null ? null : bundles.base.pack();
        // Only the pack section of this pack's own type is overridden, and only for defined packs.
        // It is built from the declared description and formats, with the base bundle passed in.
        // Any other section, and every section of a wrapped pack, comes from the base bundle, or
        // is null without one.
        if (definition != null && type.equals(PackMetadataSection.forPackType(this.type))) {
            return (T) PackMetadataOverrides.read(this.type, bundled, definition.description(), definition.formats());
        }
        return bundled == null ? null : bundled.getMetadataSection(type);
    }

    /**
     * Runs once; later calls return at once. files is cleared before contents are released, so
     * concurrent readers find an empty pack rather than released contents.
     */
    @Override
    public synchronized void close() {
        if (closed) return;
        closed = true;
        files = Map.of();
        owned.close();
        // Packs made by snapshot() skip this, because they do not own the bundles.
        if (ownsBundles && bundles != null) {
            bundles.release();
        }
        if (attempt != null) {
            attempt.markClosed();
        }
    }

    @Nullable
    IoSupplier<InputStream> bundledFile(Identifier id, StageResourceSnapshots snapshots) {
        if (bundles == null || bundles.base == null) return null;
        PackResources source = bundles.base.pack();
        return snapshots.wrap(source, type, id, source.getResource(type, id));
    }

    /// A published file that takes the place of a bundled resource with the same ID.
    record File(PackFile content, ResourceLifetime lifetime, boolean companion) {
        /**
         * Shorthand for a file that is not a companion.
         */
        File(PackFile content, ResourceLifetime lifetime) {
            this(content, lifetime, false);
        }
    }

    /**
     * The layer that serves only published files. Every call reads files afresh, so publish takes
     * effect without rebuilding view.
     */
    private final class GeneratedContent extends AbstractPackMetadataResources implements PackResources {
        private GeneratedContent() {
            super(GeneratedPackResources.this.location);
        }

        @Override
        public IoSupplier<InputStream> getRootResource(final String @NonNull ... elements) {
            return null;
        }

        @Override
        public IoSupplier<InputStream> getResource(final @NonNull PackType type, final @NonNull Identifier id) {
            File file = type == GeneratedPackResources.this.type ? GeneratedPackResources.this.files.get(id) : null;
            return file == null ? null : file.content::open;
        }

        @Override
        public void listResources(
                final @NonNull PackType type,
                final @NonNull String namespace,
                final @NonNull String path,
                final PackResources.ResourceOutput resourceOutput
        ) {
            if (type == GeneratedPackResources.this.type) {
                // Matches whole path segments: path textures matches textures/a.png but not
                // texturesx/a.png, and an empty path matches every file in the namespace.
                String prefix = path.isEmpty() ? "" : path + "/";
                GeneratedPackResources.this.files.forEach((id, file) -> {
                    if (id.getNamespace().equals(namespace) && id.getPath().startsWith(prefix)) {
                        resourceOutput.accept(id, file.content::open);
                    }
                });
            }
        }

        @Override
        public @NonNull Set<String> getNamespaces(final @NonNull PackType type) {
            if (type == GeneratedPackResources.this.type) {
                // Namespaces from rules and declared generation are reported even before any file
                // is published, with the namespaces of current files added to them.
                Set<String> namespaces = new HashSet<>(GeneratedPackResources.this.rules.namespaces());
                if (GeneratedPackResources.this.definition != null && GeneratedPackResources.this.definition.generation().generates()) {
                    namespaces.addAll(GeneratedPackResources.this.definition.generation().namespaces);
                }
                GeneratedPackResources.this.files.keySet().forEach(id -> namespaces.add(id.getNamespace()));
                return namespaces;
            }
            return Set.of();
        }

        /**
         * Contents belong to the outer pack's owner, so nothing is closed here.
         */
        @Override
        public void close() {
        }
    }

    /**
     * A reference count shared by a pack and its applied snapshots. users starts at 1 for the
     * creating pack and retain adds one per retained snapshot. The release that brings it to zero
     * closes the base and every overlay.
     */
    private static final class Bundles {
        @Nullable
        private final PackHelper.BundledResources base;
        private final List<PackHelper.BundledResources> overlays;
        private int users = 1;

        private Bundles(@Nullable PackHelper.BundledResources base, List<PackHelper.BundledResources> overlays) {
            this.base = base;
            this.overlays = overlays;
        }

        private synchronized void retain() {
            ++users;
        }

        private synchronized void release() {
            if (--users == 0) {
                if (base != null) base.pack().close();
                overlays.forEach(overlay -> overlay.pack().close());
            }
        }
    }

    /// Opens generated resources for a registered pack definition.
    record Supplier(PackHelper.RegisteredPack definition) implements Pack.ResourcesSupplier {
        /**
         * Metadata is read without overlays; openResources then applies the overlays listed in the
         * parsed metadata.
         */
        @Override
        public @NonNull PackMetadataResources openMetadata(final @NonNull PackLocationInfo location) {
            return open(location, List.of());
        }

        @Override
        public @NonNull Stream<PackResources> openResources(final @NonNull PackLocationInfo location, final Pack.Metadata metadata) {
            return Stream.of(open(location, metadata.overlays()));
        }

        private GeneratedPackResources open(PackLocationInfo location, List<String> overlays) {
            List<PackHelper.BundledResources> selectedOverlays = overlays.stream()
                    .map(entry -> {
                        // Rejects entries that name the bundled root itself or its parent; any
                        // other entry is appended to the root path as given.
                        if (".".equals(entry) || "..".equals(entry)) {
                            throw new IllegalArgumentException("Overlay must name a directory inside " + definition.bundledRoot() + ": " + entry);
                        }
                        // An overlay for which bundled returns null is dropped by the filter
                        // below.
                        return bundled(location, definition.bundledRoot() + "/" + entry);
                    })
                    .filter(Objects::nonNull)
                    .toList();
            // The base may also be null, leaving only generated content and no root resources.
            PackHelper.BundledResources base = bundled(location, definition.bundledRoot());
            // Each open builds a fresh pack with no published files that owns its bundles.
            return new GeneratedPackResources(
                    definition,
                    definition.pack().type(),
                    definition.declaration().id(),
                    location, Map.of(), new Bundles(base, selectedOverlays), true
            );
        }

        @Nullable
        private PackHelper.BundledResources bundled(PackLocationInfo location, String path) {
            return Services.PACK.openBundledPack(location, definition.declaration().id().getNamespace(), path);
        }
    }
}
