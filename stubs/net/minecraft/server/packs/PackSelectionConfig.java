// Stand-in for Minecraft's net.minecraft.server.packs.PackSelectionConfig.
package net.minecraft.server.packs;

import net.minecraft.server.packs.repository.Pack;

public record PackSelectionConfig(boolean required, Pack.Position defaultPosition, boolean fixedPosition) {
}
