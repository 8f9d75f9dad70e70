// Stand-in for Minecraft's net.minecraft.world.level.storage.WorldData.
package net.minecraft.world.level.storage;

import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.WorldDataConfiguration;

/** A world's saved data; the stand-in holds only its data configuration. */
public interface WorldData {
    WorldDataConfiguration getDataConfiguration();

    void setDataConfiguration(WorldDataConfiguration dataConfiguration);

    default FeatureFlagSet enabledFeatures() {
        return this.getDataConfiguration().enabledFeatures();
    }
}
