package it.elsavex.cobweb.api.pack.presentation;

import it.elsavex.cobweb.api.pack.query.PackInfo;
import it.elsavex.cobweb.api.pack.query.PackQueries;

import net.minecraft.server.packs.PackType;

/**
 * Inputs for interpreting one evaluated pack presentation.
 *
 * @param pack logical identity of the pack whose presentation is being evaluated
 * @param type resource or data type represented by the selector currently visible
 * @param packs {@linkplain PackQueries public query API} for answering state questions about this or other packs
 */
public record PackPresentationContext(PackInfo pack, PackType type, PackQueries packs) {
}
