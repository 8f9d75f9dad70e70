/*
 * Starts a test host with one mod namespace and, in a single @BeforeAll, drives every
 * CobwebRegistry register kind, a created registry, two data-pack registries and two packs. Steps
 * that should be refused are captured as exceptions rather than thrown. The shared static fields
 * carry the bound entries and those captured exceptions into the three tests, which only assert.
 * Order matters in start(): the first two calls must come before Host is constructed so they see
 * the not-ready state, and declarations must come before host.finishLoading(), after which the
 * late ones tried in duplicateAndLateDeclarationsAreRefused are refused.
 */
package it.elsavex.cobweb;

import com.mojang.serialization.Codec;

import it.elsavex.cobweb.api.pack.AssetPack;
import it.elsavex.cobweb.api.pack.DataPack;
import it.elsavex.cobweb.api.pack.generation.DynamicPackLoads;
import it.elsavex.cobweb.api.pack.generation.lifecycle.LoadKind;
import it.elsavex.cobweb.api.registry.CobwebDataPackRegistry;
import it.elsavex.cobweb.api.registry.CobwebEntry;
import it.elsavex.cobweb.api.registry.CobwebRegister;
import it.elsavex.cobweb.api.registry.CobwebRegistry;
import it.elsavex.cobweb.example.Host;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryDataLoader;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.tags.TagKey;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.level.DataPackConfig;
import net.minecraft.world.level.block.Block;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The mod's start on FML's buses, and content registration through CobwebRegistry. */
class ModStartTest {
    /**
     * Namespace for both the test mod declared to Host and every identifier built by id().
     */
    private static final String NS = "modstart";
    /**
     * WIDGETS is made through CobwebRegistry.create and then reused to provoke the clash with a
     * data-pack registry; COLORS and RECIPES become the world and reloadable data-pack registries.
     */
    private static final ResourceKey<Registry<String>> WIDGETS = ResourceKey.createRegistryKey(id("widgets"));
    private static final ResourceKey<Registry<String>> COLORS = ResourceKey.createRegistryKey(id("colors"));
    private static final ResourceKey<Registry<String>> RECIPES = ResourceKey.createRegistryKey(id("recipes"));

    @TempDir
    static Path root;
    static Host host;
    /**
     * Each holds the exception captured by failure() for a step that should be refused, or null if
     * the step ran through; assertInstanceOf fails on null, so a step that unexpectedly succeeded
     * is caught.
     */
    static RuntimeException earlyRegister, earlyPack, recreated, clashingDataPackRegistry, duplicateEntry;
    static CobwebRegister.Items items;
    static CobwebEntry<Item> ruby;
    static CobwebEntry<Block> stone;
    static CobwebEntry<BlockItem> stoneItem;
    static CobwebEntry<EntityType<Entity>> golem;
    static CobwebEntry<Potion> haste;
    static CobwebEntry<CreativeModeTab> tab;
    static CobwebEntry<DataComponentType<Integer>> charge;
    static CobwebRegister<String> widgets;
    static CobwebEntry<String> gear;
    static DataPack data;

    @BeforeAll
    static void start() throws Exception {
        // Before FML constructs Cobweb, its services are not ready and refuse to open registers or take packs.
        earlyRegister = failure(() -> CobwebRegistry.items(NS));
        earlyPack = failure(() -> DataPack.registrar(id("data")).register());

        // Constructing Host with the mod makes the services ready; from here registers open and
        // packs are accepted until finishLoading().
        host = new Host(root, Host.mod(root, NS, "1.0.0"));
        items = CobwebRegistry.items(NS);
        ruby = items.registerSimpleItem("ruby");
        // The alias points old_ruby at ruby, so both ids resolve to the same item once
        // registration runs.
        items.addAlias("old_ruby", "ruby");
        // Registering ruby a second time in the same register must fail with
        // IllegalArgumentException and leave entries() unchanged, as registrationBindsEntries
        // checks.
        duplicateEntry = failure(() -> items.registerSimpleItem("ruby"));
        stone = CobwebRegistry.blocks(NS).registerSimpleBlock("stone");
        stoneItem = items.registerBlockItem(stone);
        // The factory returns null; only the EntityType itself is registered and checked, so no
        // entity is ever built.
        golem = CobwebRegistry.entities(NS).<Entity>registerEntityType("golem", type -> null, MobCategory.MISC);
        haste = CobwebRegistry.potions(NS).registerPotion("haste", () -> new MobEffectInstance[0]);
        tab = CobwebRegistry.creativeModeTabs(NS).registerTab("gems", builder -> builder);
        charge = CobwebRegistry.ofDataComponents(NS).registerComponentType("charge", builder -> builder);
        // Creating WIDGETS here claims its id, so both the second create() below and the data-pack
        // registry on the same key are expected to fail.
        widgets = CobwebRegistry.create(WIDGETS, NS, new CobwebRegistry.Settings(true, null));
        gear = widgets.register("gear", () -> "gear");
        recreated = failure(() -> CobwebRegistry.create(WIDGETS, NS, new CobwebRegistry.Settings(false, null)));
        // The WORLD lifetime lands in the host's world registries and RELOADABLE in its reloadable
        // ones, one each, as modStartAddsEveryListener asserts.
        CobwebRegistry.registerDataPackRegistry(COLORS, Codec.STRING, CobwebDataPackRegistry.Lifetime.WORLD, Codec.STRING);
        CobwebRegistry.registerDataPackRegistry(RECIPES, Codec.STRING, CobwebDataPackRegistry.Lifetime.RELOADABLE, null);
        clashingDataPackRegistry = failure(() -> CobwebRegistry.registerDataPackRegistry(WIDGETS, Codec.STRING, CobwebDataPackRegistry.Lifetime.WORLD, null));
        // The refused early declaration left nothing behind: the same pack id is free once the service is ready.
        data = DataPack.registrar(id("data")).register();
        AssetPack.registrar(id("assets")).register();
        // Ends loading and closes declarations, so anything registered after this line is refused.
        host.finishLoading();
    }

    /** Services ready, data-pack registry, pack finder and load-complete listeners, and both commands. */
    @Test
    void modStartAddsEveryListener() {
        // Before Host existed, both opening a register and registering a pack failed with
        // IllegalStateException.
        assertInstanceOf(IllegalStateException.class, earlyRegister);
        assertInstanceOf(IllegalStateException.class, earlyPack);
        // Asset packs appear in the client repository under ids of the form
        // mod/<namespace>:texturepack/<path>.
        assertTrue(host.assets.getAvailableIds().contains("mod/" + NS + ":texturepack/assets"));
        // keys() keeps the host's order, so List.of(COLORS) demands exactly one world registry,
        // with neither RECIPES nor WIDGETS among them.
        assertEquals(List.of(COLORS), keys(host.datapackRegistries.worldRegistries()));
        assertEquals(List.of(RECIPES), keys(host.datapackRegistries.reloadableRegistries()));
        assertTrue(DynamicPackLoads.declarationsClosed());

        // Even with an empty DataPackConfig, the mod's data pack is listed as available once a
        // world loads.
        host.loadWorld(new DataPackConfig(List.of(), List.of()), false);
        assertTrue(host.data.getAvailableIds().contains(data.packId()));
        // Exporting an id that names no pack fails, and the reply text carries the failure
        // translation key.
        assertTrue(host.run("cobweb export " + NS + ":absent", 4).contains("commands.cobweb.export.failed"), "server command");
        host.reloadClient(LoadKind.FULL_LOAD);
        CompletableFuture<String> reply = new CompletableFuture<>();
        // The future completes from whichever callback the command uses, prefixed "ok " for
        // success or "! " for failure; the assertion only needs the key inside the text.
        CommandSourceStack source = new CommandSourceStack(null, null, new PermissionSet(0), message -> reply.complete("ok " + message), message -> reply.complete("! " + message));
        try {
            host.clientCommands.execute("cobweb-export-assets " + NS + ":absent", source);
        } catch (Exception failure) {
            // Checked exceptions from execute are rethrown as an AssertionError labelled "client
            // command", so the test needs no throws clause.
            throw new AssertionError("client command", failure);
        }
        assertTrue(Host.await(reply).contains("commands.cobweb.export.failed"), "client command");
    }

    /** Every kind of register binds its entries when registration runs, with aliases, tags and new registries. */
    @Test
    void registrationBindsEntries() {
        assertEquals(Registries.ITEM, items.registryKey());
        // of() hands back the very register that items() opened for this namespace rather than a
        // new one.
        assertSame(items, CobwebRegistry.of(Registries.ITEM, NS));
        assertSame(ruby.value(), BuiltInRegistries.ITEM.getValue(id("ruby")));
        assertSame(ruby.value(), BuiltInRegistries.ITEM.getValue(id("old_ruby")), "alias");
        // The entry's key carries the id it was registered under, not the alias.
        assertEquals(id("ruby"), ruby.unwrapKey().orElseThrow().identifier());
        assertEquals(TagKey.create(Registries.ITEM, id("gems")), items.createTagKey("gems"));
        // The block item takes its name from the block holder and wraps the bound block.
        assertInstanceOf(BlockItem.class, BuiltInRegistries.ITEM.getValue(id("stone")));
        assertSame(stoneItem.value(), BuiltInRegistries.ITEM.getValue(id("stone")));
        // Each remaining holder must be bound after registration; the failure message names its
        // key.
        for (Holder<?> entry : List.of(stone, golem, haste, tab, charge))
            assertNotNull(entry.value(), entry.unwrapKey().toString());
        // Entries keep registration order: ruby first, then the stone block item.
        assertEquals(List.of(ruby, stoneItem), List.copyOf(items.entries()), "a refused entry is not recorded");
        // A registry made through create() is open to the game's registration like a built-in one.
        assertSame(widgets.registry(), BuiltInRegistries.REGISTRY.getValue(WIDGETS.identifier()));
        assertEquals("gear", widgets.registry().getValue(id("gear")));
        assertEquals("gear", gear.value());
    }

    /** Duplicate ids and late declarations are refused. */
    @Test
    void duplicateAndLateDeclarationsAreRefused() {
        assertInstanceOf(IllegalArgumentException.class, duplicateEntry);
        assertInstanceOf(IllegalStateException.class, recreated);
        // The refusal message names the registry id that was already created.
        assertTrue(recreated.getMessage().contains(WIDGETS.identifier().toString()));
        assertInstanceOf(IllegalStateException.class, clashingDataPackRegistry, "a created registry id is taken for data-pack registries");
        // After finishLoading, a new data-pack registry and a new item are both refused, and the
        // item never reaches the game registry.
        assertThrows(IllegalStateException.class, () -> CobwebRegistry.registerDataPackRegistry(ResourceKey.createRegistryKey(id("late")), Codec.STRING, CobwebDataPackRegistry.Lifetime.WORLD, null));
        assertThrows(IllegalStateException.class, () -> items.registerSimpleItem("late"));
        assertNull(BuiltInRegistries.ITEM.getValue(id("late")));
    }

    /**
     * Every id in these tests lives in the NS namespace.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(NS, path);
    }

    /**
     * Collects the registry keys in the order the host lists them, so list equality checks both
     * contents and count.
     */
    private static List<ResourceKey<?>> keys(List<RegistryDataLoader.RegistryData<?>> registries) {
        List<ResourceKey<?>> keys = new ArrayList<>();
        registries.forEach(registry -> keys.add(registry.key()));
        return keys;
    }

    /**
     * Runs an action expected to fail and returns its RuntimeException; null means it ran through,
     * which the callers' assertInstanceOf then reports as a failure.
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
