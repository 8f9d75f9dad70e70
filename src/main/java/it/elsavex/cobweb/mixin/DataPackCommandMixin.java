/*
 * Hooks the datapack command's disable path so that a pack the selection rules mark as always
 * active cannot be turned off, and the attempt fails with a translated error naming that pack.
 */
package it.elsavex.cobweb.mixin;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;

import it.elsavex.cobweb.api.pack.selection.DataPackSelection;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.commands.DataPackCommand;
import net.minecraft.server.packs.repository.Pack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(DataPackCommand.class)
public abstract class DataPackCommandMixin {
    /**
     * Built once and shared by every call; each create call fills the translation's single
     * argument with the pack id it receives.
     */
    @Unique
    private static final DynamicCommandExceptionType ERROR_REQUIRED_PACK = new DynamicCommandExceptionType(id -> Component.translatable("commands.cobweb.datapack.disable.required", id));

    /**
     * Runs before vanilla disables anything, so the thrown error aborts the command and an
     * always-active pack stays enabled.
     */
    @Inject(method = "disablePack", at = @At("HEAD"))
    private static void onDisablePack(CommandSourceStack source, Pack pack, CallbackInfoReturnable<Integer> cir) throws CommandSyntaxException {
        // Packs that are not always active fall through to vanilla's disable logic unchanged.
        if (DataPackSelection.isAlwaysActive(pack)) {
            throw ERROR_REQUIRED_PACK.create(pack.getId());
        }
    }
}
