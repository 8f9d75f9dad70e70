/*
 * Builds a throwaway game folder holding one mod's bundled packs and two player resource packs. It
 * registers four asset packs with titles, icons and presentation functions, then checks what
 * EditorPackPresentations.display returns for each pack and selection. Setup runs once in start(),
 * in a fixed order: files are written, then the Host is created, then packs are registered, then
 * loading finishes and a full client reload runs. Each test makes its own EditorPackPresentations,
 * whose cache is emptied by clear(). Icons are checked by reading the top-left pixel of the
 * registered texture, and refresh() is checked against a screen that counts its calls.
 */
package it.elsavex.cobweb.api.pack.presentation;

import it.elsavex.cobweb.api.pack.AssetPack;
import it.elsavex.cobweb.api.pack.generation.lifecycle.LoadKind;
import it.elsavex.cobweb.api.pack.query.PackActivation;
import it.elsavex.cobweb.api.pack.query.PackQuestion;
import it.elsavex.cobweb.api.pack.query.PackReference;
import it.elsavex.cobweb.api.pack.query.PackStatus;
import it.elsavex.cobweb.example.Host;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.repository.Pack;

import org.jetbrains.annotations.Nullable;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** What the pack screen shows for each pack, from its metadata file and its declaration. */
class PackPresentationTest {
    /**
     * Opaque ARGB colours, one per icon source, so the single pixel read back by pixel() tells
     * which icon file was used.
     */
    private static final int RED = 0xFFFF0000, GREEN = 0xFF00FF00, BLUE = 0xFF0000FF, WHITE = 0xFFFFFFFF;
    /**
     * Template for every written pack.mcmeta; %s receives the JSON of the cobweb section, which
     * holds the plain title and the conditional presentation entries.
     */
    private static final String MCMETA = "{\"pack\":{\"description\":\"test\",\"pack_format\":1},\"cobweb\":%s}";

    /**
     * Static because the host and every pack are built once in the static start() and shared by
     * all tests.
     */
    @TempDir
    static Path root;
    static Host host;
    /**
     * Pack ids returned by register(), used by pack() to look up the Pack objects in host.assets.
     */
    static String extra, fancy, named, shown;

    @BeforeAll
    static void start() throws Exception {
        // Files under mods/pres belong to the mod created by Host.mod below; its texturepack
        // folders hold the bundled packs fancy and named.
        Path mod = root.resolve("mods/pres");
        icon(mod.resolve("assets/pres/icons/mod.png"), RED);
        // The conditional entry in fancy's file would match, since pres is loaded, yet the test
        // shows it is ignored because fancy also declares a presentation function.
        write(mod.resolve("texturepack/fancy/pack.mcmeta"), MCMETA.formatted("{\"title\":\"File title\",\"presentation\":[{\"when\":[{\"mod_loaded\":\"pres\"}],\"title\":\"Conditional\"}]}"));
        // The texture that shown's function points at through the applied client resources; it
        // lives inside fancy's folder.
        icon(mod.resolve("texturepack/fancy/assets/pres/textures/applied.png"), WHITE);
        write(mod.resolve("texturepack/named/pack.mcmeta"), MCMETA.formatted("{\"title\":\"File title\"}"));
        // Blue pack.png inside named's folder, read by its declared bundledPack icon.
        icon(mod.resolve("texturepack/named/pack.png"), BLUE);
        // A player's pack whose entries depend on the edited selection and the loaded mods.
        write(root.resolve("resourcepacks/cond/pack.mcmeta"), MCMETA.formatted("""
                {"title": "Plain", "presentation": [
                  {"when": [{"pack": "pres:extra", "is": "edited_selected"}], "title": "With extra", "icon": "icons/on.png"},
                  {"when": [{"mod_loaded": "pres"}, {"pack": "self", "is": "available"}], "description": "Mod here"},
                  {"when": [{"mod_loaded": "absent"}], "description": "Never"},
                  {"when": [{"pack": "self", "is": "edited_selected"}], "title": "Self selected"}]}"""));
        // Green icon that the first cond entry names by a path relative to the pack folder.
        icon(root.resolve("resourcepacks/cond/icons/on.png"), GREEN);
        // The second entry is malformed (unqualified pack id), even though its first predicate is false.
        write(root.resolve("resourcepacks/bad/pack.mcmeta"), MCMETA.formatted("""
                {"title": "Base", "presentation": [
                  {"when": [{"mod_loaded": "pres"}], "title": "Changed"},
                  {"when": [{"mod_loaded": "absent"}, {"pack": "extra", "is": "available"}], "title": "Unqualified"}]}"""));
        // Created only after all files exist; Host.mod makes pres a loaded mod, which the
        // mod_loaded conditions test.
        host = new Host(root, Host.mod(root, "pres", "1.0.0"));
        // extra declares nothing to show, so display returns null for it; it exists to be selected
        // or not.
        extra = AssetPack.registrar(id("extra")).register().packId();
        // fancy's function asks whether extra is in the selection list passed to display, so its
        // description follows the list the test gives.
        fancy = AssetPack.registrar(id("fancy")).activation(PackActivation.DEFAULT_ENABLED).icon(PackIcon.modResource(id("icons/mod.png")))
                .presentation(context -> PackPresentation.builder().description(Component.literal(
                        context.packs().query(PackReference.logical(id("extra")), PackQuestion.EDITED_SELECTED) == PackStatus.YES ? "Extra on" : "Extra off")).build())
                .register().packId();
        // named declares its own title, which makes display drop the file's title, and a bundled
        // icon; its function asks for a texture that does not exist, so the declared icon is used
        // instead.
        named = AssetPack.registrar(id("named")).title(Component.literal("Declared")).icon(PackIcon.bundledPack("pack.png"))
                .presentation(context -> PackPresentation.builder().icon(PackIcon.appliedResource(id("textures/missing.png"))).build())
                .register().packId();
        // shown has no declared icon; its function's icon is loaded from the client resources
        // applied by the reload below.
        shown = AssetPack.registrar(id("shown"))
                .presentation(context -> PackPresentation.builder().icon(PackIcon.appliedResource(id("textures/applied.png"))).build())
                .register().packId();
        // Loading finishes before the full client reload so the registered packs take part in it.
        host.finishLoading();
        host.reloadClient(LoadKind.FULL_LOAD);
    }

    @Test
    void packScreenShowsFileAndDeclaredPresentations() {
        EditorPackPresentations editor = new EditorPackPresentations();
        List<Pack> selected = List.of(pack(fancy));
        // With only fancy selected, cond's first entry fails because extra is not selected, and
        // its last fails because cond is not selected. The second entry matches because pres is
        // loaded and cond is available. The third entry never matches, so the plain title stays.
        EditorPackPresentations.Display cond = editor.display(pack("file/cond"), host.assets, selected);
        assertEquals(List.of("Plain", "Mod here"), List.of(cond.patch().title().getString(), cond.patch().description().getString()));
        // No matching entry sets an icon, so no texture is registered.
        assertNull(cond.texture());
        // With a presentation function the file's conditions are skipped; its plain title stays.
        EditorPackPresentations.Display display = editor.display(pack(fancy), host.assets, selected);
        assertEquals(List.of("File title", "Extra off"), List.of(display.patch().title().getString(), display.patch().description().getString()));
        // Red comes from the declared modResource icon; the function sets no icon.
        assertEquals(RED, pixel(display.texture()));
        // A selection change is seen once the cache is cleared; the released icons are gone.
        editor.clear();
        // clear() also releases the textures it registered, so the earlier id no longer resolves.
        assertNull(host.client.getTextureManager().getTexture(display.texture()));
        selected = List.of(pack(fancy), pack(extra));
        cond = editor.display(pack("file/cond"), host.assets, selected);
        // With extra now selected, the first entry matches and sets the title and the green icon,
        // while the second still sets the description.
        assertEquals("With extra", cond.patch().title().getString());
        assertEquals(GREEN, pixel(cond.texture()));
        assertEquals("Extra on", editor.display(pack(fancy), host.assets, selected).patch().description().getString());
        // refresh() reaches an open pack editor only.
        assertFalse(PackPresentations.refresh());
        EditorScreen screen = new EditorScreen();
        host.client.gui.setScreen(screen);
        assertTrue(PackPresentations.refresh());
        // The open screen's refreshPackPresentation ran exactly once.
        assertEquals(1, screen.refreshed);
        // Closing the screen keeps it from reaching other tests through the shared host.
        host.client.gui.setScreen(null);
    }

    @Test
    void fileConditionRules() {
        EditorPackPresentations editor = new EditorPackPresentations();
        // cond is itself selected here, so its first and last entries both match.
        List<Pack> selected = List.of(pack("file/cond"), pack(extra));
        // A later matching entry overrides an earlier one.
        assertEquals("Self selected", editor.display(pack("file/cond"), host.assets, selected).patch().title().getString());
        // One malformed entry discards every entry, leaving the plain title.
        assertEquals("Base", editor.display(pack("file/bad"), host.assets, selected).patch().title().getString());
    }

    @Test
    void declaredTitlesAndIcons() {
        EditorPackPresentations editor = new EditorPackPresentations();
        // An explicit declared title drops the file's; a failing function icon falls back to the declared one.
        EditorPackPresentations.Display display = editor.display(pack(named), host.assets, List.of());
        // The patch carries no title, so nothing from the file replaces the declared one.
        assertNull(display.patch().title());
        // Blue comes from named's bundled pack.png after the function's missing texture fails.
        assertEquals(BLUE, pixel(display.texture()));
        // An icon from the applied client resources.
        assertEquals(WHITE, pixel(editor.display(pack(shown), host.assets, List.of()).texture()));
        // Nothing to show: the screen keeps the pack's own title and icon.
        assertNull(editor.display(pack(extra), host.assets, List.of()));
    }

    /**
     * A minimal Screen that implements EditorPackPresentations.Screen, the type refresh() looks
     * for on the open screen, and counts the refresh calls.
     */
    private static final class EditorScreen extends Screen implements EditorPackPresentations.Screen {
        int refreshed;

        EditorScreen() {
            super(Component.literal("packs"));
        }

        @Override
        public void refreshPackPresentation() {
            this.refreshed++;
        }
    }

    /**
     * File packs go by native ids such as file/cond; registered packs go by the ids returned from
     * register().
     */
    private static Pack pack(String id) {
        return host.assets.getPack(id);
    }

    /**
     * Reads the top-left pixel of a texture registered with the client's texture manager, cast to
     * DynamicTexture.
     */
    private static int pixel(@Nullable Identifier texture) {
        return ((DynamicTexture) host.client.getTextureManager().getTexture(texture)).getPixels().getPixel(0, 0);
    }

    /**
     * Writes a one-pixel PNG of the given ARGB colour, creating parent folders first.
     */
    private static void icon(Path file, int argb) throws IOException {
        BufferedImage image = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, argb);
        Files.createDirectories(file.getParent());
        ImageIO.write(image, "png", file.toFile());
    }

    private static void write(Path file, String text) throws IOException {
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    /**
     * Identifiers in the pres namespace, the same as the test mod's id.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("pres", path);
    }
}
