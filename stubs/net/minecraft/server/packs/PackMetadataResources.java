// Stand-in for Minecraft's net.minecraft.server.packs.PackMetadataResources.
package net.minecraft.server.packs;

import java.io.IOException;
import java.io.InputStream;

import net.minecraft.server.packs.metadata.MetadataSectionType;
import net.minecraft.server.packs.resources.IoSupplier;

import org.jetbrains.annotations.Nullable;

/** The root files and {@code pack.mcmeta} sections of a pack. */
public interface PackMetadataResources extends AutoCloseable {
    PackLocationInfo location();

    default String packId() {
        return this.location().id();
    }

    /** A file under the pack root, such as {@code pack.png}, or null when absent. */
    @Nullable IoSupplier<InputStream> getRootResource(String... elements);

    /** The named section of {@code pack.mcmeta}, or null when absent. */
    <T> @Nullable T getMetadataSection(MetadataSectionType<T> type) throws IOException;

    @Override
    void close();
}
