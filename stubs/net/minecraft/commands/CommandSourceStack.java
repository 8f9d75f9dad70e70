// Stand-in for Minecraft's net.minecraft.commands.CommandSourceStack.
package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;

import org.jetbrains.annotations.Nullable;

/** Who runs a command: the server, the player (null for the console), the permissions, and where replies go. */
public class CommandSourceStack {
    private final @Nullable MinecraftServer server;
    private final @Nullable ServerPlayer player;
    private final PermissionSet permissions;
    private final Consumer<Component> success;
    private final Consumer<Component> failure;

    public CommandSourceStack(@Nullable MinecraftServer server, @Nullable ServerPlayer player, PermissionSet permissions, Consumer<Component> success, Consumer<Component> failure) {
        this.server = server;
        this.player = player;
        this.permissions = permissions;
        this.success = success;
        this.failure = failure;
    }

    public MinecraftServer getServer() {
        return this.server;
    }

    public @Nullable ServerPlayer getPlayer() {
        return this.player;
    }

    public PermissionSet permissions() {
        return this.permissions;
    }

    /** The stand-in has no other players or operators to broadcast to. */
    public void sendSuccess(Supplier<Component> message, boolean broadcast) {
        this.success.accept(message.get());
    }

    public void sendFailure(Component message) {
        this.failure.accept(message);
    }
}
