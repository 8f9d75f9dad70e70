// Stand-in for Minecraft's net.minecraft.client.renderer.item.ClientItem.
package net.minecraft.client.renderer.item;

import com.google.gson.JsonElement;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

/** A client item file, kept as its JSON; the codec writes it back unchanged. */
public record ClientItem(JsonElement json) {
    public static final Codec<ClientItem> CODEC = Codec.of(value -> DataResult.success(value.json().deepCopy()),
        json -> DataResult.success(new ClientItem(json.deepCopy())));
}
