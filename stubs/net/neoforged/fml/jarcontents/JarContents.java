// Stand-in for NeoForge's net.neoforged.fml.jarcontents.JarContents.
package net.neoforged.fml.jarcontents;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * The files of a mod, read from one root folder (a directory, or the root of an opened zip file
 * system). Relative paths use '/'.
 */
public final class JarContents {
    private final Path root;

    private JarContents(Path root) {
        this.root = root;
    }

    public static JarContents ofPath(Path root) {
        return new JarContents(root);
    }

    public Collection<Path> getContentRoots() {
        return List.of(this.root);
    }

    public Optional<URI> findFile(String relativePath) {
        Path file = this.root.resolve(relativePath);
        return Files.isRegularFile(file) ? Optional.of(file.toUri()) : Optional.empty();
    }

    public InputStream openFile(String relativePath) throws IOException {
        return Files.newInputStream(this.root.resolve(relativePath));
    }

    /** Visits every file under the folder {@code prefix}, passing its path relative to the root. */
    public void visitContent(String prefix, ContentVisitor visitor) {
        Path start = this.root.resolve(prefix);
        if (!Files.isDirectory(start)) return;
        try (Stream<Path> files = Files.walk(start)) {
            files.filter(Files::isRegularFile).sorted().forEach(file -> visitor.visit(
                this.root.relativize(file).toString().replace(file.getFileSystem().getSeparator(), "/"), new Resource(file)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @FunctionalInterface
    public interface ContentVisitor {
        void visit(String relativePath, Resource resource);
    }

    public record Resource(Path path) {
        public InputStream open() throws IOException {
            return Files.newInputStream(this.path);
        }

        /** The file stays readable after the visit, so the resource itself is returned. */
        public Resource retain() {
            return this;
        }
    }
}
