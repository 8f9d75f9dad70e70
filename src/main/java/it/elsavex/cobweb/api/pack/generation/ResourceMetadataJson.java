package it.elsavex.cobweb.api.pack.generation;

import com.google.gson.JsonObject;

import java.util.Optional;

import net.minecraft.server.packs.metadata.MetadataSectionType;
import net.minecraft.server.packs.resources.ResourceMetadata;

import org.jetbrains.annotations.ApiStatus;

/**
 * Parsed resource metadata that keeps the raw JSON object of its <code>.mcmeta</code> file beside
 * the vanilla sections. The JSON is never changed, so it can be hashed for caching.
 */
@ApiStatus.Internal
public record ResourceMetadataJson(ResourceMetadata original, JsonObject json) implements ResourceMetadata {
    @Override
    public <T> Optional<T> getSection(MetadataSectionType<T> type) {
        return this.original.getSection(type);
    }
}
