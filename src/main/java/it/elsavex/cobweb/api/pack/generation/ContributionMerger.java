/*
 * Folds every submission made for one identifier in a generated pack into the file that ends up in
 * the pack. Submissions are applied in sequence order. A Replacement sets the whole file and drops
 * pending members and tag entries; Member writes one named key into a JSON object seeded from the
 * current generated or bundled file; TagAddition merges entries into a TagFile; ClearMetadata
 * drops a companion file. At the end, accumulated members win over tag entries, which win over the
 * plain file, and aggregated JSON is written to a new PackFile that the pack adopts. Clashes
 * between different tasks are only logged as warnings.
 */
package it.elsavex.cobweb.api.pack.generation;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import it.elsavex.cobweb.Constants;
import it.elsavex.cobweb.api.pack.generation.lifecycle.Phase;
import it.elsavex.cobweb.api.pack.generation.lifecycle.Stage;
import it.elsavex.cobweb.api.pack.generation.output.ResourceLifetime;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagEntry;
import net.minecraft.tags.TagFile;

import org.jetbrains.annotations.Nullable;

final class ContributionMerger {
    private ContributionMerger() {
    }

    /**
     * The interface is sealed, so the switch in merge covers every operation without a default
     * branch.
     */
    sealed interface Operation permits Replacement, Member, TagAddition, ClearMetadata {
    }

    record Replacement(PackFile contents, boolean companion) implements Operation {
    }

    record Member(String name, PackFile contents) implements Operation {
    }

    record TagAddition(GenerationOutput.TagAddition tag) implements Operation {
    }

    record ClearMetadata() implements Operation {
    }

    record Submission(long sequence, PackGeneration.Task task, Operation operation) {
    }

    /**
     * Returns null when no file existed and nothing produced one, or when ClearMetadata removed a
     * companion file and nothing came after it.
     */
    static GeneratedPackResources.@Nullable File merge(GeneratedPackResources pack, Identifier id, Collection<Submission> submissions, Phase phase, Stage stage, StageResourceSnapshots snapshots) {
        GeneratedPackResources.@Nullable File file = pack.file(id);
        PackGeneration.@Nullable Task fileOwner = null;
        @Nullable TagFile tag = null;
        @Nullable JsonObject members = null;
        Map<String, PackGeneration.Task> memberOwners = new HashMap<>();
        ResourceLifetime metadataLifetime = ResourceLifetime.RELOADABLE;
        for (Submission submission : submissions.stream().sorted(Comparator.comparingLong(Submission::sequence)).toList()) {
            switch (submission.operation) {
                case Replacement replacement -> {
                    boolean companion = replacement.companion();
                    // A clash is only logged; the later submission still wins.
                    if (competes(fileOwner, submission.task)) Constants.LOGGER.warn("Competing callbacks submitted {} in pack {} at {}/{}", id, pack.packId(), phase, stage);
                    if (memberOwners.values().stream().anyMatch(owner -> owner != submission.task)) {
                        Constants.LOGGER.warn("A complete file superseded keyed contributions to {} in pack {} at {}/{}", id, pack.packId(), phase, stage);
                    }
                    // Pending members and tags are dropped, so a Member or TagAddition that comes
                    // later starts again from this replacement file.
                    fileOwner = submission.task;
                    file = new GeneratedPackResources.File(replacement.contents, submission.task.lifetime(), companion);
                    tag = null;
                    members = null;
                    memberOwners.clear();
                }
                case Member member -> {
                    // The object is created lazily from the current generated file, or else from
                    // the bundled file, or else empty. getAsJsonObject throws if that file is not
                    // a JSON object.
                    if (members == null) {
                        JsonElement existing = readJson(pack, id, file, snapshots);
                        members = existing == null ? new JsonObject() : existing.getAsJsonObject();
                    }
                    // A warning is logged if another task already set this key, or if a file owner
                    // competes with this task. The later value still overwrites the earlier one.
                    PackGeneration.Task previous = memberOwners.put(member.name, submission.task);
                    if (previous != null && previous != submission.task || competes(fileOwner, submission.task)) {
                        Constants.LOGGER.warn("Competing callbacks submitted {} in {} of pack {} at {}/{}", member.name, id, pack.packId(), phase, stage);
                    }
                    members.add(member.name, readJson(new GeneratedPackResources.File(member.contents, submission.task.lifetime())));
                    // The lifetime of the last member submitted becomes the lifetime of the
                    // aggregated file.
                    metadataLifetime = submission.task.lifetime();
                }
                case TagAddition addition -> tag = appendTag(pack, id, file, snapshots, tag, addition.tag);
                case ClearMetadata __ -> {
                    // Only a file marked as companion is removed; members and tags gathered so far
                    // stay.
                    if (file != null && file.companion()) file = null;
                }
            }
        }
        // If both members and tag entries were gathered, the tag entries are discarded.
        if (members != null) return aggregate(pack, id, members.toString(), metadataLifetime);
        if (tag != null) {
            return aggregate(pack, id, TagFile.CODEC.encodeStart(JsonOps.INSTANCE, tag).getOrThrow().toString(), ResourceLifetime.RELOADABLE);
        }
        return file;
    }

    /**
     * Two different tasks compete unless both of them are file rules. For example, two fileRule
     * tasks writing the same file log no warning.
     */
    private static boolean competes(PackGeneration.@Nullable Task previous, PackGeneration.Task current) {
        return previous != null && !previous.equals(current)
                && (!previous.fileRule() || !current.fileRule());
    }

    private static TagFile appendTag(GeneratedPackResources pack, Identifier id, GeneratedPackResources.@Nullable File file, StageResourceSnapshots snapshots, @Nullable TagFile existing, GenerationOutput.TagAddition addition) {
        TagFile current = existing;
        if (current == null) {
            JsonElement json = readJson(pack, id, file, snapshots);
            current = json == null
                    ? new TagFile(List.of(), false)
                    : TagFile.CODEC.parse(JsonOps.INSTANCE, json).getOrThrow();
        }
        // Entries are keyed by their string form. Existing entries keep their order, new ones are
        // appended, and duplicates are skipped, so [a,b] plus [b,c] gives [a,b,c].
        Map<String, TagEntry> entries = new LinkedHashMap<>();
        current.entries().forEach(entry -> entries.put(entry.toString(), entry));
        addition.entries().forEach(entry -> entries.putIfAbsent(entry.toString(), entry));
        // A null replace flag on the addition keeps the current flag.
        return new TagFile(List.copyOf(entries.values()), addition.replace() == null ? current.replace() : addition.replace());
    }

    private static GeneratedPackResources.File aggregate(GeneratedPackResources pack, Identifier id, String json, ResourceLifetime lifetime) {
        try {
            PackFile content = PackFile.write(stream -> stream.write(json.getBytes(StandardCharsets.UTF_8)));
            try {
                // If adoption fails, the new content is released before the exception is rethrown,
                // so the failed file is not left held.
                pack.adopt(content);
            } catch (RuntimeException | Error exception) {
                content.release();
                throw exception;
            }
            return new GeneratedPackResources.File(content, lifetime);
        } catch (IOException exception) {
            throw new UncheckedIOException("Unable to aggregate " + id + " in " + pack.packId(), exception);
        }
    }

    /**
     * The generated file is used first, then the bundled copy from this stage's snapshots; null
     * means neither exists.
     */
    private static @Nullable JsonElement readJson(GeneratedPackResources pack, Identifier id, GeneratedPackResources.@Nullable File generated, StageResourceSnapshots snapshots) {
        if (generated != null) return readJson(generated);
        var bundled = pack.bundledFile(id, snapshots);
        if (bundled != null) {
            try (var reader = new InputStreamReader(bundled.get(), StandardCharsets.UTF_8)) {
                return JsonParser.parseReader(reader);
            } catch (IOException exception) {
                throw new UncheckedIOException("Unable to read this pack's bundled JSON contribution " + id, exception);
            }
        }
        return null;
    }

    private static JsonElement readJson(GeneratedPackResources.File file) {
        try (var reader = new InputStreamReader(file.content().open(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader);
        } catch (IOException exception) {
            throw new UncheckedIOException("Unable to read this pack's JSON contribution", exception);
        }
    }
}
