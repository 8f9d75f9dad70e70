/*
 * Tests cobweb/rules.json, a rule file that plain folder packs carry, listing copy, patch_json,
 * write and texture operations, each with a source and a destination resource. Setup declares one
 * generated pack and finishes loading, and only then writes a data folder pack with a logical id
 * and an asset folder pack to disk; both are picked up when a world or the client reloads. One
 * test checks the rules' results on server and client loads. Another parses bad rule files
 * directly with FilePackRules.read and checks the IllegalArgumentException text. A third shows
 * rules that parse but cannot apply, which make the whole load throw IllegalStateException.
 */
package it.elsavex.cobweb.api.pack.generation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.NativeImage;

import it.elsavex.cobweb.api.pack.DataPack;
import it.elsavex.cobweb.api.pack.generation.lifecycle.LoadKind;
import it.elsavex.cobweb.api.pack.generation.lifecycle.Phase;
import it.elsavex.cobweb.api.pack.generation.output.Output;
import it.elsavex.cobweb.api.pack.generation.output.Outputs;
import it.elsavex.cobweb.api.pack.query.PackActivation;
import it.elsavex.cobweb.example.Host;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.imageio.ImageIO;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.tags.TagEntry;
import net.minecraft.world.level.DataPackConfig;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The cobweb/rules.json file in plain folder packs, applied at load; parsing and each operation's failures. */
class FilePackRulesTest {
    /**
     * Shared by all tests: the world and resourcepacks folders written in setup stay in place for
     * each test.
     */
    @TempDir
    static Path root;
    static Host host;

    static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("t", path);
    }

    @BeforeAll
    static void declare() throws IOException {
        host = new Host(root);
        // Generates a tag in the same phase and stage as the file rules, which see it only when ordered after this pack.
        DataPack.registrar(id("gen")).activation(PackActivation.ALWAYS_ACTIVE).register()
                .onTransform(Phase.DATA_RESOURCES, Outputs.of(Output.TAGS), (context, output) -> output.tags(Registries.ITEM).add(id("generated"), TagEntry.element(id("ruby"))));
        // The folder packs are written after declarations close, since they come from disk on each
        // load rather than from declarations.
        host.finishLoading();

        // The "after": ["t:gen"] entry orders this pack after the generated one, so its copy of
        // t:generated sees t:ruby. The patch turns {"count":1,"extra":true} into {"count":2}. The
        // conditional write is skipped because base.json exists, and the copy from a missing
        // none.json is skipped through on_missing.
        Path data = pack(root.resolve("world/datapacks/rules"), "t:rules", """
                {"format": 1, "data": {"after": ["t:gen"], "rules": [
                  {"op": "copy", "from": "t:tags/item/base.json", "to": "t:tags/item/copy.json"},
                  {"op": "copy", "from": "t:tags/item/generated.json", "to": "t:tags/item/generated_copy.json"},
                  {"op": "patch_json", "from": "t:recipe/base.json", "to": "t:recipe/patched.json", "edits": [
                    {"op": "replace", "path": "/count", "value": 2}, {"op": "remove", "path": "/extra"}]},
                  {"op": "write", "to": "t:function/hello.mcfunction", "text": "say hi"},
                  {"op": "write", "to": "t:tags/item/base.json", "json": {"values": []}, "if_destination": "absent"},
                  {"op": "copy", "from": "t:tags/item/none.json", "to": "t:tags/item/none_copy.json", "on_missing": "skip"}]}}""");
        write(data.resolve("data/t/tags/item/base.json"), "{\"values\":[\"t:a\"]}");
        write(data.resolve("data/t/recipe/base.json"), "{\"count\":1,\"extra\":true}");

        // No logical id is given, so only the pack.mcmeta description is written. It recolours the
        // grey base with the red palette, overlays blue on it, and copies base.png with its
        // .mcmeta.
        Path assets = pack(root.resolve("resourcepacks/art"), null, """
                {"format": 1, "assets": {"rules": [
                  {"op": "recolor_texture", "from": "t:textures/block/base.png", "palette_from": "t:textures/block/palette.png", "to": "t:textures/block/recolored.png"},
                  {"op": "overlay_texture", "from": "t:textures/block/base.png", "overlay": "t:textures/block/top.png", "to": "t:textures/block/overlaid.png"},
                  {"op": "copy", "from": "t:textures/block/base.png", "to": "t:textures/block/anim.png", "with_metadata": true}]}}""");
        // Each texture is a single opaque pixel, so every result can be checked by reading one
        // pixel.
        png(assets.resolve("assets/t/textures/block/base.png"), 0xFF808080);
        write(assets.resolve("assets/t/textures/block/base.png.mcmeta"), "{\"animation\":{\"frametime\":2}}");
        png(assets.resolve("assets/t/textures/block/palette.png"), 0xFFFF0000);
        png(assets.resolve("assets/t/textures/block/top.png"), 0xFF0000FF);
    }

    /** A folder pack with pack.mcmeta (and a logical id when given) and cobweb/rules.json. */
    static Path pack(Path folder, String logicalId, String rules) throws IOException {
        // With a null logicalId the cobweb object is left out; "t:rules" adds , "cobweb": {"id":
        // "t:rules"} inside the root object.
        write(folder.resolve("pack.mcmeta"), "{\"pack\": {\"description\": \"rules\", \"pack_format\": 1}" + (logicalId == null ? "" : ", \"cobweb\": {\"id\": \"" + logicalId + "\"}") + "}");
        write(folder.resolve("cobweb/rules.json"), rules);
        return folder;
    }

    static void write(Path file, String text) throws IOException {
        Files.createDirectories(file.getParent());
        // writeString replaces any existing file, which lets one folder receive new rules again
        // and again.
        Files.writeString(file, text);
    }

    static void png(Path file, int argb) throws IOException {
        // TYPE_INT_ARGB keeps the alpha byte, so the 0xFF in each colour makes an opaque pixel.
        BufferedImage image = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, argb);
        Files.createDirectories(file.getParent());
        ImageIO.write(image, "png", file.toFile());
    }

    static Optional<String> read(ResourceManager resources, Identifier id) throws IOException {
        var resource = resources.getResource(id);
        // An absent resource gives Optional.empty() instead of throwing, so tests can assert that
        // a rule produced nothing.
        if (resource.isEmpty()) return Optional.empty();
        try (InputStream input = resource.get().open()) {
            return Optional.of(new String(input.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    static int pixel(Identifier id) throws IOException {
        // Reads through the client resource manager, so only textures from an active asset pack
        // are found.
        try (InputStream input = host.clientResources.getResource(id).orElseThrow().open(); NativeImage image = NativeImage.read(input)) {
            return image.getPixel(0, 0);
        }
    }

    static MinecraftServer load() {
        return host.loadWorld(new DataPackConfig(List.of(), List.of()), false);
    }

    @Test
    void folderPackRulesAreAppliedOnServerAndClientLoads() throws IOException {
        ResourceManager resources = load().getResourceManager();
        // An exact string match: the copy keeps the source bytes.
        assertEquals(Optional.of("{\"values\":[\"t:a\"]}"), read(resources, id("tags/item/copy.json")));
        // The copy contains t:ruby only because this pack's rules run after t:gen's transform.
        assertTrue(read(resources, id("tags/item/generated_copy.json")).orElseThrow().contains("t:ruby"));
        // Whitespace is stripped because the patched JSON is serialised again, and its layout is
        // not fixed.
        assertEquals(Optional.of("{\"count\":2}"), read(resources, id("recipe/patched.json")).map(json -> json.replaceAll("\\s", "")));
        assertEquals(Optional.of("say hi"), read(resources, id("function/hello.mcfunction")));
        // if_destination "absent" skipped the write over the present file; on_missing "skip" wrote nothing.
        assertEquals(Optional.of("{\"values\":[\"t:a\"]}"), read(resources, id("tags/item/base.json")));
        assertEquals(Optional.empty(), read(resources, id("tags/item/none_copy.json")));

        // Rescans the resourcepacks folder so file/art is known before it is added to the
        // selection and the client reloads.
        host.assets.reload();
        List<String> selected = new ArrayList<>(host.assets.getSelectedIds());
        selected.add("file/art");
        host.assets.setSelected(selected);
        host.reloadClient(LoadKind.RELOAD);
        // The grey source recoloured with the red palette comes out 0xFFFF0000.
        assertEquals(0xFFFF0000, pixel(id("textures/block/recolored.png")));
        assertEquals(0xFF0000FF, pixel(id("textures/block/overlaid.png")));
        // with_metadata copies the texture and its .mcmeta with the source's JSON.
        assertEquals(0xFF808080, pixel(id("textures/block/anim.png")));
        assertEquals(Optional.of("{\"animation\":{\"frametime\":2}}"), read(host.clientResources, id("textures/block/anim.png.mcmeta")).map(json -> json.replaceAll("\\s", "")));
    }

    @Test
    void malformedRulesAreRefusedWithTheirRule() throws IOException {
        // A LinkedHashMap keeps the cases in order, and index gives each one its own folder: bad0,
        // bad1 and so on.
        Map<String, String> refusals = new LinkedHashMap<>();
        // A format other than 1 is refused before any rules are read.
        refusals.put("{\"format\": 2}", "Expected file rule format 1");
        // "a.json" has no namespace; messages name the rule by its position, here 0.
        refusals.put(rule("{\"op\": \"copy\", \"from\": \"a.json\", \"to\": \"t:b.json\"}"), "Rule 0: Expected a namespaced resource for from");
        refusals.put(rule("{\"op\": \"copy\", \"from\": \"t:a.json\", \"to\": \"t:b.json\", \"if_destination\": \"absent\"}"), "Destination conditions require a write rule");
        refusals.put(rule("{\"op\": \"copy\", \"from\": \"t:a.json\", \"to\": \"t:b.json\", \"on_missing\": \"maybe\"}"), "Unknown on_missing policy");
        refusals.put(rule("{\"op\": \"patch_json\", \"from\": \"t:a.json\", \"to\": \"t:b.json\", \"with_metadata\": true, \"edits\": []}"), "with_metadata requires a copy rule");
        refusals.put(rule("{\"op\": \"patch_json\", \"from\": \"t:a.txt\", \"to\": \"t:b.json\", \"edits\": []}"), "patch_json requires JSON file paths");
        refusals.put(rule("{\"op\": \"patch_json\", \"from\": \"t:a.json\", \"to\": \"t:b.json\", \"edits\": [{\"op\": \"add\", \"path\": \"/a\"}]}"), "JSON edit requires a value");
        // Texture operations in the data section are refused, since server data has no client
        // assets.
        refusals.put(rule("{\"op\": \"recolor_texture\", \"from\": \"t:textures/a.png\", \"palette_from\": \"t:textures/p.png\", \"to\": \"t:textures/b.png\"}"), "Texture rules require client assets");
        refusals.put(rule("{\"op\": \"write\", \"to\": \"t:b.json\", \"text\": \"x\", \"json\": {}}"), "A write rule requires exactly one of json or text");
        refusals.put(rule("{\"op\": \"write\", \"to\": \"t:b.json\", \"text\": \"x\", \"from\": \"t:a.json\"}"), "cannot specify from or on_missing");
        refusals.put(rule("{\"op\": \"write\", \"to\": \"t:b.json\", \"text\": \"x\", \"on_mismatch\": \"fail\"}"), "on_mismatch requires if_destination");
        int index = 0;
        for (var refusal : refusals.entrySet()) {
            // Every folder uses the location id file/bad, so each message starts with the same
            // prefix.
            Path folder = pack(root.resolve("bad" + index++), null, refusal.getKey());
            var resources = new PathPackResources(new PackLocationInfo("file/bad", Component.literal("bad"), PackSource.WORLD, Optional.empty()), folder);
            // Only parses the rule file for server data; nothing loads, so no world state is
            // touched.
            String message = assertThrows(IllegalArgumentException.class, () -> FilePackRules.read(PackType.SERVER_DATA, resources)).getMessage();
            assertTrue(message.startsWith("file/bad/cobweb/rules.json: ") && message.contains(refusal.getValue()), message);
        }
        // Texture paths are checked on the client side too, and a side without a section has no rules.
        Path texture = pack(root.resolve("texture"), null, "{\"format\": 1, \"assets\": {\"rules\": [{\"op\": \"overlay_texture\", \"from\": \"t:textures/a.png\", \"overlay\": \"t:b.png\", \"to\": \"t:textures/c.png\"}]}}");
        var resources = new PathPackResources(new PackLocationInfo("file/texture", Component.literal("texture"), PackSource.WORLD, Optional.empty()), texture);
        assertTrue(assertThrows(IllegalArgumentException.class, () -> FilePackRules.read(PackType.CLIENT_RESOURCES, resources)).getMessage().contains("Expected a PNG under textures/: t:b.png"));
        // This pack has only an assets section, so for server data it gives the shared EMPTY rules
        // rather than failing.
        assertEquals(FilePackRules.EMPTY, FilePackRules.read(PackType.SERVER_DATA, resources));
    }

    /**
     * Wraps a single rule as index 0 of a format 1 data section, e.g. rule("{...}") gives
     * {"format": 1, "data": {"rules": [{...}]}}.
     */
    static String rule(String rule) {
        return "{\"format\": 1, \"data\": {\"rules\": [" + rule + "]}}";
    }

    @Test
    void rulesThatCannotApplyFailTheLoad() throws IOException {
        Map<String, String> failures = new LinkedHashMap<>();
        // Without on_missing, a missing source fails the load, and the message names the rule with
        // its from and to.
        failures.put("{\"op\": \"copy\", \"from\": \"t:tags/item/none.json\", \"to\": \"t:tags/item/x.json\"}", "rule 0 (t:tags/item/none.json -> t:tags/item/x.json): Missing rule input t:tags/item/none.json");
        // x.json does not exist, so the present condition fails, and on_mismatch "fail" turns that
        // into a load failure.
        failures.put("{\"op\": \"write\", \"to\": \"t:tags/item/x.json\", \"text\": \"{}\", \"if_destination\": \"present\", \"on_mismatch\": \"fail\"}", "Destination condition failed for t:tags/item/x.json, expected present");
        // custom/ is not a known server data destination, so it fails at load rather than in
        // parsing.
        failures.put("{\"op\": \"write\", \"to\": \"t:custom/x.json\", \"text\": \"{}\"}", "file/strict/cobweb/rules.json rule 0: Unknown server data destination t:custom/x.json");
        // Tags must come by DATA_RESOURCES, so asking for world_context_ready on a full load is
        // refused.
        failures.put("{\"op\": \"write\", \"to\": \"t:tags/item/x.json\", \"text\": \"{}\", \"phase\": \"world_context_ready\"}", "t:tags/item/x.json cannot be generated in WORLD_CONTEXT_READY on FULL_LOAD");
        // One folder is reused; each round pack() overwrites its rules with the next failing case.
        Path strict = root.resolve("world/datapacks/strict");
        try {
            for (var failure : failures.entrySet()) {
                pack(strict, null, rule(failure.getKey()));
                StringBuilder messages = new StringBuilder();
                // Load failures wrap the rule's error, so every message in the cause chain is
                // collected before matching.
                for (Throwable cause = assertThrows(IllegalStateException.class, FilePackRulesTest::load); cause != null; cause = cause.getCause())
                    messages.append(cause.getMessage()).append('\n');
                assertTrue(messages.toString().contains(failure.getValue()), messages.toString());
            }
        } finally {
            // Deleting the rules in finally leaves strict as a plain pack, so later loads in this
            // class are not broken by the last failing rule.
            Files.delete(strict.resolve("cobweb/rules.json"));
        }
        // Without its rules the same folder loads as a plain pack.
        assertFalse(read(load().getResourceManager(), id("tags/item/x.json")).isPresent());
    }
}
