// Stand-in for Minecraft's net.minecraft.server.packs.resources.MultiPackResourceManager.
package net.minecraft.server.packs.resources;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;

/**
 * The resources of one type over a list of packs, bottom first. A file's metadata is the
 * {@code <file>.mcmeta} beside it in the same pack; {@code .mcmeta} files are not listed.
 */
public class MultiPackResourceManager implements CloseableResourceManager {
    private static final String METADATA = ".mcmeta";

    private final PackType type;
    private final List<PackResources> packs;

    public MultiPackResourceManager(PackType type, List<PackResources> packs) {
        this.type = type;
        this.packs = List.copyOf(packs);
    }

    private Resource resource(PackResources pack, Identifier id, IoSupplier<InputStream> content) {
        return new Resource(pack, content, () -> {
            IoSupplier<InputStream> metadata = pack.getResource(this.type, id.withPath(id.getPath() + METADATA));
            return metadata == null ? ResourceMetadata.EMPTY : ResourceMetadata.fromJsonStream(metadata.get());
        });
    }

    @Override
    public Optional<Resource> getResource(Identifier id) {
        // Unlike Minecraft's manager, this stub ignores the filter section of each pack's
        // pack.mcmeta, so a higher pack can never hide a lower pack's files here or in the stack
        // and listing methods.
        for (PackResources pack : this.packs.reversed()) {
            IoSupplier<InputStream> content = pack.getResource(this.type, id);
            if (content != null) return Optional.of(this.resource(pack, id, content));
        }
        return Optional.empty();
    }

    @Override
    public List<Resource> getResourceStack(Identifier id) {
        List<Resource> stack = new ArrayList<>();
        for (PackResources pack : this.packs) {
            IoSupplier<InputStream> content = pack.getResource(this.type, id);
            if (content != null) stack.add(this.resource(pack, id, content));
        }
        return stack;
    }

    @Override
    public Map<Identifier, Resource> listResources(String directory, Selector filter) {
        Map<Identifier, Resource> resources = new TreeMap<>();
        this.listResourceStacks(directory, filter).forEach((id, stack) -> resources.put(id, stack.getLast()));
        return resources;
    }

    @Override
    public Map<Identifier, List<Resource>> listResourceStacks(String directory, Selector filter) {
        Map<Identifier, List<Resource>> stacks = new TreeMap<>();
        for (PackResources pack : this.packs) {
            for (String namespace : pack.getNamespaces(this.type)) {
                pack.listResources(this.type, namespace, directory, (id, content) -> {
                    if (!id.getPath().endsWith(METADATA) && filter.isIncluded(id)) {
                        stacks.computeIfAbsent(id, ignored -> new ArrayList<>()).add(this.resource(pack, id, content));
                    }
                });
            }
        }
        return stacks;
    }

    @Override
    public Set<String> getNamespaces() {
        Set<String> namespaces = new LinkedHashSet<>();
        this.packs.forEach(pack -> namespaces.addAll(pack.getNamespaces(this.type)));
        return namespaces;
    }

    @Override
    public Stream<PackResources> listPacks() {
        return this.packs.stream();
    }

    /** Closes every pack. */
    @Override
    public void close() {
        this.packs.forEach(PackResources::close);
    }
}
