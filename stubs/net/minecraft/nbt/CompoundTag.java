// Stand-in for Minecraft's net.minecraft.nbt.CompoundTag.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;

/** Named values; only strings are modelled here. */
public class CompoundTag {
    /**
     * Keeps insertion order here; the game's tag stores entries in an unordered hash map.
     */
    final Map<String, String> values = new LinkedHashMap<>();

    public void putString(String key, String value) {
        this.values.put(key, value);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof CompoundTag tag && tag.values.equals(this.values);
    }

    @Override
    public int hashCode() {
        return this.values.hashCode();
    }
}
