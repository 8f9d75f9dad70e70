/*
 * Static helpers for reading resources under a byte limit. A scoped value carries the limit into
 * Resource.open, so a PackFile opened inside it rejects files over the limit. checkLimit and copy
 * enforce caps on streams that are already open.
 */
package it.elsavex.cobweb.api.pack.generation;

import com.google.gson.JsonElement;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import net.minecraft.server.packs.resources.Resource;

final class PackIO {
    private static final ScopedValue<Long> CAPTURE_LIMIT = ScopedValue.newInstance();

    private PackIO() {
    }

    static InputStream open(Resource resource, long maxBytes) throws IOException {
        // Nested calls keep the smaller of the outer and new limits. The binding ends when
        // resource::open returns, so it covers only the opening itself.
        return ScopedValue.where(CAPTURE_LIMIT, Math.min(captureLimit(), maxBytes)).call(resource::open);
    }

    static long captureLimit() {
        // Outside any binding, no limit applies.
        return CAPTURE_LIMIT.orElse(Long.MAX_VALUE);
    }

    static void checkLimit(InputStream input, long maxBytes) throws IOException {
        // Snapshot streams are handed the limit, and captured streams are checked by their known
        // size. Other streams pass unchecked here.
        if (input instanceof StageResourceSnapshots.SnapshotStream snapshot) {
            snapshot.initialize(maxBytes);
        } else if (input instanceof PackFile.CapturedStream captured && captured.size() > maxBytes) {
            throw new IOException(resourceLimitMessage(maxBytes));
        }
    }

    static byte[] json(JsonElement value) {
        return value.toString().getBytes(StandardCharsets.UTF_8);
    }

    static void copy(InputStream input, OutputStream output, long limit) throws IOException {
        byte[] buffer = new byte[8192];
        // Asks for one byte more than remaining, so a stream of exactly limit bytes passes while
        // any excess is detected. For example, with a limit of 10 and an 11-byte stream, the first
        // read requests 11 bytes, gets 11 > 10, and throws. The Long.MAX_VALUE case avoids
        // overflowing the +1.
        for (long remaining = limit, count; (count = input.read(buffer, 0, (int) Math.min(buffer.length, remaining == Long.MAX_VALUE ? remaining : remaining + 1))) >= 0; remaining -= count) {
            if (count > remaining) throw new IOException(resourceLimitMessage(limit));
            output.write(buffer, 0, (int) count);
        }
    }

    static String resourceLimitMessage(long maximum) {
        return "Resource exceeds " + maximum + " bytes";
    }
}
