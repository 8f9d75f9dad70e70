/*
 * Checks how AssetDeliveryConfig.read turns the JSON file at the fixed AssetDeliveryConfig.FILE
 * path into a pack list, a hosting mode, a bind address and a base URL. Each test writes the file
 * and reads it back, and the file is deleted after every test so no settings leak into the next
 * one. It covers a missing file, every hosting mode with the URL it builds from a host and two
 * ports, and a list of settings that must make read throw IOException.
 */
package it.elsavex.cobweb.api.pack.delivery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.util.List;

import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The asset delivery settings, read from config/cobweb-asset-delivery.json in the working directory. */
class AssetDeliveryConfigTest {
    @AfterEach
    void removeFile() throws IOException {
        // FILE is a fixed path shared by every test, and by other test classes that also write it.
        Files.deleteIfExists(AssetDeliveryConfig.FILE);
    }

    /**
     * Creates the parent folder, writes the JSON and reads it back. Any IOException from read
     * propagates, which the refusal test relies on.
     */
    private static AssetDeliveryConfig read(String json) throws IOException {
        Files.createDirectories(AssetDeliveryConfig.FILE.getParent());
        Files.writeString(AssetDeliveryConfig.FILE, json);
        return AssetDeliveryConfig.read();
    }

    @Test
    void missingFileConfiguresNoPacks() throws IOException {
        // Deleted first so a file left by another class cannot be read.
        Files.deleteIfExists(AssetDeliveryConfig.FILE);
        // A missing file is not an error; it simply yields no packs.
        assertTrue(AssetDeliveryConfig.read().packs().isEmpty());
    }

    @Test
    void settingsAndBaseUrls() throws IOException {
        // Game port by default: packs keep their order, the URL uses the port the client connected to.
        AssetDeliveryConfig game = read("{\"packs\": [\"b:second\", \"a:first\"]}");
        // The order is kept as written, with b before a, so the list is not sorted.
        assertEquals(List.of(Identifier.fromNamespaceAndPath("b", "second"), Identifier.fromNamespaceAndPath("a", "first")), game.packs());
        assertEquals(AssetDeliveryConfig.Hosting.GAME_PORT, game.hosting());
        // In the default mode the URL uses the third argument: host "play.test" with ports 25565
        // and 25570 gives port 25570.
        assertEquals(URI.create("http://play.test:25570/cobweb/packs/"), game.baseUrl("play.test", 25565, 25570));
        // Port 80 is left out of the URL.
        assertEquals(URI.create("http://play.test/cobweb/packs/"), game.baseUrl("play.test", 25565, 80));

        // A public host takes the real game port, as the advertised one belongs to the typed host.
        AssetDeliveryConfig host = read("{\"packs\": [\"a:x\"], \"public_host\": \"assets.test\"}");
        // With public_host set, the second argument is used instead: 25565.
        assertEquals(URI.create("http://assets.test:25565/cobweb/packs/"), host.baseUrl("play.test", 25565, 25570));

        // A separate port with a whole-number port; its own port is used.
        AssetDeliveryConfig separate = read("{\"packs\": [\"a:x\"], \"hosting\": \"separate-port\", \"port\": 8080.0, \"bind_address\": \"127.0.0.1\"}");
        assertEquals(AssetDeliveryConfig.Hosting.SEPARATE_PORT, separate.hosting());
        assertEquals("127.0.0.1", separate.bindAddress());
        // The configured 8080 replaces both port arguments, while the host argument is still used.
        // 8080.0 is accepted because it is a whole number.
        assertEquals(URI.create("http://play.test:8080/cobweb/packs/"), separate.baseUrl("play.test", 25565, 25570));

        // External hosting: the public base URL wins, with a trailing slash added.
        AssetDeliveryConfig external = read("{\"packs\": [\"a:x\"], \"hosting\": \"external\", \"public_base_url\": \"https://cdn.test/mc/packs\"}");
        assertEquals(URI.create("https://cdn.test/mc/packs/"), external.baseUrl("play.test", 25565, 25570));
        // The added trailing slash matters because URI resolution of "x.zip" against ".../packs"
        // would replace the "packs" segment.
        assertEquals("https://cdn.test/mc/packs/x.zip", external.baseUrl("play.test", 25565, 25570).resolve("x.zip").toString());
    }

    @Test
    void invalidSettingsAreRefused() {
        // Each entry breaks one rule. These include a root that is not an object, and an unknown,
        // non-string or blank hosting. Separate-port needs a port from 1 to 65535 that is a whole
        // number, and port or bind_address needs separate-port. External needs a base URL. The
        // public host must be valid. The base URL must not have an ftp scheme, user info, query or
        // fragment, and must not be relative. Pack ids must not lack a namespace, repeat, be
        // non-strings or use uppercase. Truncated JSON must also be refused.
        List<String> refused = List.of(
                "[]",
                "{\"packs\": [\"a:x\"], \"hosting\": \"ftp\"}",
                "{\"packs\": [\"a:x\"], \"hosting\": 1}",
                "{\"packs\": [\"a:x\"], \"hosting\": \" \"}",
                "{\"packs\": [\"a:x\"], \"hosting\": \"separate-port\"}",
                "{\"packs\": [\"a:x\"], \"hosting\": \"separate-port\", \"port\": 0}",
                "{\"packs\": [\"a:x\"], \"hosting\": \"separate-port\", \"port\": 65536}",
                "{\"packs\": [\"a:x\"], \"hosting\": \"separate-port\", \"port\": 8080.5}",
                "{\"packs\": [\"a:x\"], \"port\": 8080}",
                "{\"packs\": [\"a:x\"], \"bind_address\": \"127.0.0.1\"}",
                "{\"packs\": [\"a:x\"], \"hosting\": \"external\"}",
                "{\"packs\": [\"a:x\"], \"public_host\": \"not a host\"}",
                "{\"packs\": [\"a:x\"], \"public_base_url\": \"ftp://cdn.test/packs/\"}",
                "{\"packs\": [\"a:x\"], \"public_base_url\": \"https://user@cdn.test/packs/\"}",
                "{\"packs\": [\"a:x\"], \"public_base_url\": \"https://cdn.test/packs/?v=1\"}",
                "{\"packs\": [\"a:x\"], \"public_base_url\": \"https://cdn.test/packs/#top\"}",
                "{\"packs\": [\"a:x\"], \"public_base_url\": \"/packs/\"}",
                "{\"packs\": [\"x\"]}",
                "{\"packs\": [\":x\"]}",
                "{\"packs\": [\"a:x\", \"a:x\"]}",
                "{\"packs\": [1]}",
                "{\"packs\": [\"a:X\"]}",
                "{\"packs\": ");
        for (String json : refused) {
            // Malformed JSON must surface as IOException too. The JSON is passed as the failure
            // message so the offending entry is named.
            assertThrows(IOException.class, () -> read(json), json);
        }
    }
}
