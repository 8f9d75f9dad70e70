// Stand-in for Minecraft's net.minecraft.server.packs.AbstractPackMetadataResources.
package net.minecraft.server.packs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import net.minecraft.server.packs.metadata.MetadataSectionType;
import net.minecraft.server.packs.resources.IoSupplier;

import org.jetbrains.annotations.Nullable;

/** Reads metadata sections from the {@code pack.mcmeta} root file. */
public abstract class AbstractPackMetadataResources implements PackMetadataResources {
    private final PackLocationInfo location;

    protected AbstractPackMetadataResources(PackLocationInfo location) {
        this.location = location;
    }

    @Override
    public PackLocationInfo location() {
        return this.location;
    }

    @Override
    public <T> @Nullable T getMetadataSection(MetadataSectionType<T> type) throws IOException {
        IoSupplier<InputStream> file = this.getRootResource("pack.mcmeta");
        if (file == null) return null;
        JsonObject metadata;
        try (Reader reader = new InputStreamReader(file.get(), StandardCharsets.UTF_8)) {
            metadata = JsonParser.parseReader(reader).getAsJsonObject();
        }
        // Malformed JSON or a section its codec rejects throws here, unlike Minecraft, which logs
        // the error and returns null.
        return metadata.has(type.name()) ? type.codec().parse(JsonOps.INSTANCE, metadata.get(type.name())).getOrThrow() : null;
    }
}
