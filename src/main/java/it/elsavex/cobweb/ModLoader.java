/*
 * Main NeoForge entry point, loaded on either side. It reads the mod version and running side and
 * logs the start. It then hands the mod event bus to the NeoForge registry and pack helpers so
 * they can attach their registrations, and finally subscribes on the game bus so the server pack
 * export command is added whenever commands are registered.
 */
package it.elsavex.cobweb;

import it.elsavex.cobweb.api.pack.command.PackExportCommand;
import it.elsavex.cobweb.platform.NeoForgePackHelper;
import it.elsavex.cobweb.platform.NeoForgeRegistryHelper;
import it.elsavex.cobweb.platform.Services;
import it.elsavex.cobweb.platform.model.Platform;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import org.jetbrains.annotations.ApiStatus;

@Mod("cobweb")
@ApiStatus.Internal
public final class ModLoader {
    public ModLoader(IEventBus bus, ModContainer mod) {
        String version = mod.getModInfo().getVersion().toString();
        String side = FMLEnvironment.getDist().name();
        CommonModLoader.logSetup(CommonModLoader.COMMON_SETUP_STARTED, version, Platform.NEOFORGE.toString(), side);
        ((NeoForgeRegistryHelper) Services.REGISTRY).register(bus);
        ((NeoForgePackHelper) Services.PACK).register(bus);
        CommonModLoader.logSetup("registration services ready", version, Platform.NEOFORGE.toString(), side);
        // Only the listener is attached here; the command itself is registered each time the game
        // bus fires RegisterCommandsEvent.
        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent event) -> PackExportCommand.registerServer(event.getDispatcher()));
        CommonModLoader.logSetup("common setup completed", version, Platform.NEOFORGE.toString(), side);
    }
}
