// Stand-in for Minecraft's net.minecraft.server.network.ServerConfigurationPacketListenerImpl.
package net.minecraft.server.network;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.common.ServerboundResourcePackPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.config.ServerResourcePackConfigurationTask;

/** Runs a joining player's configuration tasks, head of the queue first. */
public class ServerConfigurationPacketListenerImpl extends ServerCommonPacketListenerImpl {
    private final Queue<ConfigurationTask> configurationTasks = new ConcurrentLinkedQueue<>();

    public ServerConfigurationPacketListenerImpl(MinecraftServer server, Connection connection, CommonListenerCookie cookie) {
        super(server, connection, cookie);
    }

    protected void addOptionalTasks() {
        this.server.getServerResourcePack().ifPresent(info -> this.configurationTasks.add(new ServerResourcePackConfigurationTask(info)));
    }

    public void handleResourcePackResponse(ServerboundResourcePackPacket packet) {
        if (packet.action().isTerminal()) {
            this.finishCurrentTask(ServerResourcePackConfigurationTask.TYPE);
        }
    }

    /**
     * Ignores a mismatched or missing task and starts no next one, whereas Minecraft throws on a
     * mismatch and then starts the next task.
     */
    private void finishCurrentTask(ConfigurationTask.Type type) {
        ConfigurationTask current = this.configurationTasks.peek();
        if (current != null && current.type().equals(type)) {
            this.configurationTasks.poll();
        }
    }
}
