/*
 * Builds everything a generation run needs before any task runs: for each pack, the packs that
 * must generate before it; the tasks compiled from its file rules; the values of captured inputs;
 * and a cache policy for every task. For server data, the constructor first registers file rules
 * that map a directory and extension to an output deadline and lifetime. compileRules and
 * checkOutput both match paths against these rules. Pack order comes from a predecessor graph
 * built from declared dependencies and after/before lists, which visit walks depth-first while
 * rejecting cycles.
 */
package it.elsavex.cobweb.api.pack.generation;

import it.elsavex.cobweb.api.pack.generation.input.CapturedInput;
import it.elsavex.cobweb.api.pack.generation.input.Inputs;
import it.elsavex.cobweb.api.pack.generation.lifecycle.LoadKind;
import it.elsavex.cobweb.api.pack.generation.lifecycle.Phase;
import it.elsavex.cobweb.api.pack.generation.output.Output;
import it.elsavex.cobweb.api.pack.generation.output.Outputs;
import it.elsavex.cobweb.api.pack.generation.output.ResourceLifetime;
import it.elsavex.cobweb.platform.Services;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryDataLoader;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;

import org.jetbrains.annotations.Nullable;

/**
 * Immutable pack order, file rule tasks, captured inputs and cache policies computed before tasks run.
 */
final class GenerationPlan {
    private static final String JSON_EXTENSION = ".json";

    /**
     * Maps each pack to all its direct and indirect predecessors, with every predecessor listed
     * after its own predecessors.
     */
    final Map<GeneratedPackResources, List<GeneratedPackResources>> order;
    /**
     * Tasks compiled from each pack's rules; on a reload this leaves out rules whose destination
     * has a full-load lifetime.
     */
    final Map<GeneratedPackResources, List<PackGeneration.Task>> fileTasks;
    /**
     * Identity-keyed, so each input object is captured once even when several tasks share it, and
     * equal but distinct inputs are captured separately.
     */
    final Map<CapturedInput<?>, Object> captured;
    /**
     * Covers both the pack's Java tasks and the tasks compiled from its file rules.
     */
    final Map<PackGeneration.Task, TaskCachePolicy> caching;
    /**
     * Filled only for server data. When a path matches several rules, compileRules takes the
     * earliest deadline, while checkOutput enforces every match.
     */
    private final List<FileRule> fileRules = new ArrayList<>();
    private final PackType type;
    private final LoadKind kind;

    @SuppressWarnings("UnstableApiUsage")
    GenerationPlan(PackType type, List<GeneratedPackResources> packs, Map<String, List<String>> dependencies, LoadKind kind, @Nullable Path cacheRoot) {
        this.type = type;
        this.kind = kind;
        if (type == PackType.SERVER_DATA) {
            Services.REGISTRY.worldRegistries().forEach(registry -> addRegistryRules(registry.key(), Phase.STATIC_TAGS_READY, ResourceLifetime.FULL_LOAD));
            RegistryDataLoader.DIMENSION_REGISTRIES.forEach(registry -> addRegistryRules(registry.key(), Phase.WORLD_REGISTRIES_READY, ResourceLifetime.FULL_LOAD));
            Services.REGISTRY.reloadableRegistries().forEach(registry -> addRegistryRules(registry.key(), Phase.WORLD_CONTEXT_READY, ResourceLifetime.RELOADABLE));
            BuiltInRegistries.REGISTRY.forEach(registry -> fileRules.add(new FileRule(Registries.tagsDirPath(registry.key()), JSON_EXTENSION, Output.TAGS)));
            // Function files must be ready by RELOADABLE_REGISTRIES_READY, are reloadable, and
            // carry no registry.
            fileRules.add(new FileRule("function", ".mcfunction", new Output(Phase.RELOADABLE_REGISTRIES_READY, ResourceLifetime.RELOADABLE, null)));
            fileRules.add(new FileRule("structure", ".nbt", Output.STRUCTURES));
        }

        // After/before references resolve through logical IDs, where a duplicate fails, while
        // dependency names resolve through pack IDs, where a later pack with the same ID replaces
        // an earlier one.
        var selectedPacks = new HashMap<Identifier, GeneratedPackResources>();
        var knownPacks = new HashMap<String, GeneratedPackResources>();
        for (var pack : packs) {
            if (pack.logicalId != null && selectedPacks.putIfAbsent(pack.logicalId, pack) != null) {
                throw new IllegalStateException("Ambiguous generated pack ID " + pack.logicalId);
            }
            knownPacks.put(pack.packId(), pack);
        }

        // Each pack maps to the set of packs that must come before it; linked collections keep the
        // order deterministic across runs.
        var graph = new LinkedHashMap<GeneratedPackResources, Set<GeneratedPackResources>>();
        for (var pack : packs) {
            graph.put(pack, new LinkedHashSet<>());
        }

        for (var pack : packs) {
            for (var dependency : dependencies.getOrDefault(pack.packId(), List.of())) {
                // A dependency name with no matching pack resolves to null, and addPredecessor
                // ignores it.
                addPredecessor(graph, pack, knownPacks.get(dependency));
            }
            // "after X" makes X a predecessor of this pack, while "before X" makes this pack a
            // predecessor of X; the rule lists and the definition's lists are merged.
            var after = new LinkedHashSet<>(pack.rules.after());
            var before = new LinkedHashSet<>(pack.rules.before());
            if (pack.definition != null) {
                var generation = pack.definition.generation();
                after.addAll(generation.after);
                before.addAll(generation.before);
            }
            for (var id : after) {
                addPredecessor(graph, pack, selectedPacks.get(id));
            }
            for (var id : before) {
                addPredecessor(graph, selectedPacks.get(id), pack);
            }
        }

        // Holds the packs on the current depth-first path, so that reaching one of them again
        // signals a cycle.
        var active = new LinkedHashSet<GeneratedPackResources>();
        var order = new LinkedHashMap<GeneratedPackResources, List<GeneratedPackResources>>();
        var captures = new IdentityHashMap<CapturedInput<?>, Object>();
        var fileTasks = new IdentityHashMap<GeneratedPackResources, List<PackGeneration.Task>>();
        for (var pack : packs) {
            visit(pack, graph, active, order);
            // Callback cache keys only need to be unique within one pack; two packs may reuse the
            // same key.
            var callbackKeys = new HashSet<String>();
            fileTasks.put(pack, this.compileRules(pack));
            for (var task : pack.javaTasks()) {
                var policy = task.registration().policy();
                if (policy != null && policy.key() != null && !callbackKeys.add(policy.key())) {
                    throw new IllegalStateException("Duplicate callback cache key in " + pack.packId() + ": " + policy.key());
                }
                // Inputs are captured only for tasks that have a phase for the current load kind.
                if (task.phases().containsKey(kind)) {
                    task.inputs().values().stream().filter(CapturedInput.class::isInstance).map(CapturedInput.class::cast)
                            .forEach(input -> captures.computeIfAbsent(input, CapturedInput::capture));
                }
            }
        }

        // Runs as a second pass because it needs every pack's compiled file tasks.
        var caching = new IdentityHashMap<PackGeneration.Task, TaskCachePolicy>();
        for (var pack : packs) {
            Stream.concat(pack.javaTasks().stream(), fileTasks.get(pack).stream())
                    .forEach(task -> caching.put(task, TaskCachePolicy.resolve(task, cacheRoot)));
        }
        this.order = Collections.unmodifiableMap(order);
        this.fileTasks = Collections.unmodifiableMap(fileTasks);
        this.captured = Collections.unmodifiableMap(captures);
        this.caching = Collections.unmodifiableMap(caching);
    }

    /**
     * Picks a destination for each rule (always assets for client resources, otherwise the
     * earliest-deadline matching file rule) and uses the rule's own phase, or the destination's
     * deadline when none is given. For example, a function rule with no phase runs at
     * RELOADABLE_REGISTRIES_READY. Any failure is rethrown with the pack ID and the rule index as
     * a prefix.
     */
    private List<PackGeneration.Task> compileRules(GeneratedPackResources pack) {
        var tasks = new ArrayList<PackGeneration.Task>();
        for (var rule : pack.rules.rules()) {
            try {
                var destination = this.type == PackType.CLIENT_RESOURCES
                        ? Output.ASSETS
                        : fileRules.stream().filter(candidate -> candidate.matches(rule.to())).map(FileRule::output)
                                .min(Comparator.comparing(Output::deadline))
                                .orElseThrow(() -> new IllegalArgumentException("Unknown server data destination " + rule.to()));
                var deadline = rule.phase() == null ? destination.deadline() : rule.phase();
                // Rejects a phase belonging to the other pack type, a phase later than the
                // destination's deadline, or a full-load-only phase writing a reloadable output.
                // The check runs before the reload skip, so invalid rules fail on reloads too.
                if (deadline.type() != this.type || deadline.ordinal() > destination.deadline().ordinal()
                        || (deadline.fullLoadOnly() && destination.lifetime() == ResourceLifetime.RELOADABLE)) {
                    throw new IllegalArgumentException(rule.to() + " cannot be generated in " + deadline + " on " + this.kind);
                }
                // On a reload, rules with full-load destinations produce no task, so only
                // reloadable outputs are regenerated.
                if (this.kind == LoadKind.RELOAD && destination.lifetime() == ResourceLifetime.FULL_LOAD) {
                    continue;
                }
                // Each task runs only for the current load kind at its deadline; it generates
                // synchronously and returns an already completed future.
                tasks.add(new PackGeneration.Task(Map.of(this.kind, deadline), rule.stage(), destination.lifetime(), Inputs.NONE, Outputs.UNSPECIFIED, (context, output) -> {
                    try {
                        rule.generate(context, output);
                        return CompletableFuture.completedFuture(null);
                    } catch (IOException | RuntimeException cause) {
                        // The message names the rule index and its route, either "from -> to" or
                        // just the destination.
                        var route = rule.from() == null ? rule.to().toString() : rule.from() + " -> " + rule.to();
                        throw new IllegalArgumentException("cobweb/rules.json rule " + rule.index() + " (" + route + "): " + cause.getMessage(), cause);
                    }
                }, new CallbackRegistration(), rule.index(), PackGeneration.TaskOrigin.FILE_RULE, rule.fingerprint()));
            } catch (RuntimeException failure) {
                throw new IllegalArgumentException(pack.packId() + "/cobweb/rules.json rule " + rule.index() + ": " + failure.getMessage(), failure);
            }
        }
        return List.copyOf(tasks);
    }

    /**
     * A null on either side, such as an unresolved ID, adds no ordering constraint.
     */
    private static void addPredecessor(Map<GeneratedPackResources, Set<GeneratedPackResources>> graph, @Nullable GeneratedPackResources successor, @Nullable GeneratedPackResources predecessor) {
        if (successor != null && predecessor != null) {
            graph.get(successor).add(predecessor);
        }
    }

    /**
     * Adds two rules per registry: one for its element directory with the given deadline and
     * lifetime, and one for its tags directory, which is always reloadable.
     */
    private void addRegistryRules(ResourceKey<? extends Registry<?>> registry, Phase registryDeadline, ResourceLifetime lifetime) {
        this.fileRules.add(new FileRule(Registries.elementsDirPath(registry), JSON_EXTENSION, new Output(registryDeadline, lifetime, registry)));
        // On a reload, tags of full-load registries move their deadline to DATA_RESOURCES;
        // otherwise they share the registry's deadline.
        var tagDeadline = lifetime == ResourceLifetime.FULL_LOAD && this.kind == LoadKind.RELOAD ? Phase.DATA_RESOURCES : registryDeadline;
        this.fileRules.add(new FileRule(Registries.tagsDirPath(registry), JSON_EXTENSION, new Output(tagDeadline, ResourceLifetime.RELOADABLE, null)));
    }

    /**
     * Validates one written ID for server data only. An unmatched path outside every declared JSON
     * output directory needs an explicit lifetime unless the phase is full-load only. Each
     * matching rule's deadline and lifetime must then hold, and if the rule names a registry and
     * the task declared outputs, one of those outputs must name that registry.
     */
    void checkOutput(PackGeneration.Task task, Phase phase, Identifier id) {
        if (this.type != PackType.SERVER_DATA) {
            return;
        }

        var matches = fileRules.stream().filter(rule -> rule.matches(id)).map(FileRule::output).toList();
        var declared = task.outputs().values().stream().anyMatch(pending -> pending.directory() != null && id.getPath().startsWith(pending.directory() + "/") && id.getPath().endsWith(JSON_EXTENSION));
        if (matches.isEmpty() && !declared && task.outputs().rawLifetime() == null && !phase.fullLoadOnly()) {
            throw new IllegalArgumentException("Custom data output needs an explicit lifetime: " + id);
        }
        for (var output : matches) {
            if (phase.ordinal() > output.deadline().ordinal() || task.lifetime() != output.lifetime()) {
                throw new IllegalArgumentException(id + " must be generated by " + output.deadline() + " with lifetime " + output.lifetime());
            }
            if (output.registry() != null && !task.outputs().values().isEmpty() && task.outputs().values().stream().noneMatch(pending -> output.registry().equals(pending.registry()))) {
                throw new IllegalArgumentException("Callback did not declare registry output " + output.registry().identifier());
            }
        }
    }

    /**
     * Memoised depth-first walk. For A after B and B after C, the result is C→[], B→[C] and A→[C,
     * B]. With A after B and B after A, visiting A reaches A again while it is still active, and
     * the walk throws with the path [A, B] -> A.
     */
    private static void visit(GeneratedPackResources pack, Map<GeneratedPackResources, Set<GeneratedPackResources>> graph, Set<GeneratedPackResources> active, Map<GeneratedPackResources, List<GeneratedPackResources>> order) {
        if (order.containsKey(pack)) {
            return;
        }

        if (!active.add(pack)) {
            throw new IllegalStateException("Cyclic pack generation order: " + active.stream().map(PackResources::packId).toList() + " -> " + pack.packId());
        }

        var all = new LinkedHashSet<GeneratedPackResources>();
        for (var predecessor : graph.get(pack)) {
            visit(predecessor, graph, active, order);
            all.addAll(order.get(predecessor));
            all.add(predecessor);
        }
        order.put(pack, List.copyOf(all));
        active.remove(pack);
    }

    /**
     * Matches on the path alone, ignoring the namespace, using the directory followed by a slash
     * as a prefix and the extension as a suffix.
     */
    private record FileRule(String directory, String extension, Output output) {
        boolean matches(Identifier id) {
            return id.getPath().startsWith(this.directory + "/") && id.getPath().endsWith(this.extension);
        }
    }
}
