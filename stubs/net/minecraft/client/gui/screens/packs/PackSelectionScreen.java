// Stand-in for Minecraft's net.minecraft.client.gui.screens.packs.PackSelectionScreen.
package net.minecraft.client.gui.screens.packs;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.repository.PackRepository;

import org.jetbrains.annotations.Nullable;

/** The pack selection screen; it draws nothing here. */
public class PackSelectionScreen extends Screen {
    private final PackSelectionModel model;

    public PackSelectionScreen(PackRepository repository, Component title) {
        super(title);
        this.model = new PackSelectionModel(this::populateLists, repository);
    }

    /** Rebuilds the entry lists from the model; {@code transferred} is the entry that just changed list. */
    private void populateLists(PackSelectionModel.@Nullable EntryBase transferred) {
    }
}
