// Stand-in for Minecraft's net.minecraft.tags.TagEntry.
package net.minecraft.tags;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import net.minecraft.resources.Identifier;

/**
 * One member of a tag file: an element id or {@code #tag} id, required unless optional. JSON:
 * {@code "ns:path"}, {@code "#ns:path"} or {@code {"id": …, "required": false}}.
 */
public class TagEntry {
    public static final Codec<TagEntry> CODEC = Codec.of(entry -> DataResult.success(entry.toJson()), json -> {
        try {
            return DataResult.success(fromJson(json));
        } catch (RuntimeException failure) {
            return DataResult.error(() -> "Invalid tag entry " + json + ": " + failure.getMessage());
        }
    });

    final Identifier id;
    final boolean tag;
    final boolean required;

    private TagEntry(Identifier id, boolean tag, boolean required) {
        this.id = id;
        this.tag = tag;
        this.required = required;
    }

    public static TagEntry element(Identifier id) {
        return new TagEntry(id, false, true);
    }

    public static TagEntry tag(Identifier id) {
        return new TagEntry(id, true, true);
    }

    private String reference() {
        return (this.tag ? "#" : "") + this.id;
    }

    static TagEntry fromJson(JsonElement json) {
        boolean required = true;
        if (json.isJsonObject()) {
            JsonObject object = json.getAsJsonObject();
            // Gson's getAsBoolean reads any primitive, so "true" gives true while 1 or "yes" gives
            // false here; Minecraft's codec gives an error for a string in this field.
            required = !object.has("required") || object.get("required").getAsBoolean();
            json = object.get("id");
        }
        if (json == null || !json.isJsonPrimitive()) throw new JsonParseException("Not a tag entry: " + json);
        String reference = json.getAsString();
        boolean tag = reference.startsWith("#");
        return new TagEntry(Identifier.parse(tag ? reference.substring(1) : reference), tag, required);
    }

    JsonElement toJson() {
        if (this.required) return new JsonPrimitive(this.reference());
        JsonObject object = new JsonObject();
        object.addProperty("id", this.reference());
        object.addProperty("required", false);
        return object;
    }

    /** {@code #} for a tag, the id, then {@code ?} when optional. */
    @Override
    public String toString() {
        return this.reference() + (this.required ? "" : "?");
    }
}
