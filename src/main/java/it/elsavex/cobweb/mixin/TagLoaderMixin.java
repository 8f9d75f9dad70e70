/*
 * Hands each registry's tag load result, together with the resource manager it was loaded from, to
 * DynamicPackLoads.captureTags inside loadPendingTags.
 */
package it.elsavex.cobweb.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import it.elsavex.cobweb.api.pack.generation.DynamicPackLoads;

import net.minecraft.core.Registry;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.tags.TagLoader;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(TagLoader.class)
public abstract class TagLoaderMixin {
    /**
     * Wraps every prepareTagReload call. captureTags sees the result before the registry builds
     * its pending tags, and the original call then gets the same result. If captureTags throws,
     * prepareTagReload is never reached.
     */
    @WrapOperation(method = "loadPendingTags", at = @At(value = "INVOKE", target = "Lnet/minecraft/core/Registry;prepareTagReload(Lnet/minecraft/tags/TagLoader$LoadResult;)Lnet/minecraft/core/Registry$PendingTags;"))
    private static Registry.PendingTags<?> wrapPrepareTagReload(Registry<?> instance, TagLoader.LoadResult<?> result, Operation<Registry.PendingTags<?>> operation, @Local(argsOnly = true) ResourceManager resourceManager) {
        DynamicPackLoads.captureTags(resourceManager, result);
        return operation.call(instance, result);
    }
}
