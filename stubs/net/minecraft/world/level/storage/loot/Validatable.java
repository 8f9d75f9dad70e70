// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.Validatable.
package net.minecraft.world.level.storage.loot;

public interface Validatable {
}
