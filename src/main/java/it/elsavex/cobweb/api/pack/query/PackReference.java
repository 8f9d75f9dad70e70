package it.elsavex.cobweb.api.pack.query;

import net.minecraft.resources.Identifier;

/**
 * Names a pack, either by the logical id it declares or by its native pack id.
 */
public sealed interface PackReference permits PackReference.Logical, PackReference.Native {
    static Logical logical(Identifier id) {
        return new Logical(id);
    }

    static Native nativeId(String id) {
        return new Native(id);
    }

    /** Matches the packs whose logical id is id. */
    record Logical(Identifier id) implements PackReference {
    }

    /** Matches the pack whose native pack id is id. */
    record Native(String id) implements PackReference {
    }
}
