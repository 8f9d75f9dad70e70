/*
 * Registers data packs and an asset pack on a Host built over a folder holding a world data pack
 * that names itself q:extra and a plain resource pack. It then checks PackQueries answers in four
 * places: inside a DATA_RESOURCES generation callback, for a loaded server, for the client after a
 * resource reload, and for the pack editor built by PackQueryLifecycle.editor. Answers from the
 * generation callback are collected in duringLoad and asserted once the server load has run.
 * Logical references resolve through registration or through the cobweb id in pack metadata, while
 * native ids such as file/extra name repository packs directly.
 */
package it.elsavex.cobweb.api.pack.query;

import it.elsavex.cobweb.api.pack.AssetPack;
import it.elsavex.cobweb.api.pack.DataPack;
import it.elsavex.cobweb.api.pack.generation.lifecycle.LoadKind;
import it.elsavex.cobweb.api.pack.generation.lifecycle.Phase;
import it.elsavex.cobweb.example.Host;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.world.level.DataPackConfig;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static it.elsavex.cobweb.api.pack.query.PackQuestion.AVAILABLE;
import static it.elsavex.cobweb.api.pack.query.PackQuestion.EDITED_SELECTED;
import static it.elsavex.cobweb.api.pack.query.PackStatus.NO;
import static it.elsavex.cobweb.api.pack.query.PackStatus.UNKNOWN;
import static it.elsavex.cobweb.api.pack.query.PackStatus.YES;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** Pack queries for generation, the server, the client and the pack editor. */
class PackQueriesTest {
    /**
     * EXTRA and LATE resolve only through the ids written into pack metadata, since no pack is
     * registered under them.
     */
    private static final PackReference MAIN = PackReference.logical(id("main")), OFF = PackReference.logical(id("off")),
            EXTRA = PackReference.logical(id("extra")), ART = PackReference.logical(id("art")), LATE = PackReference.logical(id("late"));
    @TempDir
    static Path root;
    static Host host;
    static String offId;
    /**
     * Filled by main's generation callback during the world load and checked after it, in the
     * order the four queries are listed.
     */
    static final List<PackStatus> duringLoad = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        // A plain world pack that names itself in the cobweb section of its metadata.
        pack(root.resolve("world/datapacks/extra"), "q:extra");
        // A resource pack with no cobweb section, reachable only by its native id file/look.
        pack(root.resolve("resourcepacks/look"), null);
        host = new Host(root);
        // main is enabled by default, so it joins the world load and its callback records four
        // answers: extra by logical and by native id, then off as available and as selected.
        DataPack.registrar(id("main")).activation(PackActivation.DEFAULT_ENABLED).register().onGenerate(Phase.DATA_RESOURCES, (context, output) -> {
            PackQueries packs = context.packs();
            duringLoad.addAll(List.of(packs.query(EXTRA, EDITED_SELECTED), packs.query(PackReference.nativeId("file/extra"), EDITED_SELECTED),
                    packs.query(OFF, AVAILABLE), packs.query(OFF, EDITED_SELECTED)));
        });
        // off keeps the default activation, so it is offered but not selected on a new world.
        offId = DataPack.registrar(id("off")).register().packId();
        // art is an asset pack: server queries see it as unavailable, while client queries see it
        // selected.
        AssetPack.registrar(id("art")).activation(PackActivation.DEFAULT_ENABLED).register();
        host.finishLoading();
    }

    @Test
    void serverQueriesAnswerForTheAppliedLoad() {
        // With an empty config, the selection comes from the policies and the world folder, which
        // yields the YES, YES, YES, NO recorded by the callback.
        MinecraftServer server = host.loadWorld(new DataPackConfig(List.of(), List.of()), false);
        // Generation sees the packs of its own load as the selection.
        assertEquals(List.of(YES, YES, YES, NO), duringLoad);
        // forServer answers from the selection the server's repository applied, matching what
        // generation saw.
        PackQueries queries = PackQueries.forServer(server);
        assertEquals(YES, queries.query(MAIN, EDITED_SELECTED));
        assertEquals(YES, queries.query(PackReference.nativeId("file/extra"), EDITED_SELECTED));
        assertEquals(YES, queries.query(OFF, AVAILABLE));
        assertEquals(NO, queries.query(OFF, EDITED_SELECTED));
        // The server repository holds no asset packs, so art is not available there.
        assertEquals(NO, queries.query(ART, AVAILABLE));
        // An unknown native id gives NO, not UNKNOWN.
        assertEquals(NO, queries.query(PackReference.nativeId("file/none"), AVAILABLE));
        // A server whose repository has applied no load yet cannot tell its selection.
        PackQueries fresh = PackQueries.forServer(new MinecraftServer(new PackRepository(), root, new MultiPackResourceManager(PackType.SERVER_DATA, List.of())));
        assertEquals(UNKNOWN, fresh.query(MAIN, EDITED_SELECTED));
    }

    @Test
    void clientQueriesAfterTheFirstResourceReload() {
        // Before any client resource reload, client() throws instead of answering.
        assertThrows(IllegalStateException.class, PackQueries::client);
        host.reloadClient(LoadKind.FULL_LOAD);
        PackQueries queries = PackQueries.client();
        // art is enabled by default, so the full load selected it.
        assertEquals(YES, queries.query(ART, EDITED_SELECTED));
        assertEquals(YES, queries.query(PackReference.nativeId("file/look"), AVAILABLE));
        assertEquals(NO, queries.query(PackReference.nativeId("file/look"), EDITED_SELECTED));
        // main is a data pack, so the client does not offer it.
        assertEquals(NO, queries.query(MAIN, AVAILABLE));
    }

    @Test
    void editorQueriesAndDiscoveryCachedUntilReload() throws IOException {
        // As PackRepositoryDiscoveryMixin at the head of PackRepository.reload.
        PackQueryLifecycle.invalidateDiscovery();
        host.data.reload();
        // Selection questions are answered from the list passed in, which holds only off.
        PackQueries editor = PackQueryLifecycle.editor(PackType.SERVER_DATA, host.data, List.of(host.data.getPack(offId)));
        assertEquals(YES, editor.query(OFF, EDITED_SELECTED));
        assertEquals(NO, editor.query(MAIN, EDITED_SELECTED));
        // EXTRA resolves through the metadata id of file/extra.
        assertEquals(YES, editor.query(EXTRA, AVAILABLE));
        // A pack found without the discovery being invalidated is not offered yet, but a selection
        // holding it still answers by its metadata.
        pack(root.resolve("world/datapacks/late"), "q:late");
        host.data.reload();
        Pack late = host.data.getPack("file/late");
        PackQueries stale = PackQueryLifecycle.editor(PackType.SERVER_DATA, host.data, List.of(late));
        assertEquals(NO, stale.query(LATE, AVAILABLE));
        assertEquals(YES, stale.query(LATE, EDITED_SELECTED));
        // Invalidating and reloading rebuilds the discovery, after which late is offered even with
        // an empty selection.
        PackQueryLifecycle.invalidateDiscovery();
        host.data.reload();
        assertEquals(YES, PackQueryLifecycle.editor(PackType.SERVER_DATA, host.data, List.of()).query(LATE, AVAILABLE));
    }

    /**
     * Writes a minimal pack.mcmeta. A non-null logicalId adds a cobweb section naming the pack, so
     * q:late gives a cobweb object whose id is q:late.
     */
    private static void pack(Path folder, String logicalId) throws IOException {
        Files.createDirectories(folder);
        Files.writeString(folder.resolve("pack.mcmeta"), "{\"pack\":{\"description\":\"test\",\"pack_format\":1}"
                + (logicalId == null ? "" : ",\"cobweb\":{\"id\":\"" + logicalId + "\"}") + "}");
    }

    /**
     * Identifiers in the q namespace, matching the ids written into pack metadata.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("q", path);
    }
}
