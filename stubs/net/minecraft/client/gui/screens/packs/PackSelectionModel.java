// Stand-in for Minecraft's net.minecraft.client.gui.screens.packs.PackSelectionModel.
package net.minecraft.client.gui.screens.packs;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackRepository;

/** The packs shown by a {@link PackSelectionScreen}; {@code selected} holds the chosen ones, bottom first. */
public class PackSelectionModel {
    private static final Identifier UNKNOWN_PACK = Identifier.withDefaultNamespace("textures/misc/unknown_pack.png");

    private final PackRepository repository;
    private final List<Pack> selected;
    private final Consumer<EntryBase> onListChanged;

    public PackSelectionModel(Consumer<EntryBase> onListChanged, PackRepository repository) {
        this.onListChanged = onListChanged;
        this.repository = repository;
        this.selected = new ArrayList<>(repository.getSelectedPacks());
    }

    /** Rescans the repository and drops selected packs that are gone. */
    public void findNewPacks() {
        this.repository.reload();
        this.selected.removeIf(pack -> this.repository.getPack(pack.getId()) == null);
    }

    /** One pack as listed on the screen. */
    public abstract class EntryBase {
        private final Pack pack;

        protected EntryBase(Pack pack) {
            this.pack = pack;
        }

        public Component getTitle() {
            return this.pack.getTitle();
        }

        public Component getDescription() {
            return this.pack.getDescription();
        }

        public Identifier getIconTexture() {
            return UNKNOWN_PACK;
        }

        public void toggleSelection() {
            if (!selected.remove(this.pack)) selected.add(this.pack);
            onListChanged.accept(this);
        }

        /** Moves the pack {@code offset} places within the selection. */
        public void move(int offset) {
            int index = selected.indexOf(this.pack);
            selected.remove(index);
            selected.add(index + offset, this.pack);
            onListChanged.accept(this);
        }
    }
}
