// Stand-in for Minecraft's net.minecraft.server.RegistryLayer.
package net.minecraft.server;

import java.util.List;

import net.minecraft.core.LayeredRegistryAccess;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;

/** The layers a server's registries are loaded in, bottom first. */
public enum RegistryLayer {
    STATIC,
    WORLDGEN,
    DIMENSIONS,
    RELOADABLE;

    /** The static layer holds the built-in registries; the others start empty. */
    public static LayeredRegistryAccess<RegistryLayer> createRegistryAccess() {
        return new LayeredRegistryAccess<>(List.of(values())).replaceFrom(STATIC, RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY));
    }
}
