// Stand-in for Minecraft's net.minecraft.server.packs.metadata.pack.PackFormat.
package net.minecraft.server.packs.metadata.pack;

/** A pack format version, ordered by major then minor. */
public record PackFormat(int major, int minor) implements Comparable<PackFormat> {
    @Override
    public int compareTo(PackFormat other) {
        return this.major != other.major ? Integer.compare(this.major, other.major) : Integer.compare(this.minor, other.minor);
    }
}
