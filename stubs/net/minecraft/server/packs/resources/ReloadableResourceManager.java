// Stand-in for Minecraft's net.minecraft.server.packs.resources.ReloadableResourceManager.
package net.minecraft.server.packs.resources;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.util.Unit;

/** The client's resource manager: each reload replaces the packs it reads. */
public class ReloadableResourceManager implements ResourceManager, AutoCloseable {
    private final PackType type;
    private CloseableResourceManager resources;

    public ReloadableResourceManager(PackType type) {
        this.type = type;
        this.resources = new MultiPackResourceManager(type, List.of());
    }

    /** Closes the current packs and reads {@code packs} from now on; done once {@code initialTask} is. */
    public ReloadInstance createReload(Executor backgroundExecutor, Executor mainThreadExecutor, CompletableFuture<Unit> initialTask, List<PackResources> packs) {
        this.resources.close();
        this.resources = new MultiPackResourceManager(this.type, packs);
        // Unlike the game, which runs every registered reload listener on the two executors, this
        // stub ignores both executors and runs no listeners: the reload is done exactly when
        // initialTask is, and its progress is only ever 0 or 1.
        return new ReloadInstance() {
            @Override
            public CompletableFuture<?> done() {
                return initialTask;
            }

            @Override
            public float getActualProgress() {
                return initialTask.isDone() ? 1.0F : 0.0F;
            }
        };
    }

    @Override
    public Optional<Resource> getResource(Identifier id) {
        return this.resources.getResource(id);
    }

    @Override
    public List<Resource> getResourceStack(Identifier id) {
        return this.resources.getResourceStack(id);
    }

    @Override
    public Map<Identifier, Resource> listResources(String directory, Selector filter) {
        return this.resources.listResources(directory, filter);
    }

    @Override
    public Map<Identifier, List<Resource>> listResourceStacks(String directory, Selector filter) {
        return this.resources.listResourceStacks(directory, filter);
    }

    @Override
    public Set<String> getNamespaces() {
        return this.resources.getNamespaces();
    }

    @Override
    public Stream<PackResources> listPacks() {
        return this.resources.listPacks();
    }

    @Override
    public void close() {
        this.resources.close();
    }
}
