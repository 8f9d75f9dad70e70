package it.elsavex.cobweb.mixin;

import io.netty.channel.Channel;

import it.elsavex.cobweb.api.pack.delivery.AssetDelivery;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Targets the channel initializer of the game port. The detector goes first, so the game's
 * handlers follow it in the pipeline.
 */
@Mixin(targets = "net.minecraft.server.network.ServerConnectionListener$1")
public abstract class ServerConnectionChannelMixin {
    @Inject(method = "initChannel", at = @At("HEAD"))
    private void detectHttp(Channel channel, CallbackInfo ci) {
        AssetDelivery.detectHttp(channel);
    }
}
