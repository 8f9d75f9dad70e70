// Stand-in for Minecraft's net.minecraft.server.network.ServerHandshakePacketListenerImpl.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.handshake.ClientIntentionPacket;

public class ServerHandshakePacketListenerImpl {
    private final Connection connection;

    public ServerHandshakePacketListenerImpl(Connection connection) {
        this.connection = connection;
    }

    /**
     * Ignores the packet, whereas Minecraft switches to status or login.
     */
    public void handleIntention(ClientIntentionPacket packet) {
    }
}
