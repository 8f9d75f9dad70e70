// Stand-in for Minecraft's net.minecraft.nbt.NbtAccounter.
package net.minecraft.nbt;

/** A read budget in bytes. */
public class NbtAccounter {
    final long quota;

    private NbtAccounter(long quota) {
        this.quota = quota;
    }

    public static NbtAccounter create(long quota) {
        return new NbtAccounter(quota);
    }
}
