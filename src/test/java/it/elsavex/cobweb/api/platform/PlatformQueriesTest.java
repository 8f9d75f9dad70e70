package it.elsavex.cobweb.api.platform;

import it.elsavex.cobweb.api.pack.dependency.VersionRange;
import it.elsavex.cobweb.example.Host;
import it.elsavex.cobweb.platform.Services;
import it.elsavex.cobweb.platform.model.Environment;
import it.elsavex.cobweb.platform.model.Platform;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLLoader;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Platform queries, and version ranges matched with Maven ordering. */
class PlatformQueriesTest {
    @TempDir
    static Path root;

    @BeforeAll
    static void start() throws Exception {
        // Listed out of order, as FML may load them.
        new Host(root, Host.mod(root, "beta", "2.0-SNAPSHOT"), Host.mod(root, "alpha", "1.2.0")).finishLoading();
    }

    /** Loader, environment, loaded mods and their versions, as another mod asks for them. */
    @Test
    void answersPlatformQueries() {
        assertEquals(Platform.NEOFORGE, PlatformQueries.loader());
        FMLLoader.setCurrent(new FMLLoader(Dist.CLIENT, false));
        assertEquals(Environment.DEVELOPMENT, PlatformQueries.environment());
        assertTrue(PlatformQueries.isDevelopment());
        FMLLoader.setCurrent(new FMLLoader(Dist.DEDICATED_SERVER, true));
        assertEquals(Environment.PRODUCTION, PlatformQueries.environment());
        assertFalse(PlatformQueries.isDevelopment());

        assertTrue(PlatformQueries.isModLoaded("alpha"));
        assertFalse(PlatformQueries.isModLoaded("gamma"));
        assertEquals(List.of("alpha", "beta", "cobweb"), PlatformQueries.loadedModIds());
        assertEquals(Optional.of("1.2.0"), PlatformQueries.modVersion("alpha"));
        assertEquals(Optional.of("1.0.0"), PlatformQueries.modVersion("cobweb"));
        assertEquals(Optional.empty(), PlatformQueries.modVersion("gamma"));
    }

    /** Exact versions and intervals compare by Maven ordering, not by text; open sides are unbounded. */
    @Test
    void versionRangesFollowMavenOrdering() {
        assertTrue(matches("1.0.0", "1.0"), "1.0.0 is 1.0");
        assertFalse(matches("1.0.1", "1.0"));

        assertTrue(matches("1.0", "[1.0,2.0)"));
        assertTrue(matches("1.9.9", "[1.0, 2.0)"));
        assertFalse(matches("2.0", "[1.0,2.0)"));
        assertTrue(matches("2.0", "(1.0,2.0]"));
        assertFalse(matches("1.0", "(1.0,2.0]"));
        assertTrue(matches("1.10", "(1.9,)"), "1.10 is after 1.9");
        assertFalse(matches("1.8", "(1.9,)"));
        assertTrue(matches("2.0-SNAPSHOT", "(,2.0)"), "a snapshot comes before its release");
        assertTrue(matches("1.0", "[1.0,1.0]"));
        assertFalse(matches("1.0.1", "[1.0,1.0]"));

        // Mod versions go through the same ordering.
        assertTrue(Services.PLATFORM.matchesModVersion("alpha", VersionRange.parse("1.2")));
        assertFalse(Services.PLATFORM.matchesModVersion("beta", VersionRange.parse("[2.0,)")));
        assertTrue(Services.PLATFORM.matchesModVersion("beta", VersionRange.parse("[1.0,2.0)")));

        // The text form reads back to the same range, as exported pack metadata relies on.
        for (String text : List.of("1.2", "[1.0,2.0)", "(,2.0]", "(1.0,)"))
            assertEquals(text, VersionRange.parse(text).toString());
    }

    /** Malformed text and empty intervals are refused rather than matching nothing or everything. */
    @Test
    void malformedAndEmptyRangesAreRefused() {
        assertThrows(IllegalArgumentException.class, () -> VersionRange.parse("[1.0"));
        assertThrows(IllegalArgumentException.class, () -> VersionRange.parse("[1.0;2.0]"));
        assertThrows(IllegalArgumentException.class, () -> matches("1.5", "[2.0,1.0]"));
        assertThrows(IllegalArgumentException.class, () -> matches("1.0", "[1.0,1.0)"));
    }

    private static boolean matches(String version, String range) {
        return Services.PLATFORM.matchesVersion(version, VersionRange.parse(range));
    }
}
