/*
 * Invalidates cached pack discovery through PackQueryLifecycle each time a PackRepository reloads.
 */
package it.elsavex.cobweb.mixin;

import it.elsavex.cobweb.api.pack.query.PackQueryLifecycle;

import net.minecraft.server.packs.repository.PackRepository;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PackRepository.class)
public abstract class PackRepositoryDiscoveryMixin {
    /**
     * Injected at the head, so invalidation happens before any of the reload body runs, even if
     * that body later throws.
     */
    @Inject(method = "reload", at = @At("HEAD"))
    private void onReload(CallbackInfo ci) {
        PackQueryLifecycle.invalidateDiscovery();
    }
}
