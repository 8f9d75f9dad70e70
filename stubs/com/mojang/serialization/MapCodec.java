// Stand-in for DataFixerUpper's com.mojang.serialization.MapCodec.
package com.mojang.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/** Reads and writes a value as fields of a JSON object. */
public interface MapCodec<A> {
    DataResult<A> decodeJson(JsonObject object);

    /** Adds the value's fields to {@code object}. */
    DataResult<JsonObject> encodeJson(A value, JsonObject object);

    /** A codec for a JSON object holding just these fields. */
    default Codec<A> codec() {
        return Codec.of(value -> this.encodeJson(value, new JsonObject()).map(JsonElement.class::cast),
                json -> json.isJsonObject() ? this.decodeJson(json.getAsJsonObject()) : DataResult.error(() -> "Not a JSON object: " + json));
    }
}
