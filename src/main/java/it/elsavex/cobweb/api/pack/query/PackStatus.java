package it.elsavex.cobweb.api.pack.query;

/**
 * The answer to a {@link PackQuestion}.
 */
public enum PackStatus {
    YES,
    NO,
    /** The queries have nothing to answer from, such as a selection before any load applied. */
    UNKNOWN
}
