/*
 * Gives each PackSelectionModel its own EditorPackPresentations and exposes resolving and clearing
 * through the Model interface. Displays are computed from the model's repository and selected
 * list. The cache is cleared after findNewPacks, on entry selection changes and from the screen.
 */
package it.elsavex.cobweb.mixin.client;

import it.elsavex.cobweb.api.pack.presentation.EditorPackPresentations;

import java.util.List;

import net.minecraft.client.gui.screens.packs.PackSelectionModel;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackRepository;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Implements the {@linkplain EditorPackPresentations.Model presentation model surface}. */
@Mixin(PackSelectionModel.class)
public abstract class PackSelectionModelMixin implements EditorPackPresentations.Model {
    @Shadow
    @Final
    private PackRepository repository;

    @Shadow
    @Final
    private List<Pack> selected;

    /**
     * There is one instance per model, so separate models never share cached displays.
     */
    @Unique
    private final EditorPackPresentations presentations = new EditorPackPresentations();

    /** A fresh snapshot gets fresh presentations. */
    @Inject(method = "findNewPacks", at = @At("RETURN"))
    private void onFindNewPacks(CallbackInfo ci) {
        // Runs at RETURN, after the pack scan has finished, so later lookups see the new packs.
        this.invalidatePackPresentation();
    }

    @Override
    public void invalidatePackPresentation() {
        // Clearing is the only way to invalidate; later lookups rebuild displays on demand.
        this.presentations.clear();
    }

    @Override
    public EditorPackPresentations.@Nullable Display resolvePackPresentation(Pack pack) {
        // This passes the model's own repository and selected list fields, not copies made here.
        return this.presentations.display(pack, this.repository, this.selected);
    }
}
