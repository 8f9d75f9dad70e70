// Stand-in for Minecraft's net.minecraft.server.ReloadableServerRegistries.
package net.minecraft.server;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.LayeredRegistryAccess;

/**
 * Holds only the reload result record; the game's class also has the static method that performs
 * the reload.
 */
public class ReloadableServerRegistries {
    public record LoadResult(LayeredRegistryAccess<RegistryLayer> layers, HolderLookup.Provider lookupWithUpdatedTags) {
    }
}
