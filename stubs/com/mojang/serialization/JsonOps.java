// Stand-in for DataFixerUpper's com.mojang.serialization.JsonOps.
package com.mojang.serialization;

import com.google.gson.JsonElement;

/** Gson's JSON tree as a data format. */
public class JsonOps implements DynamicOps<JsonElement> {
    public static final JsonOps INSTANCE = new JsonOps();

    protected JsonOps() {
    }

    @Override
    public JsonElement toJson(JsonElement input) {
        return input;
    }

    @Override
    public JsonElement fromJson(JsonElement json) {
        return json;
    }
}
