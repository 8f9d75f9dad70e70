// Stand-in for Minecraft's net.minecraft.server.packs.repository.PackRepository.
package net.minecraft.server.packs.repository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.server.packs.PackResources;

import org.jetbrains.annotations.Nullable;

/** The packs its sources find, by id, and the selected ones, bottom first. */
public class PackRepository {
    private final List<RepositorySource> sources;
    private Map<String, Pack> available = Map.of();
    private List<Pack> selected = List.of();

    public PackRepository(RepositorySource... sources) {
        this.sources = new ArrayList<>(List.of(sources));
    }

    /** NeoForge's way to add the sources of {@code AddPackFindersEvent}. */
    public synchronized void addPackFinder(RepositorySource source) {
        this.sources.add(source);
    }

    /** Asks every source again for its packs; selected packs that are gone are dropped. */
    public synchronized void reload() {
        List<String> selectedIds = List.copyOf(this.getSelectedIds());
        Map<String, Pack> found = new TreeMap<>();
        this.sources.forEach(source -> source.loadPacks(pack -> found.put(pack.getId(), pack)));
        this.available = found;
        this.setSelected(selectedIds);
    }

    public synchronized Collection<String> getAvailableIds() {
        return List.copyOf(this.available.keySet());
    }

    public synchronized Collection<Pack> getAvailablePacks() {
        return List.copyOf(this.available.values());
    }

    public synchronized @Nullable Pack getPack(String id) {
        return this.available.get(id);
    }

    public synchronized Collection<String> getSelectedIds() {
        return this.selected.stream().map(Pack::getId).toList();
    }

    public synchronized Collection<Pack> getSelectedPacks() {
        return this.selected;
    }

    /** Selects the available packs among {@code ids}, in order, plus every required pack at its default position. */
    public synchronized void setSelected(Collection<String> ids) {
        List<Pack> packs = new ArrayList<>();
        ids.stream().distinct().map(this.available::get).filter(pack -> pack != null).forEach(packs::add);
        for (Pack pack : this.available.values()) {
            if (pack.isRequired() && !packs.contains(pack)) pack.selectionConfig().defaultPosition().insert(packs, pack, Pack::selectionConfig, false);
        }
        this.selected = List.copyOf(packs);
    }

    /** Opens every selected pack, bottom first. */
    public synchronized List<PackResources> openAllSelected() {
        return this.selected.stream().map(Pack::open).toList();
    }
}
