package it.elsavex.cobweb.api.pack.selection;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import it.elsavex.cobweb.api.pack.AssetPack;
import it.elsavex.cobweb.api.pack.DataPack;
import it.elsavex.cobweb.api.pack.generation.PackLoadLog;
import it.elsavex.cobweb.api.pack.generation.lifecycle.LoadKind;
import it.elsavex.cobweb.api.pack.query.PackActivation;
import it.elsavex.cobweb.example.Host;
import it.elsavex.cobweb.mixin.DataPackCommandMixin;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.world.level.DataPackConfig;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Data and resource pack selection by the declared activation policies. */
class PackSelectionTest {
    @TempDir
    static Path root;
    static Host host;
    static String always, on, off, assetAlways, assetOn, assetPinned, assetTop, assetOff;

    @BeforeAll
    static void start() throws Exception {
        pack(root.resolve("world/datapacks/a"));
        pack(root.resolve("world/datapacks/b"));
        pack(root.resolve("resourcepacks/look"));
        host = new Host(root);
        always = DataPack.registrar(id("always")).activation(PackActivation.ALWAYS_ACTIVE).position(Pack.Position.BOTTOM).register().packId();
        on = DataPack.registrar(id("on")).activation(PackActivation.DEFAULT_ENABLED).register().packId();
        off = DataPack.registrar(id("off")).register().packId();
        assetAlways = AssetPack.registrar(id("always")).activation(PackActivation.ALWAYS_ACTIVE).fixedPosition(true).register().packId();
        assetOn = AssetPack.registrar(id("on")).activation(PackActivation.DEFAULT_ENABLED).position(Pack.Position.BOTTOM).register().packId();
        assetPinned = AssetPack.registrar(id("pinned")).activation(PackActivation.DEFAULT_ENABLED).fixedPosition(true).register().packId();
        // Offered after the fixed top pack, it still goes below it.
        assetTop = AssetPack.registrar(id("top")).activation(PackActivation.DEFAULT_ENABLED).register().packId();
        assetOff = AssetPack.registrar(id("off")).register().packId();
        // The player's options already list a resource pack of their own.
        host.client.options.resourcePacks = new ArrayList<>(List.of("file/look"));
        host.finishLoading();
    }

    @Test
    void worldLoadAndReloadSelectDataPacksByPolicy() throws IOException {
        // A normal load keeps the world's packs in order and puts a new bottom pack below them; the world disabled "on".
        host.loadWorld(new DataPackConfig(List.of("file/b", "file/a"), List.of(on)), false);
        assertEquals(List.of(always, "file/b", "file/a"), List.copyOf(host.data.getSelectedIds()));
        // /reload adds a newly found plain pack, but not a new default-disabled one nor one the world disabled.
        pack(root.resolve("world/datapacks/c"));
        host.reload();
        assertEquals(List.of(always, "file/b", "file/a", "file/c"), List.copyOf(host.data.getSelectedIds()));
        // A pack switched off as /datapack disable does stays off on the next /reload.
        Host.await(host.server.reloadResources(List.of(always, "file/b", "file/c")));
        host.reload();
        assertEquals(List.of(always, "file/b", "file/c"), List.copyOf(host.data.getSelectedIds()));
    }

    @Test
    void selectionRules() throws ReflectiveOperationException {
        host.data.reload();
        Pack alwaysPack = host.data.getPack(always), onPack = host.data.getPack(on), offPack = host.data.getPack(off), plain = host.data.getPack("file/a");
        // New worlds: the policy overrides the source's default; undeclared packs keep it.
        assertFalse(DataPackSelection.addAutomatically(offPack, true));
        assertTrue(DataPackSelection.addAutomatically(onPack, false));
        assertFalse(DataPackSelection.addAutomatically(plain, false));
        // /datapack disable is refused for the always-active data pack only, not for an asset pack of that policy;
        // DataPackCommandMixin's refusal reaches the player with the pack's id.
        Method refusal = DataPackCommandMixin.class.getDeclaredMethod("onDisablePack", CommandSourceStack.class, Pack.class, CallbackInfoReturnable.class);
        refusal.setAccessible(true);
        host.commands.getDispatcher().register(Commands.literal("disable").executes(context -> {
            try {
                refusal.invoke(null, context.getSource(), alwaysPack, null);
                return 1;
            } catch (ReflectiveOperationException failure) {
                throw (CommandSyntaxException) failure.getCause();
            }
        }));
        assertEquals("! translation{commands.cobweb.datapack.disable.required, [" + always + "]}", host.run("disable", 4));
        assertFalse(DataPackSelection.isAlwaysActive(onPack));
        assertFalse(DataPackSelection.isAlwaysActive(plain));
        assertFalse(DataPackSelection.isAlwaysActive(host.assets.getPack(assetAlways)));
        // A reload asked without the always-active pack gets it back, at its bottom position.
        assertEquals(List.of(always, "file/a"), List.copyOf(DataPackSelection.requirePacks(host.data, List.of("file/a"), new PackLoadLog(PackType.SERVER_DATA, LoadKind.RELOAD))));
        // Discovery keeps a default-disabled pack that is already current and adds the missing always-active one.
        assertEquals(List.of(always, off, on), List.copyOf(DataPackSelection.discover(host.data, null, List.of(off), List.of(off, on))));
        // A normal world load: earlier packs keep their order (gone ones dropped), new ones go by position.
        assertEquals(List.of(always, "file/a", "file/b", on), List.copyOf(DataPackSelection.orderNewPacks(host.data, List.of(on, "file/b", always, "file/a"), List.of("file/a", "file/gone", "file/a", "file/b"))));
    }

    @Test
    void clientSelectionStartsFromPoliciesOnce() throws IOException {
        // First start: default-enabled packs are selected, bottom ones below the player's pack, top ones below the packs
        // fixed at the top; always-active packs are kept selected by the repository and never written to the options.
        assertEquals(List.of(assetOn, "file/look", assetTop, assetPinned), host.client.options.resourcePacks);
        assertEquals(List.of(assetOn, "file/look", assetTop, assetPinned, assetAlways), List.copyOf(host.assets.getSelectedIds()));
        // Every declared pack offered is recorded, whatever its policy.
        assertEquals(List.of(assetAlways, assetOff, assetOn, assetPinned, assetTop),
                JsonParser.parseString(Files.readString(root.resolve("cobweb/resource_packs.json"))).getAsJsonArray().asList().stream().map(JsonElement::getAsString).toList());
        // The player switches a default-enabled pack off; on the next start it stays off.
        host.client.options.resourcePacks.remove(assetOn);
        host.client.options.loadSelectedResourcePacks(host.assets);
        ClientPackSelection.initialize(host.client.options, host.assets, root);
        assertEquals(List.of("file/look", assetTop, assetPinned), host.client.options.resourcePacks);
        assertFalse(host.assets.getSelectedIds().contains(assetOn));
        // Fixed packs: stored in the options only when the player may switch them off.
        assertTrue(ClientPackSelection.persistFixed(host.assets.getPack(assetPinned)));
        assertFalse(ClientPackSelection.persistFixed(host.assets.getPack(assetAlways)));
        assertFalse(ClientPackSelection.persistFixed(host.assets.getPack("file/look")));
    }

    private static void pack(Path folder) throws IOException {
        Files.createDirectories(folder);
        Files.writeString(folder.resolve("pack.mcmeta"), "{\"pack\":{\"description\":\"test\",\"pack_format\":1}}");
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("sel", path);
    }
}
