package it.elsavex.cobweb.api.pack.generation.output;

import com.mojang.serialization.Codec;

import it.elsavex.cobweb.api.pack.generation.lifecycle.Phase;

import java.util.Objects;

import net.minecraft.resources.Identifier;

/**
 * Built-in root file shape and its mutation deadline.
 *
 * @param directory resource directory (for example, {@code loot_table})
 * @param codec codec for the files
 * @param lifetime lifetime of the files
 * @param deadline mutation deadline for the directory
 */
public record ResourceKind<T>(String directory, Codec<T> codec, ResourceLifetime lifetime, Phase deadline) {
    public ResourceKind {
        Objects.requireNonNull(codec);
        Objects.requireNonNull(lifetime);
        Objects.requireNonNull(deadline);
        // A null directory throws here before the check. Every character must pass the identifier
        // path check.
        if (directory.isEmpty() || !directory.chars().allMatch(value -> Identifier.validPathChar((char) value))) {
            throw new IllegalArgumentException("Invalid resource directory: " + directory);
        }
        // Limit -1 keeps trailing empty parts, so "a/", "/a" and "a//b" are rejected. Rejecting
        // "." and ".." keeps the directory under its root.
        for (final String part : directory.split("/", -1)) {
            if (part.isEmpty() || ".".equals(part) || "..".equals(part)) {
                throw new IllegalArgumentException("Invalid resource directory: " + directory);
            }
        }
    }

    public static <T> ResourceKind<T> json(
            final String directory, final Codec<T> codec, final ResourceLifetime lifetime, final Phase deadline
    ) {
        return new ResourceKind<>(directory, codec, lifetime, deadline);
    }

    /**
     * Output for this built-in root.
     *
     * @return output for this root
     */
    public Output output() {
        // A directory-based output with no registry key.
        return new Output(this.deadline, this.lifetime, null, this.directory);
    }
}
