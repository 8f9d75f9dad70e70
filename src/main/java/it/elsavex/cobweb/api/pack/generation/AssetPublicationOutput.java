package it.elsavex.cobweb.api.pack.generation;

import it.elsavex.cobweb.api.pack.generation.output.ResourceLifetime;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

/**
 * The sink through which an asset pack's publication callback writes files into the archive a
 * dedicated server publishes. Paths are exact resource paths, such as
 * <code>mymod:textures/item/badge.png</code>, and replace bundled files with the same path.
 */
public final class AssetPublicationOutput {
    private final Map<Identifier, PackFile> files = new HashMap<>();
    private final PackFileOwner owner = new PackFileOwner();

    AssetPublicationOutput() {
    }

    /**
     * Writes the bytes produced by {@code writer} at an exact path. A later write to the same path
     * replaces the earlier one.
     */
    public void write(Identifier path, GenerationOutput.FileWriter writer) throws IOException {
        PackFile file = PackFile.write(writer);
        this.owner.adopt(file);
        PackFile replaced = this.files.put(path, file);
        if (replaced != null) {
            this.owner.release(replaced);
        }
    }

    /**
     * Hands every written file to the pack, which owns them from then on.
     */
    void publishTo(GeneratedPackResources pack) {
        Map<Identifier, GeneratedPackResources.File> changes = new HashMap<>();
        this.files.forEach((path, file) -> changes.put(path, new GeneratedPackResources.File(file, ResourceLifetime.RELOADABLE)));
        pack.adopt(this.owner);
        pack.publish(changes);
    }

    /**
     * Releases the files not handed to a pack; after {@link #publishTo} there are none left.
     */
    void close() {
        this.owner.close();
    }
}
