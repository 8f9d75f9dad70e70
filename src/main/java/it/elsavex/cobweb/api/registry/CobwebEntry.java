package it.elsavex.cobweb.api.registry;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;

/**
 * A registered entry. It is a {@link Holder} of the entry's registry reference, whose value is
 * bound once the platform runs the registration.
 *
 * @param <T> the type of the registered object
 */
public abstract class CobwebEntry<T> implements Holder<T> {
    private final Holder.Reference<T> holder;

    protected CobwebEntry(Holder.Reference<T> holder) {
        this.holder = holder;
    }

    /**
     * The registry reference this entry forwards to.
     *
     * @return the wrapped reference
     */
    protected final Holder.Reference<T> holder() {
        return this.holder;
    }

    /**
     * Throws until the registration has run.
     */
    @Override
    public T value() {
        return this.holder.value();
    }

    @Override
    public Optional<ResourceKey<T>> unwrapKey() {
        return this.holder.unwrapKey();
    }
}
