// Stand-in for Minecraft's net.minecraft.client.resources.metadata.animation.AnimationMetadataSection.
package net.minecraft.client.resources.metadata.animation;

import com.google.gson.JsonElement;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import net.minecraft.server.packs.metadata.MetadataSectionType;

/** The {@code animation} section of a texture's {@code .mcmeta}, kept as its JSON; the codec writes it back unchanged. */
public record AnimationMetadataSection(JsonElement json) {
    public static final Codec<AnimationMetadataSection> CODEC = Codec.of(value -> DataResult.success(value.json().deepCopy()),
        json -> DataResult.success(new AnimationMetadataSection(json.deepCopy())));
    public static final MetadataSectionType<AnimationMetadataSection> TYPE = new MetadataSectionType<>("animation", CODEC);
}
