package it.elsavex.cobweb.api.pack.generation;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * The owner holds one lease on each file in an identity set, and close releases them all.
 */
final class PackFileOwner implements AutoCloseable {
    private final Set<PackFile> files = Collections.newSetFromMap(new IdentityHashMap<>());

    /**
     * adopt takes over a lease the caller already holds, such as the writer's initial one, without
     * adding another. A file already owned keeps one lease, so the one handed over is released.
     */
    void adopt(PackFile file) {
        if (!this.files.add(file)) file.release();
    }

    void retain(PackFile file) {
        // A file already owned is not retained again, so duplicates still hold one lease.
        if (this.files.add(file)) file.retain();
    }

    void release(PackFile file) {
        if (this.files.remove(file)) file.release();
    }

    void keep(Set<PackFile> visible) {
        this.files.removeIf(file -> {
            if (visible.contains(file)) return false;
            file.release();
            return true;
        });
    }

    void transferTo(PackFileOwner target) {
        // Leases move to the target; one on a file the target already owns is released.
        this.files.forEach(target::adopt);
        this.files.clear();
    }

    @Override
    public void close() {
        this.files.forEach(PackFile::release);
        this.files.clear();
    }
}
