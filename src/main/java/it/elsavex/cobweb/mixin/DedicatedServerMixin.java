/*
 * Hands the dedicated server to AssetDelivery.configure at the start of initServer, before any
 * vanilla code in that method runs.
 */
package it.elsavex.cobweb.mixin;

import it.elsavex.cobweb.api.pack.delivery.AssetDelivery;

import java.io.IOException;

import net.minecraft.server.dedicated.DedicatedServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(DedicatedServer.class)
public abstract class DedicatedServerMixin {
    /**
     * The handler takes a CallbackInfoReturnable because initServer returns a boolean, and it
     * declares IOException so a failure in configure leaves through initServer.
     */
    @Inject(method = "initServer", at = @At("HEAD"))
    private void configureAssetDelivery(CallbackInfoReturnable<Boolean> cir) throws IOException {
        // The settings are loaded by now and the server has not started running.
        AssetDelivery.configure((DedicatedServer) (Object) this);
    }
}
