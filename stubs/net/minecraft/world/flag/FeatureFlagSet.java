// Stand-in for Minecraft's net.minecraft.world.flag.FeatureFlagSet.
package net.minecraft.world.flag;

import java.util.Set;

import net.minecraft.resources.Identifier;

/** A set of enabled feature flags, by name. */
public final class FeatureFlagSet {
    private static final FeatureFlagSet EMPTY = new FeatureFlagSet(Set.of());

    final Set<Identifier> names;

    private FeatureFlagSet(Set<Identifier> names) {
        this.names = names;
    }

    public static FeatureFlagSet of() {
        return EMPTY;
    }
}
