/*
 * Declares several data packs and one asset pack for the decl mod, then checks how they appear in
 * the host's pack repositories and how pack and mod requirements decide a world load. start()
 * writes a plain world data pack whose pack.mcmeta carries a cobweb id and version, and starts
 * Host with the decl 3.0.0 and needed 1.5.0 mods. Every pack made through declare() gets an
 * onLoadCompleted observer that appends its outcomes to the shared map. Tests read the newest
 * outcome per pack through last(), and config() turns declared packs or raw repository ids into
 * the DataPackConfig passed to host.loadWorld.
 */
package it.elsavex.cobweb.api.pack;

import it.elsavex.cobweb.api.pack.dependency.ModRequirement;
import it.elsavex.cobweb.api.pack.dependency.PackRequirement;
import it.elsavex.cobweb.api.pack.dependency.VersionRange;
import it.elsavex.cobweb.api.pack.generation.lifecycle.LoadKind;
import it.elsavex.cobweb.api.pack.generation.lifecycle.PackLoadOutcome;
import it.elsavex.cobweb.api.pack.query.PackActivation;
import it.elsavex.cobweb.example.Host;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.SharedConstants;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.world.level.DataPackConfig;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Pack declaration through the registrars; the required packs and mods checked when a load opens. */
class PackDeclarationTest {
    private static final String NS = "decl";

    @TempDir
    static Path root;
    static Host host;
    /**
     * Outcomes per pack id in arrival order; last() takes the newest, so the second load in
     * requirementsDecideTheLoad supersedes the first for user.
     */
    static final Map<Identifier, List<PackLoadOutcome>> outcomes = new ConcurrentHashMap<>();
    static RuntimeException duplicate;
    static DataPack full, base, user, bare, missingPack, missingMod, oldMod, oldPack;
    static AssetPack look;

    @BeforeAll
    static void start() throws Exception {
        // A folder pack in the world's datapacks directory, enabled as file/plain; its cobweb
        // section gives it the id other:plain and version 0.9, which user's [0.5,1.0) range
        // accepts.
        Path plain = Files.createDirectories(root.resolve("world/datapacks/plain"));
        Files.writeString(plain.resolve("pack.mcmeta"), "{\"pack\": {\"description\": \"plain\", \"pack_format\": " + SharedConstants.DATA_PACK_FORMAT + "},"
                + " \"cobweb\": {\"id\": \"other:plain\", \"version\": \"0.9\"}}");
        // needed at 1.5.0 satisfies [1.0,) but not [2.0,), which splits user from old_mod.
        host = new Host(root, Host.mod(root, NS, "3.0.0"), Host.mod(root, "needed", "1.5.0"));

        // full sets every registrar option at once, so the first test can read each one back from
        // the Pack in the repository.
        full = DataPack.registrar(id("full")).title("pack.decl.full").description(Component.literal("Full pack")).currentFormat()
                .source(PackSource.DEFAULT).activation(PackActivation.ALWAYS_ACTIVE).position(Pack.Position.BOTTOM).fixedPosition(true)
                .namespaces("extra").after(id("base")).version("1.0").register();
        // A second registrar for an id already declared fails at register() with
        // IllegalStateException.
        duplicate = failure(() -> DataPack.registrar(id("full")).register());
        look = AssetPack.registrar(id("look")).title(Component.literal("Look")).activation(PackActivation.DEFAULT_ENABLED).register();

        // base at 1.4.2 is inside user's [1.0,2.0) but below old_pack's [2.0,); bare declares no
        // version at all.
        base = declare("base", registrar -> registrar.version("1.4.2"));
        bare = declare("bare", registrar -> { });
        user = declare("user", registrar -> registrar
                .requiredPacks(new PackRequirement(id("base"), VersionRange.parse("[1.0,2.0)")), new PackRequirement(Identifier.fromNamespaceAndPath("other", "plain"), VersionRange.parse("[0.5,1.0)")))
                .requiredMods(new ModRequirement("needed", VersionRange.parse("[1.0,)")), new ModRequirement(NS, null)));
        // Each of these packs fails for its own reason: a pack that is not enabled, a mod that is
        // not loaded, a mod too old, and a pack too old plus one without a version.
        missingPack = declare("missing_pack", registrar -> registrar.requiredPacks(new PackRequirement(id("nowhere"), null)));
        missingMod = declare("missing_mod", registrar -> registrar.requiredMods(new ModRequirement("absent", null)));
        oldMod = declare("old_mod", registrar -> registrar.requiredMods(new ModRequirement("needed", VersionRange.parse("[2.0,)"))));
        oldPack = declare("old_pack", registrar -> registrar.requiredPacks(new PackRequirement(id("base"), VersionRange.parse("[2.0,)")), new PackRequirement(id("bare"), VersionRange.parse("[0,)"))));
        host.finishLoading();
    }

    private static DataPack declare(String path, Consumer<DataPack.Registrar> settings) {
        // The observer is attached before the settings run, so every declared pack reports
        // outcomes even when the settings add nothing.
        DataPack.Registrar registrar = DataPack.registrar(id(path)).onLoadCompleted(outcome -> outcomes.computeIfAbsent(outcome.pack(), ignored -> new ArrayList<>()).add(outcome));
        settings.accept(registrar);
        return registrar.register();
    }

    /** The registrar's settings reach the game's pack repositories through the pack finders; toPack() builds the same pack. */
    @Test
    void declaredPacksReachThePackRepository() {
        // Reloading the repository asks the pack finders again, so the declared packs are listed.
        host.data.reload();
        Pack pack = host.data.getPack(full.packId());
        assertNotNull(pack, "data pack found");
        // Data pack repository ids follow the form mod/<namespace>:datapack/<path>.
        assertEquals("mod/decl:datapack/full", pack.getId());
        assertEquals("pack.decl.full", pack.getTitle().getString());
        assertEquals("Full pack", pack.getDescription().getString());
        assertSame(PackSource.DEFAULT, pack.getPackSource());
        // ALWAYS_ACTIVE shows as a required pack; base, left at its default activation, is not
        // required.
        assertTrue(pack.isRequired(), "an always-active pack is required");
        assertEquals(Pack.Position.BOTTOM, pack.selectionConfig().defaultPosition());
        assertTrue(pack.isFixedPosition());
        assertFalse(host.data.getPack(base.packId()).isRequired());

        Pack asset = host.assets.getPack(look.packId());
        assertNotNull(asset, "asset pack found");
        assertEquals("Look", asset.getTitle().getString());
        assertNull(host.data.getPack(look.packId()), "an asset pack is offered to the client repository only");

        // toPack() builds a new Pack, not the repository's instance, with the same id and
        // description.
        Pack built = full.toPack();
        assertNotNull(built);
        assertNotSame(pack, built);
        assertEquals(pack.getId(), built.getId());
        assertEquals("Full pack", built.getDescription().getString());
    }

    /** A pack id is declared once, and nothing is declared once declarations have closed. */
    @Test
    void duplicateAndLateDeclarationsAreRefused() {
        assertInstanceOf(IllegalStateException.class, duplicate);
        // A blank version string is refused by version() itself, before register() is reached.
        assertThrows(IllegalArgumentException.class, () -> DataPack.registrar(id("blank")).version(" "));
        assertThrows(IllegalStateException.class, () -> DataPack.registrar(id("late")).register());
        assertThrows(IllegalStateException.class, () -> AssetPack.registrar(id("late")).register());
        host.data.reload();
        assertNull(host.data.getPack("mod/decl:datapack/late"));
    }

    /** Required packs and mods, with version ranges: met requirements load, unmet ones fail the load and tell the observers. */
    @Test
    void requirementsDecideTheLoad() {
        // First load: every requirement of user is met, so its observer sees a successful
        // FULL_LOAD of SERVER_DATA with a null failure.
        host.loadWorld(config(base, user, "file/plain"), false);
        assertTrue(last(user).successful(), () -> String.valueOf(last(user).failure()));
        assertEquals(new PackLoadOutcome(id("user"), PackType.SERVER_DATA, LoadKind.FULL_LOAD, null), last(user));

        // The second load adds the packs with unmet requirements; the load throws, and its message
        // chain lists each unmet requirement with the version found.
        RuntimeException failure = assertThrows(RuntimeException.class, () -> host.loadWorld(config(base, user, "file/plain", missingPack, missingMod, oldMod, oldPack, bare), false));
        String message = messages(failure);
        assertTrue(message.contains(missingPack.packId() + " requires pack decl:nowhere, which is not enabled"), message);
        assertTrue(message.contains(missingMod.packId() + " requires mod absent, which is not loaded"), message);
        assertTrue(message.contains(oldMod.packId() + " requires mod needed [2.0,), found 1.5.0"), message);
        assertTrue(message.contains(oldPack.packId() + " requires pack decl:base [2.0,), found 1.4.2"), message);
        assertTrue(message.contains(oldPack.packId() + " requires pack decl:bare [0,), found null"), "a pack without a version matches no range");
        // user's own requirements are still met, so its id does not appear in the message.
        assertFalse(message.contains(user.packId()), message);
        // The failed load is still reported to every observer, whether that pack's own
        // requirements were met or not.
        for (DataPack pack : List.of(missingMod, user)) {
            PackLoadOutcome outcome = last(pack);
            assertFalse(outcome.successful());
            assertTrue(outcome.failure().getMessage().startsWith("Unmet pack requirements"), outcome.failure().getMessage());
        }
    }

    private static DataPackConfig config(Object... packs) {
        List<String> ids = new ArrayList<>();
        // A declared pack contributes its packId(); any other argument must be a String repository
        // id such as file/plain, or the cast throws.
        for (Object pack : packs) ids.add(pack instanceof ResourcePack declared ? declared.packId() : (String) pack);
        // The second list, for disabled packs, is always empty here.
        return new DataPackConfig(ids, List.of());
    }

    private static PackLoadOutcome last(ResourcePack pack) {
        List<PackLoadOutcome> seen = outcomes.get(pack.identifier());
        assertNotNull(seen, "no outcome for " + pack.identifier());
        // getLast needs a non-empty list; computeIfAbsent only creates a list while an outcome is
        // being added to it, so a list is never empty.
        return seen.getLast();
    }

    private static String messages(Throwable failure) {
        StringBuilder text = new StringBuilder();
        // Walks the whole cause chain, since the requirement text may sit in a wrapped cause
        // rather than in the top exception.
        for (Throwable cause = failure; cause != null; cause = cause.getCause()) text.append(cause.getMessage()).append('\n');
        return text.toString();
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(NS, path);
    }

    /**
     * Returns the RuntimeException the action throws, or null if it ran through; assertInstanceOf
     * then fails on null.
     */
    private static RuntimeException failure(Runnable action) {
        try {
            action.run();
        } catch (RuntimeException failure) {
            return failure;
        }
        return null;
    }
}
