// Stand-in for Minecraft's net.minecraft.server.packs.metadata.pack.PackMetadataSection.
package net.minecraft.server.packs.metadata.pack;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.metadata.MetadataSectionType;
import net.minecraft.util.InclusiveRange;

/**
 * The {@code pack} section of {@code pack.mcmeta}: {@code description} (a text component) and
 * {@code min_format}/{@code max_format}, each a major version or {@code [major, minor]};
 * {@code pack_format} stands for both when they are absent.
 */
public record PackMetadataSection(Component description, InclusiveRange<PackFormat> supportedFormats) {
    private static final MetadataSectionType<PackMetadataSection> SERVER_TYPE = new MetadataSectionType<>("pack", codec());
    /**
     * Both pack types use one codec here, whereas Minecraft builds a separate codec for each pack
     * type.
     */
    private static final MetadataSectionType<PackMetadataSection> CLIENT_TYPE = new MetadataSectionType<>("pack", codec());

    public static MetadataSectionType<PackMetadataSection> forPackType(PackType type) {
        return type == PackType.SERVER_DATA ? SERVER_TYPE : CLIENT_TYPE;
    }

    private static Codec<PackMetadataSection> codec() {
        return Codec.of(section -> ComponentSerialization.CODEC.encodeStart(JsonOps.INSTANCE, section.description()).map(description -> {
            JsonObject json = new JsonObject();
            json.add("description", description);
            json.add("min_format", format(section.supportedFormats().minInclusive()));
            json.add("max_format", format(section.supportedFormats().maxInclusive()));
            return json;
        }), json -> {
            JsonObject section = json.getAsJsonObject();
            JsonElement min = section.has("min_format") ? section.get("min_format") : section.get("pack_format");
            JsonElement max = section.has("max_format") ? section.get("max_format") : section.get("pack_format");
            if (min == null || max == null || !section.has("description")) return DataResult.error(() -> "Incomplete pack section: " + json);
            return ComponentSerialization.CODEC.parse(JsonOps.INSTANCE, section.get("description"))
                    .map(description -> new PackMetadataSection(description, new InclusiveRange<>(format(min), format(max))));
        });
    }

    private static JsonElement format(PackFormat format) {
        JsonArray json = new JsonArray();
        json.add(format.major());
        json.add(format.minor());
        return json;
    }

    private static PackFormat format(JsonElement json) {
        return json.isJsonArray()
                ? new PackFormat(json.getAsJsonArray().get(0).getAsInt(), json.getAsJsonArray().size() > 1 ? json.getAsJsonArray().get(1).getAsInt() : 0)
                : new PackFormat(json.getAsInt(), 0);
    }
}
