// Stand-in for NeoForge's net.neoforged.neoforge.resource.JarContentsPackResources.
package net.neoforged.neoforge.resource;

import java.io.InputStream;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.AbstractPackMetadataResources;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.IoSupplier;
import net.neoforged.fml.jarcontents.JarContents;

import org.jetbrains.annotations.Nullable;

/** A pack bundled in a mod file: the files under the folder {@code root} of its {@link JarContents}. */
public class JarContentsPackResources extends AbstractPackMetadataResources implements PackResources {
    private final JarContents contents;
    private final String prefix;

    public JarContentsPackResources(PackLocationInfo location, JarContents contents, String root) {
        super(location);
        this.contents = contents;
        this.prefix = root.isEmpty() ? "" : root + "/";
    }

    private @Nullable IoSupplier<InputStream> file(String relativePath) {
        String path = this.prefix + relativePath;
        return this.contents.findFile(path).<IoSupplier<InputStream>>map(uri -> () -> this.contents.openFile(path)).orElse(null);
    }

    @Override
    public @Nullable IoSupplier<InputStream> getRootResource(String... elements) {
        return file(String.join("/", elements));
    }

    @Override
    public @Nullable IoSupplier<InputStream> getResource(PackType type, Identifier id) {
        return file(type.getDirectory() + "/" + id.getNamespace() + "/" + id.getPath());
    }

    @Override
    public void listResources(PackType type, String namespace, String path, ResourceOutput output) {
        String namespaceRoot = this.prefix + type.getDirectory() + "/" + namespace + "/";
        this.contents.visitContent(namespaceRoot + path, (file, resource) -> {
            Identifier id = Identifier.tryBuild(namespace, file.substring(namespaceRoot.length()));
            if (id != null) output.accept(id, resource::open);
        });
    }

    @Override
    public Set<String> getNamespaces(PackType type) {
        String typeRoot = this.prefix + type.getDirectory() + "/";
        Set<String> namespaces = new TreeSet<>();
        this.contents.visitContent(typeRoot, (file, resource) -> {
            String rest = file.substring(typeRoot.length());
            int slash = rest.indexOf('/');
            if (slash > 0 && Identifier.tryBuild(rest.substring(0, slash), "") != null) namespaces.add(rest.substring(0, slash));
        });
        return namespaces;
    }

    @Override
    public void close() {
    }
}
