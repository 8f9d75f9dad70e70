package it.elsavex.cobweb.api.pack.generation.lifecycle;

import net.minecraft.server.packs.PackType;

/**
 * Execution gate for a generation step or a readiness test.
 */
public enum Phase {
    /** Server data resources. */
    DATA_RESOURCES(PackType.SERVER_DATA, false),
    /** Vanilla tags and the static registries. */
    STATIC_TAGS_READY(PackType.SERVER_DATA, true),
    /** Registries opened during full load. */
    WORLD_REGISTRIES_READY(PackType.SERVER_DATA, true),
    /** Registries that resolve datapack and registry codecs. */
    WORLD_CONTEXT_READY(PackType.SERVER_DATA, false),
    /** Runtime registries opened by {@code /reload}. */
    RELOADABLE_REGISTRIES_READY(PackType.SERVER_DATA, false),
    /** Client resources. */
    CLIENT_RESOURCES(PackType.CLIENT_RESOURCES, false);

    /**
     * Every phase except CLIENT_RESOURCES gates server data.
     */
    private final PackType type;
    /**
     * True only for STATIC_TAGS_READY and WORLD_REGISTRIES_READY. Steps gated on these phases have
     * no slot on reload.
     */
    private final boolean fullLoadOnly;

    Phase(PackType type, boolean fullLoadOnly) {
        this.type = type;
        this.fullLoadOnly = fullLoadOnly;
    }

    public PackType type() {
        return this.type;
    }

    /** Whether the phase exists only during full load. */
    public boolean fullLoadOnly() {
        return this.fullLoadOnly;
    }
}
