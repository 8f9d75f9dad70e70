// Stand-in for Minecraft's net.minecraft.util.FileUtil.
package net.minecraft.util;

import com.mojang.serialization.DataResult;

import java.util.List;

import net.minecraft.resources.Identifier;

public final class FileUtil {
    private FileUtil() {
    }

    /** Splits a {@code /}-separated path; an error for empty, {@code .}, {@code ..} or invalid segments. */
    public static DataResult<List<String>> decomposePath(String path) {
        List<String> segments = List.of(path.split("/", -1));
        for (String segment : segments) {
            if (segment.isEmpty() || segment.equals(".") || segment.equals("..") || !segment.chars().allMatch(c -> c != '/' && Identifier.validPathChar((char) c)))
                return DataResult.error(() -> "Invalid path segment '" + segment + "' in " + path);
        }
        return DataResult.success(segments);
    }
}
