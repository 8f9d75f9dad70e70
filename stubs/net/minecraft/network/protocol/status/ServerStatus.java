// Stand-in for Minecraft's net.minecraft.network.protocol.status.ServerStatus.
package net.minecraft.network.protocol.status;

/** The status a server answers pings with; the stand-in has nothing to report. */
public record ServerStatus() {
}
