package it.elsavex.cobweb.api.pack.generation;

/** Client asset inputs during generation; the client-side sibling of {@link DataGenerationResources}. */
public final class AssetGenerationResources {
    private final GenerationContext context;

    AssetGenerationResources(GenerationContext context) {
        this.context = context;
    }
}
