// Stand-in for Minecraft's net.minecraft.server.network.CommonListenerCookie.
package net.minecraft.server.network;

import com.mojang.authlib.GameProfile;

/** What a connection carries from one protocol phase to the next. */
public record CommonListenerCookie(GameProfile gameProfile) {
}
