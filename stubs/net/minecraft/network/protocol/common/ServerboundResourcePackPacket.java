// Stand-in for Minecraft's net.minecraft.network.protocol.common.ServerboundResourcePackPacket.
package net.minecraft.network.protocol.common;

import java.util.UUID;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;

/** A client's response to an offered resource pack. */
public record ServerboundResourcePackPacket(UUID id, Action action) implements Packet<ServerConfigurationPacketListenerImpl> {
    @Override
    public void handle(ServerConfigurationPacketListenerImpl listener) {
        listener.handleResourcePackResponse(this);
    }

    public enum Action {
        SUCCESSFULLY_LOADED,
        DECLINED,
        FAILED_DOWNLOAD,
        ACCEPTED,
        DOWNLOADED,
        DISCARDED;

        /** Accepted and downloaded are steps on the way; every other action ends the offer. */
        public boolean isTerminal() {
            return this != ACCEPTED && this != DOWNLOADED;
        }
    }
}
