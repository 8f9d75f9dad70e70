/*
 * Starts one shared host whose mod registers a data pack and an asset pack, each generating one
 * text file, then loads a world and runs a full client reload so both packs are applied. It then
 * drives the server export command and the client asset export command and reads the folders they
 * write. Replies are captured through a CompletableFuture that the command source's success
 * callback completes with the message text and its failure callback completes with "! " and the
 * message. The permission test runs the same server export as different players and levels, on the
 * integrated server and on a dedicated one.
 */
package it.elsavex.cobweb.api.pack.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import it.elsavex.cobweb.api.pack.AssetPack;
import it.elsavex.cobweb.api.pack.DataPack;
import it.elsavex.cobweb.api.pack.generation.lifecycle.LoadKind;
import it.elsavex.cobweb.api.pack.generation.lifecycle.Phase;
import it.elsavex.cobweb.api.pack.generation.output.Outputs;
import it.elsavex.cobweb.api.pack.generation.output.ResourceLifetime;
import it.elsavex.cobweb.api.pack.query.PackActivation;
import it.elsavex.cobweb.example.Host;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.dedicated.DedicatedServerProperties;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.server.packs.resources.CloseableResourceManager;
import net.minecraft.world.level.DataPackConfig;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /cobweb export and /cobweb-export-assets, their permission rule and the failure reply. */
class PackExportCommandTest {
    /**
     * Static so that one temporary folder serves the whole class, matching the single host built
     * in start.
     */
    @TempDir
    static Path root;
    static Host host;
    static MinecraftServer server;

    @BeforeAll
    static void start() throws Exception {
        host = new Host(root, Host.mod(root, "t3", "1.0.0"));
        // ALWAYS_ACTIVE lets the pack be applied even though the world is loaded with empty
        // enabled and disabled pack lists.
        DataPack.registrar(Identifier.fromNamespaceAndPath("t3", "generated")).activation(PackActivation.ALWAYS_ACTIVE).register()
                .onGenerate(Phase.DATA_RESOURCES, Outputs.raw(ResourceLifetime.RELOADABLE),
                        (context, output) -> output.putText(Identifier.fromNamespaceAndPath("t3", "info.txt"), "server"));
        AssetPack.registrar(Identifier.fromNamespaceAndPath("t3", "art")).activation(PackActivation.ALWAYS_ACTIVE).register()
                .onGenerate(Phase.CLIENT_RESOURCES, Outputs.raw(ResourceLifetime.RELOADABLE),
                        (context, output) -> output.putText(Identifier.fromNamespaceAndPath("t3", "info.txt"), "client"));
        // Both packs are registered before finishLoading; the world load and the FULL_LOAD client
        // reload afterwards are what apply them.
        host.finishLoading();
        server = host.loadWorld(new DataPackConfig(List.of(), List.of()), false);
        host.reloadClient(LoadKind.FULL_LOAD);
    }

    @AfterAll
    static void stop() {
        // The server is shared by every test, so it is stopped once after all of them.
        server.stopServer();
    }

    @Test
    void serverExportWritesTheAppliedPackAndNamesTheFolder() throws Exception {
        // Level 4 is used so that the permission check passes and only the export itself is
        // tested.
        String reply = host.run("cobweb export t3:generated", 4);
        // The reply is the component's toString; the exported folder's name follows "[pack-" and
        // is extracted by exported.
        assertTrue(reply.startsWith("translation{commands.cobweb.export.success, [pack-"), reply);
        Path folder = exported(reply);
        assertEquals("server", Files.readString(folder.resolve("data/t3/info.txt")));

        // An unknown id fails with the id echoed as the only argument of the failure message.
        assertEquals("! translation{commands.cobweb.export.failed, [t3:missing]}", host.run("cobweb export t3:missing", 4));
        // An asset pack is not among the server's applied packs.
        assertEquals("! translation{commands.cobweb.export.failed, [t3:art]}", host.run("cobweb export t3:art", 4));
    }

    @Test
    void clientExportWritesTheAppliedAssetPack() throws Exception {
        String reply = runClient("cobweb-export-assets t3:art");
        assertTrue(reply.startsWith("translation{commands.cobweb.export.success, [pack-"), reply);
        assertEquals("client", Files.readString(exported(reply).resolve("assets/t3/info.txt")));
        // The data pack is not among the client's applied asset packs, so the client command
        // refuses it.
        assertEquals("! translation{commands.cobweb.export.failed, [t3:generated]}", runClient("cobweb-export-assets t3:generated"));
    }

    @Test
    void onlyAdminsAndTheIntegratedServerOwnerMayExport() throws Exception {
        GameProfile owner = new GameProfile(UUID.randomUUID(), "owner");
        // Making this profile the singleplayer owner lets a ServerPlayer with the same profile
        // export at level 0.
        server.setSingleplayerProfile(owner);
        ServerPlayer player = new ServerPlayer(owner);
        ServerPlayer guest = new ServerPlayer(new GameProfile(UUID.randomUUID(), "guest"));

        assertTrue(run(server, null, Commands.LEVEL_ADMINS).startsWith("translation{commands.cobweb.export.success"), "admin level");
        assertTrue(run(server, player, 0).startsWith("translation{commands.cobweb.export.success"), "integrated owner");
        // Level 2 is refused for both a non-owner player and the console, so it lies below what
        // export requires.
        assertTrue(run(server, guest, 2).startsWith("! "), "other player");
        assertTrue(run(server, null, 2).startsWith("! "), "console below admin level");

        // Built on the same data, world and resource manager as the integrated server. The owner
        // is set here too, to show it grants nothing on a dedicated server.
        DedicatedServer dedicated = new DedicatedServer(host.data, host.world, (CloseableResourceManager) server.getResourceManager(), new DedicatedServerProperties(new Properties()));
        dedicated.setSingleplayerProfile(owner);
        assertTrue(run(dedicated, player, 0).startsWith("! "), "dedicated server has no owner");
        assertTrue(run(dedicated, null, Commands.LEVEL_ADMINS).startsWith("translation{commands.cobweb.export.success"), "admin on a dedicated server");
    }

    /**
     * Always runs "cobweb export t3:generated" against the given server. Whichever callback fires
     * first completes the future, and Host.await blocks until it does.
     */
    private static String run(MinecraftServer target, ServerPlayer player, int level) {
        CompletableFuture<String> reply = new CompletableFuture<>();
        host.commands.performPrefixedCommand(new CommandSourceStack(target, player, new PermissionSet(level),
                message -> reply.complete(message.toString()), message -> reply.complete("! " + message)), "cobweb export t3:generated");
        return Host.await(reply);
    }

    private static String runClient(String command) throws CommandSyntaxException {
        CompletableFuture<String> reply = new CompletableFuture<>();
        // No server and no player, at level 0, for a client-side source.
        host.clientCommands.execute(command, new CommandSourceStack(null, null, new PermissionSet(0),
                message -> reply.complete(message.toString()), message -> reply.complete("! " + message)));
        return Host.await(reply);
    }

    private static Path exported(String reply) {
        // Takes the text from just after "[" up to the first "]". For example, "…[pack-x1]}" gives
        // "pack-x1".
        String name = reply.substring(reply.indexOf("[pack-") + 1, reply.indexOf("]"));
        // A relative path, so the folder is looked up under the working directory rather than the
        // temporary root.
        Path folder = Path.of("cobweb", "exports", name);
        assertTrue(Files.isDirectory(folder), folder.toAbsolutePath().toString());
        return folder;
    }
}
