// Stand-in for Minecraft's net.minecraft.server.network.ServerConnectionListener.
package net.minecraft.server.network;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;

import java.net.InetAddress;

import net.minecraft.server.MinecraftServer;

/** Builds the game port's bootstrap; the stand-in binds nothing. */
public class ServerConnectionListener {
    final MinecraftServer server;

    public ServerConnectionListener(MinecraftServer server) {
        this.server = server;
    }

    public ServerBootstrap startTcpServerListener(InetAddress address, int port) {
        return new ServerBootstrap().childHandler(new ChannelInitializer<Channel>() {
            // Channels get no handlers, unlike Minecraft, which installs its packet pipeline here.
            @Override
            protected void initChannel(Channel channel) {
            }
        });
    }
}
