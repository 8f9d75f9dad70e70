// Stand-in for Minecraft's net.minecraft.network.protocol.common.ClientboundResourcePackPopPacket.
package net.minecraft.network.protocol.common;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.protocol.Packet;

/** Removes one offered resource pack from the client, or all of them when the id is empty. */
public record ClientboundResourcePackPopPacket(Optional<UUID> id) implements Packet<Object> {
    /** Handled by the client, which the stand-in does not have. */
    @Override
    public void handle(Object listener) {
    }
}
