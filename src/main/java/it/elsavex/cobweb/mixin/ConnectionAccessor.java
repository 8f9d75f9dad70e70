/*
 * Mixin accessor that exposes Connection's private Netty channel field as getDeliveryChannel.
 */
package it.elsavex.cobweb.mixin;

import io.netty.channel.Channel;

import net.minecraft.network.Connection;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Connection.class)
public interface ConnectionAccessor {
    @Accessor("channel")
    Channel getDeliveryChannel();
}
