// Stand-in for NeoForge's net.neoforged.neoforge.registries.DeferredHolder.
package net.neoforged.neoforge.registries;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;

/**
 * A holder for an entry of a {@link DeferredRegister}: created unbound, and bound to its value
 * when the register's {@link RegisterEvent} runs.
 *
 * @param <R> the registry's element type
 * @param <T> the entry's own type
 */
public class DeferredHolder<R, T extends R> extends Holder.Reference<R> {
    protected DeferredHolder(ResourceKey<R> key) {
        super(null, key);
    }
}
