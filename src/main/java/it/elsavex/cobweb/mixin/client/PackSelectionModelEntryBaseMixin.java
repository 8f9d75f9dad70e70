/*
 * Replaces the title, description and icon of pack selection entries with resolved presentations,
 * and clears the presentation cache on selection changes. Each entry reaches the presentations
 * through its enclosing model, cast to EditorPackPresentations.Model. Each getter checks at HEAD
 * and cancels with a replacement only when that specific value is non-null. Otherwise the native
 * getter runs unchanged.
 */
package it.elsavex.cobweb.mixin.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import it.elsavex.cobweb.api.pack.presentation.EditorPackPresentations;

import java.util.function.Consumer;

import net.minecraft.client.gui.screens.packs.PackSelectionModel;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.repository.Pack;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Keeps {@linkplain it.elsavex.cobweb.api.pack.presentation.EditorPackPresentations pack
 * presentations} fresh and substitutes them for the entry's title, description and icon: every
 * selection change invalidates the {@linkplain PackSelectionModelMixin cache}, and resolved patches
 * win over the underlying pack information.
 */
@Mixin(targets = "net.minecraft.client.gui.screens.packs.PackSelectionModel$EntryBase")
public abstract class PackSelectionModelEntryBaseMixin {
    /**
     * Each entry resolves its display for this pack.
     */
    @Shadow
    @Final
    private Pack pack;

    // Synthetic reference to the enclosing model, shadowed by its field name.
    @Shadow
    @Final
    PackSelectionModel this$0;

    /**
     * The cast holds because PackSelectionModelMixin makes PackSelectionModel implement
     * EditorPackPresentations.Model.
     */
    @Unique
    private EditorPackPresentations.Model presentationModel() {
        return (EditorPackPresentations.Model) this.this$0;
    }

    /** Any selection change invalidates the cache. */
    @WrapOperation(method = {"toggleSelection", "move"}, at = @At(value = "INVOKE", target = "Ljava/util/function/Consumer;accept(Ljava/lang/Object;)V"))
    private void wrapAccept(Consumer<Object> instance, Object entry, Operation<Void> original) {
        // The cache is cleared before the consumer runs, so whatever it triggers resolves against
        // fresh presentations.
        this.presentationModel().invalidatePackPresentation();
        original.call(instance, entry);
    }

    @Inject(method = "getTitle", at = @At("HEAD"), cancellable = true)
    private void onGetTitle(CallbackInfoReturnable<Component> cir) {
        // Each getter call resolves again through the model, whose presentations object holds the
        // cache.
        EditorPackPresentations.Display display = this.presentationModel().resolvePackPresentation(this.pack);
        // Any missing level falls through to the native title: no display, no patch, or a patch
        // without a title.
        if (display != null && display.patch() != null && display.patch().title() != null) {
            cir.setReturnValue(display.patch().title());
        }
    }

    @Inject(method = "getDescription", at = @At("HEAD"), cancellable = true)
    private void onGetDescription(CallbackInfoReturnable<Component> cir) {
        // This uses the same resolution as the title, but only the patch's description is used
        // here.
        EditorPackPresentations.Display display = this.presentationModel().resolvePackPresentation(this.pack);
        if (display != null && display.patch() != null && display.patch().description() != null) {
            cir.setReturnValue(display.patch().description());
        }
    }

    /**
     * For icons, the display's texture is used directly rather than a patch field.
     */
    @Inject(method = "getIconTexture", at = @At("HEAD"), cancellable = true)
    private void onGetIconTexture(CallbackInfoReturnable<Identifier> cir) {
        EditorPackPresentations.Display display = this.presentationModel().resolvePackPresentation(this.pack);
        // A display without a texture leaves the native icon in place.
        if (display != null && display.texture() != null) {
            cir.setReturnValue(display.texture());
        }
    }
}
