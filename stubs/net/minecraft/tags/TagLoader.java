// Stand-in for Minecraft's net.minecraft.tags.TagLoader.
package net.minecraft.tags;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/** Reads a registry's tag files ({@code data/<ns>/tags/<registry>/**.json}) into pending tags. */
public class TagLoader<T> {
    private TagLoader() {
    }

    /**
     * Loads every tag of {@code registry}, later packs adding to (or, with replace, replacing)
     * earlier ones. A tag with a missing required member or a reference cycle is left out.
     */
    public static <T> Registry.PendingTags<T> loadPendingTags(ResourceManager manager, Registry<T> registry) {
        return registry.prepareTagReload(load(manager, registry));
    }

    public static <T> LoadResult<T> load(ResourceManager manager, Registry<T> registry) {
        FileToIdConverter files = FileToIdConverter.json(Registries.tagsDirPath(registry.key()));
        Map<Identifier, List<TagEntry>> declared = new TreeMap<>();
        manager.listResourceStacks(Registries.tagsDirPath(registry.key()), id -> id.getPath().endsWith(".json")).forEach((file, stack) -> {
            List<TagEntry> entries = new ArrayList<>();
            for (Resource resource : stack) {
                // Unlike the game, which logs a tag file it can't read or parse and skips it, this
                // stub lets the failure escape and aborts the whole load.
                try (Reader reader = new InputStreamReader(resource.open(), StandardCharsets.UTF_8)) {
                    TagFile tag = TagFile.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseReader(reader)).getOrThrow();
                    if (tag.replace()) entries.clear();
                    entries.addAll(tag.entries());
                } catch (IOException failure) {
                    throw new UncheckedIOException(failure);
                }
            }
            declared.put(files.fileToId(file), entries);
        });
        Map<Identifier, Optional<List<Holder<T>>>> resolved = new LinkedHashMap<>();
        declared.keySet().forEach(id -> resolve(registry, declared, id, resolved, new HashSet<>()));
        Map<TagKey<T>, List<Holder<T>>> tags = new LinkedHashMap<>();
        resolved.forEach((id, members) -> members.ifPresent(list -> tags.put(TagKey.create(registry.key(), id), list)));
        return new LoadResult<>(registry.key(), tags);
    }

    private static <T> Optional<List<Holder<T>>> resolve(Registry<T> registry, Map<Identifier, List<TagEntry>> declared, Identifier id, Map<Identifier, Optional<List<Holder<T>>>> resolved, Set<Identifier> visiting) {
        Optional<List<Holder<T>>> done = resolved.get(id);
        if (done != null) return done;
        if (!declared.containsKey(id) || !visiting.add(id)) return Optional.empty();
        Set<Holder<T>> members = new LinkedHashSet<>();
        Optional<List<Holder<T>>> result = null;
        for (TagEntry entry : declared.get(id)) {
            Optional<? extends List<Holder<T>>> found = entry.tag
                ? resolve(registry, declared, entry.id, resolved, visiting)
                : registry.get(ResourceKey.create(registry.key(), entry.id)).map(List::<Holder<T>>of);
            // A missing required member drops the tag with no message here, whereas the game logs
            // an error naming the missing references.
            if (found.isPresent()) members.addAll(found.get());
            else if (entry.required) result = Optional.empty();
        }
        visiting.remove(id);
        if (result == null) result = Optional.of(List.copyOf(members));
        resolved.put(id, result);
        return result;
    }

    /** Lookups of {@code access} with the pending tags in place of the bound ones. */
    public static List<HolderLookup.RegistryLookup<?>> buildUpdatedLookups(RegistryAccess.Frozen access, List<Registry.PendingTags<?>> tags) {
        Map<ResourceKey<?>, HolderLookup.RegistryLookup<?>> updated = new LinkedHashMap<>();
        tags.forEach(pending -> updated.put(pending.key(), pending.lookup()));
        return access.listRegistries().map(lookup -> updated.getOrDefault(lookup.key(), lookup)).<HolderLookup.RegistryLookup<?>>map(lookup -> lookup).toList();
    }

    public record LoadResult<T>(ResourceKey<? extends Registry<T>> key, Map<TagKey<T>, List<Holder<T>>> tags) {
    }
}
