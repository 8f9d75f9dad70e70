package it.elsavex.cobweb.api.pack.generation;

import java.io.IOException;

import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.util.FileUtil;

/**
 * Maps resource identifiers to the file paths they have inside a pack.
 */
final class PackPaths {
    private PackPaths() {
    }

    /**
     * For example, directory "models" and id mymod:block/stone give mymod:models/block/stone.json.
     */
    static Identifier jsonFile(String directory, Identifier id) {
        return FileToIdConverter.json(directory).idToFile(id);
    }

    static Identifier structure(Identifier id) {
        return id.withPath(path -> "structure/" + path + ".nbt");
    }

    static Identifier texture(Identifier id) {
        return id.withPath(path -> "textures/" + path + ".png");
    }

    static Identifier sound(Identifier id) {
        return id.withPath(path -> "sounds/" + path + ".ogg");
    }

    static Identifier language(String namespace, String locale) {
        return Identifier.fromNamespaceAndPath(namespace, "lang/" + locale + ".json");
    }

    /**
     * Returns the path of the resource relative to the pack root, such as
     * "assets/mymod/textures/a.png". Fails when the namespace or any path segment is empty,
     * "." or "..", so the result never leaves the pack's type directory.
     */
    static String resourcePath(PackType type, Identifier id) throws IOException {
        String relative = id.getNamespace() + "/" + id.getPath();
        try {
            FileUtil.decomposePath(relative).getOrThrow();
        } catch (RuntimeException invalid) {
            throw new IOException("Invalid resource path " + id + ": " + invalid.getMessage(), invalid);
        }
        return type.getDirectory() + "/" + relative;
    }

    static boolean isTexture(Identifier id) {
        return id.getPath().startsWith("textures/") && id.getPath().endsWith(".png");
    }
}
