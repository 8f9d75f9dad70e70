// Stand-in for Minecraft's net.minecraft.world.level.DataPackConfig.
package net.minecraft.world.level;

import java.util.List;

/** The ids of a world's enabled and disabled data packs. */
public class DataPackConfig {
    private final List<String> enabled;
    private final List<String> disabled;

    public DataPackConfig(List<String> enabled, List<String> disabled) {
        this.enabled = List.copyOf(enabled);
        this.disabled = List.copyOf(disabled);
    }

    public List<String> getEnabled() {
        return this.enabled;
    }

    public List<String> getDisabled() {
        return this.disabled;
    }
}
