package it.elsavex.cobweb.api.pack.query;

import com.google.gson.JsonObject;

import it.elsavex.cobweb.Constants;
import it.elsavex.cobweb.platform.Services;
import it.elsavex.cobweb.platform.services.PackHelper;

import java.io.IOException;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.WeakHashMap;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackMetadataResources;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Nullable;

/**
 * Builds {@link PackQueries}. What a repository offers is discovered once and cached until a
 * repository reload invalidates it. Each load opens a request whose queries see the load's packs
 * as the selection; when the load applies, that selection becomes the repository's current one.
 */
@ApiStatus.Internal
public final class PackQueryLifecycle {
    /**
     * Keys are held weakly, so a repository's entries go once the repository is collected. Every
     * access holds the lock of the map it reads.
     */
    private static final Map<PackRepository, Map<PackType, Map<String, Optional<Identifier>>>> DISCOVERY = new WeakHashMap<>();
    private static final Map<PackRepository, Map<String, Optional<Identifier>>> APPLIED = Collections.synchronizedMap(new WeakHashMap<>());
    private static volatile @Nullable Client client;

    private PackQueryLifecycle() {
    }

    public static void invalidateDiscovery() {
        synchronized (DISCOVERY) {
            DISCOVERY.clear();
        }
    }

    /**
     * Remembers the client's repository and resource manager for {@link PackQueries#client()}.
     */
    public static void bindClient(PackRepository repository, ReloadableResourceManager resources) {
        client = new Client(repository, resources);
    }

    /**
     * Opens the request of one load attempt. Its queries are built here, once, so every task of
     * the load sees the same answers.
     */
    public static Request begin(PackType type, PackRepository repository, List<PackResources> packs) {
        Map<String, Optional<Identifier>> selected = new TreeMap<>();
        for (PackResources pack : packs) {
            Optional<Identifier> logicalId;
            try {
                logicalId = Optional.ofNullable(Services.PACK.packInfo(type, pack.packId(), pack).logicalId());
            } catch (RuntimeException e) {
                // Unreadable metadata fails the load's dependency check right after, which
                // reports it.
                logicalId = Optional.empty();
            }
            selected.put(pack.packId(), logicalId);
        }
        return new Request(repository, new PackQueries(type, discovery(type, repository), Collections.unmodifiableMap(selected), null));
    }

    /**
     * Queries for the pack screen, where selected is the selection being edited.
     */
    public static PackQueries editor(PackType type, PackRepository repository, List<Pack> selected) {
        Map<String, Optional<Identifier>> available = discovery(type, repository);
        Map<String, Optional<Identifier>> edited = new TreeMap<>();
        selected.forEach(pack -> edited.put(pack.getId(), available.containsKey(pack.getId()) ? available.get(pack.getId()) : logicalId(type, pack)));
        return new PackQueries(type, available, Collections.unmodifiableMap(edited), null);
    }

    static PackQueries current(PackType type, PackRepository repository, ResourceManager resources) {
        return new PackQueries(type, discovery(type, repository), APPLIED.get(repository), resources);
    }

    static PackQueries client() {
        Client bound = client;
        if (bound == null) throw new IllegalStateException("Client pack queries are not available before the first resource reload");
        return current(PackType.CLIENT_RESOURCES, bound.repository, bound.resources);
    }

    private static Map<String, Optional<Identifier>> discovery(PackType type, PackRepository repository) {
        synchronized (DISCOVERY) {
            return DISCOVERY.computeIfAbsent(repository, ignored -> new EnumMap<>(PackType.class)).computeIfAbsent(type, ignored -> {
                Map<String, Optional<Identifier>> result = new TreeMap<>();
                repository.getAvailablePacks().forEach(pack -> result.put(pack.getId(), logicalId(type, pack)));
                return Collections.unmodifiableMap(result);
            });
        }
    }

    /**
     * A declared pack's logical id comes from its declaration, any other pack's from the "id" of
     * the "cobweb" section of its metadata. Unreadable metadata counts as no id.
     */
    private static Optional<Identifier> logicalId(PackType type, Pack pack) {
        PackHelper.PackDeclaration declaration = Services.PACK.packDeclaration(type, pack.getId());
        if (declaration != null) return Optional.of(declaration.id());
        try (PackMetadataResources metadata = pack.openMetadata()) {
            JsonObject section = PackHelper.readMetadataFile(metadata).getAsJsonObject("cobweb");
            return section == null || !section.has("id") ? Optional.empty() : Optional.of(Identifier.parse(section.get("id").getAsString()));
        } catch (IOException | RuntimeException e) {
            Constants.LOGGER.error("Unable to read the pack id of {}", pack.getId(), e);
            return Optional.empty();
        }
    }

    private record Client(PackRepository repository, ResourceManager resources) {
    }

    /**
     * One load attempt's queries.
     */
    public static final class Request {
        private final PackRepository repository;
        private final PackQueries queries;

        private Request(PackRepository repository, PackQueries queries) {
            this.repository = repository;
            this.queries = queries;
        }

        public PackQueries queries() {
            return this.queries;
        }

        /**
         * An applied load's packs become the selection the server and client queries report. A
         * load that did not apply leaves the previous one.
         */
        public void finish(boolean applied) {
            if (applied) APPLIED.put(this.repository, this.queries.selected);
        }
    }
}
