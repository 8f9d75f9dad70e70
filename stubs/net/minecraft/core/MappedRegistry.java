// Stand-in for Minecraft's net.minecraft.core.MappedRegistry.
package net.minecraft.core;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.tags.TagLoader;

import org.jetbrains.annotations.Nullable;

/** A writable registry: elements by id in registration order, and bound tags. */
public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<Identifier, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<Identifier, Identifier> aliases = new LinkedHashMap<>();
    private volatile Map<TagKey<T>, HolderSet.Named<T>> tags = Map.of();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    /** Adds a bound element; a second element with the same id is refused. */
    public synchronized Holder.Reference<T> register(ResourceKey<T> key, T value) {
        // Registration stays open here at all times; Minecraft also refuses it once the registry
        // is frozen, which this stub does not track.
        if (this.byId.containsKey(key.identifier())) throw new IllegalStateException("Duplicate registration " + key);
        Holder.Reference<T> holder = Holder.Reference.createStandAlone(this, key);
        holder.bindValue(value);
        this.byId.put(key.identifier(), holder);
        return holder;
    }

    /** Makes {@code from} find the element {@code to}. */
    public synchronized void addAlias(Identifier from, Identifier to) {
        this.aliases.put(from, to);
    }

    private Identifier resolve(Identifier id) {
        return this.byId.containsKey(id) ? id : this.aliases.getOrDefault(id, id);
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() {
        return this.key;
    }

    @Override
    public synchronized boolean containsKey(Identifier id) {
        return this.byId.containsKey(this.resolve(id));
    }

    @Override
    public synchronized @Nullable T getValue(Identifier id) {
        Holder.Reference<T> holder = this.byId.get(this.resolve(id));
        return holder == null ? null : holder.value();
    }

    @Override
    public synchronized Stream<Holder.Reference<T>> listElements() {
        return List.copyOf(this.byId.values()).stream();
    }

    @Override
    public Stream<HolderSet.Named<T>> listTags() {
        return this.tags.values().stream();
    }

    @Override
    public Iterator<T> iterator() {
        return this.listElements().map(Holder.Reference::value).iterator();
    }

    @Override
    public PendingTags<T> prepareTagReload(TagLoader.LoadResult<T> result) {
        // Minecraft refuses a tag reload on a registry that is not yet frozen; this stub has no
        // freezing and accepts it at any time.
        Map<TagKey<T>, HolderSet.Named<T>> pending = new LinkedHashMap<>();
        result.tags().forEach((tag, members) -> pending.put(tag, new HolderSet.Named<>(tag, members)));
        HolderLookup.RegistryLookup<T> lookup = new HolderLookup.RegistryLookup<>() {
            @Override
            public ResourceKey<? extends Registry<? extends T>> key() {
                return MappedRegistry.this.key;
            }

            @Override
            public Stream<Holder.Reference<T>> listElements() {
                return MappedRegistry.this.listElements();
            }

            @Override
            public Stream<HolderSet.Named<T>> listTags() {
                return pending.values().stream();
            }
        };
        return new PendingTags<>() {
            @Override
            public ResourceKey<? extends Registry<? extends T>> key() {
                return MappedRegistry.this.key;
            }

            @Override
            public HolderLookup.RegistryLookup<T> lookup() {
                return lookup;
            }

            @Override
            public void apply() {
                MappedRegistry.this.tags = Map.copyOf(pending);
            }
        };
    }
}
