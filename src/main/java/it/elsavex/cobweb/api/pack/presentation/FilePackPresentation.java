/*
 * Reads the cobweb section of a pack's metadata into a PackPresentation. It takes a top-level
 * title and, optionally, an ordered list of conditional entries. Each entry's title, description
 * and icon override earlier values when all of that entry's predicates hold. A predicate either
 * checks that a mod is loaded or asks PackQueries whether this pack or another is available or
 * edited and selected. Malformed input fails with an exception that is logged: an unreadable
 * section yields null, and a bad entry list yields the title-only presentation.
 */
package it.elsavex.cobweb.api.pack.presentation;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import it.elsavex.cobweb.Constants;
import it.elsavex.cobweb.api.pack.query.PackQueries;
import it.elsavex.cobweb.api.pack.query.PackQuestion;
import it.elsavex.cobweb.api.pack.query.PackReference;
import it.elsavex.cobweb.api.pack.query.PackStatus;
import it.elsavex.cobweb.api.platform.PlatformQueries;
import it.elsavex.cobweb.platform.services.PackHelper;

import java.io.IOException;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackMetadataResources;
import net.minecraft.server.packs.repository.Pack;

import org.jetbrains.annotations.Nullable;

final class FilePackPresentation {
    private static final String TITLE = "title";

    private FilePackPresentation() {}

    static @Nullable PackPresentation read(Pack pack, PackQueries queries, boolean evaluateConditions) {
        try (PackMetadataResources metadata = pack.openMetadata()) {
            JsonObject root = PackHelper.readMetadataFile(metadata);
            // Null means the pack contributes no file values, which basePresentation treats the
            // same as a failed read.
            if (!root.has("cobweb")) return null;
            JsonObject section = root.getAsJsonObject("cobweb");
            Component title = text(section, TITLE);
            PackPresentation.Builder result = PackPresentation.builder();
            if (title != null) result.title(title);
            // When evaluateConditions is false, the presentation list is ignored and only the
            // top-level title is returned.
            return evaluateConditions && section.has("presentation")
                    ? evaluatePresentation(section, pack, queries, result) : result.build();
        } catch (IOException | RuntimeException e) {
            Constants.LOGGER.error("Unable to read file presentation for {}", pack.getId(), e);
            return null;
        }
    }

    private static PackPresentation evaluatePresentation(JsonObject section, Pack pack, PackQueries queries, PackPresentation.Builder result) {
        // Snapshot taken before any entry is applied, so an error in a later entry discards the
        // changes of earlier matching entries too.
        PackPresentation base = result.build();
        try {
            JsonArray entries = section.getAsJsonArray("presentation");
            if (entries.size() > 128) throw new IllegalArgumentException("Too many presentation entries");
            PackReference.Native self = PackReference.nativeId(pack.getId());
            // Entries apply in order. When two matching entries set the same field, the later one
            // wins.
            for (JsonElement value : entries) apply(value.getAsJsonObject(), self, queries, result);
            return result.build();
        } catch (RuntimeException e) {
            Constants.LOGGER.error("Unable to evaluate file presentation for {}", pack.getId(), e);
            return base;
        }
    }

    private static void apply(JsonObject entry, PackReference self, PackQueries queries, PackPresentation.Builder result) {
        // Any key outside these four fails the whole list.
        if (!Set.of("when", TITLE, "description", "icon").containsAll(entry.keySet())) throw new IllegalArgumentException("Unknown presentation field");
        JsonArray conditions = entry.getAsJsonArray("when");
        if (conditions == null || conditions.isEmpty() || conditions.size() > 32) throw new IllegalArgumentException("Expected 1 to 32 presentation predicates");
        boolean matches = true;
        // Non-short-circuiting &= evaluates every predicate even after one fails, so a malformed
        // later predicate still throws.
        for (JsonElement condition : conditions) matches &= matches(condition.getAsJsonObject(), self, queries);
        // Fields are parsed before the match check, so an invalid field in a non-matching entry
        // still fails the list.
        Component title = text(entry, TITLE);
        Component description = text(entry, "description");
        // The icon is a path relative to the pack root. For example, icons/alt.png becomes a
        // PACK-origin icon for this pack.
        PackIcon icon = entry.has("icon") ? PackIcon.bundledPack(string(entry, "icon")) : null;
        if (!matches) return;
        if (title != null) result.title(title);
        if (description != null) result.description(description);
        if (icon != null) result.icon(icon);
    }

    private static boolean matches(JsonObject condition, PackReference self, PackQueries queries) {
        // The key set must be exactly mod_loaded, or exactly pack and is; any other combination
        // throws.
        if (condition.keySet().equals(Set.of("mod_loaded"))) return PlatformQueries.isModLoaded(string(condition, "mod_loaded"));
        if (!condition.keySet().equals(Set.of("pack", "is"))) throw new IllegalArgumentException("Expected a mod_loaded or pack predicate");
        String target = string(condition, "pack");
        // The target is either the literal self or an id containing a colon, such as
        // example:extras.
        if (!"self".equals(target) && !target.contains(":")) throw new IllegalArgumentException("Expected a namespaced pack ID");
        PackQuestion question = switch (string(condition, "is")) {
            case "available" -> PackQuestion.AVAILABLE;
            case "edited_selected" -> PackQuestion.EDITED_SELECTED;
            default -> throw new IllegalArgumentException("Expected available or edited_selected");
        };
        PackReference reference = "self".equals(target) ? self : PackReference.logical(Identifier.parse(target));
        // Only a YES answer matches; every other status counts as not matching.
        return queries.query(reference, question) == PackStatus.YES;
    }

    private static @Nullable Component text(JsonObject object, String field) {
        JsonElement value = object.get(field);
        // getOrThrow raises on invalid component JSON, and the callers catch it as a
        // RuntimeException.
        return value == null ? null : ComponentSerialization.CODEC.parse(JsonOps.INSTANCE, value).getOrThrow();
    }

    private static String string(JsonObject object, String field) {
        JsonElement value = object.get(field);
        // Rejects missing, non-string and blank values alike.
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString() || value.getAsString().isBlank())
            throw new IllegalArgumentException("Expected a nonempty string for " + field);
        return value.getAsString();
    }
}
