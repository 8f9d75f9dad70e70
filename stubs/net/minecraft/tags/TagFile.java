// Stand-in for Minecraft's net.minecraft.tags.TagFile.
package net.minecraft.tags;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.ArrayList;
import java.util.List;

/** A tag file: {@code {"replace": false, "values": [...]}}; {@code replace} is written only when true. */
public record TagFile(List<TagEntry> entries, boolean replace) {
    public static final Codec<TagFile> CODEC = Codec.of(file -> DataResult.success(file.toJson()), json -> {
        try {
            return DataResult.success(fromJson(json));
        } catch (RuntimeException failure) {
            return DataResult.error(() -> "Invalid tag file " + json + ": " + failure.getMessage());
        }
    });

    static TagFile fromJson(JsonElement json) {
        JsonObject object = json.getAsJsonObject();
        List<TagEntry> entries = new ArrayList<>();
        object.getAsJsonArray("values").forEach(entry -> entries.add(TagEntry.fromJson(entry)));
        return new TagFile(entries, object.has("replace") && object.get("replace").getAsBoolean());
    }

    JsonElement toJson() {
        JsonObject object = new JsonObject();
        if (this.replace) object.addProperty("replace", true);
        JsonArray values = new JsonArray();
        this.entries.forEach(entry -> values.add(entry.toJson()));
        object.add("values", values);
        return object;
    }
}
