/*
 * At the head of handleIntention, passes the host name and port that the client sent in its
 * handshake to AssetDelivery.rememberAddress, keyed by the connection's channel.
 */
package it.elsavex.cobweb.mixin;

import it.elsavex.cobweb.api.pack.delivery.AssetDelivery;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.handshake.ClientIntentionPacket;
import net.minecraft.server.network.ServerHandshakePacketListenerImpl;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerHandshakePacketListenerImpl.class)
public abstract class ServerHandshakePacketListenerImplMixin {
    /**
     * Shadowed so the handler can reach the channel behind this connection.
     */
    @Shadow
    @Final
    private Connection connection;

    @Inject(method = "handleIntention", at = @At("HEAD"))
    private void rememberAddress(ClientIntentionPacket packet, CallbackInfo ci) {
        // The connection is cast to ConnectionAccessor so that getDeliveryChannel can supply the
        // channel.
        AssetDelivery.rememberAddress(((ConnectionAccessor) this.connection).getDeliveryChannel(), packet.hostName(), packet.port());
    }
}
