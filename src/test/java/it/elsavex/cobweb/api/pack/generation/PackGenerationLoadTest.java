/*
 * Tests generation callbacks on data and asset packs: which phase and stage a declaration resolves
 * to or why it is refused, the order callbacks run in on full loads and reloads, and the resources
 * they serve. It also covers after/before ordering between packs, cycle detection, outputs that
 * break their declaration, and a PackFile lease transfer. Callbacks built by record append
 * "name:loadKind/phase/stage" to the shared runs list, and onLoadCompleted listeners collect
 * PackLoadOutcome values in outcomes. Tests are ordered because the first one needs declarations
 * still open: host() finishes loading only on the first load, and each later test relies on that
 * load having happened.
 */
package it.elsavex.cobweb.api.pack.generation;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import it.elsavex.cobweb.api.pack.AssetPack;
import it.elsavex.cobweb.api.pack.DataPack;
import it.elsavex.cobweb.api.pack.ResourcePack;
import it.elsavex.cobweb.api.pack.generation.input.Input;
import it.elsavex.cobweb.api.pack.generation.input.Inputs;
import it.elsavex.cobweb.api.pack.generation.lifecycle.LoadKind;
import it.elsavex.cobweb.api.pack.generation.lifecycle.PackLoadOutcome;
import it.elsavex.cobweb.api.pack.generation.lifecycle.Phase;
import it.elsavex.cobweb.api.pack.generation.output.Output;
import it.elsavex.cobweb.api.pack.generation.output.Outputs;
import it.elsavex.cobweb.api.pack.generation.output.ResourceLifetime;
import it.elsavex.cobweb.api.pack.generation.output.SoundDefinition;
import it.elsavex.cobweb.api.pack.query.PackActivation;
import it.elsavex.cobweb.example.Host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.tags.TagEntry;
import net.minecraft.world.level.DataPackConfig;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

/** Generation callbacks run per phase and stage on the game's loads; declaration, output and order rules. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PackGenerationLoadTest {
    @TempDir
    static Path root;
    static Host host;
    /**
     * Set by host() once finishLoading has run; guarded by host()'s synchronized lock.
     */
    static boolean finished;
    /**
     * Copy-on-write because the transform callback appends from a CompletableFuture.runAsync
     * thread while the test reads the list.
     */
    static final List<String> runs = new CopyOnWriteArrayList<>();
    static final List<PackLoadOutcome> outcomes = new CopyOnWriteArrayList<>();
    /**
     * The bytes the sprite callback writes; the client test reads them back unchanged.
     */
    static final byte[] SPRITE = {(byte) 0x89, 'P', 'N', 'G'};
    static DataPack main, refused, cycleX, cycleY;
    static AssetPack art, refusedArt;
    /**
     * Maps each invalid pack to the message its load must contain; the insertion order matches the
     * invalid0 to invalid3 names.
     */
    static final Map<DataPack, String> invalid = new LinkedHashMap<>();

    static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("t", path);
    }

    static ResourcePack.Callback record(String name) {
        // For example, a prepare callback on a full load appends
        // "prepare:FULL_LOAD/DATA_RESOURCES/PREPARATION".
        return (context, output) -> runs.add(name + ":" + context.loadKind() + "/" + context.phase() + "/" + context.stage());
    }

    @BeforeAll
    static void declare() throws IOException {
        host = new Host(root);
        main = DataPack.registrar(id("main")).activation(PackActivation.ALWAYS_ACTIVE).onLoadCompleted(outcomes::add).register();
        main.onPrepare(Phase.DATA_RESOURCES, record("prepare"));
        main.onGenerate(Phase.DATA_RESOURCES, Outputs.raw(ResourceLifetime.RELOADABLE), (context, output) -> {
            record("generate").generate(context, output);
            JsonObject info = new JsonObject();
            info.addProperty("kind", context.loadKind().name());
            output.putJson(id("info.json"), info);
            output.tags(Registries.ITEM).add(id("gems"), TagEntry.element(id("ruby")));
            // A complete file submitted later discards the earlier addition.
            output.tags(Registries.ITEM).add(id("replaced"), TagEntry.element(id("lost")));
            output.tags(Registries.ITEM).put(id("replaced"), List.of(TagEntry.element(id("kept"))), false);
        });
        // Reads what the generation stage published, and adds to the tag generated there.
        main.onTransformAsync(Phase.DATA_RESOURCES, Outputs.of(Output.TAGS), (context, output) -> CompletableFuture.runAsync(() -> {
            runs.add("transform:" + context.loadKind() + "/" + context.phase() + "/" + context.stage());
            context.resources().get(id("info.json")).orElseThrow();
            output.tags(Registries.ITEM).add(id("gems"), TagEntry.element(id("sapphire")));
        }));
        // Declared by input rather than phase; static tags resolve it to STATIC_TAGS_READY,
        // generation stage.
        main.onStage(Inputs.of(Input.STATIC_TAGS), Outputs.of(Output.RECIPES), record("staticTags"));
        // Only a full load reaches STATIC_TAGS_READY, so this must never appear among reload runs.
        main.onTransform(Phase.STATIC_TAGS_READY, record("fullOnly"));
        // Complete recipes resolve to WORLD_CONTEXT_READY, transformation stage.
        main.onStage(Inputs.of(Input.COMPLETE_RECIPES), Outputs.of(Output.RECIPES), record("completeRecipes"));
        main.onGenerateAsync(Phase.RELOADABLE_REGISTRIES_READY, (context, output) -> {
            record("reloadable").generate(context, output);
            return CompletableFuture.completedFuture(null);
        });

        art = AssetPack.registrar(id("art")).activation(PackActivation.ALWAYS_ACTIVE).onLoadCompleted(outcomes::add).register();
        art.onGenerate(Phase.CLIENT_RESOURCES, (context, output) -> {
            JsonObject animation = new JsonObject();
            animation.add("animation", new JsonObject());
            // block/gem is served as textures/block/gem.png, with the animation object as its
            // .mcmeta companion.
            output.putSprite(id("block/gem"), stream -> stream.write(SPRITE), animation);
            output.putSoundDefinition(id("gem.ding"), new SoundDefinition(List.of(SoundDefinition.Entry.file(id("ding"))), false, null));
        });
        // A keyed member joins the sounds.json generated in the earlier stage.
        art.onTransform(Phase.CLIENT_RESOURCES, (context, output) -> output.putSoundDefinition(id("gem.chime"), new SoundDefinition(List.of(SoundDefinition.Entry.file(id("chime"))), false, "chime")));

        // Declared against their run order: c after b, a before b.
        chain(DataPack.registrar(id("c")).after(id("b")), "b");
        chain(DataPack.registrar(id("b")), "a");
        chain(DataPack.registrar(id("a")).before(id("b")), null);

        // x after y and y after x form a cycle; only x reports outcomes, so the test looks for x's
        // failed outcome.
        cycleX = DataPack.registrar(id("x")).after(id("y")).onLoadCompleted(outcomes::add).register();
        cycleY = DataPack.registrar(id("y")).after(id("x")).register();
        cycleX.onPrepare(Phase.DATA_RESOURCES, record("x"));
        cycleY.onPrepare(Phase.DATA_RESOURCES, record("y"));

        // invalid0: a custom data path under UNSPECIFIED outputs has no lifetime.
        invalid(Phase.DATA_RESOURCES, Outputs.UNSPECIFIED, "Custom data output needs an explicit lifetime: t:custom/x.json",
                output -> output.putJson(id("custom/x.json"), new JsonObject()));
        // invalid1: tags written in WORLD_CONTEXT_READY are too late.
        invalid(Phase.WORLD_CONTEXT_READY, Outputs.raw(ResourceLifetime.RELOADABLE), "t:tags/item/late.json must be generated by DATA_RESOURCES with lifetime RELOADABLE",
                output -> output.tags(Registries.ITEM).add(id("late"), TagEntry.element(id("ruby"))));
        // invalid2: declares loot tables but writes a recipe.
        invalid(Phase.DATA_RESOURCES, Outputs.of(Output.LOOT_TABLES), "Callback did not declare registry output minecraft:recipe",
                output -> output.putJson(id("recipe/x.json"), new JsonObject()));
        // invalid3: writes into the undeclared namespace other.
        invalid(Phase.DATA_RESOURCES, Outputs.raw(ResourceLifetime.RELOADABLE), "Undeclared resource namespace in mod/t:datapack/invalid3: other:x.json",
                output -> output.putJson(Identifier.fromNamespaceAndPath("other", "x.json"), new JsonObject()));

        // Never loaded; they exist so the first test can try refused declarations on a data pack
        // and an asset pack.
        refused = DataPack.registrar(id("refused")).register();
        refusedArt = AssetPack.registrar(id("refused_art")).register();
    }

    /** Writes chain/<name>.json as its predecessor's text plus its own name; the predecessor's file must be visible. */
    private static void chain(DataPack.Registrar registrar, String predecessor) {
        // The name is the identifier path, e.g. "b" for t:b.
        DataPack pack = registrar.activation(PackActivation.ALWAYS_ACTIVE).register();
        String name = pack.identifier().getPath();
        pack.onGenerate(Phase.DATA_RESOURCES, Outputs.raw(ResourceLifetime.RELOADABLE), (context, output) -> {
            String before = "";
            // a has no predecessor and writes "a"; b reads it and writes "ab"; c writes "abc".
            if (predecessor != null)
                try (InputStream input = context.resources().get(id("chain/" + predecessor + ".json")).orElseThrow(() -> new IllegalStateException(name + " ran before " + predecessor)).open()) {
                    before = new String(input.readAllBytes(), StandardCharsets.UTF_8);
                }
            output.putText(id("chain/" + name + ".json"), before + name);
        });
    }

    private static void invalid(Phase phase, Outputs outputs, String message, Consumer<GenerationOutput> write) {
        // Not always active, so each invalid pack loads only when a test enables it by itself.
        DataPack pack = DataPack.registrar(id("invalid" + invalid.size())).onLoadCompleted(outcomes::add).register();
        pack.onGenerate(phase, outputs, (context, output) -> write.accept(output));
        invalid.put(pack, message);
    }

    /**
     * Lazy and synchronized, so finishLoading runs exactly once and only at the first load, which
     * leaves declarations open for the first test.
     */
    static synchronized Host host() {
        if (!finished) {
            host.finishLoading();
            finished = true;
        }
        return host;
    }

    /**
     * Puts each given pack's packId in the enabled list; always-active packs load as well.
     */
    static MinecraftServer load(DataPack... enabled) {
        List<String> ids = new ArrayList<>();
        for (DataPack pack : enabled)
            ids.add(pack.packId());
        return host().loadWorld(new DataPackConfig(ids, List.of()), false);
    }

    static String read(ResourceManager resources, Identifier id) throws IOException {
        try (InputStream input = resources.getResource(id).orElseThrow(() -> new AssertionError("missing " + id)).open()) {
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Every message of the failure's cause chain. */
    static String failure(Executable executable) {
        StringBuilder messages = new StringBuilder();
        // Accepts any Throwable and walks getCause to the end, so a message from a nested cause
        // can be matched.
        for (Throwable failure = assertThrows(Throwable.class, executable); failure != null; failure = failure.getCause())
            messages.append(failure.getMessage()).append('\n');
        return messages.toString();
    }

    @Test
    @Order(1)
    void declarationsPickOneCompatiblePhaseOrAreRefused() {
        ResourcePack.Callback none = (context, output) -> {
        };
        // Map.of has no order, so each refusal is checked on its own and none depends on another.
        Map<String, Executable> refusals = Map.of(
                "Completed ordinary sources require the transformation stage", () -> refused.onGenerate(Inputs.of(Input.COMPLETE_RECIPES), Outputs.of(Output.RECIPES), none),
                "Generic output requires an explicit phase", () -> refused.onGenerate(Inputs.NONE, Outputs.raw(ResourceLifetime.RELOADABLE), none),
                "One callback cannot mix full-load and reloadable output", () -> refused.onGenerate(Phase.DATA_RESOURCES, Outputs.of(Output.RECIPES, Output.ENCHANTMENTS), none),
                "No compatible FULL_LOAD phase", () -> refused.onGenerate(Phase.WORLD_CONTEXT_READY, Outputs.of(Output.TAGS), none),
                "No compatible FULL_LOAD phase for t:refused with", () -> refused.onGenerate(Inputs.of(Input.WORLD_CONTEXT), Outputs.of(Output.TAGS), none),
                "Client assets must be available on reloads", () -> refusedArt.onGenerate(Phase.STATIC_TAGS_READY, none),
                "No compatible FULL_LOAD phase for t:refused_art", () -> refusedArt.onGenerate(Phase.DATA_RESOURCES, none));
        // startsWith lets a message go on with details after the checked prefix.
        refusals.forEach((message, registration) -> assertTrue(assertThrows(IllegalArgumentException.class, registration).getMessage().startsWith(message), message));
    }

    @Test
    @Order(2)
    void loadsRunCallbacksPerPhaseAndStageAndServeTheirOutput() throws IOException {
        MinecraftServer server = load();
        // Within a phase the stages run preparation, generation, transformation, and the phases
        // run in the listed order; refused, cycle and invalid packs are not enabled, so none of
        // their callbacks appear.
        assertEquals(List.of(
                "prepare:FULL_LOAD/DATA_RESOURCES/PREPARATION",
                "generate:FULL_LOAD/DATA_RESOURCES/GENERATION",
                "transform:FULL_LOAD/DATA_RESOURCES/TRANSFORMATION",
                "staticTags:FULL_LOAD/STATIC_TAGS_READY/GENERATION",
                "fullOnly:FULL_LOAD/STATIC_TAGS_READY/TRANSFORMATION",
                "completeRecipes:FULL_LOAD/WORLD_CONTEXT_READY/TRANSFORMATION",
                "reloadable:FULL_LOAD/RELOADABLE_REGISTRIES_READY/GENERATION"), runs);
        assertEquals("{\"kind\":\"FULL_LOAD\"}", read(server.getResourceManager(), id("info.json")));
        String gems = read(server.getResourceManager(), id("tags/item/gems.json"));
        // ruby, from generation, comes before sapphire, added in transformation.
        assertTrue(gems.indexOf("t:ruby") >= 0 && gems.indexOf("t:ruby") < gems.indexOf("t:sapphire"), gems);
        String replaced = read(server.getResourceManager(), id("tags/item/replaced.json"));
        assertTrue(replaced.contains("t:kept") && !replaced.contains("t:lost"), replaced);
        // A null failure marks a successful load of main's server data.
        assertTrue(outcomes.contains(new PackLoadOutcome(id("main"), PackType.SERVER_DATA, LoadKind.FULL_LOAD, null)), outcomes::toString);

        // /reload runs the reloadable callbacks again, never the full-load-only one.
        runs.clear();
        host.reload();
        assertEquals(List.of(
                "prepare:RELOAD/DATA_RESOURCES/PREPARATION",
                "generate:RELOAD/DATA_RESOURCES/GENERATION",
                "transform:RELOAD/DATA_RESOURCES/TRANSFORMATION"), runs.subList(0, 3));
        assertTrue(runs.stream().noneMatch(run -> run.startsWith("fullOnly")), runs::toString);
        // The same server's resource manager now serves the reload's output.
        assertEquals("{\"kind\":\"RELOAD\"}", read(server.getResourceManager(), id("info.json")));
        assertTrue(outcomes.contains(new PackLoadOutcome(id("main"), PackType.SERVER_DATA, LoadKind.RELOAD, null)), outcomes::toString);

        // Client: a sprite with its .mcmeta companion, and sounds.json members merged across stages.
        host.reloadClient(LoadKind.RELOAD);
        try (InputStream sprite = host.clientResources.getResource(id("textures/block/gem.png")).orElseThrow().open()) {
            assertArrayEquals(SPRITE, sprite.readAllBytes());
        }
        assertEquals("{\"animation\":{}}", read(host.clientResources, id("textures/block/gem.png.mcmeta")).replaceAll("\\s", ""));
        String sounds = read(host.clientResources, id("sounds.json"));
        // The generated member and the one from the transformation stage are both in the one
        // sounds.json.
        assertTrue(sounds.contains("\"gem.ding\"") && sounds.contains("\"gem.chime\""), sounds);
        assertTrue(outcomes.contains(new PackLoadOutcome(id("art"), PackType.CLIENT_RESOURCES, LoadKind.RELOAD, null)), outcomes::toString);

        // Declarations are closed once a load opened.
        assertThrows(IllegalStateException.class, () -> main.onPrepare(Phase.DATA_RESOURCES, record("late")));
    }

    @Test
    @Order(3)
    void packsRunInAfterBeforeOrderAndCyclesFailTheLoad() throws IOException {
        // The text "abc" shows the packs ran a, b, c, although they were declared c, b, a.
        assertEquals("abc", read(load().getResourceManager(), id("chain/c.json")));

        // Cleared so only outcomes from the cyclic load are examined.
        outcomes.clear();
        String cycle = failure(() -> load(cycleX, cycleY));
        assertTrue(cycle.contains("Cyclic pack generation order"), cycle);
        assertTrue(outcomes.stream().anyMatch(outcome -> outcome.pack().equals(id("x")) && !outcome.successful()), outcomes::toString);
        // The cycle is found before any callback of either pack runs.
        assertTrue(runs.stream().noneMatch(run -> run.startsWith("x:") || run.startsWith("y:")), runs::toString);
    }

    @Test
    @Order(4)
    void outputsOutsideTheirDeclarationFailTheLoad() {
        // Each invalid pack is loaded alone, so each failure and its outcome belong to that pack.
        invalid.forEach((pack, message) -> {
            outcomes.clear();
            String failure = failure(() -> load(pack));
            assertTrue(failure.contains(message), failure);
            assertTrue(outcomes.stream().anyMatch(outcome -> outcome.pack().equals(pack.identifier()) && outcome.failure() != null), outcomes::toString);
        });
    }

    @Test
    @Order(5)
    void aTransferToAnOwnerOfTheSameFileReleasesTheMovedLease() throws IOException {
        // The target adopts the file first; retain adds a second lease that the source adopts. The
        // source then transfers into the target, which already holds the file. After the target
        // closes, opening the file throws IOException, so no lease outlives the two owners.
        PackFile file = PackFile.write(stream -> stream.write(1));
        PackFileOwner source = new PackFileOwner(), target = new PackFileOwner();
        target.adopt(file);
        file.retain();
        source.adopt(file);
        source.transferTo(target);
        target.close();
        assertThrows(IOException.class, file::open);
    }
}
