/*
 * Connects Cobweb's pack declarations to NeoForge. register stores the mod event bus and ends
 * dynamic pack declarations once loading completes. addPackSource then adds one
 * AddPackFindersEvent listener for each declared pack, so register must run before any pack is
 * declared. openBundledPack finds the owning mod's jar contents and wraps a root folder as pack
 * resources, together with a visitor that lists files for each namespace.
 */
package it.elsavex.cobweb.platform;

import it.elsavex.cobweb.api.pack.ResourcePack;
import it.elsavex.cobweb.api.pack.generation.DynamicPackLoads;
import it.elsavex.cobweb.platform.services.PackHelper;

import java.util.function.Supplier;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.repository.Pack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.event.lifecycle.FMLLoadCompleteEvent;
import net.neoforged.fml.jarcontents.JarContents;
import net.neoforged.neoforge.event.AddPackFindersEvent;
import net.neoforged.neoforge.resource.JarContentsPackResources;

import org.jetbrains.annotations.Nullable;

public final class NeoForgePackHelper extends PackHelper {
    /**
     * Null until register runs; volatile so that a bus set on one thread is seen by declarations
     * made on another.
     */
    private volatile @Nullable IEventBus bus = null;

    @Override
    protected void addPackSource(ResourcePack pack, Supplier<@Nullable Pack> nativePack) {
        IEventBus initializedBus = this.bus;
        if (initializedBus == null) {
            throw new IllegalStateException("Cannot declare " + pack.type() + " pack " + pack.identifier()
                + " before Cobweb's NeoForge pack service is ready. Set ordering = \"AFTER\" on the required Cobweb dependency in neoforge.mods.toml.");
        }
        // The event fires once per pack type, so each listener checks the type. The supplier is
        // called only when the repository is scanned, and a null result adds no pack.
        initializedBus.addListener((AddPackFindersEvent event) -> {
            if (event.getPackType() == pack.type()) event.addRepositorySource(sink -> {
                Pack registeredPack = nativePack.get();
                if (registeredPack != null) sink.accept(registeredPack);
            });
        });
    }

    @Override
    public String bundledKnownPackNamespace() {
        return "neoforge";
    }

    @Override
    public PackHelper.@Nullable BundledResources openBundledPack(PackLocationInfo location, String owner, String root) {
        // Returns null when no mod with the owner id is loaded.
        return ModList.get().getModContainerById(owner).map(container -> {
            JarContents contents = container.getModInfo().getOwningFile().getFile().getContents();
            return new BundledResources(
                new JarContentsPackResources(location, contents, root),
                (type, namespace, output) -> {
                    // For root "resources", type directory "data" and namespace "ns", the prefix
                    // is "resources/data/ns/", so "resources/data/ns/foo/bar.json" becomes the
                    // path "foo/bar.json".
                    String prefix = root + "/" + type.getDirectory() + "/" + namespace + "/";
                    contents.visitContent(prefix, (path, resource) -> {
                        Identifier id = Identifier.tryBuild(namespace, path.substring(prefix.length()));
                        // tryBuild returns null for paths that are not valid identifiers, so those
                        // files are skipped. The open method reference is handed out, so the file
                        // is read only when the consumer calls it.
                        if (id != null) output.accept(id, resource.retain()::open);
                    });
                }
            );
        }).orElse(null);
    }

    public void register(IEventBus bus) {
        this.bus = bus;
        // After load completion, no further dynamic pack declarations are accepted.
        bus.addListener((FMLLoadCompleteEvent ignored) -> DynamicPackLoads.closeDeclarations());
    }
}
