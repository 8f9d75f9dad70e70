// Stand-in for Minecraft's net.minecraft.server.packs.resources.Resource.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;

import net.minecraft.server.packs.PackResources;

/** One pack's file and, read on first use, its {@code .mcmeta} metadata. */
public class Resource {
    private final PackResources source;
    private final IoSupplier<InputStream> streamSupplier;
    private final IoSupplier<ResourceMetadata> metadataSupplier;
    private ResourceMetadata metadata;

    /**
     * Only this three-argument constructor exists; the game's class also has one without a
     * metadata supplier, which uses empty metadata.
     */
    public Resource(PackResources source, IoSupplier<InputStream> streamSupplier, IoSupplier<ResourceMetadata> metadataSupplier) {
        this.source = source;
        this.streamSupplier = streamSupplier;
        this.metadataSupplier = metadataSupplier;
    }

    public String sourcePackId() {
        return this.source.packId();
    }

    public InputStream open() throws IOException {
        return this.streamSupplier.get();
    }

    public synchronized ResourceMetadata metadata() throws IOException {
        if (this.metadata == null) this.metadata = this.metadataSupplier.get();
        return this.metadata;
    }
}
