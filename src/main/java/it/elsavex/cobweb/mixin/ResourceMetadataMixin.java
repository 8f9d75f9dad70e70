/*
 * Wraps every ResourceMetadata that fromJsonStream returns in a ResourceMetadataJson, which keeps
 * the parsed metadata JsonObject alongside the original result.
 */
package it.elsavex.cobweb.mixin;

import com.google.gson.JsonObject;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.sugar.Local;

import it.elsavex.cobweb.api.pack.generation.ResourceMetadataJson;

import net.minecraft.server.packs.resources.ResourceMetadata;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(ResourceMetadata.class)
public interface ResourceMetadataMixin {
    @ModifyReturnValue(method = "fromJsonStream", at = @At("RETURN"))
    private static ResourceMetadata modifyFromJsonStream(ResourceMetadata original, @Local JsonObject metadata) {
        return new ResourceMetadataJson(original, metadata);
    }
}
