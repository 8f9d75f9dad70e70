package it.elsavex.cobweb.api.pack.query;

import it.elsavex.cobweb.api.pack.generation.GeneratedPackExport;

import java.nio.file.Path;
import java.util.concurrent.CompletionStage;

import org.jetbrains.annotations.ApiStatus;

@ApiStatus.Internal
public final class PackExports {
    private PackExports() {
    }

    /**
     * Exports the applied generated content of the pack from the resources of the server or client
     * queries. Returns at once; the stage completes with the export directory, or fails.
     */
    public static CompletionStage<Path> export(PackQueries target, PackReference.Logical pack) {
        return GeneratedPackExport.write(target.resources, target.type, pack);
    }
}
