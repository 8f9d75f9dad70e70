/*
 * Lets callers refresh presentations on an open pack selection screen by clearing the model's
 * cache and rebuilding the entry lists. The cache is also cleared when the screen is removed.
 */
package it.elsavex.cobweb.mixin.client;

import it.elsavex.cobweb.api.pack.presentation.EditorPackPresentations;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.packs.PackSelectionModel;
import net.minecraft.client.gui.screens.packs.PackSelectionScreen;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/** Implements the {@linkplain EditorPackPresentations.Screen presentation screen surface}. */
@Mixin(PackSelectionScreen.class)
public abstract class PackSelectionScreenMixin extends Screen implements EditorPackPresentations.Screen {
    @Shadow
    @Final
    private PackSelectionModel model;

    /**
     * The body never runs; Mixin routes calls to the target's own populateLists.
     */
    @Shadow
    private void populateLists(PackSelectionModel.@Nullable EntryBase transferredEntry) {
        throw new AssertionError();
    }

    /**
     * Required only because Screen has a title constructor; the mixin class is never constructed
     * itself.
     */
    protected PackSelectionScreenMixin(Component title) {
        super(title);
    }

    /**
     * The cache is cleared before the lists are rebuilt, so the new entries resolve fresh
     * displays.
     */
    @Override
    public void refreshPackPresentation() {
        ((EditorPackPresentations.Model) this.model).invalidatePackPresentation();
        // Re-create the entry lists so the presentations repaint immediately.
        this.populateLists(null);
    }

    @Override
    public void removed() {
        ((EditorPackPresentations.Model) this.model).invalidatePackPresentation();
        // Closing the screen drops the cached displays, and super.removed keeps the native
        // cleanup.
        super.removed();
    }
}
