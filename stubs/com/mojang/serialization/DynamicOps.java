// Stand-in for DataFixerUpper's com.mojang.serialization.DynamicOps.
package com.mojang.serialization;

import com.google.gson.JsonElement;

/** A data format; the stand-in's codecs work on Gson trees, so every format converts to and from one. */
public interface DynamicOps<T> {
    JsonElement toJson(T input);

    T fromJson(JsonElement json);
}
