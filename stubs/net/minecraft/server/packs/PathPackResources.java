// Stand-in for Minecraft's net.minecraft.server.packs.PathPackResources.
package net.minecraft.server.packs;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.resources.IoSupplier;

import org.jetbrains.annotations.Nullable;

/** A pack whose files are in a folder. */
public class PathPackResources extends AbstractPackMetadataResources implements PackResources {
    private final Path root;

    public PathPackResources(PackLocationInfo location, Path root) {
        super(location);
        this.root = root;
    }

    private static @Nullable IoSupplier<InputStream> file(Path path) {
        return Files.isRegularFile(path) ? () -> Files.newInputStream(path) : null;
    }

    @Override
    public @Nullable IoSupplier<InputStream> getRootResource(String... elements) {
        return file(this.root.resolve(String.join("/", elements)));
    }

    @Override
    public @Nullable IoSupplier<InputStream> getResource(PackType type, Identifier id) {
        // The path is not split or checked, unlike Minecraft, which rejects segments such as ..
        // and then gives null.
        return file(this.root.resolve(type.getDirectory()).resolve(id.getNamespace()).resolve(id.getPath()));
    }

    @Override
    public void listResources(PackType type, String namespace, String path, ResourceOutput output) {
        Path namespaceRoot = this.root.resolve(type.getDirectory()).resolve(namespace);
        Path folder = namespaceRoot.resolve(path);
        if (!Files.isDirectory(folder)) return;
        try (Stream<Path> files = Files.walk(folder)) {
            for (Path file : files.filter(Files::isRegularFile).toList()) {
                String relative = namespaceRoot.relativize(file).toString().replace(file.getFileSystem().getSeparator(), "/");
                Identifier id = Identifier.tryBuild(namespace, relative);
                if (id != null) output.accept(id, () -> Files.newInputStream(file));
            }
        } catch (IOException e) {
            // An I/O failure while walking throws here, unlike Minecraft, which logs it and lists
            // nothing more.
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public Set<String> getNamespaces(PackType type) {
        Path folder = this.root.resolve(type.getDirectory());
        if (!Files.isDirectory(folder)) return Set.of();
        try (Stream<Path> entries = Files.list(folder)) {
            return entries.filter(Files::isDirectory).map(entry -> entry.getFileName().toString())
                    .filter(namespace -> Identifier.tryBuild(namespace, "") != null)
                    .collect(Collectors.toSet());
        } catch (IOException e) {
            // A listing failure throws here, unlike Minecraft, which logs it and returns the
            // namespaces found so far.
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void close() {
    }

    /** Opens a folder pack, with the overlay folders its metadata names layered on top. */
    public record PathResourcesSupplier(Path content) implements Pack.ResourcesSupplier {
        @Override
        public PackMetadataResources openMetadata(PackLocationInfo location) {
            return new PathPackResources(location, this.content);
        }

        @Override
        public Stream<PackResources> openResources(PackLocationInfo location, Pack.Metadata metadata) {
            PackResources primary = new PathPackResources(location, this.content);
            List<PackResources> overlays = metadata.overlays().stream()
                    .<PackResources>map(overlay -> new PathPackResources(location, this.content.resolve(overlay)))
                    .toList();
            return Stream.of(overlays.isEmpty() ? primary : new OverlayedPackResources(primary, overlays));
        }
    }
}
