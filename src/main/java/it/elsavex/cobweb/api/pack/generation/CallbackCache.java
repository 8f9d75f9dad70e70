package it.elsavex.cobweb.api.pack.generation;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import it.elsavex.cobweb.api.pack.generation.input.CapturedInput;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagFile;

import org.jetbrains.annotations.Nullable;

/**
 * Reuse of the contributions a task recorded in an earlier load. An entry is reused only when its
 * fingerprint matches and every resource read it observed still gives the same answer. Session
 * entries stay in memory with a lease on their files; persistent entries are one JSON file per
 * address, with file contents in Base64. Only a load that applied publishes its updates.
 */
final class CallbackCache {
    /**
     * Part of every fingerprint, so entries written in another layout are never reused.
     */
    private static final String FORMAT = "cobweb-callback-cache-1";
    /**
     * Combined byte cost of the session entries. Beyond it the least recently used are dropped.
     */
    private static final long MEMORY_BUDGET = 64L * 1024 * 1024;
    /**
     * In access order, guarded by its own monitor, as is memoryBytes.
     */
    private static final Map<Path, Batch> MEMORY = new LinkedHashMap<>(16, 0.75F, true);
    private static long memoryBytes;

    private CallbackCache() {
    }

    /**
     * One batch per task and pack. `observations` maps each observed read to its fingerprint.
     */
    record Batch(String id, String fingerprint, Map<CacheObservations.Request, String> observations, List<PackContribution> values) {
    }

    /**
     * A keyed callback is addressed by its key, any other task by its origin and index.
     */
    static Path address(Path cacheRoot, GeneratedPackResources pack, PackGeneration.Task task, @Nullable CallbackRegistration.Policy policy) {
        MessageDigest digest = CacheObservations.digest();
        CacheObservations.text(digest, pack.packId());
        CacheObservations.text(digest, policy != null && policy.key() != null ? "key " + policy.key() : task.origin().label() + " " + task.index());
        return cacheRoot.resolve(CacheObservations.hex(digest) + ".json");
    }

    /**
     * Covers what observations cannot see: the task, the phase and load kind, the rule text or
     * cache key, and the declared fingerprint of captured inputs. Captured inputs without a
     * declared fingerprint cannot be verified, so the result is then null.
     */
    static @Nullable String fingerprint(PackGeneration.Task task, GenerationContext context, Map<CapturedInput<?>, Object> values, @Nullable CallbackRegistration.Policy policy, boolean persistent) {
        var derive = policy == null ? null : policy.fingerprint();
        if (!values.isEmpty() && derive == null) return null;
        MessageDigest digest = CacheObservations.digest();
        List.of(FORMAT, String.valueOf(persistent), task.origin().label(), context.loadKind() + "/" + context.phase() + "/" + task.stage(), task.lifetime().toString(),
                        String.valueOf(task.fileRuleFingerprint()), String.valueOf(policy == null ? null : policy.key()))
                .forEach(value -> CacheObservations.text(digest, value));
        if (derive != null) CacheObservations.text(digest, String.valueOf(derive.apply(context)));
        return CacheObservations.hex(digest);
    }

    /**
     * Returns null on a miss after passing its reason to miss; never throws for a bad entry. On a
     * hit the caller holds one lease on every backing file of the returned values.
     */
    static @Nullable Batch read(Path address, String fingerprint, CacheObservations observations, Consumer<String> miss) {
        Batch batch;
        synchronized (MEMORY) {
            batch = MEMORY.get(address);
            if (batch != null) batch.values().forEach(PackContribution::retain);
        }
        String reason;
        if (batch != null) {
            reason = mismatch(batch.fingerprint(), batch.observations(), fingerprint, observations);
            if (reason == null) return batch;
            batch.values().forEach(PackContribution::release);
            miss.accept(reason);
            return null;
        }
        List<PackFile> made = new ArrayList<>();
        try {
            JsonObject json = JsonParser.parseString(Files.readString(address)).getAsJsonObject();
            Map<CacheObservations.Request, String> entries = new HashMap<>();
            json.getAsJsonArray("observations").forEach(entry -> entries.put(request(entry.getAsJsonObject()), entry.getAsJsonObject().get("value").getAsString()));
            reason = mismatch(json.get("fingerprint").getAsString(), entries, fingerprint, observations);
            if (reason == null) {
                List<PackContribution> values = new ArrayList<>();
                for (JsonElement value : json.getAsJsonArray("contributions"))
                    values.add(decode(value.getAsJsonObject(), made));
                return new Batch(json.get("batch").getAsString(), fingerprint, Map.copyOf(entries), List.copyOf(values));
            }
        } catch (NoSuchFileException absent) {
            reason = "no cached contribution";
        } catch (IOException | RuntimeException failure) {
            made.forEach(PackFile::release);
            reason = "cached entry unreadable: " + failure;
        }
        miss.accept(reason);
        return null;
    }

    private static @Nullable String mismatch(String stored, Map<CacheObservations.Request, String> entries, String fingerprint, CacheObservations observations) {
        if (!stored.equals(fingerprint)) return "callback fingerprint changed";
        return observations.matches(entries) ? null : "an observed input changed";
    }

    /**
     * A hit only refreshes the entry's recency. A null batch removes the entry, since its inputs
     * could not be verified. Kept files are retained or copied here, before the load releases
     * superseded files.
     */
    static void apply(Path address, @Nullable Batch batch, boolean hit, boolean persistent) {
        try {
            if (hit) {
                synchronized (MEMORY) {
                    MEMORY.get(address);
                }
            } else if (batch == null) {
                forget(address);
                Files.deleteIfExists(address);
            } else if (persistent) {
                write(address, batch);
            } else {
                batch.values().forEach(PackContribution::retain);
                synchronized (MEMORY) {
                    forget(address);
                    MEMORY.put(address, batch);
                    memoryBytes += bytes(batch);
                    Iterator<Batch> eldest = MEMORY.values().iterator();
                    while (memoryBytes > MEMORY_BUDGET && eldest.hasNext()) {
                        Batch dropped = eldest.next();
                        eldest.remove();
                        drop(dropped);
                    }
                }
            }
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
    }

    private static void forget(Path address) {
        synchronized (MEMORY) {
            Batch dropped = MEMORY.remove(address);
            if (dropped != null) drop(dropped);
        }
    }

    private static void drop(Batch batch) {
        memoryBytes -= bytes(batch);
        batch.values().forEach(PackContribution::release);
    }

    private static long bytes(Batch batch) {
        return batch.values().stream().mapToLong(PackContribution::bytes).sum();
    }

    /**
     * Written to a temporary file beside the entry and moved over it, so readers never see part
     * of an entry.
     */
    private static void write(Path address, Batch batch) throws IOException {
        JsonObject json = new JsonObject();
        json.addProperty("batch", batch.id());
        json.addProperty("fingerprint", batch.fingerprint());
        JsonArray observations = new JsonArray();
        batch.observations().forEach((request, value) -> {
            JsonObject entry = new JsonObject();
            entry.addProperty("kind", request.kind().name());
            entry.addProperty("key", request.key());
            if (request.file() != null) {
                JsonObject file = new JsonObject();
                file.addProperty("id", request.file().id().toString());
                file.addProperty("directory", request.file().directory());
                file.addProperty("stack", request.file().stackIndex());
                file.addProperty("max", request.file().maxBytes());
                entry.add("file", file);
            }
            entry.addProperty("value", value);
            observations.add(entry);
        });
        json.add("observations", observations);
        JsonArray contributions = new JsonArray();
        for (PackContribution contribution : batch.values())
            contributions.add(encode(contribution));
        json.add("contributions", contributions);
        Files.createDirectories(address.toAbsolutePath().getParent());
        Path temporary = Files.createTempFile(address.toAbsolutePath().getParent(), "entry-", ".tmp");
        try {
            Files.writeString(temporary, json.toString());
            Files.move(temporary, address, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            Files.deleteIfExists(temporary);
        }
    }

    private static CacheObservations.Request request(JsonObject json) {
        CacheObservations.FileAddress address = null;
        if (json.has("file")) {
            JsonObject file = json.getAsJsonObject("file");
            String directory = file.has("directory") && !file.get("directory").isJsonNull() ? file.get("directory").getAsString() : null;
            address = new CacheObservations.FileAddress(Identifier.parse(file.get("id").getAsString()), directory, file.get("stack").getAsInt(), file.get("max").getAsLong());
        }
        return new CacheObservations.Request(CacheObservations.Kind.valueOf(json.get("kind").getAsString()), json.get("key").getAsString(), address);
    }

    /**
     * Tag entries are written through the tag file codec, and the replace flag beside them, since
     * it may be unset.
     */
    private static JsonObject encode(PackContribution contribution) throws IOException {
        JsonObject json = new JsonObject();
        json.addProperty("id", contribution.id().toString());
        switch (contribution) {
            case PackContribution.File file -> {
                json.addProperty("type", "file");
                json.addProperty("data", blob(file.contents()));
            }
            case PackContribution.Tag tag -> {
                json.addProperty("type", "tag");
                json.add("entries", TagFile.CODEC.encodeStart(JsonOps.INSTANCE, new TagFile(tag.addition().entries(), false)).getOrThrow());
                json.addProperty("replace", tag.addition().replace());
            }
            case PackContribution.WithMetadata grouped -> {
                json.addProperty("type", "metadata");
                json.addProperty("data", blob(grouped.contents()));
                if (grouped.metadata() != null) json.addProperty("metadata", blob(grouped.metadata()));
            }
            case PackContribution.Member member -> {
                json.addProperty("type", "member");
                json.addProperty("name", member.name());
                json.addProperty("data", blob(member.contents()));
            }
        }
        return json;
    }

    private static PackContribution decode(JsonObject json, List<PackFile> made) throws IOException {
        Identifier id = Identifier.parse(json.get("id").getAsString());
        String type = json.get("type").getAsString();
        return switch (type) {
            case "file" -> PackContribution.file(id, blob(json, "data", made));
            case "tag" -> PackContribution.tag(id, new GenerationOutput.TagAddition(
                    TagFile.CODEC.parse(JsonOps.INSTANCE, json.get("entries")).getOrThrow().entries(),
                    json.has("replace") && !json.get("replace").isJsonNull() ? json.get("replace").getAsBoolean() : null));
            case "metadata" -> PackContribution.withMetadata(id, blob(json, "data", made), json.has("metadata") ? blob(json, "metadata", made) : null);
            case "member" -> PackContribution.member(id, json.get("name").getAsString(), blob(json, "data", made));
            default -> throw new IOException("Unknown cached contribution type " + type);
        };
    }

    private static String blob(PackFile file) throws IOException {
        try (InputStream input = file.open()) {
            return Base64.getEncoder().encodeToString(input.readAllBytes());
        }
    }

    private static PackFile blob(JsonObject json, String name, List<PackFile> made) throws IOException {
        byte[] bytes = Base64.getDecoder().decode(json.get(name).getAsString());
        PackFile file = PackFile.write(output -> output.write(bytes));
        made.add(file);
        return file;
    }
}
