/*
 * Reads a pack's cobweb/rules.json into generation rules plus the before and after identifier
 * lists, then runs each rule to produce one output file. read validates format 1 and picks the
 * "assets" or "data" section by pack type. Each JSON rule becomes a Rule whose Payload variant
 * (copy, JSON patch, recolor, overlay or inline write) lists the input files it needs.
 * Rule.generate resolves all those inputs from the context first, then dispatches on the payload
 * to write the destination. IO and runtime failures raised while reading are rewrapped as
 * IllegalArgumentException with the pack id, path and rule index prefixed.
 */
package it.elsavex.cobweb.api.pack.generation;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import it.elsavex.cobweb.api.pack.generation.lifecycle.Phase;
import it.elsavex.cobweb.api.pack.generation.lifecycle.Stage;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.util.StrictJsonParser;

import org.jetbrains.annotations.Nullable;

/**
 * rules keeps manifest order and each Rule records its position. before and after are taken
 * verbatim from the section. EMPTY stands for a pack with no manifest or no section for its type.
 */
record FilePackRules(List<FilePackRules.Rule> rules, List<Identifier> before, List<Identifier> after) {
    static final String PATH = "cobweb/rules.json";
    private static final String ON_MISMATCH = "on_mismatch";
    static final FilePackRules EMPTY = new FilePackRules(List.of(), List.of(), List.of());
    /**
     * Size caps: 1 MiB for the manifest, 8 MiB for both a patch input and its patched output, and
     * 64 MiB handed to output.copy. MAX_RULES also caps the edits in one patch.
     */
    private static final int MAX_MANIFEST = 1024 * 1024;
    private static final int MAX_JSON = 8 * 1024 * 1024;
    private static final int MAX_RULES = 1024;
    private static final long MAX_COPY = 64L * 1024 * 1024;

    /**
     * Any IOException or RuntimeException thrown while parsing is caught below, so malformed input
     * fails only as IllegalArgumentException.
     */
    static FilePackRules read(final PackType type, final PackResources resources) {
        final var resource = resources.getRootResource("cobweb", "rules.json");
        if (resource == null) return EMPTY;
        try (final var stream = resource.get()) {
            final var root = readJson(stream, MAX_MANIFEST).getAsJsonObject();
            final var format = root.getAsJsonPrimitive("format");
            // intValueExact accepts 1 and 1.0 but throws for 1.5 or an out-of-range value. The
            // catch below rewraps that error like the explicit format error.
            if (format == null || !format.isNumber() || format.getAsBigDecimal().intValueExact() != 1)
                throw new IllegalArgumentException("Expected file rule format 1");
            final var section = type == PackType.CLIENT_RESOURCES ? "assets" : "data";
            // A valid manifest with no section for this pack type behaves exactly like a missing
            // manifest.
            if (!root.has(section)) return EMPTY;
            // If the section is not an object, this cast fails and the catch rewraps the error. An
            // absent "rules" array just gives no rules.
            final var payload = root.getAsJsonObject(section);
            final var array = payload.getAsJsonArray("rules");
            final var rules = new ArrayList<Rule>();
            if (array != null) {
                if (array.size() > MAX_RULES) throw new IllegalArgumentException("Too many file rules");
                for (var index = 0; index < array.size(); index++) rules.add(readRule(array.get(index), type, index));
            }
            return new FilePackRules(List.copyOf(rules), ids(payload, "before"), ids(payload, "after"));
        } catch (final IOException | RuntimeException throwable) {
            // Example message: "mypack/cobweb/rules.json: Rule 3: Expected a string", where the
            // middle part comes from readRule.
            throw new IllegalArgumentException(resources.packId() + '/' + PATH + ": " + throwable.getMessage(), throwable);
        }
    }

    /**
     * Prefixes errors with the rule's zero-based array index, so the outer message locates the bad
     * entry.
     */
    private static Rule readRule(final JsonElement element, final PackType type, final int index) {
        try {
            return Rule.read(element.getAsJsonObject(), type, index);
        } catch (final RuntimeException throwable) {
            throw new IllegalArgumentException("Rule " + index + ": " + throwable.getMessage(), throwable);
        }
    }

    /**
     * Collects the destination namespaces, not the source namespaces, with duplicates collapsed.
     */
    Set<String> namespaces() {
        return this.rules.stream().map(rule -> rule.to().getNamespace()).collect(Collectors.toUnmodifiableSet());
    }

    private static List<Identifier> ids(final JsonObject object, final String name) {
        if (!object.has(name)) return List.of();
        final var result = new ArrayList<Identifier>();
        // Each element must be a JSON string. A non-array value, or a string Identifier.parse
        // rejects, throws and is rewrapped by read.
        for (final var element : object.getAsJsonArray(name)) result.add(Identifier.parse(string(element)));
        return List.copyOf(result);
    }

    /**
     * A null element covers an absent key, so a missing required field and a non-string value give
     * the same error.
     */
    private static String string(final @Nullable JsonElement element) {
        if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString())
            throw new IllegalArgumentException("Expected a string");
        return element.getAsString();
    }

    private static String string(final JsonObject object, final String name, final String fallback) {
        return object.has(name) ? string(object.get(name)) : fallback;
    }

    private static JsonElement readJson(final InputStream stream, final int maximum) throws IOException {
        // Reading one byte past the limit lets a file of exactly maximum bytes pass. A longer file
        // is detected without reading all of it.
        final var bytes = stream.readNBytes(maximum + 1);
        if (bytes.length > maximum) throw new IOException("JSON file exceeds " + maximum + " bytes");
        // newDecoder reports malformed UTF-8 as a CharacterCodingException, an IOException,
        // instead of substituting replacement characters.
        return StrictJsonParser.parse(StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString());
    }

    enum Operation {
        COPY,
        PATCH_JSON,
        RECOLOR_TEXTURE,
        OVERLAY_TEXTURE,
        WRITE
    }

    /**
     * fingerprint is the hex digest of the rule's own JSON text. phase is null when the rule names
     * none.
     */
    record Rule(Payload payload, Identifier to, Stage stage, @Nullable Phase phase, boolean skipMissing, int index, String fingerprint) {
        private static Identifier resource(final JsonObject object, final String name) {
            final var text = string(object.get(name));
            // Requires an explicit namespace. "stone" (index -1) and ":stone" (index 0) are
            // rejected, while "minecraft:stone" passes.
            if (text.indexOf(':') < 1) throw new IllegalArgumentException("Expected a namespaced resource for " + name);
            final var id = Identifier.parse(text);
            try {
                // The returned path is discarded. The call serves only as a validity check, and
                // its IOException becomes an argument error.
                PackPaths.resourcePath(PackType.CLIENT_RESOURCES, id);
            } catch (final IOException throwable) {
                throw new IllegalArgumentException(throwable.getMessage(), throwable);
            }
            return id;
        }

        static Rule read(final JsonObject object, final PackType type, final int index) {
            // Op names are case-insensitive: "patch_json" upper-cases to PATCH_JSON. An unknown
            // name makes valueOf throw.
            final var operation = Operation.valueOf(string(object.get("op")).toUpperCase(Locale.ROOT));
            // if_destination and on_mismatch are accepted only on write rules.
            if (operation != Operation.WRITE && (object.has("if_destination") || object.has(ON_MISMATCH)))
                throw new IllegalArgumentException("Destination conditions require a write rule");
            final var withMetadata = metadataFlag(object, operation);
            // Write rules take no source, so from stays null for them. Every other operation
            // requires a namespaced "from".
            final var from = operation == Operation.WRITE ? null : resource(object, "from");
            final var to = resource(object, "to");
            final Payload payload = switch (operation) {
                case COPY -> new Copy(from, withMetadata);
                case PATCH_JSON -> readPatch(object, from, to);
                case RECOLOR_TEXTURE, OVERLAY_TEXTURE -> readTexture(object, type, operation, from, to);
                case WRITE -> InlineWrite.read(object);
            };
            // The digest covers the rule's whole serialized JSON, so editing any field, including
            // stage or on_missing, changes the fingerprint.
            final var digest = CacheObservations.digest();
            CacheObservations.text(digest, object.toString());
            // stage defaults to TRANSFORMATION. Both stage and phase names are upper-cased before
            // lookup.
            final var stage = Stage.valueOf(string(object, "stage", "transformation").toUpperCase(Locale.ROOT));
            final var phase = object.has("phase") ? Phase.valueOf(string(object.get("phase")).toUpperCase(Locale.ROOT)) : null;
            final var skipMissing = skipMissing(object);
            return new Rule(payload, to, stage, phase, skipMissing, index, CacheObservations.hex(digest));
        }

        private static boolean skipMissing(final JsonObject object) {
            // Unlike op, these values are matched exactly, so only lowercase "skip" or "fail" are
            // accepted.
            return switch (string(object, "on_missing", "fail")) {
                case "skip" -> true;
                case "fail" -> false;
                default -> throw new IllegalArgumentException("Unknown on_missing policy");
            };
        }

        /**
         * The flag is rejected on non-copy rules even when set to false. It must be a JSON
         * boolean, not the string "true".
         */
        private static boolean metadataFlag(final JsonObject object, final Operation operation) {
            if (!object.has("with_metadata")) return false;
            if (operation != Operation.COPY) throw new IllegalArgumentException("with_metadata requires a copy rule");
            final var element = object.get("with_metadata");
            if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isBoolean()) return element.getAsBoolean();
            throw new IllegalArgumentException("Expected a boolean for with_metadata");
        }

        private static Patch readPatch(final JsonObject object, final Identifier from, final Identifier to) {
            // Both ends must be .json files, since the patch parses the source and writes JSON
            // back.
            if (!from.getPath().endsWith(".json") || !to.getPath().endsWith(".json"))
                throw new IllegalArgumentException("patch_json requires JSON file paths");
            final var edits = new ArrayList<JsonEdits.Edit>();
            // "edits" is required. If it is absent, getAsJsonArray yields null and the loop
            // throws, which the callers rewrap.
            for (final var element : object.getAsJsonArray("edits")) {
                final var edit = element.getAsJsonObject();
                final var operation = JsonEdits.Operation.valueOf(string(edit.get("op")).toUpperCase(Locale.ROOT));
                final var value = edit.get("value");
                if (value == null && operation != JsonEdits.Operation.REMOVE)
                    throw new IllegalArgumentException("JSON edit requires a value");
                // The check runs before each add, so a patch holds at most MAX_RULES edits.
                if (edits.size() >= MAX_RULES) throw new IllegalArgumentException("Too many JSON edits");
                // A remove edit without a value stores JsonNull as a placeholder, so Edit never
                // holds null.
                edits.add(new JsonEdits.Edit(operation, JsonEdits.pointer(string(edit.get("path"))), value == null ? JsonNull.INSTANCE : value));
            }
            return new Patch(from, List.copyOf(edits));
        }

        private static Payload readTexture(final JsonObject object, final PackType type, final Operation operation, final Identifier from, final Identifier to) {
            if (type != PackType.CLIENT_RESOURCES) throw new IllegalArgumentException("Texture rules require client assets");
            // The companion key depends on the op: recolor reads "palette_from" and overlay reads
            // "overlay". A mask is optional and recolor-only.
            final var companion = resource(object, operation == Operation.RECOLOR_TEXTURE ? "palette_from" : "overlay");
            final var mask = operation == Operation.RECOLOR_TEXTURE && object.has("mask") ? resource(object, "mask") : null;
            // A null mask is skipped. Every other identifier must pass PackPaths.isTexture.
            for (final var id : new Identifier[] { from, to, companion, mask }) {
                if (id != null && !PackPaths.isTexture(id)) throw new IllegalArgumentException("Expected a PNG under textures/: " + id);
            }
            return operation == Operation.RECOLOR_TEXTURE ? new Recolor(from, companion, mask) : new Overlay(from, companion);
        }

        /**
         * Returns null only for payloads with no inputs, which among these variants is the inline
         * write.
         */
        @Nullable Identifier from() {
            final var inputs = this.payload.inputs();
            return inputs.isEmpty() ? null : inputs.getFirst();
        }

        /**
         * All inputs are resolved before any output is written. A skipped rule therefore returns
         * without producing a partial file.
         */
        void generate(final GenerationContext context, final GenerationOutput output) throws IOException {
            final var resources = new HashMap<Identifier, GenerationResources.File>();
            // With skipMissing, the first absent input ends the rule silently. Otherwise it fails
            // and names that input.
            for (final var input = this.payload.inputs().iterator(); input.hasNext();) {
                final var id = input.next();
                final var file = context.resources().get(id);
                if (file.isPresent()) resources.put(id, file.get());
                else if (this.skipMissing) return;
                else throw new IOException("Missing rule input " + id);
            }
            // Payload is sealed, so this switch covers every variant without a default branch.
            switch (this.payload) {
                case Copy copy -> output.copy(this.to, resources.get(copy.from()), copy.withMetadata(), MAX_COPY);
                case Patch patch -> {
                    // The stream is opened with the JSON cap, and readJson enforces the same cap
                    // again on the bytes it reads.
                    try (final var stream = resources.get(patch.from()).open(MAX_JSON)) {
                        final var data = PackIO.json(JsonEdits.apply(readJson(stream, MAX_JSON), patch.edits()));
                        // The edits can grow the document, so the re-serialized output is checked
                        // against the cap separately.
                        if (data.length > MAX_JSON) throw new IOException("Patched JSON exceeds " + MAX_JSON + " bytes");
                        output.write(this.to, target -> target.write(data));
                    }
                }
                // When a recolor has no mask, resources.get(null) returns null, so TextureRules
                // receives a null mask.
                case Recolor recolor -> TextureRules.recolor(
                        output,
                        this.to,
                        resources.get(recolor.from()),
                        resources.get(recolor.palette()),
                        resources.get(recolor.mask())
                );
                case Overlay overlay -> TextureRules.overlay(
                        output,
                        this.to,
                        resources.get(overlay.from()),
                        resources.get(overlay.overlay())
                );
                case InlineWrite inline -> inline.generate(context, output, this.to);
            }
        }
    }

    /**
     * inputs lists every file a rule reads, which generate resolves before dispatching.
     * Rule.from() takes the first entry as the primary source.
     */
    private sealed interface Payload permits Copy, Patch, Recolor, Overlay, InlineWrite {
        List<Identifier> inputs();
    }

    private record Copy(Identifier from, boolean withMetadata) implements Payload {
        @Override
        public List<Identifier> inputs() {
            return List.of(this.from);
        }
    }

    private record Patch(Identifier from, List<JsonEdits.Edit> edits) implements Payload {
        @Override
        public List<Identifier> inputs() {
            return List.of(this.from);
        }
    }

    private record Recolor(Identifier from, Identifier palette, @Nullable Identifier mask) implements Payload {
        @Override
        public List<Identifier> inputs() {
            // Order is from, palette, then an optional mask. Rule.from() relies on from coming
            // first.
            return this.mask == null ? List.of(this.from, this.palette) : List.of(this.from, this.palette, this.mask);
        }
    }

    private record Overlay(Identifier from, Identifier overlay) implements Payload {
        @Override
        public List<Identifier> inputs() {
            return List.of(this.from, this.overlay);
        }
    }

    /**
     * Whether the destination must already resolve for a write to happen.
     */
    private enum Destination {
        PRESENT,
        ABSENT
    }

    /**
     * contents is the final text: either the raw "text" string or the "json" value serialized as a
     * string.
     */
    private record InlineWrite(String contents, @Nullable Destination destination, boolean failOnMismatch) implements Payload {
        @Override
        public List<Identifier> inputs() {
            return List.of();
        }

        private static InlineWrite read(final JsonObject object) {
            // A write has no inputs, so a source or a missing-input policy would be meaningless
            // and is rejected.
            if (object.has("from") || object.has("on_missing")) throw new IllegalArgumentException("A write rule supplies its contents inline and cannot specify from or on_missing");
            final var json = object.get("json");
            final var text = object.get("text");
            // Exactly one content key must be given: both absent or both present fails.
            if ((json == null) == (text == null)) throw new IllegalArgumentException("A write rule requires exactly one of json or text");
            final var condition = object.get("if_destination");
            final var destination = condition == null ? null : switch (string(condition)) {
                case "present" -> Destination.PRESENT;
                case "absent" -> Destination.ABSENT;
                default -> throw new IllegalArgumentException("Expected present or absent for if_destination");
            };
            if (destination == null && object.has(ON_MISMATCH)) throw new IllegalArgumentException("on_mismatch requires if_destination");
            // on_mismatch defaults to skip, and only "skip" or "fail" are accepted.
            final var failOnMismatch = switch (string(object, ON_MISMATCH, "skip")) {
                case "skip" -> false;
                case "fail" -> true;
                default -> throw new IllegalArgumentException("Unknown on_mismatch policy");
            };
            return new InlineWrite(json == null ? string(text) : json.toString(), destination, failOnMismatch);
        }

        private void generate(final GenerationContext context, final GenerationOutput output, final Identifier to) throws IOException {
            // Mismatch example: with if_destination "absent", a "to" already resolvable in the
            // context skips the write, or fails under on_mismatch "fail".
            if (this.destination != null && context.resources().get(to).isPresent() != (this.destination == Destination.PRESENT)) {
                if (this.failOnMismatch) throw new IOException("Destination condition failed for " + to + ", expected " + this.destination.name().toLowerCase(Locale.ROOT));
                return;
            }
            output.putText(to, this.contents);
        }
    }
}
