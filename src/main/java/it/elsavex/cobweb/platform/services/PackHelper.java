package it.elsavex.cobweb.platform.services;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import it.elsavex.cobweb.Constants;
import it.elsavex.cobweb.api.pack.AssetPack;
import it.elsavex.cobweb.api.pack.ResourcePack;
import it.elsavex.cobweb.api.pack.dependency.ModRequirement;
import it.elsavex.cobweb.api.pack.dependency.PackRequirement;
import it.elsavex.cobweb.api.pack.dependency.VersionRange;
import it.elsavex.cobweb.api.pack.generation.DynamicPackLoads;
import it.elsavex.cobweb.api.pack.generation.PackGeneration;
import it.elsavex.cobweb.api.pack.generation.lifecycle.PackLoadOutcome;
import it.elsavex.cobweb.api.pack.presentation.PackIcon;
import it.elsavex.cobweb.api.pack.presentation.PackPresentation;
import it.elsavex.cobweb.api.pack.presentation.PackPresentationContext;
import it.elsavex.cobweb.api.pack.query.PackInfo;
import it.elsavex.cobweb.platform.Services;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackMetadataResources;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.metadata.pack.PackFormat;
import net.minecraft.server.packs.repository.KnownPack;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.resources.IoSupplier;
import net.minecraft.util.InclusiveRange;

import org.jetbrains.annotations.Nullable;

/**
 * Base for loader-specific pack declaration. It keeps the packs declared through Cobweb, builds
 * their native packs, and checks pack and mod requirements when a load opens.
 *
 * <p>Packs that are not declared through Cobweb, such as a pack exported by Cobweb, carry the same
 * identity and requirements in the "cobweb" section of their pack.mcmeta: "id", "version" and
 * "requires" with "packs" and "mods" lists of {"id", "versions"} entries.
 */
public abstract class PackHelper {
    private static final String SECTION = "cobweb";
    /**
     * Declared packs by native pack id. Lookups come from load, render and server threads.
     */
    private final Map<String, RegisteredPack> packs = new ConcurrentHashMap<>();

    /**
     * Makes the pack reach the platform's pack repository. The supplier is called each time the
     * repository looks for packs, and may return null.
     */
    protected abstract void addPackSource(ResourcePack pack, Supplier<@Nullable Pack> nativePack);

    /**
     * The namespace of the known-pack entry given to packs bundled in a mod.
     */
    protected abstract String bundledKnownPackNamespace();

    /**
     * Opens the directory root inside the files of the mod with id owner, or returns null when no
     * loaded mod has that id.
     */
    public abstract @Nullable BundledResources openBundledPack(PackLocationInfo location, String owner, String root);

    /**
     * Records a declared pack and adds it to the repository. Each native pack id is declared once.
     */
    public synchronized void registerCobwebPack(RegisteredPack registration) {
        ResourcePack pack = registration.pack();
        if (this.packs.containsKey(pack.packId())) {
            throw new IllegalStateException("Pack already registered: " + pack.packId());
        }
        // The source is added first, so a pack the platform refuses leaves no entry behind.
        this.addPackSource(pack, () -> this.toPack(registration));
        this.packs.put(pack.packId(), registration);
    }

    /**
     * Builds a fresh native pack on every call, or returns null for a pack this service did not
     * register or whose metadata cannot be read.
     */
    public @Nullable Pack toPack(ResourcePack pack) {
        RegisteredPack registration = this.packs.get(pack.packId());
        return registration == null || registration.pack() != pack ? null : this.toPack(registration);
    }

    private @Nullable Pack toPack(RegisteredPack registration) {
        PackLocationInfo location = registration.location();
        String owner = registration.declaration().id().getNamespace();
        // Bundled files come from the owner mod, so its version identifies them as a known pack.
        // GeneratedPackResources drops this entry again once the pack has generated files.
        if (Services.PLATFORM.isModLoaded(owner)) {
            KnownPack known = new KnownPack(this.bundledKnownPackNamespace(), location.id(), Services.PLATFORM.getModVersion(owner));
            location = new PackLocationInfo(location.id(), location.title(), location.source(), Optional.of(known));
        }
        return Pack.readMetaAndCreate(location, DynamicPackLoads.resources(registration), registration.pack().type(), registration.selection());
    }

    /**
     * Returns the declaration of the Cobweb pack with this native id and type, or null for any
     * other pack.
     */
    public @Nullable PackDeclaration packDeclaration(PackType type, String packId) {
        RegisteredPack registration = this.packs.get(packId);
        return registration == null || registration.pack().type() != type ? null : registration.declaration();
    }

    /**
     * Returns the registration of the Cobweb pack with this native id and type, or null for any
     * other pack. The pack selection reads the declared activation and position from it.
     */
    public @Nullable RegisteredPack registeredPack(PackType type, String packId) {
        RegisteredPack registration = this.packs.get(packId);
        return registration == null || registration.pack().type() != type ? null : registration;
    }

    /**
     * Returns the declared asset pack with this logical id, or null if there is none.
     */
    public @Nullable RegisteredPack assetPack(Identifier id) {
        return this.packs.values().stream()
            .filter(registration -> registration.pack().type() == PackType.CLIENT_RESOURCES && registration.declaration().id().equals(id))
            .findFirst().orElse(null);
    }

    /**
     * A pack's logical id comes from its declaration, or else from its metadata; it is null when
     * neither has one.
     */
    public PackInfo packInfo(PackType type, String packId, PackResources pack) {
        return new PackInfo(packId, this.declared(type, pack).id());
    }

    /**
     * Checks every pack's required packs and mods against the packs of this load and the loaded
     * mods. All unmet requirements are reported together in one IllegalStateException.
     *
     * @return for each pack id, the ids of the packs it requires, which must be ordered before it
     */
    public Map<String, List<String>> validateDependencies(PackType type, List<PackResources> packs) {
        List<Declared> declared = packs.stream().map(pack -> this.declared(type, pack)).toList();
        // The first pack with a logical id provides it.
        Map<Identifier, Integer> providers = new HashMap<>();
        for (int index = 0; index < declared.size(); index++) {
            if (declared.get(index).id() != null) providers.putIfAbsent(declared.get(index).id(), index);
        }
        Map<String, List<String>> required = new HashMap<>();
        List<String> unmet = new ArrayList<>();
        for (int index = 0; index < declared.size(); index++) {
            String packId = packs.get(index).packId();
            for (PackRequirement requirement : declared.get(index).packs()) {
                Integer provider = providers.get(requirement.pack());
                if (provider == null) {
                    unmet.add(packId + " requires pack " + requirement.pack() + ", which is not enabled");
                    continue;
                }
                String version = declared.get(provider).version();
                // A pack without a version matches no range.
                if (requirement.versions() != null && (version == null || !Services.PLATFORM.matchesVersion(version, requirement.versions()))) {
                    unmet.add(packId + " requires pack " + requirement.pack() + " " + requirement.versions() + ", found " + version);
                    continue;
                }
                required.computeIfAbsent(packId, ignored -> new ArrayList<>()).add(packs.get(provider).packId());
            }
            for (ModRequirement requirement : declared.get(index).mods()) {
                if (!Services.PLATFORM.isModLoaded(requirement.modId())) {
                    unmet.add(packId + " requires mod " + requirement.modId() + ", which is not loaded");
                } else if (requirement.versions() != null && !Services.PLATFORM.matchesModVersion(requirement.modId(), requirement.versions())) {
                    unmet.add(packId + " requires mod " + requirement.modId() + " " + requirement.versions() + ", found " + Services.PLATFORM.getModVersion(requirement.modId()));
                }
            }
        }
        if (!unmet.isEmpty()) throw new IllegalStateException("Unmet pack requirements: " + String.join("; ", unmet));
        return required;
    }

    private Declared declared(PackType type, PackResources pack) {
        PackDeclaration declaration = this.packDeclaration(type, pack.packId());
        if (declaration != null) {
            return new Declared(declaration.id(), declaration.version(),
                declaration.requiredPacks() == null ? List.of() : declaration.requiredPacks(),
                declaration.requiredMods() == null ? List.of() : declaration.requiredMods());
        }
        JsonObject section;
        try {
            section = readMetadataFile(pack).getAsJsonObject(SECTION);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (section == null) return new Declared(null, null, List.of(), List.of());
        JsonObject requires = section.has("requires") ? section.getAsJsonObject("requires") : new JsonObject();
        return new Declared(
            section.has("id") ? Identifier.parse(section.get("id").getAsString()) : null,
            section.has("version") ? section.get("version").getAsString() : null,
            requirements(requires, "packs", (id, versions) -> new PackRequirement(Identifier.parse(id), versions)),
            requirements(requires, "mods", ModRequirement::new)
        );
    }

    private static <R> List<R> requirements(JsonObject requires, String kind, BiFunction<String, @Nullable VersionRange, R> factory) {
        List<R> result = new ArrayList<>();
        if (requires.has(kind)) {
            for (JsonElement element : requires.getAsJsonArray(kind)) {
                JsonObject entry = element.getAsJsonObject();
                result.add(factory.apply(entry.get("id").getAsString(), entry.has("versions") ? VersionRange.parse(entry.get("versions").getAsString()) : null));
            }
        }
        return result;
    }

    /**
     * Writes the declaration's id, version and requirements into the "cobweb" section of an
     * exported pack.mcmeta, so the exported pack keeps them when it is loaded as a plain pack.
     * Other fields of the section are kept.
     */
    public void writeDependencyMetadata(JsonObject packMcmeta, PackDeclaration declaration) {
        JsonObject section = packMcmeta.has(SECTION) ? packMcmeta.getAsJsonObject(SECTION) : new JsonObject();
        section.addProperty("id", declaration.id().toString());
        if (declaration.version() != null) section.addProperty("version", declaration.version());
        JsonObject requires = new JsonObject();
        requires.add("packs", entries(declaration.requiredPacks(), requirement -> requirement.pack().toString(), PackRequirement::versions));
        requires.add("mods", entries(declaration.requiredMods(), ModRequirement::modId, ModRequirement::versions));
        section.add("requires", requires);
        packMcmeta.add(SECTION, section);
    }

    private static <R> JsonArray entries(@Nullable List<R> requirements, Function<R, String> id, Function<R, @Nullable VersionRange> versions) {
        JsonArray result = new JsonArray();
        if (requirements != null) {
            for (R requirement : requirements) {
                JsonObject entry = new JsonObject();
                entry.addProperty("id", id.apply(requirement));
                VersionRange range = versions.apply(requirement);
                if (range != null) entry.addProperty("versions", range.toString());
                result.add(entry);
            }
        }
        return result;
    }

    /**
     * Logs the declared packs per namespace, with namespaces and pack ids in sorted order.
     */
    public void logDeclarations() {
        this.packs.values().stream()
            .collect(Collectors.groupingBy(registration -> registration.declaration().id().getNamespace(), TreeMap::new,
                Collectors.mapping(registration -> registration.pack().packId(), Collectors.toCollection(TreeSet::new))))
            .forEach((namespace, ids) -> Constants.LOGGER.debug("Packs declared through Cobweb for namespace {}: {}", namespace, ids));
    }

    /**
     * Reads the pack's pack.mcmeta into a new object the caller may change. A pack without the
     * file gives an empty object; a malformed file throws.
     */
    public static JsonObject readMetadataFile(PackMetadataResources resources) throws IOException {
        IoSupplier<InputStream> file = resources.getRootResource("pack.mcmeta");
        if (file == null) return new JsonObject();
        try (InputStream stream = file.get()) {
            return JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /**
     * The identity and requirements of one pack in a load, from its declaration or its metadata.
     */
    private record Declared(@Nullable Identifier id, @Nullable String version, List<PackRequirement> packs, List<ModRequirement> mods) {
    }

    /**
     * Everything Cobweb keeps about a declared pack.
     */
    public record RegisteredPack(
        ResourcePack pack,
        PackLocationInfo location,
        PackSelectionConfig selection,
        PackDeclaration declaration,
        String bundledRoot,
        @Nullable Component description,
        @Nullable InclusiveRange<PackFormat> formats,
        PackGeneration generation,
        @Nullable PublicationCallbacks<?> publication
    ) {
    }

    /**
     * What a pack declares about itself. A null requirement list means the setter was never
     * called.
     */
    public record PackDeclaration(
        Identifier id,
        @Nullable String version,
        @Nullable List<PackRequirement> requiredPacks,
        @Nullable List<ModRequirement> requiredMods,
        @Nullable Consumer<PackLoadOutcome> observer,
        @Nullable PackIcon icon,
        @Nullable Function<PackPresentationContext, PackPresentation> presentation,
        boolean explicitTitle,
        boolean explicitDescription
    ) {
    }

    /**
     * An asset pack's publication: capture reads the server on its thread, and callback turns the
     * captured data into assets.
     */
    public record PublicationCallbacks<T>(Function<MinecraftServer, T> capture, AssetPack.PublicationCallback<T> callback) {
    }

    /**
     * Bundled pack files, with a listing of every file of one namespace.
     */
    public record BundledResources(PackResources pack, Listing listing) {
        @FunctionalInterface
        public interface Listing {
            void list(PackType type, String namespace, PackResources.ResourceOutput output);
        }
    }
}
