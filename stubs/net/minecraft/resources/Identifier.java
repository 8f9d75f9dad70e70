// Stand-in for Minecraft's net.minecraft.resources.Identifier.
package net.minecraft.resources;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.function.UnaryOperator;

import org.jetbrains.annotations.Nullable;

/** A namespaced id: namespace {@code [a-z0-9_.-]}, path {@code [a-z0-9_.-/]}. */
public final class Identifier implements Comparable<Identifier> {
    public static final String DEFAULT_NAMESPACE = "minecraft";
    public static final Codec<Identifier> CODEC = Codec.of(id -> Codec.STRING.encodeJson(id.toString()), json -> Codec.STRING.decodeJson(json).flatMap(text -> {
        try {
            return DataResult.success(parse(text));
        } catch (IllegalArgumentException failure) {
            return DataResult.error(failure::getMessage);
        }
    }));

    private final String namespace;
    private final String path;

    private Identifier(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    public static Identifier fromNamespaceAndPath(String namespace, String path) {
        Identifier id = tryBuild(namespace, path);
        if (id == null) throw new IllegalArgumentException("Invalid identifier: " + namespace + ":" + path);
        return id;
    }

    public static @Nullable Identifier tryBuild(String namespace, String path) {
        return valid(namespace, false) && valid(path, true) ? new Identifier(namespace, path) : null;
    }

    /** Parses {@code namespace:path}; without a colon the namespace is {@code minecraft}. */
    public static Identifier parse(String text) {
        int colon = text.indexOf(':');
        // A leading colon, as in :stone, fails here because the namespace is empty, whereas the
        // game reads an empty namespace before the colon as minecraft.
        return colon < 0 ? withDefaultNamespace(text) : fromNamespaceAndPath(text.substring(0, colon), text.substring(colon + 1));
    }

    public static Identifier withDefaultNamespace(String path) {
        return fromNamespaceAndPath(DEFAULT_NAMESPACE, path);
    }

    public static boolean validPathChar(char c) {
        return c == '/' || validNamespaceChar(c);
    }

    private static boolean validNamespaceChar(char c) {
        return c == '_' || c == '-' || c == '.' || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9');
    }

    private static boolean valid(String text, boolean path) {
        if (text.isEmpty() && !path) return false;
        for (int i = 0; i < text.length(); i++) {
            if (!(path ? validPathChar(text.charAt(i)) : validNamespaceChar(text.charAt(i)))) return false;
        }
        return true;
    }

    public String getNamespace() {
        return this.namespace;
    }

    public String getPath() {
        return this.path;
    }

    public Identifier withPath(String path) {
        return fromNamespaceAndPath(this.namespace, path);
    }

    public Identifier withPath(UnaryOperator<String> path) {
        return withPath(path.apply(this.path));
    }

    @Override
    public String toString() {
        return this.namespace + ":" + this.path;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Identifier id && id.namespace.equals(this.namespace) && id.path.equals(this.path);
    }

    @Override
    public int hashCode() {
        return 31 * this.namespace.hashCode() + this.path.hashCode();
    }

    @Override
    public int compareTo(Identifier other) {
        // Orders by namespace first and then path, whereas the game's compares paths first and
        // namespaces only on a tie.
        int byNamespace = this.namespace.compareTo(other.namespace);
        return byNamespace != 0 ? byNamespace : this.path.compareTo(other.path);
    }
}
