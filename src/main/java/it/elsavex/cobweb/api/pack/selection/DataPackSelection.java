package it.elsavex.cobweb.api.pack.selection;

import it.elsavex.cobweb.api.pack.ResourcePack;
import it.elsavex.cobweb.api.pack.generation.PackLoadLog;
import it.elsavex.cobweb.api.pack.query.PackActivation;
import it.elsavex.cobweb.platform.Services;
import it.elsavex.cobweb.platform.services.PackHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.world.level.storage.WorldData;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Nullable;

/**
 * Applies the activation policies of Cobweb data packs to the server's pack selection. Packs not
 * declared through Cobweb keep vanilla's handling.
 */
@ApiStatus.Internal
public final class DataPackSelection {
    private static final PackSelectionConfig MOVABLE = new PackSelectionConfig(false, Pack.Position.TOP, false);

    private DataPackSelection() {
    }

    /**
     * Decides whether a pack the world has neither enabled nor disabled is enabled: always-active
     * and default-enabled packs are, default-disabled ones are not.
     */
    public static boolean addAutomatically(Pack pack, boolean vanillaDefault) {
        ResourcePack declared = declared(PackType.SERVER_DATA, pack);
        return declared == null ? vanillaDefault : declared.activation() != PackActivation.DEFAULT_DISABLED;
    }

    public static boolean isAlwaysActive(Pack pack) {
        ResourcePack declared = declared(PackType.SERVER_DATA, pack);
        return declared != null && declared.activation() == PackActivation.ALWAYS_ACTIVE;
    }

    /**
     * Vanilla adds every newly found pack the world has not disabled. A new default-disabled pack
     * is taken out again, and a missing always-active pack is added.
     */
    public static Collection<String> discover(PackRepository repository, WorldData worldData, Collection<String> currentPacks, Collection<String> discovered) {
        List<String> result = new ArrayList<>();
        for (String id : discovered) {
            ResourcePack declared = declared(PackType.SERVER_DATA, repository.getPack(id));
            if (currentPacks.contains(id) || declared == null || declared.activation() != PackActivation.DEFAULT_DISABLED) result.add(id);
        }
        addAlwaysActive(repository, result, id -> {});
        return result;
    }

    /**
     * Adds the always-active packs missing from a reload's requested packs, so they are loaded
     * even when a command asked for a selection without them.
     */
    public static Collection<String> requirePacks(PackRepository repository, Collection<String> requested, PackLoadLog log) {
        List<String> result = new ArrayList<>(requested);
        addAlwaysActive(repository, result, id -> log.debug("added always-active pack " + id));
        return result;
    }

    /**
     * Keeps the previously enabled packs in their earlier order and places each new pack by its
     * declared position, as {@link #insert} does.
     */
    public static Collection<String> orderNewPacks(PackRepository repository, Collection<String> selected, List<String> previouslyEnabled) {
        List<String> result = new ArrayList<>(previouslyEnabled.stream().filter(selected::contains).distinct().toList());
        for (String id : selected) {
            if (!result.contains(id)) insert(repository, result, id, declared(PackType.SERVER_DATA, repository.getPack(id)));
        }
        return result;
    }

    private static void addAlwaysActive(PackRepository repository, List<String> selection, Consumer<String> added) {
        for (Pack pack : repository.getAvailablePacks()) {
            ResourcePack declared = declared(PackType.SERVER_DATA, pack);
            if (declared != null && declared.activation() == PackActivation.ALWAYS_ACTIVE && !selection.contains(pack.getId())) {
                insert(repository, selection, pack.getId(), declared);
                added.accept(pack.getId());
            }
        }
    }

    /**
     * Returns the Cobweb definition of a pack of this type, or null for any other pack.
     */
    static @Nullable ResourcePack declared(PackType type, @Nullable Pack pack) {
        PackHelper.RegisteredPack registration = pack == null ? null : Services.PACK.registeredPack(type, pack.getId());
        return registration == null ? null : registration.pack();
    }

    /**
     * Selections list packs bottom first. A pack goes to its declared end (the top when it is not
     * declared), next to the packs fixed at that end, as the game places packs; an id the
     * repository does not hold counts as not fixed.
     */
    static void insert(PackRepository repository, List<String> selection, String id, @Nullable ResourcePack declared) {
        Pack.Position position = declared == null ? Pack.Position.TOP : declared.position();
        position.insert(selection, id, other -> {
            Pack pack = repository.getPack(other);
            return pack == null ? MOVABLE : pack.selectionConfig();
        }, false);
    }
}
