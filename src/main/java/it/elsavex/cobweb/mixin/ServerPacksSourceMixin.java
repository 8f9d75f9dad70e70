/*
 * Once createPackRepository has built the pack repository for a world's storage, hands that
 * repository and the world's root directory to DynamicPackLoads.bindWorld. The repository is then
 * returned unchanged.
 */
package it.elsavex.cobweb.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.sugar.Local;

import it.elsavex.cobweb.api.pack.generation.DynamicPackLoads;

import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.repository.ServerPacksSource;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.LevelStorageSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(ServerPacksSource.class)
public abstract class ServerPacksSourceMixin {
    /**
     * The full descriptor selects the overload that takes a LevelStorageAccess, and the argsOnly
     * local reads that argument to show which world the repository belongs to.
     */
    @ModifyReturnValue(method = "createPackRepository(Lnet/minecraft/world/level/storage/LevelStorageSource$LevelStorageAccess;)Lnet/minecraft/server/packs/repository/PackRepository;", at = @At("RETURN"))
    private static PackRepository bindWorld(PackRepository repository, @Local(argsOnly = true) LevelStorageSource.LevelStorageAccess access) {
        DynamicPackLoads.bindWorld(repository, access.getLevelPath(LevelResource.ROOT));
        return repository;
    }
}
