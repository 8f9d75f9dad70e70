// Stand-in for DataFixerUpper's com.mojang.serialization.Codec.
package com.mojang.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * Decodes and encodes values of {@code A}. The stand-in's codecs work on Gson trees: build one
 * with {@link #of}, or from {@link #STRING}, {@link #listOf} and fields.
 */
public interface Codec<A> {
    Codec<String> STRING = of(value -> DataResult.success(new JsonPrimitive(value)), json -> json.isJsonPrimitive() && json.getAsJsonPrimitive().isString()
            ? DataResult.success(json.getAsString())
            : DataResult.error(() -> "Not a string: " + json));

    DataResult<A> decodeJson(JsonElement json);

    DataResult<JsonElement> encodeJson(A value);

    /**
     * Every format passes through a Gson tree here, while DataFixerUpper's codecs work on the
     * given ops directly.
     */
    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
        return this.decodeJson(ops.toJson(input));
    }

    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value) {
        return this.encodeJson(value).map(ops::fromJson);
    }

    static <A> Codec<A> of(Function<? super A, DataResult<JsonElement>> encoder, Function<JsonElement, DataResult<A>> decoder) {
        return new Codec<>() {
            @Override
            public DataResult<A> decodeJson(JsonElement json) {
                return decoder.apply(json);
            }

            @Override
            public DataResult<JsonElement> encodeJson(A value) {
                return encoder.apply(value);
            }
        };
    }

    default Codec<List<A>> listOf() {
        return of(values -> {
            DataResult<JsonArray> result = DataResult.success(new JsonArray());
            for (A value : values) {
                result = result.flatMap(array -> this.encodeJson(value).map(element -> {
                    array.add(element);
                    return array;
                }));
            }
            return result.map(JsonElement.class::cast);
        }, json -> {
            if (!json.isJsonArray()) return DataResult.error(() -> "Not a JSON array: " + json);
            DataResult<List<A>> result = DataResult.success(new ArrayList<>());
            for (JsonElement element : json.getAsJsonArray()) {
                // Decoding stops at the first element that fails and keeps no partial list, while
                // DataFixerUpper's list codec goes on and returns a partial result along with the
                // error.
                result = result.flatMap(list -> this.decodeJson(element).map(value -> {
                    list.add(value);
                    return list;
                }));
            }
            return result.map(List::copyOf);
        });
    }

    default MapCodec<A> fieldOf(String name) {
        return field(name, null, false);
    }

    /** A missing field decodes to {@code defaultValue}; that value is left out when encoding. */
    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return field(name, defaultValue, true);
    }

    private MapCodec<A> field(String name, A defaultValue, boolean optional) {
        return new MapCodec<>() {
            @Override
            public DataResult<A> decodeJson(JsonObject object) {
                if (object.has(name)) return Codec.this.decodeJson(object.get(name));
                return optional ? DataResult.success(defaultValue) : DataResult.error(() -> "No key " + name + " in " + object);
            }

            @Override
            public DataResult<JsonObject> encodeJson(A value, JsonObject object) {
                if (optional && value.equals(defaultValue)) return DataResult.success(object);
                return Codec.this.encodeJson(value).map(json -> {
                    object.add(name, json);
                    return object;
                });
            }
        };
    }
}
