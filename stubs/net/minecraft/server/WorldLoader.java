// Stand-in for Minecraft's net.minecraft.server.WorldLoader.
package net.minecraft.server;

import com.mojang.datafixers.util.Pair;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Function;

import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.resources.CloseableResourceManager;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.world.level.WorldDataConfiguration;

/** Loads a world's data packs. */
public class WorldLoader {
    /** Selects and opens the packs in the background, then hands them to {@code resultFactory} on the main thread. */
    public static <R> CompletableFuture<R> load(InitConfig config, Function<Pair<WorldDataConfiguration, CloseableResourceManager>, R> resultFactory, Executor backgroundExecutor, Executor mainThreadExecutor) {
        // Hands the opened packs straight to the factory, unlike Minecraft, which first loads the
        // registries and server resources from them.
        return CompletableFuture.supplyAsync(config.packConfig()::createResourceManager, backgroundExecutor)
                .thenComposeAsync(opened -> CompletableFuture.supplyAsync(() -> resultFactory.apply(opened), mainThreadExecutor), backgroundExecutor);
    }

    public record InitConfig(PackConfig packConfig) {
    }

    public record PackConfig(PackRepository packRepository, WorldDataConfiguration initialDataConfig, boolean safeMode, boolean initMode) {
        public Pair<WorldDataConfiguration, CloseableResourceManager> createResourceManager() {
            WorldDataConfiguration configuration = MinecraftServer.configurePackRepository(this.packRepository, this.initialDataConfig, this.initMode, this.safeMode);
            return Pair.of(configuration, new MultiPackResourceManager(PackType.SERVER_DATA, this.packRepository.openAllSelected()));
        }
    }
}
