// Stand-in for Minecraft's net.minecraft.core.LayeredRegistryAccess.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.List;

/** Registry layers in load order; each layer is read with those below it. */
public class LayeredRegistryAccess<T> {
    private final List<T> keys;
    private final List<RegistryAccess.Frozen> values;

    /** Every layer starts empty. */
    public LayeredRegistryAccess(List<T> keys) {
        this(keys, keys.stream().map(key -> RegistryAccess.EMPTY).toList());
    }

    private LayeredRegistryAccess(List<T> keys, List<RegistryAccess.Frozen> values) {
        this.keys = List.copyOf(keys);
        this.values = List.copyOf(values);
    }

    private int index(T layer) {
        int index = this.keys.indexOf(layer);
        if (index < 0) throw new IllegalStateException("Unknown registry layer " + layer);
        return index;
    }

    public RegistryAccess.Frozen getLayer(T layer) {
        return this.values.get(this.index(layer));
    }

    /** The layers below {@code layer}, combined. */
    public RegistryAccess.Frozen getAccessForLoading(T layer) {
        List<RegistryAccess.Frozen> below = this.values.subList(0, this.index(layer));
        return new RegistryAccess.ImmutableRegistryAccess(below.stream().flatMap(RegistryAccess::registries)).freeze();
    }

    /** A copy whose layers from {@code layer} on are the given ones, in order. */
    public LayeredRegistryAccess<T> replaceFrom(T layer, RegistryAccess.Frozen... frozen) {
        int start = this.index(layer);
        List<RegistryAccess.Frozen> values = new ArrayList<>(this.values);
        for (int i = 0; i < frozen.length; i++) values.set(start + i, frozen[i]);
        return new LayeredRegistryAccess<>(this.keys, values);
    }

    /** All layers combined. */
    public RegistryAccess.Frozen compositeAccess() {
        return new RegistryAccess.ImmutableRegistryAccess(this.values.stream().flatMap(RegistryAccess::registries)).freeze();
    }
}
