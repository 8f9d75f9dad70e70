// Stand-in for Minecraft's net.minecraft.util.StrictJsonParser.
package net.minecraft.util;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.Strictness;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.StringReader;

public final class StrictJsonParser {
    private static final TypeAdapter<JsonElement> ADAPTER = new Gson().getAdapter(JsonElement.class);

    private StrictJsonParser() {
    }

    /** Parses one JSON value in strict syntax; anything after it is an error. */
    public static JsonElement parse(String json) {
        try (JsonReader reader = new JsonReader(new StringReader(json))) {
            reader.setStrictness(Strictness.STRICT);
            JsonElement element = ADAPTER.read(reader);
            if (reader.peek() != JsonToken.END_DOCUMENT) throw new JsonParseException("Trailing data after JSON value");
            return element;
        } catch (IOException failure) {
            throw new JsonParseException(failure);
        }
    }
}
