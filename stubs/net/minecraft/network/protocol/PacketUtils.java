// Stand-in for Minecraft's net.minecraft.network.protocol.PacketUtils.
package net.minecraft.network.protocol;

import net.minecraft.server.MinecraftServer;

public class PacketUtils {
    /** Off the server thread, queues the packet's handling on it and throws to stop the current handling. */
    public static <T> void ensureRunningOnSameThread(Packet<T> packet, T listener, MinecraftServer processor) {
        if (!processor.isSameThread()) {
            processor.execute(() -> packet.handle(listener));
            throw new IllegalStateException("Packet handling moved to the server thread");
        }
    }
}
