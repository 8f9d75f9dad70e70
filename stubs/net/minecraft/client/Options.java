// Stand-in for Minecraft's net.minecraft.client.Options.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackRepository;

/** The client options; only the resource-pack list is modelled. */
public class Options {
    protected Minecraft minecraft;
    /** Ids of the selected resource packs, bottom first. Fixed-position packs are left out. */
    public List<String> resourcePacks = new ArrayList<>();

    public Options(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** Selects the listed packs that the repository knows. */
    public void loadSelectedResourcePacks(PackRepository repository) {
        repository.setSelected(this.resourcePacks.stream().filter(id -> repository.getPack(id) != null).toList());
    }

    /** Writes the options file; the stand-in keeps the options in memory only. */
    public void save() {
    }

    /** Stores the repository's selection in the options, leaving fixed-position packs out. */
    public void updateResourcePacks(PackRepository repository) {
        List<String> selected = new ArrayList<>();
        for (Pack pack : repository.getSelectedPacks()) {
            if (!pack.isFixedPosition()) selected.add(pack.getId());
        }
        this.resourcePacks = selected;
    }
}
