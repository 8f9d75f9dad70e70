package it.elsavex.cobweb.api.pack.generation;

import it.elsavex.cobweb.api.pack.generation.input.CapturedInput;

import java.util.Objects;
import java.util.function.Function;

import org.jetbrains.annotations.Nullable;

/**
 * A callback opts into automatic reuse by declaring what it read and how those inputs are identified.
 */
public final class CallbackRegistration {
    /**
     * Volatile so policy() can read it without taking the lock that configure() holds.
     */
    private volatile @Nullable Policy policy;

    CallbackRegistration() {}

    /**
     * Enables automatic reuse after all inputs declared by the callback have been verified.
     *
     * @return this registration
     */
    public CallbackRegistration cache() {
        return configure(null, null);
    }

    /**
     * Declares an extra input by a stable key and enables automatic reuse.
     *
     * @param key a stable identity unique within the callback
     * @return this registration
     */
    public CallbackRegistration cache(String key) {
        return configure(Objects.requireNonNull(key), null);
    }

    /**
     * Derives a fingerprint from the declared inputs and enables automatic reuse.
     *
     * @param fingerprint a deterministic fingerprint for the captured values
     * @return this registration
     */
    public CallbackRegistration cache(Function<CapturedValues, ?> fingerprint) {
        return configure(null, Objects.requireNonNull(fingerprint));
    }

    /**
     * Declares an extra input by a stable key, derives a fingerprint, and enables automatic reuse.
     *
     * @param key a stable identity unique within the callback
     * @param fingerprint a deterministic fingerprint for the captured values
     * @return this registration
     */
    public CallbackRegistration cache(String key, Function<CapturedValues, ?> fingerprint) {
        return configure(Objects.requireNonNull(key), Objects.requireNonNull(fingerprint));
    }

    /**
     * A registration can be configured only once, and only before declarations close. A null key
     * or fingerprint means that part was not declared.
     */
    private synchronized CallbackRegistration configure(@Nullable String key, @Nullable Function<CapturedValues, ?> fingerprint) {
        if (DynamicPackLoads.declarationsClosed()) throw new IllegalStateException("Pack callback declarations have closed");
        if (key != null && key.isBlank()) throw new IllegalArgumentException("Cache key cannot be blank");
        if (this.policy != null) throw new IllegalStateException("Caching already configured for this callback");
        this.policy = new Policy(key, fingerprint);
        return this;
    }

    @Nullable Policy policy() {
        return this.policy;
    }

    /**
     * Null components mean the caller did not supply them.
     */
    record Policy(@Nullable String key, @Nullable Function<CapturedValues, ?> fingerprint) {
    }

    /** Values captured for a callback, used to derive its fingerprint. */
    public interface CapturedValues {
        /** Returns the value captured for the given input. */
        <T> T value(CapturedInput<T> input);
    }
}
