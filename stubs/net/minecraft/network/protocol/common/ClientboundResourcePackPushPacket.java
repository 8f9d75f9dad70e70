// Stand-in for Minecraft's net.minecraft.network.protocol.common.ClientboundResourcePackPushPacket.
package net.minecraft.network.protocol.common;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

/** Offers a resource pack to the client. */
public record ClientboundResourcePackPushPacket(UUID id, String url, String hash, boolean required, Optional<Component> prompt) implements Packet<Object> {
    /** Handled by the client, which the stand-in does not have. */
    @Override
    public void handle(Object listener) {
    }
}
