/*
 * Checks that callbacks marked with cache() are skipped on later world loads when their inputs are
 * unchanged, while the output they recorded is still served. Setup declares four cached callbacks
 * on one always-active pack and wraps each with counted, so the shared runs map tallies how often
 * each body executes. Tests take a snapshot with runs() before a load and compare afterwards with
 * delta. The only inputs tests change are the file in the world's src folder pack and the static
 * version string. Every declaration, cache() included, must come before host.finishLoading.
 */
package it.elsavex.cobweb.api.pack.generation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.elsavex.cobweb.api.pack.DataPack;
import it.elsavex.cobweb.api.pack.ResourcePack;
import it.elsavex.cobweb.api.pack.generation.input.CapturedInput;
import it.elsavex.cobweb.api.pack.generation.input.Inputs;
import it.elsavex.cobweb.api.pack.generation.lifecycle.Phase;
import it.elsavex.cobweb.api.pack.generation.output.Outputs;
import it.elsavex.cobweb.api.pack.generation.output.ResourceLifetime;
import it.elsavex.cobweb.api.pack.query.PackActivation;
import it.elsavex.cobweb.example.Host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.DataPackConfig;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Cached callbacks reuse their recorded contributions while their inputs are unchanged. */
class CallbackCacheTest {
    /**
     * Static, so the world folder and the on-disk cache under it last across every test in the
     * class.
     */
    @TempDir
    static Path root;
    static Host host;
    /**
     * A concurrent map, so merge counts atomically even if callbacks run on threads other than the
     * test's.
     */
    static final Map<String, Integer> runs = new ConcurrentHashMap<>();
    /**
     * The captured input's supplier reads this value, and a test switches it from v1 to v2 to
     * change the fingerprint.
     */
    static volatile String version = "v1";
    static DataPack cached, duplicate;
    /**
     * Kept so a test can call cache() again after declarations have closed.
     */
    static CallbackRegistration keyed;

    static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("t", path);
    }

    /** Counts its runs and writes out/<name>.json from the text it computes. */
    static ResourcePack.Callback counted(String name, ResourcePack.Callback body) {
        // The run is counted before the body runs, so a body that throws still counts as a run.
        return (context, output) -> {
            runs.merge(name, 1, Integer::sum);
            body.generate(context, output);
        };
    }

    @BeforeAll
    static void declare() throws IOException {
        host = new Host(root);
        // Writes the source pack before any load, so the keyed callback finds t:input.json when
        // the world first loads.
        input("one");
        CapturedInput<String> captured = CapturedInput.of(() -> version);
        cached = DataPack.registrar(id("cached")).activation(PackActivation.ALWAYS_ACTIVE).register();
        // Persistent: a keyed callback that reads a file of another pack and its metadata.
        keyed = cached.onGenerate(Phase.DATA_RESOURCES, Outputs.raw(ResourceLifetime.RELOADABLE), counted("keyed", (context, output) -> {
            var file = context.resources().get(id("input.json")).orElseThrow();
            file.metadataJson();
            try (InputStream input = file.open()) {
                output.putBytes(id("out/keyed.json"), input.readAllBytes());
            }
        })).cache("keyed");
        // Persistent, with a fingerprint of its captured input.
        cached.onGenerate(Phase.DATA_RESOURCES, Inputs.of(captured), Outputs.raw(ResourceLifetime.RELOADABLE), counted("versioned",
                (context, output) -> output.putText(id("out/versioned.json"), context.value(captured)))).cache("versioned", values -> values.value(captured));
        // Session: kept in memory, no key.
        cached.onGenerate(Phase.DATA_RESOURCES, Outputs.raw(ResourceLifetime.RELOADABLE), counted("session",
                (context, output) -> output.putText(id("out/session.json"), "session"))).cache();
        // A captured input without a fingerprint cannot be verified, so it is never reused.
        cached.onGenerate(Phase.DATA_RESOURCES, Inputs.of(captured), Outputs.raw(ResourceLifetime.RELOADABLE), counted("unverified",
                (context, output) -> output.putText(id("out/unverified.json"), context.value(captured)))).cache();

        // Not always active, so it loads only when a test enables it by packId; its two callbacks
        // are then both keyed "same".
        duplicate = DataPack.registrar(id("duplicate")).register();
        duplicate.onPrepare(Phase.DATA_RESOURCES, (context, output) -> {
        }).cache("same");
        duplicate.onGenerate(Phase.DATA_RESOURCES, (context, output) -> {
        }).cache("same");
        // Closes declarations; any later cache() call throws.
        host.finishLoading();
    }

    /** The input other callbacks read, with a .mcmeta beside it, in the world's folder pack "src". */
    static void input(String text) throws IOException {
        // A folder under world/datapacks, so the world loads it as a plain data pack beside the
        // generated ones.
        Path pack = root.resolve("world/datapacks/src");
        Files.createDirectories(pack.resolve("data/t"));
        Files.writeString(pack.resolve("pack.mcmeta"), "{\"pack\": {\"description\": \"src\", \"pack_format\": 1}}");
        Files.writeString(pack.resolve("data/t/input.json"), text);
        Files.writeString(pack.resolve("data/t/input.json.mcmeta"), "{\"note\": 1}");
    }

    static ResourceManager load() {
        // No packs are enabled explicitly, so only always-active packs and the world's folder
        // packs load.
        return host.loadWorld(new DataPackConfig(List.of(), List.of()), false).getResourceManager();
    }

    static String read(ResourceManager resources, String path) throws IOException {
        try (InputStream input = resources.getResource(id(path)).orElseThrow().open()) {
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static Map<String, Integer> runs() {
        // An immutable copy, so later merges into runs leave the baseline unchanged.
        return Map.copyOf(runs);
    }

    /**
     * Missing names count as zero: if before has keyed=2 and runs has keyed=2, the result is 0,
     * meaning no run during the load.
     */
    static int delta(Map<String, Integer> before, String name) {
        return runs.getOrDefault(name, 0) - before.getOrDefault(name, 0);
    }

    @Test
    void unchangedInputsReuseTheRecordedContributions() throws IOException {
        // A first load brings every cache up to date with the current inputs, so these asserts
        // hold whichever test ran before.
        load();
        Map<String, Integer> before = runs();
        ResourceManager resources = load();
        assertEquals(0, delta(before, "keyed"));
        assertEquals(0, delta(before, "versioned"));
        assertEquals(0, delta(before, "session"));
        // Its captured input has no fingerprint, so the body runs on every load.
        assertEquals(1, delta(before, "unverified"));
        // The reused contributions are served as if the callbacks had run.
        assertEquals(Files.readString(root.resolve("world/datapacks/src/data/t/input.json")), read(resources, "out/keyed.json"));
        assertEquals(version, read(resources, "out/versioned.json"));
        assertEquals("session", read(resources, "out/session.json"));
        // Keyed callbacks are kept on disk under the world; session entries are not.
        try (Stream<Path> entries = Files.list(DynamicPackLoads.worldCache(host.world))) {
            assertEquals(2, entries.filter(entry -> entry.toString().endsWith(".json")).count());
        }
    }

    @Test
    void changedInputOrFingerprintRunsTheCallbackAgain() throws IOException {
        load();
        Map<String, Integer> before = runs();
        // Changing the file between two loads changes only the keyed callback's input.
        input("two");
        ResourceManager resources = load();
        assertEquals(1, delta(before, "keyed"));
        // The version is unchanged here, so versioned is reused.
        assertEquals(0, delta(before, "versioned"));
        assertEquals("two", read(resources, "out/keyed.json"));

        before = runs();
        // Only the fingerprint changes this time, so keyed is reused and versioned runs.
        version = "v2";
        resources = load();
        assertEquals(1, delta(before, "versioned"));
        assertEquals(0, delta(before, "keyed"));
        assertEquals("v2", read(resources, "out/versioned.json"));
    }

    @Test
    void duplicateKeysAndLateCacheDeclarationsAreRefused() {
        // The duplicate key is detected only when the pack is enabled and loaded, not when it is
        // declared.
        Throwable failure = assertThrows(IllegalStateException.class, () -> host.loadWorld(new DataPackConfig(List.of(duplicate.packId()), List.of()), false));
        assertTrue(failure.getMessage().contains("Duplicate callback cache key in mod/t:datapack/duplicate: same"), failure.getMessage());
        assertEquals("Pack callback declarations have closed", assertThrows(IllegalStateException.class, () -> keyed.cache()).getMessage());
    }
}
