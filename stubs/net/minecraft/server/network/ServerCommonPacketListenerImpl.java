// Stand-in for Minecraft's net.minecraft.server.network.ServerCommonPacketListenerImpl.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

public abstract class ServerCommonPacketListenerImpl {
    protected final MinecraftServer server;
    protected final Connection connection;

    public ServerCommonPacketListenerImpl(MinecraftServer server, Connection connection, CommonListenerCookie cookie) {
        this.server = server;
        this.connection = connection;
    }

    /** Closes the connection; the stand-in has no client to show the reason to. */
    public void disconnect(Component reason) {
        this.connection.getDeliveryChannel().close();
    }
}
