// Stand-in for Minecraft's net.minecraft.server.packs.OverlayedPackResources.
package net.minecraft.server.packs;

import it.elsavex.cobweb.mixin.OverlayedPackResourcesAccessor;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.metadata.MetadataSectionType;
import net.minecraft.server.packs.resources.IoSupplier;

import org.jetbrains.annotations.Nullable;

/**
 * A primary pack with overlay packs on top; the top-most layer that has a file wins. Root files
 * and metadata come from the primary. Implements the mod's accessor mixin itself.
 */
public class OverlayedPackResources implements PackResources, OverlayedPackResourcesAccessor {
    private final PackResources primary;
    /** Top-most overlay first, primary last. */
    private final List<PackResources> packResourcesStack;

    /** {@code overlays} are listed bottom first. */
    public OverlayedPackResources(PackResources primary, List<PackResources> overlays) {
        this.primary = primary;
        List<PackResources> stack = new ArrayList<>(overlays.reversed());
        stack.add(primary);
        this.packResourcesStack = List.copyOf(stack);
    }

    @Override
    public List<PackResources> getPackResourcesStack() {
        return this.packResourcesStack;
    }

    @Override
    public PackLocationInfo location() {
        return this.primary.location();
    }

    @Override
    public @Nullable IoSupplier<InputStream> getRootResource(String... elements) {
        return this.primary.getRootResource(elements);
    }

    @Override
    public <T> @Nullable T getMetadataSection(MetadataSectionType<T> type) throws IOException {
        return this.primary.getMetadataSection(type);
    }

    @Override
    public @Nullable IoSupplier<InputStream> getResource(PackType type, Identifier id) {
        for (PackResources pack : this.packResourcesStack) {
            IoSupplier<InputStream> resource = pack.getResource(type, id);
            if (resource != null) return resource;
        }
        return null;
    }

    @Override
    public void listResources(PackType type, String namespace, String path, ResourceOutput output) {
        Map<Identifier, IoSupplier<InputStream>> visible = new HashMap<>();
        this.packResourcesStack.reversed().forEach(pack -> pack.listResources(type, namespace, path, visible::put));
        visible.forEach(output);
    }

    @Override
    public Set<String> getNamespaces(PackType type) {
        Set<String> namespaces = new LinkedHashSet<>();
        this.packResourcesStack.forEach(pack -> namespaces.addAll(pack.getNamespaces(type)));
        return namespaces;
    }

    @Override
    public void close() {
        this.packResourcesStack.forEach(PackResources::close);
    }
}
