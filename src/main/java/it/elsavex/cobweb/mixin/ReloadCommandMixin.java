/*
 * Passes the /reload command's list of newly discovered packs through DataPackSelection.discover
 * before the command uses it.
 */
package it.elsavex.cobweb.mixin;

import it.elsavex.cobweb.api.pack.selection.DataPackSelection;

import java.util.Collection;

import net.minecraft.server.commands.ReloadCommand;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.world.level.storage.WorldData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ReloadCommand.class)
public abstract class ReloadCommandMixin {
    /**
     * Runs at each return of discoverNewPacks. The repository, world data, current packs and
     * vanilla's result are all forwarded, and whatever discover returns replaces that result.
     */
    @Inject(method = "discoverNewPacks", at = @At("RETURN"), cancellable = true)
    private static void onDiscoverNewPacks(PackRepository packRepository, WorldData worldData, Collection<String> currentPacks, CallbackInfoReturnable<Collection<String>> cir) {
        cir.setReturnValue(DataPackSelection.discover(packRepository, worldData, currentPacks, cir.getReturnValue()));
    }
}
