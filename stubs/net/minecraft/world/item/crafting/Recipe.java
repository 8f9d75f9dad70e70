// Stand-in for Minecraft's net.minecraft.world.item.crafting.Recipe.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonElement;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

public interface Recipe<T> {
    /** Decodes to a {@link Json} recipe, which encodes back to the same JSON. */
    Codec<Recipe<?>> DIRECT_CODEC = Codec.of(value -> value instanceof Json recipe ? DataResult.success(recipe.json().deepCopy()) : DataResult.error(() -> "Not a JSON recipe: " + value),
        json -> DataResult.success(new Json(json.deepCopy())));

    /** A recipe kept as its JSON. */
    record Json(JsonElement json) implements Recipe<Object> {
    }
}
