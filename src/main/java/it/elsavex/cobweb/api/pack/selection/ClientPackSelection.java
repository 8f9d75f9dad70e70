package it.elsavex.cobweb.api.pack.selection;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import it.elsavex.cobweb.Constants;
import it.elsavex.cobweb.api.pack.ResourcePack;
import it.elsavex.cobweb.api.pack.query.PackActivation;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.client.Options;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackRepository;

import org.jetbrains.annotations.ApiStatus;

/**
 * Applies the activation policies of Cobweb resource packs to the client's selection. The options
 * remember only selected packs, so the ids of the Cobweb packs already offered are kept in
 * cobweb/resource_packs.json under the game directory: a default-enabled pack is selected the
 * first time it appears, and afterwards stays as the player leaves it.
 */
@ApiStatus.Internal
public final class ClientPackSelection {
    private ClientPackSelection() {
    }

    /**
     * Selects the default-enabled packs not offered before, in the repository and in the options,
     * then saves both records. Always-active packs need nothing: the repository keeps required
     * packs selected.
     */
    public static void initialize(Options options, PackRepository repository, Path gameDirectory) {
        Path file = gameDirectory.resolve("cobweb").resolve("resource_packs.json");
        Set<String> offered = read(file);
        List<String> selected = new ArrayList<>(repository.getSelectedIds());
        boolean changed = false;
        for (Pack pack : repository.getAvailablePacks()) {
            ResourcePack declared = DataPackSelection.declared(PackType.CLIENT_RESOURCES, pack);
            if (declared == null || !offered.add(pack.getId())) continue;
            changed = true;
            if (declared.activation() == PackActivation.DEFAULT_ENABLED && !selected.contains(pack.getId())) {
                DataPackSelection.insert(repository, selected, pack.getId(), declared);
                DataPackSelection.insert(repository, options.resourcePacks, pack.getId(), declared);
            }
        }
        if (!changed) return;
        repository.setSelected(selected);
        options.save();
        try {
            Files.createDirectories(file.getParent());
            JsonArray ids = new JsonArray();
            offered.forEach(ids::add);
            Files.writeString(file, ids.toString());
        } catch (IOException e) {
            Constants.LOGGER.error("Unable to save offered resource packs to {}", file, e);
        }
    }

    /**
     * Called for fixed-position packs only. A fixed Cobweb pack the player may switch off is stored
     * in the options like any other pack; an always-active one is kept selected by the repository.
     */
    public static boolean persistFixed(Pack pack) {
        ResourcePack declared = DataPackSelection.declared(PackType.CLIENT_RESOURCES, pack);
        return declared != null && declared.activation() != PackActivation.ALWAYS_ACTIVE;
    }

    /**
     * A missing file means no pack was offered yet. An unreadable one counts as empty.
     */
    private static Set<String> read(Path file) {
        Set<String> offered = new TreeSet<>();
        if (!Files.exists(file)) return offered;
        try {
            for (JsonElement id : JsonParser.parseString(Files.readString(file)).getAsJsonArray()) offered.add(id.getAsString());
        } catch (IOException | RuntimeException e) {
            Constants.LOGGER.error("Unable to read offered resource packs from {}", file, e);
        }
        return offered;
    }
}
