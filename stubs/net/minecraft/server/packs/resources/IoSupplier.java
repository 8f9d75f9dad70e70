// Stand-in for Minecraft's net.minecraft.server.packs.resources.IoSupplier.
package net.minecraft.server.packs.resources;

import java.io.IOException;

/**
 * Has only get; the game's interface also has static factories that open a file path or a zip
 * entry.
 */
@FunctionalInterface
public interface IoSupplier<T> {
    T get() throws IOException;
}
