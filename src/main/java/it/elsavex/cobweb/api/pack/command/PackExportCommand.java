/*
 * Registers two Brigadier commands that export a logical pack and report the result: a server
 * command "cobweb export <pack>" gated by canExport, and a client command "cobweb-export-assets
 * <pack>" whose source type, thread and feedback sinks come from the caller. Both paths end in
 * export, which starts PackExports.export and returns at once. The completion handler moves onto
 * the given executor before it sends feedback, so on the server the messages are sent on the
 * server thread.
 */
package it.elsavex.cobweb.api.pack.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;

import it.elsavex.cobweb.Constants;
import it.elsavex.cobweb.api.pack.query.PackExports;
import it.elsavex.cobweb.api.pack.query.PackQueries;
import it.elsavex.cobweb.api.pack.query.PackReference;

import java.util.concurrent.Executor;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.IdentifierArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;

import org.jetbrains.annotations.ApiStatus;

@ApiStatus.Internal
public final class PackExportCommand {
    private PackExportCommand() {
    }

    public static void registerServer(CommandDispatcher<CommandSourceStack> dispatcher) {
        LiteralArgumentBuilder<CommandSourceStack> base = Commands.literal("cobweb");
        LiteralArgumentBuilder<CommandSourceStack> export = Commands.literal("export")
                .requires(PackExportCommand::canExport);

        dispatcher.register(base.then(export.then(
                Commands.argument("pack", IdentifierArgument.id()).executes(context -> {
                    CommandSourceStack source = context.getSource();
                    MinecraftServer server = source.getServer();
                    PackReference.Logical pack = PackReference.logical(IdentifierArgument.getId(context, "pack"));
                    // The MinecraftServer itself is passed as the feedback executor, so the
                    // completion callback runs on the server thread rather than on whichever
                    // thread finished the export.
                    return export(PackQueries.forServer(server), pack, server, message -> source.sendSuccess(() -> message, false), source::sendFailure);
                })
        )));
    }

    public static <S> void registerClient(CommandDispatcher<S> dispatcher, Executor clientThread, BiConsumer<S, Component> success, BiConsumer<S, Component> failure) {
        // The builders are typed by hand because the source type S is generic, and there is no
        // requires clause, so any source that reaches this dispatcher can run the command.
        dispatcher.register(LiteralArgumentBuilder.<S>literal("cobweb-export-assets").then(
                RequiredArgumentBuilder.<S, Identifier>argument("pack", IdentifierArgument.id()).executes(context -> {
                    S source = context.getSource();
                    PackReference.Logical pack = PackReference.logical(context.getArgument("pack", Identifier.class));
                    return export(PackQueries.client(), pack, clientThread, message -> success.accept(source, message), message -> failure.accept(source, message));
                })
        ));
    }

    /**
     * Returns 1 before the export has finished, so the command's result count is 1 whatever the
     * outcome. The user only learns the real result through the success or failure consumer.
     * Success shows just the final path segment of the export directory; failure shows the pack
     * id, and the throwable goes only to the log.
     */
    private static int export(PackQueries target, PackReference.Logical pack, Executor feedbackThread, Consumer<Component> success, Consumer<Component> failure) {
        PackExports.export(target, pack).whenComplete((directory, error) -> feedbackThread.execute(() -> {
            if (error == null) {
                success.accept(Component.translatable("commands.cobweb.export.success", directory.getFileName().toString()));
            } else {
                Constants.LOGGER.error("Unable to export {}", pack.id(), error);
                failure.accept(Component.translatable("commands.cobweb.export.failed", pack.id().toString()));
            }
        }));
        return 1;
    }

    /**
     * Admin permission level is enough anywhere. Without it, a player who owns the world on a
     * non-dedicated server may still export. A console source has no player, so it passes only
     * through the permission check.
     */
    private static boolean canExport(CommandSourceStack source) {
        ServerPlayer player = source.getPlayer();
        MinecraftServer server = source.getServer();
        return Commands.hasPermission(Commands.LEVEL_ADMINS).test(source)
                || player != null && !server.isDedicatedServer() && server.isSingleplayerOwner(new NameAndId(player.getGameProfile()));
    }
}
