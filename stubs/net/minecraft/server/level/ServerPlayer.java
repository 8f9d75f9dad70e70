// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayer.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

/** A player on the server; the stand-in knows only the profile. */
public class ServerPlayer {
    private final GameProfile profile;

    public ServerPlayer(GameProfile profile) {
        this.profile = profile;
    }

    public GameProfile getGameProfile() {
        return this.profile;
    }
}
