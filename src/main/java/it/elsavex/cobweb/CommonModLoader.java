/*
 * Holds the setup milestone labels shared by both entry points and a helper that writes one
 * milestone at debug level, along with mod version, loader name and side.
 */
package it.elsavex.cobweb;

import org.jetbrains.annotations.ApiStatus;

@ApiStatus.Internal
public final class CommonModLoader {
    /**
     * ModLoader passes its other two milestones as string literals, not constants.
     */
    static final String COMMON_SETUP_STARTED = "common setup started";

    static final String CLIENT_SETUP_STARTED = "client setup started";

    static final String CLIENT_SETUP_COMPLETED = "client setup completed";

    private CommonModLoader() {
    }

    public static void logSetup(String milestone, String version, String loader, String side) {
        Constants.LOGGER.debug("Cobweb {} on {} ({}): {}", version, loader, side, milestone);
    }
}
