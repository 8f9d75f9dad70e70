/*
 * Reads config/cobweb-asset-delivery.json, relative to the working directory, and validates every
 * field. Any JSON or validation error becomes an IOException naming the file, while a missing file
 * gives an empty pack list, which configure treats as delivery being off. baseUrl then builds the
 * download base a client is told about, preferring public_base_url, then public_host, then the
 * host the client connected through.
 */
package it.elsavex.cobweb.api.pack.delivery;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

/// Optional immutable server-asset delivery settings.
record AssetDeliveryConfig(List<Identifier> packs, AssetDeliveryConfig.Hosting hosting, int port,
                           @Nullable String bindAddress, @Nullable String publicHost, @Nullable URI publicBaseUrl) {
    static final Path FILE = Path.of("config", "cobweb-asset-delivery.json");

    static AssetDeliveryConfig read() throws IOException {
        if (Files.notExists(FILE)) {
            // Without a file there are no packs, game-port hosting and port 0.
            return new AssetDeliveryConfig(List.of(), Hosting.GAME_PORT, 0, null, null, null);
        }
        try (BufferedReader reader = Files.newBufferedReader(FILE)) {
            return parse(JsonParser.parseReader(reader).getAsJsonObject());
        } catch (RuntimeException failure) {
            throw new IOException("Invalid asset delivery settings in " + FILE, failure);
        }
    }

    private static AssetDeliveryConfig parse(JsonObject json) {
        String mode = string(json, "hosting");
        // An absent hosting value defaults to game-port; matching is exact and case-sensitive.
        Hosting hosting = switch (mode == null ? "game-port" : mode) {
            case "game-port" -> Hosting.GAME_PORT;
            case "separate-port" -> Hosting.SEPARATE_PORT;
            case "external" -> Hosting.EXTERNAL;
            default -> throw new IllegalArgumentException("Unknown asset hosting mode " + mode);
        };
        // intValueExact rejects a value like 25565.5 or one beyond the int range instead of
        // truncating it, while 25565.0 is accepted.
        int port = json.has("port") ? json.getAsJsonPrimitive("port")
                .getAsBigDecimal().intValueExact() : 0;
        String bind = string(json, "bind_address");
        // Separate-port requires a port from 1 to 65535. The other modes must have neither a port
        // key nor bind_address, which leaves the stored port at 0.
        boolean validHosting = hosting == Hosting.SEPARATE_PORT
                ? port >= 1 && port <= 65_535
                : !json.has("port") && bind == null;
        if (!validHosting) {
            throw new IllegalArgumentException("Use port 1 through 65535 and optional bind_address with separate-port hosting");
        }
        String host = string(json, "public_host");
        if (host != null) {
            // The URL built here with port 80 is thrown away; it only rejects an unusable
            // public_host while the file is being read.
            httpBase(host, 80);
        }
        String base = string(json, "public_base_url");
        URI url = base == null ? null : publicUrl(base);
        if (hosting == Hosting.EXTERNAL && url == null) {
            throw new IllegalArgumentException("External asset hosting requires public_base_url");
        }
        // Insertion order of the set keeps the file's order, lowest priority first, and
        // List.copyOf makes the stored list unmodifiable.
        return new AssetDeliveryConfig(List.copyOf(readPackIds(json)), hosting, port, bind, host, url);
    }

    private static LinkedHashSet<Identifier> readPackIds(JsonObject json) {
        LinkedHashSet<Identifier> ids = new LinkedHashSet<>();
        if (json.has("packs")) {
            for (JsonElement value : json.getAsJsonArray("packs")) {
                ids.add(readPackId(value, ids));
            }
        }
        return ids;
    }

    private static Identifier readPackId(JsonElement value, Set<Identifier> previous) {
        if (!value.getAsJsonPrimitive().isString()) {
            throw new IllegalArgumentException("Pack IDs must be strings");
        }
        String name = value.getAsString();
        // The first colon must come after at least one character, so "stone" and ":stone" are both
        // rejected, as is any id already seen; Identifier.parse can also throw for bad characters.
        if (name.indexOf(':') >= 1) {
            Identifier id = Identifier.parse(name);
            if (!previous.contains(id)) {
                return id;
            }
        }
        throw new IllegalArgumentException("Expected a unique namespaced asset pack ID: " + name);
    }

    /**
     * Separate-port always uses the configured port. Otherwise a public_host is paired with the
     * local listening port, and without one the advertised port is used. For example, game-port
     * hosting with no public_host, advertised port 25566 and local port 25565 yields port 25566.
     */
    URI baseUrl(String host, int gamePort, int advertisedGamePort) {
        if (this.publicBaseUrl != null) {
            return this.publicBaseUrl;
        }
        int port = this.hosting == Hosting.SEPARATE_PORT
                ? this.port : this.publicHost == null ? advertisedGamePort : gamePort;
        return httpBase(this.publicHost == null ? host : this.publicHost, port);
    }

    private static URI httpBase(String host, int port) {
        try {
            // Port 80 becomes -1 so the URL has no explicit port. The path is always
            // /cobweb/packs/, and the range check runs after the URI is built.
            URI result = new URI("http", null, host, port == 80 ? -1 : port, "/cobweb/packs/", null, null);
            if (result.getHost() == null || port < 1 || port > 65_535) {
                throw new IllegalArgumentException("Invalid public asset host or port");
            }
            return result;
        } catch (URISyntaxException failure) {
            throw new IllegalArgumentException("Invalid public asset host or port", failure);
        }
    }

    private static URI publicUrl(String text) {
        URI uri = URI.create(text);
        // Schemes other than http(s), a missing host, credentials, a query, a fragment, or an
        // explicit port of 0 or above 65535 are refused, while no port at all (-1) is allowed. A
        // path of "/packs" gets a trailing slash to become "/packs/".
        if (!"http".equalsIgnoreCase(uri.getScheme()) && !"https".equalsIgnoreCase(uri.getScheme())
                || uri.getHost() == null || uri.getRawUserInfo() != null || uri.getRawQuery() != null
                || uri.getRawFragment() != null || uri.getPort() == 0 || uri.getPort() > 65_535) {
            throw new IllegalArgumentException("public_base_url must be an HTTP(S) base URL without credentials, a query or a fragment");
        }
        return uri.getRawPath().endsWith("/") ? uri : URI.create(uri + "/");
    }

    /**
     * A missing key gives null. A present value must be a non-blank string, and arrays or objects
     * fail the primitive cast, which read turns into an IOException.
     */
    private static @Nullable String string(JsonObject json, String key) {
        if (!json.has(key)) {
            return null;
        }
        JsonPrimitive value = json.getAsJsonPrimitive(key);
        if (!value.isString() || value.getAsString().isBlank()) {
            throw new IllegalArgumentException("Expected a nonempty string for " + key);
        }
        return value.getAsString();
    }

    /**
     * For EXTERNAL, start opens no listener and attach tags no channels; downloads are advertised
     * only through public_base_url.
     */
    enum Hosting {
        GAME_PORT,
        SEPARATE_PORT,
        EXTERNAL
    }
}
