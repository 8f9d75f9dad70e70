// Stand-in for Minecraft's net.minecraft.server.MinecraftServer.
package net.minecraft.server;

import com.google.common.collect.ImmutableList;
import com.mojang.authlib.GameProfile;

import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.core.LayeredRegistryAccess;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.status.ServerStatus;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.resources.CloseableResourceManager;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.DataPackConfig;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.WorldData;

import org.jetbrains.annotations.Nullable;

/**
 * A server without a game: a pack repository, a world folder, the resource manager of the loaded
 * data packs, and a server thread that {@link #execute} runs tasks on. Constructed directly it is
 * an integrated server; {@link net.minecraft.server.dedicated.DedicatedServer} is the dedicated one.
 */
public class MinecraftServer implements Executor {
    private final PackRepository packRepository;
    private final Path worldFolder;
    private final LayeredRegistryAccess<RegistryLayer> registries = RegistryLayer.createRegistryAccess();
    /** The world's data configuration, which the loader of the world sets; none is enabled or disabled until then. */
    private final WorldData worldData = new WorldData() {
        private volatile WorldDataConfiguration dataConfiguration = new WorldDataConfiguration(new DataPackConfig(List.of(), List.of()), FeatureFlagSet.of());

        @Override
        public WorldDataConfiguration getDataConfiguration() {
            return this.dataConfiguration;
        }

        @Override
        public void setDataConfiguration(WorldDataConfiguration dataConfiguration) {
            this.dataConfiguration = dataConfiguration;
        }
    };
    private volatile @Nullable Thread thread;
    private final ExecutorService serverThread = Executors.newSingleThreadExecutor(task -> this.thread = Thread.ofPlatform().daemon().name("Server thread").unstarted(task));
    private volatile CloseableResourceManager resourceManager;
    private @Nullable GameProfile singleplayerProfile;

    /** {@code resourceManager} holds the data packs the world was loaded with. */
    public MinecraftServer(PackRepository packRepository, Path worldFolder, CloseableResourceManager resourceManager) {
        this.packRepository = packRepository;
        this.worldFolder = worldFolder;
        this.resourceManager = resourceManager;
    }

    /** The game's main loop; the stand-in only builds the status, as the game does once it has started. */
    protected void runServer() {
        this.buildServerStatus();
    }

    private ServerStatus buildServerStatus() {
        return new ServerStatus();
    }

    /** Selects the world's enabled packs plus the available ones that are added automatically, unless disabled. */
    public static WorldDataConfiguration configurePackRepository(PackRepository packRepository, WorldDataConfiguration initialDataConfig, boolean initMode, boolean safeMode) {
        packRepository.reload();
        DataPackConfig dataPacks = initialDataConfig.dataPacks();
        Set<String> selected = new LinkedHashSet<>(dataPacks.getEnabled());
        for (Pack pack : packRepository.getAvailablePacks()) {
            if (!dataPacks.getDisabled().contains(pack.getId()) && pack.getPackSource().shouldAddAutomatically()) {
                selected.add(pack.getId());
            }
        }
        return configureRepositoryWithSelection(packRepository, selected, initialDataConfig.enabledFeatures(), !safeMode);
    }

    /** {@code normalLoad} is true on a normal load and false in safe mode, as the game passes it; the stand-in does not read it. */
    private static WorldDataConfiguration configureRepositoryWithSelection(PackRepository packRepository, Collection<String> selected, FeatureFlagSet enabledFeatures, boolean normalLoad) {
        packRepository.setSelected(selected);
        return new WorldDataConfiguration(getSelectedPacks(packRepository), enabledFeatures);
    }

    /** The selected packs as enabled, every other available pack as disabled. */
    private static DataPackConfig getSelectedPacks(PackRepository packRepository) {
        List<String> enabled = List.copyOf(packRepository.getSelectedIds());
        return new DataPackConfig(enabled, packRepository.getAvailableIds().stream().filter(id -> !enabled.contains(id)).toList());
    }

    /** Opens the given packs, swaps in a resource manager over them and selects them in the repository. */
    public CompletableFuture<Void> reloadResources(Collection<String> selectedIds) {
        CompletableFuture<ImmutableList<PackResources>> opened = CompletableFuture.supplyAsync(() -> selectedIds.stream()
                .map(this.packRepository::getPack)
                .filter(Objects::nonNull)
                .map(Pack::open)
                .collect(ImmutableList.toImmutableList()), this);
        return opened.thenCompose(packs -> this.applyReload(packs, selectedIds));
    }

    /** The end of a reload: reads {@code packs} from now on, selects them in the repository and records the selection in the world data. */
    public CompletableFuture<Void> applyReload(List<PackResources> packs, Collection<String> selectedIds) {
        return CompletableFuture.runAsync(() -> {
            this.resourceManager.close();
            this.resourceManager = new MultiPackResourceManager(PackType.SERVER_DATA, packs);
            this.packRepository.setSelected(selectedIds);
            this.worldData.setDataConfiguration(new WorldDataConfiguration(getSelectedPacks(this.packRepository), this.worldData.enabledFeatures()));
        }, this);
    }

    public void stopServer() {
        this.resourceManager.close();
        this.serverThread.shutdown();
    }

    public ResourceManager getResourceManager() {
        return this.resourceManager;
    }

    public Path getWorldPath(LevelResource resource) {
        return this.worldFolder.resolve(resource.getId());
    }

    public PackRepository getPackRepository() {
        return this.packRepository;
    }

    public RegistryAccess.Frozen registryAccess() {
        return this.registries.compositeAccess();
    }

    public WorldData getWorldData() {
        return this.worldData;
    }

    /** Runs the task on the server thread. */
    @Override
    public void execute(Runnable task) {
        this.serverThread.execute(task);
    }

    public boolean isSameThread() {
        return Thread.currentThread() == this.thread;
    }

    /** The stand-in processes packets on the server thread itself. */
    public MinecraftServer packetProcessor() {
        return this;
    }

    public boolean isDedicatedServer() {
        return false;
    }

    /** Makes the given player the owner of this integrated server. */
    public void setSingleplayerProfile(@Nullable GameProfile profile) {
        this.singleplayerProfile = profile;
    }

    public boolean isSingleplayerOwner(NameAndId player) {
        return this.singleplayerProfile != null && new NameAndId(this.singleplayerProfile).equals(player);
    }

    /** The resource pack from server.properties; the stand-in's servers have none. */
    public Optional<ServerResourcePackInfo> getServerResourcePack() {
        return Optional.empty();
    }

    public record ServerResourcePackInfo(UUID id, String url, String hash, boolean isRequired, @Nullable Component prompt) {
    }
}
