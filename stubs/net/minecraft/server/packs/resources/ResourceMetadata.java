// Stand-in for Minecraft's net.minecraft.server.packs.resources.ResourceMetadata.
package net.minecraft.server.packs.resources;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import it.elsavex.cobweb.api.pack.generation.ResourceMetadataJson;

import net.minecraft.server.packs.metadata.MetadataSectionType;

/** The sections of a resource's {@code .mcmeta} file. */
public interface ResourceMetadata {
    ResourceMetadata EMPTY = new ResourceMetadata() {
        @Override
        public <T> Optional<T> getSection(MetadataSectionType<T> type) {
            return Optional.empty();
        }
    };

    <T> Optional<T> getSection(MetadataSectionType<T> type);

    static ResourceMetadata fromJsonStream(InputStream stream) throws IOException {
        JsonObject metadata;
        try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            metadata = JsonParser.parseReader(reader).getAsJsonObject();
        }
        ResourceMetadata parsed = new ResourceMetadata() {
            @Override
            public <T> Optional<T> getSection(MetadataSectionType<T> type) {
                return metadata.has(type.name()) ? Optional.of(type.codec().parse(JsonOps.INSTANCE, metadata.get(type.name())).getOrThrow()) : Optional.empty();
            }
        };
        // Stands for the mod's ResourceMetadataMixin, which wraps what the game returns here.
        return new ResourceMetadataJson(parsed, metadata);
    }
}
