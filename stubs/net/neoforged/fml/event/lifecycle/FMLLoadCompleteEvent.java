// Stand-in for NeoForge's net.neoforged.fml.event.lifecycle.FMLLoadCompleteEvent.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;

/** Posted on each mod bus once every mod has loaded. */
public final class FMLLoadCompleteEvent extends Event {
}
