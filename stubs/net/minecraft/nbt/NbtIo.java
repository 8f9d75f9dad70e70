// Stand-in for Minecraft's net.minecraft.nbt.NbtIo.
package net.minecraft.nbt;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** Gzip-compressed tags: a count, then key and value strings (not the game's NBT layout). */
public final class NbtIo {
    private NbtIo() {
    }

    public static void writeCompressed(CompoundTag tag, OutputStream out) throws IOException {
        GZIPOutputStream gzip = new GZIPOutputStream(out);
        DataOutputStream data = new DataOutputStream(gzip);
        data.writeInt(tag.values.size());
        for (Map.Entry<String, String> entry : tag.values.entrySet()) {
            data.writeUTF(entry.getKey());
            data.writeUTF(entry.getValue());
        }
        data.flush();
        gzip.finish();
    }

    public static CompoundTag readCompressed(InputStream in, NbtAccounter budget) throws IOException {
        DataInputStream data = new DataInputStream(new GZIPInputStream(in));
        CompoundTag tag = new CompoundTag();
        long used = 0;
        for (int i = data.readInt(); i > 0; i--) {
            String key = data.readUTF();
            String value = data.readUTF();
            // Only the characters of each key and value count against the quota, while the game's
            // accounter counts bytes, including per-tag overhead.
            used += key.length() + value.length();
            if (used > budget.quota) throw new IOException("Tag is larger than " + budget.quota + " bytes");
            tag.putString(key, value);
        }
        return tag;
    }
}
