// Stand-in for Minecraft's net.minecraft.util.InclusiveRange.
package net.minecraft.util;

public record InclusiveRange<T>(T minInclusive, T maxInclusive) {
}
