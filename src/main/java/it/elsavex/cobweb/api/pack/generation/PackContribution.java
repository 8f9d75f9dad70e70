/*
 * Models one piece of generated pack output as a sealed family of four records, each naming its
 * target id and exposing the PackFile instances that back it through backing(). The default
 * retain, release and bytes methods fan out over backing(), so a holder can take or drop one lease
 * on every backing file at once and size the whole contribution. Tag is the exception: it has no
 * backing files and estimates its size from its entry count instead. Static factories build each
 * kind, and every constructor rejects a null id and null contents.
 */
package it.elsavex.cobweb.api.pack.generation;

import java.util.List;
import java.util.Objects;

import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

sealed interface PackContribution permits PackContribution.File, PackContribution.Tag, PackContribution.WithMetadata, PackContribution.Member {
    Identifier id();

    List<PackFile> backing();

    default void retain() {
        backing().forEach(PackFile::retain);
    }

    default void release() {
        backing().forEach(PackFile::release);
    }

    /**
     * Sums the stored sizes of all backing files, so a WithMetadata that has metadata counts both
     * its files.
     */
    default long bytes() {
        return backing().stream().mapToLong(PackFile::size).sum();
    }

    static PackContribution file(Identifier id, PackFile contents) {
        return new File(id, contents);
    }

    static PackContribution tag(Identifier id, GenerationOutput.TagAddition addition) {
        return new Tag(id, addition);
    }

    static PackContribution withMetadata(Identifier id, PackFile contents, @Nullable PackFile metadata) {
        return new WithMetadata(id, contents, metadata);
    }

    static PackContribution member(Identifier id, String name, PackFile contents) {
        return new Member(id, name, contents);
    }

    record File(Identifier id, PackFile contents) implements PackContribution {
        public File {
            Objects.requireNonNull(id);
            Objects.requireNonNull(contents);
        }

        @Override
        public List<PackFile> backing() {
            return List.of(contents);
        }
    }

    record Tag(Identifier id, GenerationOutput.TagAddition addition) implements PackContribution {
        public Tag {
            Objects.requireNonNull(id);
            Objects.requireNonNull(addition);
        }

        @Override
        public List<PackFile> backing() {
            return List.of();
        }

        @Override
        public long bytes() {
            // A tag holds no PackFile, so its size is estimated as a fixed 256 plus 96 per entry;
            // for example, 10 entries give 256 + 960 = 1216. The 96L keeps the multiplication in
            // long arithmetic.
            return 256 + 96L * addition.entries().size();
        }
    }

    record WithMetadata(Identifier id, PackFile contents, @Nullable PackFile metadata) implements PackContribution {
        /**
         * Metadata is optional and deliberately not null-checked.
         */
        public WithMetadata {
            Objects.requireNonNull(id);
            Objects.requireNonNull(contents);
        }

        @Override
        public List<PackFile> backing() {
            // List.of rejects null elements, so the absent-metadata case needs its own
            // single-element list.
            return metadata == null ? List.of(contents) : List.of(contents, metadata);
        }

        Identifier metadataId() {
            // Keeps the namespace and appends ".mcmeta" to the path; for example, path
            // "textures/a.png" becomes "textures/a.png.mcmeta".
            return id.withPath(path -> path + ".mcmeta");
        }
    }

    record Member(Identifier id, String name, PackFile contents) implements PackContribution {
        public Member {
            Objects.requireNonNull(id);
            Objects.requireNonNull(name);
            Objects.requireNonNull(contents);
        }

        @Override
        public List<PackFile> backing() {
            return List.of(contents);
        }
    }
}
