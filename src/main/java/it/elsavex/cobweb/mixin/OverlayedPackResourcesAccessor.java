/*
 * Mixin accessor that exposes OverlayedPackResources' private packResourcesStack, the list of
 * PackResources the overlayed pack is built from.
 */
package it.elsavex.cobweb.mixin;

import java.util.List;

import net.minecraft.server.packs.OverlayedPackResources;
import net.minecraft.server.packs.PackResources;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(OverlayedPackResources.class)
public interface OverlayedPackResourcesAccessor {
    @Accessor("packResourcesStack")
    List<PackResources> getPackResourcesStack();
}
