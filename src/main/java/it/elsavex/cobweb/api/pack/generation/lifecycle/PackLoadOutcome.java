package it.elsavex.cobweb.api.pack.generation.lifecycle;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;

import org.jetbrains.annotations.Nullable;

/**
 * Successful or failed pack load.
 *
 * @param pack pack ID
 * @param type pack type
 * @param kind load kind
 * @param failure load failure; {@code null} if successful
 */
public record PackLoadOutcome(Identifier pack, PackType type, LoadKind kind, @Nullable Throwable failure) {
    /**
     * Success is exactly the absence of a failure. No separate flag is stored.
     */
    public boolean successful() {
        return this.failure == null;
    }

    /**
     * Load failure. Null if successful.
     *
     * @return failure or null
     */
    public @Nullable Throwable failure() {
        return this.failure;
    }
}
