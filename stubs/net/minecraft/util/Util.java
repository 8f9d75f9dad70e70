// Stand-in for Minecraft's net.minecraft.util.Util.
package net.minecraft.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Util {
    /**
     * Unbounded cached pool here; the game sizes its worker pool from the processor count.
     */
    private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool(Thread.ofPlatform().daemon().name("Worker-Main-", 1).factory());

    private Util() {
    }

    public static ExecutorService backgroundExecutor() {
        return BACKGROUND;
    }

    /** Monotonic milliseconds. */
    public static long getMillis() {
        return System.nanoTime() / 1_000_000L;
    }
}
