// Stand-in for Minecraft's net.minecraft.server.network.ConfigurationTask.
package net.minecraft.server.network;

import java.util.function.Consumer;

import net.minecraft.network.protocol.Packet;

/** One step a joining player goes through during the configuration phase. */
public interface ConfigurationTask {
    void start(Consumer<Packet<?>> send);

    /** Polled while the task runs; true once it has finished on its own. */
    default boolean tick() {
        return false;
    }

    Type type();

    record Type(String id) {
    }
}
