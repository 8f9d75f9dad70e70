// Stand-in for NeoForge's net.neoforged.fml.loading.FMLLoader.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

/** The running loader: its side and whether it runs in production. The host sets it with {@link #setCurrent}. */
public final class FMLLoader {
    private static FMLLoader current = new FMLLoader(Dist.CLIENT, false);

    private final Dist dist;
    private final boolean production;

    public FMLLoader(Dist dist, boolean production) {
        this.dist = dist;
        this.production = production;
    }

    public static FMLLoader getCurrent() {
        return current;
    }

    public static void setCurrent(FMLLoader loader) {
        current = loader;
    }

    public Dist getDist() {
        return this.dist;
    }

    public boolean isProduction() {
        return this.production;
    }
}
