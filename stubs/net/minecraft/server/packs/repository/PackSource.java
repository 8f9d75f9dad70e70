// Stand-in for Minecraft's net.minecraft.server.packs.repository.PackSource.
package net.minecraft.server.packs.repository;

/** Where a pack comes from. */
public interface PackSource {
    PackSource DEFAULT = () -> true;
    PackSource BUILT_IN = () -> true;
    PackSource WORLD = () -> true;
    PackSource SERVER = () -> true;

    /** Whether a newly found pack of this source is selected without the player asking. */
    boolean shouldAddAutomatically();
}
