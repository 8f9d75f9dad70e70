/*
 * Client-only NeoForge entry point. It logs the start of client setup, subscribes a listener on
 * the game event bus that registers the pack export command with the client command dispatcher,
 * then logs completion. The command is only registered later, when RegisterClientCommandsEvent
 * fires, so the completion message means just that the listener is attached.
 */
package it.elsavex.cobweb;

import it.elsavex.cobweb.api.pack.command.PackExportCommand;
import it.elsavex.cobweb.platform.model.Platform;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.jetbrains.annotations.ApiStatus;

@Mod(value = "cobweb", dist = Dist.CLIENT)
@ApiStatus.Internal
public final class ClientModLoader {
    public ClientModLoader(ModContainer mod) {
        String version = mod.getModInfo().getVersion().toString();
        CommonModLoader.logSetup(CommonModLoader.CLIENT_SETUP_STARTED, version, Platform.NEOFORGE.toString(), Dist.CLIENT.name());
        // The two lambdas adapt command feedback: success messages use sendSuccess with operator
        // broadcasting off, and failures use sendFailure.
        NeoForge.EVENT_BUS.addListener((RegisterClientCommandsEvent event) -> PackExportCommand.registerClient(
                event.getDispatcher(),
                Minecraft.getInstance(),
                (source, message) -> source.sendSuccess(() -> message, false),
                (CommandSourceStack source, Component message) -> source.sendFailure(message)
        ));
        CommonModLoader.logSetup(CommonModLoader.CLIENT_SETUP_COMPLETED, version, Platform.NEOFORGE.toString(), Dist.CLIENT.name());
    }
}
