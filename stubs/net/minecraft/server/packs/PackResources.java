// Stand-in for Minecraft's net.minecraft.server.packs.PackResources.
package net.minecraft.server.packs;

import java.io.InputStream;
import java.util.Set;
import java.util.function.BiConsumer;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.IoSupplier;

import org.jetbrains.annotations.Nullable;

/** The files of one pack: {@code <type directory>/<namespace>/<path>} under its root. */
public interface PackResources extends PackMetadataResources {
    @Nullable IoSupplier<InputStream> getResource(PackType type, Identifier id);

    /** Every file of the namespace under the folder {@code path}; {@code ""} lists them all. */
    void listResources(PackType type, String namespace, String path, ResourceOutput output);

    Set<String> getNamespaces(PackType type);

    @FunctionalInterface
    interface ResourceOutput extends BiConsumer<Identifier, IoSupplier<InputStream>> {
    }
}
