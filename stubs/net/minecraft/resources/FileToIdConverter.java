// Stand-in for Minecraft's net.minecraft.resources.FileToIdConverter.
package net.minecraft.resources;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;

/** Maps {@code ns:path} to {@code ns:<directory>/path<extension>} and back. */
public class FileToIdConverter {
    private final String prefix;
    private final String extension;

    public FileToIdConverter(String prefix, String extension) {
        this.prefix = prefix;
        this.extension = extension;
    }

    public static FileToIdConverter json(String directory) {
        return new FileToIdConverter(directory, ".json");
    }

    public static FileToIdConverter registry(ResourceKey<? extends Registry<?>> key) {
        return json(Registries.elementsDirPath(key));
    }

    public Identifier idToFile(Identifier id) {
        return id.withPath(this.prefix + "/" + id.getPath() + this.extension);
    }

    public Identifier fileToId(Identifier file) {
        String path = file.getPath();
        return file.withPath(path.substring(this.prefix.length() + 1, path.length() - this.extension.length()));
    }
}
