package it.elsavex.cobweb.api.pack.query;

/**
 * How a declared pack is selected. Packs not declared through Cobweb keep the game's handling.
 */
public enum PackActivation {
    /** Always selected: the pack is required, and disabling it is refused. */
    ALWAYS_ACTIVE,
    /** Selected when it first appears, for a new world or a new client; the player may switch it off. */
    DEFAULT_ENABLED,
    /** Offered but left unselected until the player selects it. */
    DEFAULT_DISABLED
}
