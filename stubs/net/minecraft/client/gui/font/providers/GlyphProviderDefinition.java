// Stand-in for Minecraft's net.minecraft.client.gui.font.providers.GlyphProviderDefinition.
package net.minecraft.client.gui.font.providers;

import com.google.gson.JsonElement;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

public interface GlyphProviderDefinition {
    /** One entry of a font file's {@code providers}, kept as its JSON; the codec writes it back unchanged. */
    record Conditional(JsonElement json) {
        public static final Codec<Conditional> CODEC = Codec.of(value -> DataResult.success(value.json().deepCopy()),
            json -> DataResult.success(new Conditional(json.deepCopy())));
    }
}
