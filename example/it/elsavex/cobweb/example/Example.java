/*
 * Runs the mod end to end in one process. It builds a Host over the working directory with an
 * "example" mod, then registers an item and a generated data pack as that mod would during
 * construction. Next it lets the host finish loading, load a world, read back the generated files
 * and run the export command. The order matters: registrations must exist before finishLoading
 * posts the registry and pack-finder events, and the world must be loaded before its resource
 * manager is read or a command runs. Any missing result becomes an exception, which main turns
 * into exit status 1.
 */
package it.elsavex.cobweb.example;

import com.google.gson.JsonObject;

import it.elsavex.cobweb.api.pack.DataPack;
import it.elsavex.cobweb.api.pack.generation.lifecycle.Phase;
import it.elsavex.cobweb.api.pack.generation.output.Outputs;
import it.elsavex.cobweb.api.pack.generation.output.ResourceLifetime;
import it.elsavex.cobweb.api.pack.query.PackActivation;
import it.elsavex.cobweb.api.registry.CobwebEntry;
import it.elsavex.cobweb.api.registry.CobwebRegistry;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.tags.TagEntry;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.DataPackConfig;

/**
 * Starts the mod on the stand-in the way NeoForge and the game would, with a small mod that uses
 * its API, and prints what the mod's code computed. Exits non-zero when a step fails.
 */
public final class Example {
    private Example() {
    }

    /**
     * Catches Error as well as Exception, so every failure, including the IllegalStateException
     * that Host.await throws on a timeout, prints its stack trace and ends with status 1.
     */
    public static void main(String[] args) throws Exception {
        try {
            run();
        } catch (Exception | Error failure) {
            failure.printStackTrace();
            System.exit(1);
        }
        System.exit(0);
    }

    private static void run() throws Exception {
        // As FML: the mod list, then the mod's entry points.
        Path root = Path.of("").toAbsolutePath();
        // The host lists cobweb first and this mod after it. The mod's bundled files come from
        // root/mods/example, which Host.mod creates if it is absent.
        Host host = new Host(root, Host.mod(root, "example", "1.0.0"));

        // As the example mod, during its construction.
        CobwebEntry<Item> ruby = CobwebRegistry.items("example").registerSimpleItem("ruby");
        // The callback runs in the pack's DATA_RESOURCES phase. It writes example:info.json, which
        // records the generating pack's id, and an item tag example:gems that holds example:ruby.
        // The loop below reads back exactly these two files.
        DataPack.registrar(Identifier.fromNamespaceAndPath("example", "generated")).activation(PackActivation.ALWAYS_ACTIVE).register()
                .onGenerate(Phase.DATA_RESOURCES, Outputs.raw(ResourceLifetime.RELOADABLE), (context, output) -> {
                    JsonObject info = new JsonObject();
                    info.addProperty("generated_by", context.pack().toString());
                    output.putJson(Identifier.fromNamespaceAndPath("example", "info.json"), info);
                    output.tags(Registries.ITEM).add(Identifier.fromNamespaceAndPath("example", "gems"), TagEntry.element(Identifier.fromNamespaceAndPath("example", "ruby")));
                });

        // As NeoForge and the game.
        host.finishLoading();
        // unwrapKey throws if the entry never got a registry key, and check throws on a null
        // value. Together they show that registration happened while finishLoading posted the
        // RegisterEvents.
        System.out.println("registered " + ruby.unwrapKey().orElseThrow().identifier() + " -> " + check(ruby.value()));
        // Empty enabled and disabled lists, with safe mode off, so the host's
        // configurePackRepository alone decides which available packs are selected and how they
        // are ordered.
        MinecraftServer server = host.loadWorld(new DataPackConfig(List.of(), List.of()), false);
        for (String file : List.of("info.json", "tags/item/gems.json")) {
            // A missing resource fails with the file's name, so a pack that did not generate one
            // of its outputs stops the run here.
            Resource resource = server.getResourceManager().getResource(Identifier.fromNamespaceAndPath("example", file)).orElseThrow(() -> new IllegalStateException("not generated: " + file));
            try (var input = resource.open()) {
                System.out.println("read example:" + file + " = " + new String(input.readAllBytes()));
            }
        }
        // Runs at permission level 4. Host.run returns only the first message the command sends,
        // and prefixes it with "! " when it is a failure; the next line checks for that prefix.
        String reply = host.run("cobweb export example:generated", 4);
        System.out.println("/cobweb export example:generated -> " + reply);
        if (reply.startsWith("!")) throw new IllegalStateException("export failed");
        // Files.walk throws if the export did not create cobweb/exports. Sorting the paths makes
        // the printed order independent of the file system's walk order.
        try (Stream<Path> files = Files.walk(Path.of("cobweb", "exports"))) {
            files.filter(Files::isRegularFile).sorted().forEach(file -> System.out.println("exported " + file));
        }
        server.stopServer();
    }

    /**
     * Turns an unbound (null) registry value into a failure with a clear message, instead of
     * printing "null".
     */
    private static Item check(Item item) {
        if (item == null) throw new IllegalStateException("item not bound");
        return item;
    }
}
