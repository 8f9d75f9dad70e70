// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.LootTable.
package net.minecraft.world.level.storage.loot;

import com.google.gson.JsonElement;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

/** Holds its JSON as read; the codec writes it back unchanged. */
public final class LootTable implements Validatable {
    public static final Codec<LootTable> DIRECT_CODEC = Codec.of(value -> DataResult.success(value.json.deepCopy()), json -> DataResult.success(new LootTable(json.deepCopy())));

    private final JsonElement json;

    private LootTable(JsonElement json) {
        this.json = json;
    }
}
