// Stand-in for Minecraft's net.minecraft.server.packs.metadata.MetadataSectionType.
package net.minecraft.server.packs.metadata;

import com.mojang.serialization.Codec;

/** A section of a {@code .mcmeta} file: its JSON key and the codec of its value. */
public record MetadataSectionType<T>(String name, Codec<T> codec) {
}
