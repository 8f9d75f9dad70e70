// Stand-in for NeoForge's net.neoforged.fml.ModList.
package net.neoforged.fml;

import java.util.List;
import java.util.Optional;

import net.neoforged.neoforgespi.language.IModInfo;

/** The loaded mods, in load order. The host (the example or a test) sets them with {@link #set}. */
public final class ModList {
    private static ModList current = new ModList(List.of());

    private final List<ModContainer> mods;

    private ModList(List<ModContainer> mods) {
        this.mods = mods;
    }

    public static ModList get() {
        return current;
    }

    public static void set(List<? extends ModContainer> mods) {
        current = new ModList(List.copyOf(mods));
    }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        return this.mods.stream().filter(mod -> mod.getModInfo().getModId().equals(modId)).findFirst();
    }

    public boolean isLoaded(String modId) {
        return getModContainerById(modId).isPresent();
    }

    public List<IModInfo> getMods() {
        return this.mods.stream().map(ModContainer::getModInfo).toList();
    }
}
