package it.elsavex.cobweb.api.pack.generation;

import java.nio.file.Path;

import org.jetbrains.annotations.Nullable;

/**
 * How one task's output is cached in a load, resolved when the plan is built. `callback` is the
 * registration's policy, null for file rules and for callbacks that did not opt in.
 */
record TaskCachePolicy(Mode mode, @Nullable CallbackRegistration.Policy callback) {
    /**
     * File rules and keyed callbacks have an identity that is stable across runs, so they are kept
     * on disk. Callbacks without a key are known only by their registration index, so they are kept
     * for this session. Without a cache root no task is cached.
     */
    static TaskCachePolicy resolve(PackGeneration.Task task, @Nullable Path cacheRoot) {
        var policy = task.registration().policy();
        Mode mode = cacheRoot == null || !task.fileRule() && policy == null ? Mode.DISABLED
                : task.fileRule() || policy.key() != null ? Mode.PERSISTENT
                : Mode.SESSION;
        return new TaskCachePolicy(mode, policy);
    }

    enum Mode {
        DISABLED,
        /** Kept in memory until the process ends or the entry is evicted. */
        SESSION,
        /** Kept in a file under the cache root. */
        PERSISTENT
    }
}
