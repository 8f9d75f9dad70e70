package it.elsavex.cobweb.api.pack.generation;

/** Client asset inputs during generation; the client-side sibling of {@link DataGenerationResources}. */
public final class AssetGenerationResources {
    AssetGenerationResources(GenerationContext context) {
    }
}
