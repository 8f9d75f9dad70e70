// Stand-in for Minecraft's net.minecraft.client.renderer.block.dispatch.BlockStateModelDispatcher.
package net.minecraft.client.renderer.block.dispatch;

import com.google.gson.JsonElement;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

/** A block-state file, kept as its JSON; the codec writes it back unchanged. */
public record BlockStateModelDispatcher(JsonElement json) {
    public static final Codec<BlockStateModelDispatcher> CODEC = Codec.of(value -> DataResult.success(value.json().deepCopy()),
        json -> DataResult.success(new BlockStateModelDispatcher(json.deepCopy())));
}
