// Stand-in for Minecraft's net.minecraft.world.item.enchantment.Enchantment.
package net.minecraft.world.item.enchantment;

import com.google.gson.JsonElement;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

/** Holds its JSON as read; the codec writes it back unchanged. */
public final class Enchantment {
    public static final Codec<Enchantment> DIRECT_CODEC = Codec.of(value -> DataResult.success(value.json.deepCopy()), json -> DataResult.success(new Enchantment(json.deepCopy())));

    private final JsonElement json;

    private Enchantment(JsonElement json) {
        this.json = json;
    }
}
