package it.elsavex.cobweb;

import org.jetbrains.annotations.ApiStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Values shared by the whole mod.
 */
@ApiStatus.Internal
public final class Constants {
    /**
     * The mod's one logger. Its debug level is switched by the logging configuration as usual.
     */
    public static final Logger LOGGER = LoggerFactory.getLogger("Cobweb");

    private Constants() {
    }
}
