/*
 * Gives AssetDelivery the Netty bootstrap of the game's TCP listener, together with the server
 * that owns the listener.
 */
package it.elsavex.cobweb.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import io.netty.bootstrap.ServerBootstrap;

import it.elsavex.cobweb.api.pack.delivery.AssetDelivery;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerConnectionListener;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(ServerConnectionListener.class)
public abstract class ServerConnectionListenerMixin {
    /**
     * Shadowed only so the owning server can be passed to attach.
     */
    @Shadow
    @Final
    MinecraftServer server;

    /**
     * Catches the bootstrap right after it is constructed in startTcpServerListener, so attach
     * runs before the rest of that method uses it.
     */
    @ModifyExpressionValue(method = "startTcpServerListener", at = @At(value = "NEW", target = "io/netty/bootstrap/ServerBootstrap"))
    private ServerBootstrap attachAssetDelivery(ServerBootstrap bootstrap) {
        AssetDelivery.attach(bootstrap, this.server);
        // The same instance is returned, so vanilla goes on with the bootstrap that attach
        // received.
        return bootstrap;
    }
}
