// Stand-in for Minecraft's net.minecraft.SharedConstants.
package net.minecraft;

import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.metadata.pack.PackFormat;

public final class SharedConstants {
    /** The stand-in's own pack formats. */
    public static final int DATA_PACK_FORMAT = 80;
    public static final int RESOURCE_PACK_FORMAT = 60;
    /**
     * Fixed here; Minecraft takes its current version from the game's own data.
     */
    private static final WorldVersion CURRENT = type -> new PackFormat(type == PackType.SERVER_DATA ? DATA_PACK_FORMAT : RESOURCE_PACK_FORMAT, 0);

    private SharedConstants() {
    }

    public static WorldVersion getCurrentVersion() {
        return CURRENT;
    }
}
