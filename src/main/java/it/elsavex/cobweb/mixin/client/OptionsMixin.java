package it.elsavex.cobweb.mixin.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import it.elsavex.cobweb.api.pack.selection.ClientPackSelection;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackRepository;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hooks {@link Options} for the {@linkplain ClientPackSelection selection persistence component}:
 * it is initialized once Vanilla has loaded the selected resource packs, and fixed-position packs it
 * persists are exempted from Vanilla's fixed-position handling when the resource packs are updated.
 *
 * @see ClientPackSelection
 */
@Mixin(Options.class)
public abstract class OptionsMixin {
    @Shadow
    protected Minecraft minecraft;

    /**
     * Initializes the selection persistence right after Vanilla loaded the selected resource packs.
     */
    @Inject(method = "loadSelectedResourcePacks", at = @At("RETURN"))
    private void onLoadSelectedResourcePacks(PackRepository repository, CallbackInfo ci) {
        // Runs at RETURN, so Vanilla's selected packs are already loaded when the component
        // initializes from the repository and the game directory.
        ClientPackSelection.initialize((Options) (Object) this, repository, this.minecraft.gameDirectory.toPath());
    }

    /** Exempts fixed packs persisted by the selection component from Vanilla's fixed-position handling. */
    @WrapOperation(method = "updateResourcePacks", at = @At(value = "INVOKE", target = "Lnet/minecraft/server/packs/repository/Pack;isFixedPosition()Z"))
    private boolean wrapIsFixedPosition(Pack instance, Operation<Boolean> original) {
        // A pack keeps Vanilla's fixed-position handling only if it is fixed and persistFixed
        // returns false. Because of the short-circuit, persistFixed is consulted only for packs
        // that are fixed.
        return original.call(instance) && !ClientPackSelection.persistFixed(instance);
    }
}
