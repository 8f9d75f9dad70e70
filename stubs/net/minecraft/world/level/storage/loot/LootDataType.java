// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.LootDataType.
package net.minecraft.world.level.storage.loot;

import com.mojang.serialization.Codec;

import java.util.stream.Stream;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;

/** A reloadable loot registry and the codec of its elements. */
public record LootDataType<T extends Validatable>(ResourceKey<Registry<T>> registryKey, Codec<T> codec) {
    public static final LootDataType<LootTable> TABLE = new LootDataType<>(Registries.LOOT_TABLE, LootTable.DIRECT_CODEC);

    public static Stream<LootDataType<?>> values() {
        return Stream.of(TABLE);
    }
}
