package it.elsavex.cobweb.api.pack.query;

import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

/**
 * The identity of a pack.
 *
 * @param packId    the native pack id, for example "file/extra"
 * @param logicalId the id the pack declares, through Cobweb or its metadata, or null if it declares none
 */
public record PackInfo(String packId, @Nullable Identifier logicalId) {
}
