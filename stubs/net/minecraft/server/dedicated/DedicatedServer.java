// Stand-in for Minecraft's net.minecraft.server.dedicated.DedicatedServer.
package net.minecraft.server.dedicated;

import java.io.IOException;
import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.resources.CloseableResourceManager;

/** A dedicated server configured by its server.properties. */
public class DedicatedServer extends MinecraftServer {
    private final DedicatedServerProperties properties;

    public DedicatedServer(PackRepository packRepository, Path worldFolder, CloseableResourceManager resourceManager, DedicatedServerProperties properties) {
        super(packRepository, worldFolder, resourceManager);
        this.properties = properties;
    }

    /** Starts the dedicated server's services; the stand-in has none of the game's to start. */
    public boolean initServer() throws IOException {
        return true;
    }

    public DedicatedServerProperties getProperties() {
        return this.properties;
    }

    @Override
    public boolean isDedicatedServer() {
        return true;
    }

    /** The server-ip property; empty means every local address. */
    public String getLocalIp() {
        return this.properties.getProperties().getProperty("server-ip", "");
    }
}
