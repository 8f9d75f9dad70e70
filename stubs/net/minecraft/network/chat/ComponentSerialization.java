// Stand-in for Minecraft's net.minecraft.network.chat.ComponentSerialization.
package net.minecraft.network.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

/**
 * JSON text components: a string, an object ({@code text}, or {@code translate} with
 * {@code with}; then {@code extra}), or an array (the first with the rest as siblings).
 */
public final class ComponentSerialization {
    public static final Codec<Component> CODEC = Codec.of(value -> DataResult.success(toJson(value)), json -> {
        try {
            return DataResult.success(fromJson(json));
        } catch (RuntimeException failure) {
            return DataResult.error(() -> "Invalid text component " + json + ": " + failure.getMessage());
        }
    });

    private ComponentSerialization() {
    }

    static Component fromJson(JsonElement json) {
        if (json.isJsonPrimitive()) return Component.literal(json.getAsString());
        if (json.isJsonArray()) {
            JsonArray parts = json.getAsJsonArray();
            if (parts.isEmpty()) throw new JsonParseException("Empty text component array");
            MutableComponent first = fromJson(parts.get(0)).copy();
            for (int i = 1; i < parts.size(); i++) first.append(fromJson(parts.get(i)));
            return first;
        }
        if (!json.isJsonObject()) throw new JsonParseException("Not a text component: " + json);
        JsonObject object = json.getAsJsonObject();
        MutableComponent component;
        if (object.has("text")) {
            component = Component.literal(object.get("text").getAsString());
        } else if (object.has("translate")) {
            JsonArray with = object.has("with") ? object.getAsJsonArray("with") : new JsonArray();
            Object[] args = new Object[with.size()];
            for (int i = 0; i < args.length; i++) args[i] = with.get(i).isJsonPrimitive() ? with.get(i).getAsString() : fromJson(with.get(i));
            component = Component.translatable(object.get("translate").getAsString(), args);
        } else {
            // An object whose content is only score, selector, keybind or nbt is rejected here,
            // though the game's codec reads those; style fields and a translation fallback are
            // ignored and lost.
            throw new JsonParseException("Not a text component: " + json);
        }
        if (object.has("extra")) object.getAsJsonArray("extra").forEach(extra -> component.append(fromJson(extra)));
        return component;
    }

    static JsonElement toJson(Component value) {
        MutableComponent component = (MutableComponent) value;
        Object[] args = component.args();
        if (args == null && component.getSiblings().isEmpty()) return new JsonPrimitive(component.text());
        JsonObject object = new JsonObject();
        if (args == null) {
            object.addProperty("text", component.text());
        } else {
            object.addProperty("translate", component.text());
            if (args.length > 0) {
                JsonArray with = new JsonArray();
                for (Object arg : args) with.add(arg instanceof Component text ? toJson(text) : new JsonPrimitive(String.valueOf(arg)));
                object.add("with", with);
            }
        }
        if (!component.getSiblings().isEmpty()) {
            JsonArray extra = new JsonArray();
            component.getSiblings().forEach(sibling -> extra.add(toJson(sibling)));
            object.add("extra", extra);
        }
        return object;
    }
}
