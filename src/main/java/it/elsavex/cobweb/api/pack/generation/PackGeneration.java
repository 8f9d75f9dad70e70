/*
 * Collects the callbacks registered for one generated pack and resolves, at registration, each
 * callback's stage, resource lifetime and phase per load kind. add validates how the inputs,
 * outputs and explicit phase combine, then picks the first compatible Phase for each LoadKind in
 * declaration order. It appends a Task carrying its registration index. Registration is refused
 * once DynamicPackLoads reports declarations closed. Access to the task list is synchronized on
 * the instance, and tasks() hands out an immutable copy.
 */
package it.elsavex.cobweb.api.pack.generation;

import it.elsavex.cobweb.api.pack.ResourcePack;
import it.elsavex.cobweb.api.pack.generation.input.Input;
import it.elsavex.cobweb.api.pack.generation.input.Inputs;
import it.elsavex.cobweb.api.pack.generation.lifecycle.LoadKind;
import it.elsavex.cobweb.api.pack.generation.lifecycle.Phase;
import it.elsavex.cobweb.api.pack.generation.lifecycle.Stage;
import it.elsavex.cobweb.api.pack.generation.output.Output;
import it.elsavex.cobweb.api.pack.generation.output.Outputs;
import it.elsavex.cobweb.api.pack.generation.output.ResourceLifetime;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Nullable;

@ApiStatus.Internal
public final class PackGeneration {
    private final Identifier id;
    private final PackType type;
    final Set<String> namespaces;
    final Set<Identifier> after;
    final Set<Identifier> before;
    private final List<Task> tasks = new ArrayList<>();

    public PackGeneration(Identifier id, PackType type, Set<String> namespaces, Set<Identifier> after, Set<Identifier> before) {
        this.id = id;
        this.type = type;
        // Copied into immutable sets, so later changes to the caller's sets have no effect.
        this.namespaces = Set.copyOf(namespaces);
        this.after = Set.copyOf(after);
        this.before = Set.copyOf(before);
    }

    public synchronized CallbackRegistration add(
            @Nullable Phase explicit,
            Inputs inputs,
            Outputs outputs,
            @Nullable Stage requestedStage,
            ResourcePack.AsyncCallback callback
    ) {
        if (DynamicPackLoads.declarationsClosed()) {
            throw new IllegalStateException("Pack callback declarations have closed: " + this.id);
        }
        Objects.requireNonNull(callback);
        // A native input marked as a complete source makes this a transforming callback. Its stage
        // defaults to TRANSFORMATION, and any other requested stage is rejected.
        boolean complete = inputs.values().stream().anyMatch(input -> input instanceof Input.Native nativeInput && nativeInput.completeSource());
        Stage stage = requestedStage == null ? complete ? Stage.TRANSFORMATION : Stage.GENERATION : requestedStage;
        if (complete && stage != Stage.TRANSFORMATION)
            throw new IllegalArgumentException("Completed ordinary sources require the transformation stage");
        // Without typed outputs there is no deadline to bound phase selection, so the phase must
        // be given explicitly.
        if (explicit == null && outputs.values().isEmpty())
            throw new IllegalArgumentException("Generic output requires an explicit phase");
        // Starts from the outputs' raw lifetime, and every output must match it. With no lifetime
        // at all, the callback is full-load only when its explicit phase is full-load only.
        ResourceLifetime lifetime = outputs.rawLifetime();
        for (Output output : outputs.values()) {
            if (lifetime != null && lifetime != output.lifetime())
                throw new IllegalArgumentException("One callback cannot mix full-load and reloadable output");
            lifetime = output.lifetime();
        }
        if (lifetime == null) lifetime = explicit != null && explicit.fullLoadOnly()
                ? ResourceLifetime.FULL_LOAD
                : ResourceLifetime.RELOADABLE;
        if (this.type == PackType.CLIENT_RESOURCES && lifetime == ResourceLifetime.FULL_LOAD)
            throw new IllegalArgumentException("Client assets must be available on reloads");
        Map<LoadKind, Phase> phases = new EnumMap<>(LoadKind.class);
        for (LoadKind kind : LoadKind.values()) {
            // Full-load tasks get no RELOAD entry, so consumers of phases must expect that key to
            // be missing.
            if (kind != LoadKind.RELOAD || lifetime != ResourceLifetime.FULL_LOAD)
                phases.put(kind, selectPhase(kind, explicit, inputs, outputs));
        }
        CallbackRegistration registration = new CallbackRegistration();
        this.tasks.add(new Task(
                Map.copyOf(phases),
                stage,
                lifetime,
                inputs,
                outputs,
                callback,
                registration,
                this.tasks.size(),
                TaskOrigin.JAVA,
                null));
        return registration;
    }

    /**
     * Returns the first compatible phase in declaration order. With an explicit phase only that
     * one is tested, so an incompatible explicit phase throws.
     */
    private Phase selectPhase(LoadKind kind, @Nullable Phase explicit, Inputs inputs, Outputs outputs) {
        Phase selected = null;
        for (Phase candidate : Phase.values()) {
            if ((explicit == null || candidate == explicit) && compatible(candidate, kind, inputs, outputs)) {
                selected = candidate;
                break;
            }
        }
        if (selected == null)
            throw new IllegalArgumentException("No compatible " + kind + " phase for " + this.id + " with " + inputs + " and " + outputs);
        return selected;
    }

    private boolean compatible(Phase candidate, LoadKind kind, Inputs inputs, Outputs outputs) {
        // The phase must belong to this pack's type, and reloads exclude full-load-only phases.
        if (candidate.type() != this.type || kind == LoadKind.RELOAD && candidate.fullLoadOnly()) return false;
        for (Input input : inputs.values()) {
            if (input instanceof Input.Native nativeInput) {
                boolean completeSource = nativeInput.completeSource();
                // Which readiness applies depends on the load kind, and the candidate may not come
                // before it. For example, readiness at ordinal 2 and an output deadline at ordinal
                // 4 allow ordinals 2 to 4, and selectPhase takes 2.
                Phase ready = kind == LoadKind.FULL_LOAD ? nativeInput.readiness() : nativeInput.reloadReadiness();
                if (ready.type() != this.type || candidate.ordinal() < ready.ordinal()) return false;
                // A complete source can only be used in exactly the phase it becomes ready.
                if (completeSource && candidate != ready) return false;
            }
        }
        // Every output's deadline must share the pack type and fall at or after the candidate.
        return outputs.values().stream().allMatch(output ->
                output.deadline().type() == this.type && candidate.ordinal() <= output.deadline().ordinal());
    }

    /**
     * Returns a copy, so callers can iterate without holding the lock.
     */
    synchronized List<Task> tasks() {
        return List.copyOf(this.tasks);
    }

    public synchronized boolean generates() {
        return !this.tasks.isEmpty();
    }

    /**
     * Where a task came from: a Java callback or a file rule.
     */
    enum TaskOrigin {
        JAVA("callback"),
        FILE_RULE("rule");

        private final String label;

        TaskOrigin(String label) {
            this.label = label;
        }

        String label() {
            return this.label;
        }
    }

    /** A registered callback with its resolved phases, stage and lifetime. */
    record Task(Map<LoadKind, Phase> phases, Stage stage, ResourceLifetime lifetime, Inputs inputs, Outputs outputs, ResourcePack.AsyncCallback callback, CallbackRegistration registration, int index, TaskOrigin origin, @Nullable String fileRuleFingerprint) {
        boolean fileRule() {
            return this.origin == TaskOrigin.FILE_RULE;
        }

        @Nullable
        public String fileRuleFingerprint() {
            return this.fileRuleFingerprint;
        }
    }
}
