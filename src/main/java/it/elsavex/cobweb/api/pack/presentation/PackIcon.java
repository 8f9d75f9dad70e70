package it.elsavex.cobweb.api.pack.presentation;

import java.util.Objects;

import net.minecraft.resources.Identifier;

/**
 * A bundled pack, mod or applied resource exposed as a pack selector icon.
 *
 * @param origin the source searched for {@code resource}
 * @param resource the resource location loaded from {@code origin}
 */
public record PackIcon(PackIcon.Origin origin, Identifier resource) {
    /**
     * Creates an icon resource with a valid origin and path.
     */
    public PackIcon {
        Objects.requireNonNull(origin);
        Objects.requireNonNull(resource);
        // A limit of -1 keeps trailing empty segments, so "a/", "a//b", "./a" and "icons/../a.png"
        // are all rejected.
        for (String part : resource.getPath().split("/", -1)) {
            if (part.isEmpty() || ".".equals(part) || "..".equals(part))
                throw new IllegalArgumentException("Invalid pack icon path: " + resource);
        }
    }

    /**
     * Creates an icon from an asset contributed by a loaded mod.
     *
     * @param id the resource location to load from an available mod container
     * @return a mod resource icon
     */
    public static PackIcon modResource(Identifier id) {
        return new PackIcon(Origin.MOD, id);
    }

    /**
     * Creates an icon from a path relative to a pack's root.
     *
     * @param path root-relative path of the icon
     * @return a bundled pack icon
     */
    public static PackIcon bundledPack(String path) {
        // The default namespace is only a placeholder. Pack icons are loaded by path alone.
        return new PackIcon(Origin.PACK, Identifier.withDefaultNamespace(path));
    }

    /**
     * Creates a client-side icon from an already loaded resource pack.
     *
     * @param id the client-side asset to load from the normal resource layers
     * @return an applied resource icon
     */
    public static PackIcon appliedResource(Identifier id) {
        return new PackIcon(Origin.APPLIED, id);
    }

    /**
     * Describes where a presentation {@linkplain #resource resource} is loaded from.
     */
    public enum Origin {
        /**
         * Load the resource from an available loaded mod container.
         */
        MOD,
        /**
         * Load the resource relative to the root of the owning pack.
         */
        PACK,
        /**
         * Load the resource from the currently loaded client resources.
         */
        APPLIED
    }
}
