// Stand-in for Minecraft's net.minecraft.network.protocol.handshake.ClientIntentionPacket.
package net.minecraft.network.protocol.handshake;

/**
 * Lacks the game's intention component and implements no Packet.
 */
public record ClientIntentionPacket(int protocolVersion, String hostName, int port) {
}
