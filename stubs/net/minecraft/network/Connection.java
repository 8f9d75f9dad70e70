// Stand-in for Minecraft's net.minecraft.network.Connection.
package net.minecraft.network;

import io.netty.channel.Channel;

import it.elsavex.cobweb.mixin.ConnectionAccessor;

/** One player's connection over a Netty channel; implements the mod's accessor mixin itself. */
public class Connection implements ConnectionAccessor {
    private Channel channel;

    public Connection(Channel channel) {
        this.channel = channel;
    }

    @Override
    public Channel getDeliveryChannel() {
        return this.channel;
    }
}
