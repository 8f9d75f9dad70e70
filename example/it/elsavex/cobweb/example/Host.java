/*
 * Hosts the mod's classes inside a minimal game. The constructor builds the data and resource-pack
 * repositories, sets the mod list and constructs the mod, and finishLoading posts the
 * registration, pack-finder and command events. loadWorld runs a full data load, reload repeats it
 * for /reload, and reloadClient loads client resources. Each load creates a PackLoadLog and an
 * AttemptTracker, opens a DynamicPackLoads attempt, begins it, calls log.handoff, and only then
 * runs the game's tag and registry loading. The server and fullLoadFiles are set by loadWorld, so
 * the calls must go finishLoading, then loadWorld, then reload or run.
 */
package it.elsavex.cobweb.example;

import com.google.common.collect.ImmutableList;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.datafixers.util.Pair;

import it.elsavex.cobweb.ClientModLoader;
import it.elsavex.cobweb.ModLoader;
import it.elsavex.cobweb.api.pack.generation.DynamicPackLoads;
import it.elsavex.cobweb.api.pack.generation.PackLoadLog;
import it.elsavex.cobweb.api.pack.generation.lifecycle.LoadKind;
import it.elsavex.cobweb.api.pack.query.PackQueryLifecycle;
import it.elsavex.cobweb.api.pack.selection.ClientPackSelection;
import it.elsavex.cobweb.api.pack.selection.DataPackSelection;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.LayeredRegistryAccess;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.RegistryDataLoader;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.RegistryLayer;
import net.minecraft.server.commands.ReloadCommand;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.server.packs.repository.RepositorySource;
import net.minecraft.server.packs.repository.ServerPacksSource;
import net.minecraft.server.packs.resources.CloseableResourceManager;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.tags.TagLoader;
import net.minecraft.util.Unit;
import net.minecraft.world.level.DataPackConfig;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.flag.FeatureFlagSet;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.event.lifecycle.FMLLoadCompleteEvent;
import net.neoforged.fml.jarcontents.JarContents;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddPackFindersEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.registries.NewDatapackRegistryEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Plays NeoForge and the game around the mod's real classes: FML constructs the mod and posts its
 * events, and the game's loads call the mod's entry points in the order its mixins call them. The
 * game directory is the working directory, where the mod writes its exports and client cache.
 */
public final class Host {
    /**
     * The mod event bus. It is handed to ModLoader at construction, and finishLoading posts the
     * registration, datapack-registry, load-complete and pack-finder events on it.
     */
    public final IEventBus modBus = BusBuilder.builder().build();
    public final Path world;
    /**
     * Server data packs: those from ServerPacksSource for the world, the sub-folders of
     * world/datapacks, and any finders added when AddPackFindersEvent is posted.
     */
    public final PackRepository data;
    /**
     * Client resource packs: the sub-folders of root/resourcepacks, plus the finders added in
     * finishLoading.
     */
    public final PackRepository assets;
    public final ReloadableResourceManager clientResources = new ReloadableResourceManager(PackType.CLIENT_RESOURCES);
    public final Commands commands = new Commands();
    public final CommandDispatcher<CommandSourceStack> clientCommands = new CommandDispatcher<>();
    /**
     * Posted once in finishLoading. The world and reloadable registries its listeners add are
     * appended to vanilla's lists in loadRegistries and loadReloadable.
     */
    public final NewDatapackRegistryEvent datapackRegistries = new NewDatapackRegistryEvent();
    public final Minecraft client;
    /**
     * Null until loadWorld succeeds. reload requires it to be set, and run passes it to the
     * command source.
     */
    public MinecraftServer server;
    /**
     * Null until the first successful loadWorld. reload captures the live resource manager into it
     * before preparing packs.
     */
    private DynamicPackLoads.FullLoadFiles fullLoadFiles;

    /**
     * As FML: lists the mods, then constructs the mod's common and client entry points. The world
     * is {@code root/world}, resource packs are the folders in {@code root/resourcepacks}.
     */
    public Host(Path root, ModContainer... others) throws IOException {
        this.world = root.resolve("world").toAbsolutePath();
        this.data = ServerPacksSource.createPackRepository(new LevelStorageSource.LevelStorageAccess(this.world));
        this.assets = new PackRepository(folders(root.resolve("resourcepacks"), PackType.CLIENT_RESOURCES));
        ModContainer cobweb = mod(root, "cobweb", "1.0.0");
        List<ModContainer> mods = new ArrayList<>(List.of(others));
        // addFirst places cobweb ahead of the mods passed in, so it is the first entry in the
        // ModList.
        mods.addFirst(cobweb);
        ModList.set(mods);
        this.client = new Minecraft(root.toFile(), this.assets, this.clientResources);
        new ModLoader(this.modBus, cobweb);
        new ClientModLoader(cobweb);
        // As the game's world folder: ServerPacksSourceMixin binds the repository to it.
        DynamicPackLoads.bindWorld(this.data, this.world);
        // Added after the repository is bound to the world, so packs in world/datapacks are found
        // together with those of ServerPacksSource on every reload.
        this.data.addPackFinder(folders(this.world.resolve("datapacks"), PackType.SERVER_DATA));
    }

    /** A mod of the example or a test: its bundled files are read from {@code root/mods/<id>}. */
    public static ModContainer mod(Path root, String id, String version) throws IOException {
        // createDirectories makes root/mods/<id> if needed and returns it, so a mod without
        // bundled files still gets an empty contents root.
        return new ModContainer(id, version, JarContents.ofPath(Files.createDirectories(root.resolve("mods").resolve(id))));
    }

    /** As NeoForge once every mod is constructed: registration, load completion, pack finders and commands. */
    public void finishLoading() {
        // The registries are collected before any event is posted. Each registry present at that
        // moment gets one RegisterEvent, in BuiltInRegistries.REGISTRY order.
        List.copyOf(registries()).forEach(registry -> this.modBus.post(new RegisterEvent(registry)));
        // Posted after registration, so the registries its listeners add are available when a
        // world later loads.
        this.modBus.post(this.datapackRegistries);
        this.modBus.post(new FMLLoadCompleteEvent());
        // Pack finders are attached only here, so a repository reloaded before finishLoading would
        // not list packs supplied by the mod.
        this.modBus.post(new AddPackFindersEvent(PackType.SERVER_DATA, this.data::addPackFinder));
        this.modBus.post(new AddPackFindersEvent(PackType.CLIENT_RESOURCES, this.assets::addPackFinder));
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(this.commands.getDispatcher(), Commands.CommandSelection.ALL));
        NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent(this.clientCommands));
        // As the client's options: OptionsMixin starts the selection from the activation policies.
        reload(this.assets);
        this.client.options.loadSelectedResourcePacks(this.assets);
        ClientPackSelection.initialize(this.client.options, this.assets, this.client.gameDirectory.toPath());
    }

    /** PackRepository.reload with PackRepositoryDiscoveryMixin. */
    private static void reload(PackRepository repository) {
        // Discovery is invalidated before every repository reload in this class, never after it.
        PackQueryLifecycle.invalidateDiscovery();
        repository.reload();
    }

    /** Packs in the sub-folders of {@code folder}, as the game finds world and resource-pack folders. */
    static RepositorySource folders(Path folder, PackType type) {
        // Lists the folder again on each repository reload and sorts it by name, so the pack order
        // is stable. A folder that does not exist yields no packs. Each child becomes a pack with
        // id "file/<name>", world source and top position; a child for which readMetaAndCreate
        // returns null is skipped.
        return sink -> {
            try (Stream<Path> children = Files.isDirectory(folder) ? Files.list(folder) : Stream.empty()) {
                children.sorted().forEach(child -> {
                    String id = "file/" + child.getFileName();
                    Pack pack = Pack.readMetaAndCreate(new PackLocationInfo(id, Component.literal(id), PackSource.WORLD, Optional.empty()), new PathPackResources.PathResourcesSupplier(child), type, new PackSelectionConfig(false, Pack.Position.TOP, false));
                    if (pack != null) sink.accept(pack);
                });
            } catch (IOException failure) {
                // RepositorySource cannot throw checked exceptions, so a failure while listing
                // surfaces as UncheckedIOException from the repository's reload.
                throw new java.io.UncheckedIOException(failure);
            }
        };
    }

    /** The world load (WorldLoader.load with WorldLoaderMixin, MinecraftServerMixin and the batch mixins). */
    public MinecraftServer loadWorld(DataPackConfig packs, boolean safeMode) {
        PackLoadLog log = new PackLoadLog(PackType.SERVER_DATA, LoadKind.FULL_LOAD);
        // The supplier configures the repository and then opens every selected pack. The pair
        // carries the final configuration and a resource manager over those packs, in selection
        // order.
        Pair<WorldDataConfiguration, CloseableResourceManager> opened = log.prepareFullLoad(() -> {
            WorldDataConfiguration configuration = configurePackRepository(new WorldDataConfiguration(packs, FeatureFlagSet.of()), safeMode);
            return Pair.of(configuration, new MultiPackResourceManager(PackType.SERVER_DATA, this.data.openAllSelected()));
        });
        // The tracker exists before the attempt is opened, so a failure inside open still reaches
        // tracker.watch through the failed future below.
        DynamicPackLoads.AttemptTracker tracker = new DynamicPackLoads.AttemptTracker(log);
        CloseableResourceManager manager = opened.getSecond();
        CompletableFuture<MinecraftServer> loaded;
        try {
            // The attempt sees the manager's packs in order and the world cache keyed by the data
            // repository.
            DynamicPackLoads.Attempt attempt = DynamicPackLoads.open(PackType.SERVER_DATA, manager.listPacks().toList(), LoadKind.FULL_LOAD, DynamicPackLoads.worldCache(this.data), this.data, log);
            tracker.bind(attempt);
            LayeredRegistryAccess<RegistryLayer> layers = RegistryLayer.createRegistryAccess();
            // begin gets the static registry layer and the configuration's enabled features.
            // handoff is logged only after begin completes, and tag and registry loading start
            // only after that.
            loaded = attempt.begin(layers.getLayer(RegistryLayer.STATIC), opened.getFirst().enabledFeatures()).thenCompose(ignored -> {
                log.handoff();
                return loadRegistries(manager, layers);
            }).thenApply(ignored -> {
                // The server wraps the same manager the attempt and the loaders used, and its data
                // configuration becomes the one chosen during configuration.
                MinecraftServer server = new MinecraftServer(this.data, this.world, manager);
                server.getWorldData().setDataConfiguration(opened.getFirst());
                return server;
            });
        } catch (RuntimeException failure) {
            // A failure thrown synchronously closes the manager and becomes a failed future, so
            // the tracker and await handle it the same way as an asynchronous failure.
            DynamicPackLoads.closeAfterFailure(manager::close, failure);
            loaded = CompletableFuture.failedFuture(failure);
        }
        // If await throws, server and fullLoadFiles keep their previous values; otherwise
        // fullLoadFiles is replaced for the reloads that follow.
        this.server = await(tracker.watch(loaded));
        this.fullLoadFiles = new DynamicPackLoads.FullLoadFiles();
        return this.server;
    }

    /**
     * Starts from the enabled ids in order, in a LinkedHashSet so duplicates drop out. It then
     * adds each available pack that is not explicitly disabled and that DataPackSelection accepts,
     * given vanilla's automatic-add flag. Example: enabled [vanilla], disabled [file/a], and
     * available [vanilla, file/a, file/b] with file/b accepted give [vanilla, file/b] before any
     * reordering.
     */
    private WorldDataConfiguration configurePackRepository(WorldDataConfiguration initial, boolean safeMode) {
        reload(this.data);
        Set<String> selected = new LinkedHashSet<>(initial.dataPacks().getEnabled());
        for (Pack pack : this.data.getAvailablePacks())
            if (!initial.dataPacks().getDisabled().contains(pack.getId()) && DataPackSelection.addAutomatically(pack, pack.getPackSource().shouldAddAutomatically()))
                selected.add(pack.getId());
        // As MinecraftServerMixin: the game asks to reorder on a normal load, not in safe mode.
        this.data.setSelected(safeMode ? selected : DataPackSelection.orderNewPacks(this.data, selected, initial.dataPacks().getEnabled()));
        // The returned configuration enables the repository's actual selection and disables every
        // other available id. In the example above the disabled list is [file/a].
        List<String> enabled = List.copyOf(this.data.getSelectedIds());
        return new WorldDataConfiguration(new DataPackConfig(enabled, this.data.getAvailableIds().stream().filter(id -> !enabled.contains(id)).toList()), initial.enabledFeatures());
    }

    /** The game's registry loading after the packs are open: static tags, world registries, then reloadable ones. */
    private CompletableFuture<?> loadRegistries(CloseableResourceManager manager, LayeredRegistryAccess<RegistryLayer> layers) {
        // Tags are read from the packs before the world registries but applied later, as pending
        // tags handed to the reloadable stage.
        List<Registry.PendingTags<?>> tags = loadTags(manager);
        List<HolderLookup.RegistryLookup<?>> available = layers.getLayer(RegistryLayer.STATIC).listRegistries().toList();
        // Copies vanilla's world registry list before appending the mod-registered ones, so
        // vanilla's own list is never changed.
        List<RegistryDataLoader.RegistryData<?>> world = new ArrayList<>(RegistryDataLoader.WORLD_REGISTRIES);
        world.addAll(this.datapackRegistries.worldRegistries());
        // The decoded world registries replace the layers from WORLDGEN onward, and the reloadable
        // stage loads against that updated access.
        return batch(manager, available, world).thenCompose(decoded -> loadReloadable(manager, layers.replaceFrom(RegistryLayer.WORLDGEN, decoded), tags));
    }

    /** TagLoader.loadPendingTags with TagLoaderMixin, for every registry. */
    private static List<Registry.PendingTags<?>> loadTags(CloseableResourceManager manager) {
        // Loads tags for every built-in registry in REGISTRY order. captureTags sees each raw
        // result before prepareTagReload turns it into pending tags.
        List<Registry.PendingTags<?>> tags = new ArrayList<>();
        registries().forEach(registry -> {
            TagLoader.LoadResult<?> result = TagLoader.load(manager, registry);
            DynamicPackLoads.captureTags(manager, result);
            tags.add(prepare(registry, result));
        });
        return tags;
    }

    /** ReloadableServerResources.loadResources with ReloadableServerResourcesMixin: the reloadable registries. */
    private CompletableFuture<?> loadReloadable(CloseableResourceManager manager, LayeredRegistryAccess<RegistryLayer> layers, List<Registry.PendingTags<?>> tags) {
        // The reloadable batch starts only once beforeReloadable completes. Vanilla's reloadable
        // list plus the mod-registered entries are loaded against the RELOADABLE layer's loading
        // access.
        return DynamicPackLoads.beforeReloadable(manager, layers, tags).thenCompose(ignored -> {
            List<RegistryDataLoader.RegistryData<?>> reloadable = new ArrayList<>(RegistryDataLoader.RELOADABLE_REGISTRIES);
            reloadable.addAll(this.datapackRegistries.reloadableRegistries());
            return batch(manager, layers.getAccessForLoading(RegistryLayer.RELOADABLE).listRegistries().toList(), reloadable);
        });
    }

    /**
     * Returns a new mutable list on each call, filled from BuiltInRegistries.REGISTRY at the time
     * of the call.
     */
    private static List<Registry<?>> registries() {
        List<Registry<?>> registries = new ArrayList<>();
        BuiltInRegistries.REGISTRY.forEach(registries::add);
        return registries;
    }

    @SuppressWarnings("unchecked")
    private static <T> Registry.PendingTags<T> prepare(Registry<T> registry, TagLoader.LoadResult<?> result) {
        // The unchecked cast holds because loadTags passes in the result of TagLoader.load for
        // this same registry.
        return registry.prepareTagReload((TagLoader.LoadResult<T>) result);
    }

    /** RegistryDataLoader.load with RegistryDataLoaderMixin. */
    private static CompletableFuture<RegistryAccess.Frozen> batch(CloseableResourceManager manager, List<HolderLookup.RegistryLookup<?>> available, List<RegistryDataLoader.RegistryData<?>> definitions) {
        // Each batch runs in three steps: beforeBatch completes, vanilla's loader decodes the
        // definitions on the calling thread through Runnable::run, and afterBatch receives the
        // decoded access and produces the batch's result.
        return DynamicPackLoads.beforeBatch(manager, available, definitions)
                .thenCompose(ignored -> RegistryDataLoader.load(manager, available, definitions, Runnable::run))
                .thenCompose(decoded -> DynamicPackLoads.afterBatch(manager, available, definitions, decoded));
    }

    /** /reload: ReloadCommand with ReloadCommandMixin, then MinecraftServer.reloadResources with MinecraftServerMixin. */
    public void reload() {
        // Fails with NullPointerException if no world has been loaded yet.
        MinecraftServer server = Objects.requireNonNull(this.server);
        reload(this.data);
        // A copy, so later changes to the repository's selection cannot change the list handed to
        // discovery.
        Collection<String> current = new ArrayList<>(this.data.getSelectedIds());
        // As ReloadCommand: vanilla's discovered list already holds the current packs.
        Collection<String> requested = DataPackSelection.discover(this.data, server.getWorldData(), current, ReloadCommand.discoverNewPacks(this.data, server.getWorldData(), current));
        PackLoadLog log = new PackLoadLog(PackType.SERVER_DATA, LoadKind.RELOAD);
        DynamicPackLoads.AttemptTracker tracker = new DynamicPackLoads.AttemptTracker(log);
        // The requested ids become the ids to load, with this reload's log recording the outcome.
        Collection<String> ids = DataPackSelection.requirePacks(this.data, requested, log);
        // Packs are opened on the server's executor. An id whose pack the repository no longer has
        // is skipped by the null filter.
        CompletableFuture<Void> reloaded = CompletableFuture.supplyAsync(() -> ids.stream().map(this.data::getPack).filter(Objects::nonNull).map(Pack::open).collect(ImmutableList.toImmutableList()), server).thenCompose(opened -> {
            // The current full load's files are captured from the live resource manager before
            // preparation, which receives them.
            this.fullLoadFiles.capture(server.getResourceManager());
            List<PackResources> prepared = DynamicPackLoads.prepare(PackType.SERVER_DATA, opened, LoadKind.RELOAD, this.fullLoadFiles, log);
            // Unlike loadWorld, the cache is looked up by the world path, and begin below uses the
            // running server's registry access.
            DynamicPackLoads.Attempt attempt = DynamicPackLoads.open(PackType.SERVER_DATA, prepared, LoadKind.RELOAD, DynamicPackLoads.worldCache(this.world), this.data, log);
            tracker.bind(attempt);
            return attempt.begin(server.registryAccess(), server.getWorldData().enabledFeatures()).thenCompose(ignored -> {
                log.handoff();
                CloseableResourceManager manager = new MultiPackResourceManager(PackType.SERVER_DATA, prepared);
                // The reloadable stage gets a fresh registry access and tags reloaded from the new
                // manager. applyReload then receives the prepared packs and the ids.
                return loadReloadable(manager, RegistryLayer.createRegistryAccess(), loadTags(manager));
            }).thenCompose(ignored -> server.applyReload(prepared, ids));
        });
        // The tracker watches the whole reload together with an asset delivery reload for this
        // server. The method returns only once that completes, within the 30 seconds await allows.
        await(tracker.watch(reloaded, () -> it.elsavex.cobweb.api.pack.delivery.AssetDelivery.reload(server)));
    }

    /** A client resource reload: ReloadableResourceManager.createReload with ReloadableResourceManagerMixin. */
    public void reloadClient(LoadKind kind) {
        // Each call reloads the asset repository and opens every selected pack again. The kind is
        // recorded in the log and passed to prepare and open.
        reload(this.assets);
        List<PackResources> packs = this.assets.openAllSelected();
        PackLoadLog log = new PackLoadLog(PackType.CLIENT_RESOURCES, kind);
        DynamicPackLoads.AttemptTracker tracker = new DynamicPackLoads.AttemptTracker(log);
        // No full-load files are passed for client resources; only server reloads have them.
        List<PackResources> prepared = DynamicPackLoads.prepare(PackType.CLIENT_RESOURCES, packs, kind, null, log);
        PackQueryLifecycle.bindClient(this.assets, this.clientResources);
        // Client attempts cache under cobweb/cache/assets, relative to the working directory.
        DynamicPackLoads.Attempt attempt = DynamicPackLoads.open(PackType.CLIENT_RESOURCES, prepared, kind, Path.of("cobweb", "cache", "assets"), this.assets, log);
        tracker.bind(attempt);
        // Client assets have no registries here, so begin gets an empty provider and no feature
        // flags.
        CompletableFuture<?> done = attempt.begin(HolderLookup.Provider.create(Stream.empty()), FeatureFlagSet.of()).thenCompose(ignored -> {
            log.handoff();
            return this.clientResources.createReload(Runnable::run, this.client, CompletableFuture.completedFuture(Unit.INSTANCE), prepared).done();
        });
        // The real reload chain is wrapped as a ReloadInstance for gatedReload, and the method
        // blocks until gatedReload's done future completes.
        await(DynamicPackLoads.gatedReload(CompletableFuture.completedFuture(new DoneReload(done)), tracker).done());
    }

    /**
     * The record's done component serves as ReloadInstance.done(). Progress reads 0 until that
     * future completes and 1 afterwards.
     */
    private record DoneReload(CompletableFuture<?> done) implements net.minecraft.server.packs.resources.ReloadInstance {
        @Override
        public float getActualProgress() {
            return this.done.isDone() ? 1F : 0F;
        }
    }

    /** Runs a server command at the given permission level and returns its first reply (failures start with "! "). */
    public String run(String command, int permission) {
        // Completes with the first message only, because a CompletableFuture can complete once and
        // later messages are ignored. Failure messages get a "! " prefix.
        CompletableFuture<String> reply = new CompletableFuture<>();
        this.commands.performPrefixedCommand(new CommandSourceStack(this.server, null, new PermissionSet(permission), message -> reply.complete(message.toString()), message -> reply.complete("! " + message)), command);
        // If the command sends no message at all, this throws IllegalStateException after await's
        // 30-second limit.
        return await(reply);
    }

    /**
     * Waits at most 30 seconds. A timeout, an interrupt or a failed future becomes an
     * IllegalStateException that wraps the cause when there is one, such as the original exception
     * inside an ExecutionException, or otherwise the exception itself.
     */
    public static <T> T await(CompletableFuture<T> future) {
        try {
            return future.get(30, TimeUnit.SECONDS);
        } catch (Exception failure) {
            throw new IllegalStateException(failure.getCause() == null ? failure : failure.getCause());
        }
    }
}
