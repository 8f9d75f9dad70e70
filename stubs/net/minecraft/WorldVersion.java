// Stand-in for Minecraft's net.minecraft.WorldVersion.
package net.minecraft;

import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.metadata.pack.PackFormat;

/** The running game's version data. */
public interface WorldVersion {
    /** The pack format this version reads for {@code type}. */
    PackFormat packVersion(PackType type);
}
