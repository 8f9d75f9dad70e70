// Stand-in for Minecraft's net.minecraft.advancements.Advancement.
package net.minecraft.advancements;

import com.google.gson.JsonElement;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

/** Holds its JSON as read; the codec writes it back unchanged. */
public final class Advancement {
    public static final Codec<Advancement> CODEC = Codec.of(value -> DataResult.success(value.json.deepCopy()), json -> DataResult.success(new Advancement(json.deepCopy())));

    private final JsonElement json;

    private Advancement(JsonElement json) {
        this.json = json;
    }
}
