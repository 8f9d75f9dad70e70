// Stand-in for Minecraft's net.minecraft.world.flag.FeatureFlagRegistry.
package net.minecraft.world.flag;

import java.util.Set;

import net.minecraft.resources.Identifier;

public class FeatureFlagRegistry {
    /**
     * Returns the stored names; the game checks each registered flag against the set.
     */
    public Set<Identifier> toNames(FeatureFlagSet set) {
        return set.names;
    }
}
