package it.elsavex.cobweb.api.pack.generation;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;

import it.elsavex.cobweb.api.pack.generation.output.ResourceKind;
import it.elsavex.cobweb.api.pack.generation.output.SoundDefinition;
import it.elsavex.cobweb.api.registry.CobwebDataPackRegistry;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.advancements.Advancement;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagEntry;
import net.minecraft.tags.TagFile;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.storage.loot.LootTable;

import org.jetbrains.annotations.Nullable;

/**
 * The sink through which a generation callback submits pack files, tag additions and sound
 * definitions.
 *
 * <p>Client asset sinks require the client-resources pack type; data sinks require the server-data
 * pack type.</p>
 */
public final class GenerationOutput {
    private final GenerationContext context;
    private final Consumer<PackContribution> submit;

    GenerationOutput(GenerationContext context, Consumer<PackContribution> submit) {
        this.context = context;
        this.submit = submit;
    }

    /**
     * Writes bytes at an exact path.
     *
     * <p>The path is authoritative: this method does not infer <code>.png</code>,
     * <code>.mcmeta</code>, JSON, or an NBT wrapper. Prefer a more specific typed output when such
     * semantics exist.</p>
     */
    public void putBytes(Identifier path, byte[] value) {
        // Write failures surface unchecked, so this method and the text and JSON variants declare
        // no IOException.
        try {
            this.write(path, stream -> stream.write(value));
        } catch (IOException failure) {
            throw new UncheckedIOException("Unable to submit " + path, failure);
        }
    }

    /**
     * Writes UTF-8 text at an exact path.
     */
    public void putText(Identifier path, String value) {
        this.putBytes(path, value.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Writes a JSON element at an exact path.
     */
    public void putJson(Identifier path, JsonElement value) {
        // toString gives compact JSON without pretty-printing.
        this.putText(path, value.toString());
    }

    /**
     * Writes a Minecraft language file.
     */
    public void putTranslations(String namespace, String locale, Map<String, String> translations) {
        // putJson has no phase gate, so the client-assets check has to happen here, before any
        // JSON is built.
        this.context.checkAssets();
        var json = new JsonObject();
        translations.forEach(json::addProperty);
        this.putJson(PackPaths.language(namespace, locale), json);
    }

    /**
     * Writes the texture file of the given texture identifier.
     *
     * <p>The caller writes PNG bytes; CobWeb cannot infer texture intent from a writer.</p>
     */
    public void putTexture(Identifier id, FileWriter writer) throws IOException {
        this.context.checkAssets();
        this.write(PackPaths.texture(id), writer);
    }

    /**
     * Writes the sound file of the given sound identifier.
     *
     * <p>The caller writes Ogg Vorbis bytes. Pair the resulting sound identifier with a
     * {@linkplain #putSoundDefinition sound event definition}.</p>
     */
    public void putSound(Identifier id, FileWriter writer) throws IOException {
        this.context.checkAssets();
        this.write(PackPaths.sound(id), writer);
    }

    /**
     * Submits the definition of one sound event as a member of its namespace's
     * {@code sounds.json}.
     */
    public void putSoundDefinition(Identifier event, SoundDefinition definition) {
        this.context.checkAssets();
        // Every event of a namespace shares one sounds.json; for example, event mymod:block.bell
        // becomes member block.bell of mymod:sounds.json.
        var path = event.withPath("sounds.json");
        try {
            this.submit(PackContribution.member(
                    path, event.getPath(), jsonFile(encodeSoundDefinition(definition))));
        } catch (IOException failure) {
            throw new UncheckedIOException("Unable to submit sound event " + event, failure);
        }
    }

    /**
     * Writes a texture together with an optional <code>.mcmeta</code> companion.
     *
     * <p>A {@code null} companion writes the bitmap alone.</p>
     */
    public void putSprite(Identifier texture, FileWriter bitmap, @Nullable JsonObject metadata) throws IOException {
        this.context.checkAssets();
        this.writeWithMetadata(PackPaths.texture(texture), bitmap, metadata);
    }

    /**
     * Writes a gzip-compressed NBT structure during data generation.
     */
    public void putStructure(Identifier id, CompoundTag structure) throws IOException {
        this.context.checkData();
        this.write(PackPaths.structure(id), stream -> NbtIo.writeCompressed(structure, stream));
    }

    /**
     * Encodes a value through the active registry context.
     */
    public <T> void putEncoded(Identifier path, Codec<T> codec, T value) {
        // An encoding error throws from getOrThrow before anything is submitted.
        this.putJson(path, codec.encodeStart(this.context.jsonOps(), value).getOrThrow());
    }

    /**
     * Writes the bytes produced by {@code writer} at an exact path.
     */
    public void write(Identifier path, FileWriter writer) throws IOException {
        this.context.checkOpen();
        this.submit(PackContribution.file(path, PackFile.write(writer)));
    }

    /**
     * Copies provider bytes to <code>path</code> without copying associated metadata.
     */
    public void copy(Identifier path, GenerationResources.File file) throws IOException {
        this.copy(path, file, false);
    }

    /**
     * Copies provider bytes and optionally their <code>.mcmeta</code> companion.
     */
    public void copy(Identifier path, GenerationResources.File file, boolean includeMetadata) throws IOException {
        // Long.MAX_VALUE leaves the copy effectively uncapped.
        this.copy(path, file, includeMetadata, Long.MAX_VALUE);
    }

    void copy(Identifier path, GenerationResources.File file, boolean includeMetadata, long maxResourceBytes) throws IOException {
        this.context.checkOpen();
        // The source opens only when the writer runs and closes when it finishes, with the same
        // cap applied to opening and to copying.
        FileWriter bytes = stream -> {
            try (var source = file.open(maxResourceBytes)) {
                PackIO.copy(source, stream, maxResourceBytes);
            }
        };
        if (includeMetadata) {
            // Without a stored companion this writes the bytes alone, as putSprite does with a
            // null companion.
            this.writeWithMetadata(path, bytes, file.metadataJson().orElse(null));
        } else {
            this.write(path, bytes);
        }
    }

    private void writeWithMetadata(Identifier path, FileWriter bytes, @Nullable JsonObject metadata)
            throws IOException {
        var file = PackFile.write(bytes);
        PackFile companion;
        // Until submit takes the main file, this method owns it, so it is released if the
        // companion cannot be built.
        try {
            companion = metadata == null ? null : jsonFile(metadata);
        } catch (IOException | RuntimeException | Error failure) {
            file.release();
            throw failure;
        }
        this.submit(PackContribution.withMetadata(path, file, companion));
    }

    private static JsonObject encodeSoundDefinition(SoundDefinition definition) {
        var json = new JsonObject();
        var subtitle = definition.subtitle();
        // Subtitle is omitted when null; every other field is always written, defaults included.
        if (subtitle != null) {
            json.addProperty("subtitle", subtitle);
        }
        json.addProperty("replace", definition.replace());
        var sounds = new JsonArray();
        for (var sound : definition.sounds()) {
            var entry = new JsonObject();
            entry.addProperty("name", sound.id().toString());
            entry.addProperty("type", sound.event() ? "event" : "file");
            entry.addProperty("volume", sound.volume());
            entry.addProperty("pitch", sound.pitch());
            entry.addProperty("weight", sound.weight());
            entry.addProperty("stream", sound.stream());
            entry.addProperty("preload", sound.preload());
            entry.addProperty("attenuation_distance", sound.attenuationDistance());
            sounds.add(entry);
        }
        json.add("sounds", sounds);
        return json;
    }

    private static PackFile jsonFile(JsonElement value) throws IOException {
        return PackFile.write(stream -> stream.write(PackIO.json(value)));
    }

    private void submit(PackContribution contribution) {
        try {
            // Checked inside the try so a closed context also releases the contribution instead of
            // leaking it.
            this.context.checkOpen();
            this.submit.accept(contribution);
        } catch (RuntimeException | Error failure) {
            // The contribution was not accepted, so its resources are released here.
            contribution.release();
            throw failure;
        }
    }

    public <T> JsonEntries<T> registryEntries(CobwebDataPackRegistry<T> registry) {
        return this.registryEntries(registry.key(), registry.codec());
    }

    /**
     * Creates a JSON writer rooted at the directory of a data-pack registry.
     *
     * <p>A registry writer requires the server-data phase.</p>
     */
    public <T> JsonEntries<T> registryEntries(ResourceKey<? extends Registry<T>> registry, Codec<T> codec) {
        this.context.checkData();
        // A null codec fails when the writer is created, not at its first put.
        return new JsonEntries<>(FileToIdConverter.registry(registry), Objects.requireNonNull(codec));
    }

    public <T> JsonEntries<T> jsonEntries(String directory, Codec<T> codec) {
        this.context.checkOpen();
        return new JsonEntries<>(FileToIdConverter.json(directory), Objects.requireNonNull(codec));
    }

    public <T> void put(ResourceKind<T> kind, Identifier id, T value) {
        this.context.checkOpen();
        var deadline = kind.deadline();
        // A kind is writable only in a phase of its deadline's pack type and no later than the
        // deadline in Phase declaration order; reordering Phase changes which kinds are accepted.
        if (deadline.type() != this.context.phase().type()
                || this.context.phase().ordinal() > deadline.ordinal()) {
            throw new IllegalArgumentException(
                    "Resource kind " + kind.directory() + " cannot be written in " + this.context.phase());
        }
        this.putEncoded(PackPaths.jsonFile(kind.directory(), id), kind.codec(), value);
    }

    public JsonEntries<Recipe<?>> recipes() {
        return this.registryEntries(Registries.RECIPE, Recipe.DIRECT_CODEC);
    }

    public JsonEntries<Enchantment> enchantments() {
        return this.registryEntries(Registries.ENCHANTMENT, Enchantment.DIRECT_CODEC);
    }

    public JsonEntries<LootTable> lootTables() {
        return this.registryEntries(Registries.LOOT_TABLE, LootTable.DIRECT_CODEC);
    }

    public JsonEntries<Advancement> advancements() {
        return this.registryEntries(Registries.ADVANCEMENT, Advancement.CODEC);
    }

    public Tags tags(ResourceKey<? extends Registry<?>> registry) {
        this.context.checkData();
        return new Tags(FileToIdConverter.json(Registries.tagsDirPath(registry)));
    }

    /**
     * Writes codec-encoded JSON entries under one directory.
     */
    public final class JsonEntries<T> {
        private final FileToIdConverter paths;
        private final Codec<T> codec;

        private JsonEntries(FileToIdConverter paths, Codec<T> codec) {
            this.paths = paths;
            this.codec = codec;
        }

        public void put(Identifier id, T value) {
            GenerationOutput.this.putEncoded(this.paths.idToFile(id), this.codec, value);
        }
    }

    /**
     * Writes complete tag files or submits additions to data tags.
     */
    public final class Tags {
        private final FileToIdConverter paths;

        private Tags(FileToIdConverter paths) {
            this.paths = paths;
        }

        public void put(Identifier id, List<TagEntry> entries, boolean replace) {
            GenerationOutput.this.putJson(
                    this.paths.idToFile(id),
                    TagFile.CODEC.encodeStart(JsonOps.INSTANCE, new TagFile(List.copyOf(entries), replace)).getOrThrow());
        }

        public void add(Identifier id, TagEntry... entries) {
            GenerationOutput.this.context.checkOpen();
            // List.of rejects null entries before submission; a null replace leaves the flag
            // unset, unlike the overload below.
            GenerationOutput.this.submit(PackContribution.tag(
                    this.paths.idToFile(id), new TagAddition(List.of(entries), null)));
        }

        public void add(Identifier id, boolean replace, TagEntry... entries) {
            GenerationOutput.this.context.checkOpen();
            GenerationOutput.this.submit(PackContribution.tag(
                    this.paths.idToFile(id), new TagAddition(List.of(entries), replace)));
        }
    }

    /**
     * Null replace means the caller gave no replace flag; the boxed Boolean keeps that apart from
     * false.
     */
    record TagAddition(List<TagEntry> entries, @Nullable Boolean replace) {}

    @FunctionalInterface
    public interface FileWriter {
        void write(OutputStream stream) throws IOException;
    }
}
