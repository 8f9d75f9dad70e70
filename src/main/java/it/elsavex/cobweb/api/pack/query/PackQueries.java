package it.elsavex.cobweb.api.pack.query;

import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ResourceManager;

import org.jetbrains.annotations.Nullable;

/**
 * Answers {@link PackQuestion}s about the packs of one pack type. An instance is an immutable
 * snapshot and may be shared across threads. Its string form lists everything it can answer in a
 * stable order, so it serves as a fingerprint of its answers.
 */
public final class PackQueries {
    final PackType type;
    /**
     * Available packs by native id, with their logical ids, sorted.
     */
    private final Map<String, Optional<Identifier>> available;
    /**
     * The selection EDITED_SELECTED asks about, in the same form, or null when there is none.
     */
    final @Nullable Map<String, Optional<Identifier>> selected;
    /**
     * The resources exports read from. Null for queries that cannot export.
     */
    final @Nullable ResourceManager resources;

    PackQueries(PackType type, Map<String, Optional<Identifier>> available, @Nullable Map<String, Optional<Identifier>> selected, @Nullable ResourceManager resources) {
        this.type = type;
        this.available = available;
        this.selected = selected;
        this.resources = resources;
    }

    /**
     * Queries about the server's data packs. The selection is that of its last applied load.
     */
    public static PackQueries forServer(MinecraftServer server) {
        return PackQueryLifecycle.current(PackType.SERVER_DATA, server.getPackRepository(), server.getResourceManager());
    }

    /**
     * Queries about the client's resource packs. The selection is that of the last applied
     * resource reload.
     *
     * @throws IllegalStateException before the first client resource reload
     */
    public static PackQueries client() {
        return PackQueryLifecycle.client();
    }

    public PackStatus query(PackReference pack, PackQuestion question) {
        Map<String, Optional<Identifier>> packs = switch (question) {
            case AVAILABLE -> this.available;
            case EDITED_SELECTED -> this.selected;
        };
        if (packs == null) return PackStatus.UNKNOWN;
        boolean found = switch (pack) {
            case PackReference.Logical(Identifier id) -> packs.containsValue(Optional.of(id));
            case PackReference.Native(String id) -> packs.containsKey(id);
        };
        return found ? PackStatus.YES : PackStatus.NO;
    }

    @Override
    public String toString() {
        return "PackQueries[type=" + this.type + ", available=" + this.available + ", selected=" + this.selected + "]";
    }
}
