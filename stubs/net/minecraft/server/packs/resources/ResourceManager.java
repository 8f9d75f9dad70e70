// Stand-in for Minecraft's net.minecraft.server.packs.resources.ResourceManager.
package net.minecraft.server.packs.resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackResources;

/** The resources of a list of packs, later packs over earlier ones. */
public interface ResourceManager {
    /** The resource of the top-most pack that has it. */
    Optional<Resource> getResource(Identifier id);

    /** Every pack's resource with this id, bottom first. */
    List<Resource> getResourceStack(Identifier id);

    /** The top-most resources under the folder whose ids {@code filter} accepts. */
    Map<Identifier, Resource> listResources(String directory, Selector filter);

    /** Every pack's resources under the folder whose ids {@code filter} accepts, bottom first. */
    Map<Identifier, List<Resource>> listResourceStacks(String directory, Selector filter);

    Set<String> getNamespaces();

    /** The packs, bottom first. */
    Stream<PackResources> listPacks();

    default InputStream open(Identifier id) throws IOException {
        return this.getResource(id).orElseThrow(() -> new FileNotFoundException(id.toString())).open();
    }

    @FunctionalInterface
    interface Selector {
        boolean isIncluded(Identifier id);
    }
}
