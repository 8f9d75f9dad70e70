package it.elsavex.cobweb.api.pack.query;

/**
 * What {@link PackQueries#query} asks about a pack.
 */
public enum PackQuestion {
    /** Whether the pack repository offers the pack, selected or not. */
    AVAILABLE,
    /**
     * Whether the pack is in the selection being edited: the selection on the pack screen, the
     * packs of the load being generated, or, for the server and the client, those of the last
     * applied load.
     */
    EDITED_SELECTED
}
