package it.elsavex.cobweb.platform;

import it.elsavex.cobweb.platform.services.PackHelper;
import it.elsavex.cobweb.platform.services.PlatformHelper;
import it.elsavex.cobweb.platform.services.RegistryHelper;

/**
 * The single instances of the NeoForge platform services. ModLoader hands the mod bus to these
 * same objects, so every later call through here reaches services that are ready.
 */
public final class Services {
    public static final PlatformHelper PLATFORM = new NeoForgePlatformHelper();
    /**
     * Declared with a wildcard so ModLoader can cast it back to NeoForgeRegistryHelper.
     */
    public static final RegistryHelper<?> REGISTRY = new NeoForgeRegistryHelper();
    public static final PackHelper PACK = new NeoForgePackHelper();

    private Services() {
    }
}
