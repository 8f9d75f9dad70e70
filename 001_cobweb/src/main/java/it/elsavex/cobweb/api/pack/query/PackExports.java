package it.elsavex.cobweb.api.pack.query;

import it.elsavex.cobweb.api.pack.generation.GeneratedPackExport;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import org.jetbrains.annotations.ApiStatus;

@ApiStatus.Internal
public final class PackExports {
    private PackExports() {
    }

    /**
     * Exports the applied generated content of the pack from the resources of the server or client
     * queries. Returns at once; the stage completes with the export directory, or fails, also for
     * queries that have no resources to export from.
     */
    public static CompletionStage<Path> export(PackQueries target, PackReference.Logical pack) {
        if (target.resources == null) {
            return CompletableFuture.failedFuture(new IllegalArgumentException("Pack queries without resources cannot export " + pack));
        }
        return GeneratedPackExport.write(target.resources, target.type, pack);
    }
}
