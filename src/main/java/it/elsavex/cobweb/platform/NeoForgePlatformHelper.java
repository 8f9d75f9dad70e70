/*
 * Answers platform queries from NeoForge's ModList and FMLLoader: loaded mod ids, content roots,
 * files inside a mod's jar, mod versions and the development flag. Version checks parse strings as
 * Maven artifact versions and turn Cobweb's VersionRange into a Maven Restriction. Intervals that
 * can contain no version are rejected. Methods that look up a mod id with orElseThrow throw
 * NoSuchElementException when that mod is not loaded.
 */
package it.elsavex.cobweb.platform;

import it.elsavex.cobweb.api.pack.dependency.VersionRange;
import it.elsavex.cobweb.platform.model.Platform;
import it.elsavex.cobweb.platform.services.PlatformHelper;

import java.net.URI;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.server.packs.repository.Pack;
import net.neoforged.fml.ModList;
import net.neoforged.fml.jarcontents.JarContents;
import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.neoforgespi.language.IModInfo;

import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;
import org.apache.maven.artifact.versioning.Restriction;
import org.jetbrains.annotations.Nullable;

public final class NeoForgePlatformHelper implements PlatformHelper {
    @Override
    public boolean isPackHidden(Pack pack) {
        return pack.isHidden();
    }

    @Override
    public Platform getPlatformName() {
        return Platform.NEOFORGE;
    }

    @Override
    public boolean isModLoaded(String modId) {
        return ModList.get().isLoaded(modId);
    }

    @Override
    public List<String> loadedModIds() {
        // Sorted alphabetically, so the result does not depend on the order of the mod list.
        return ModList.get().getMods().stream().map(IModInfo::getModId).sorted().toList();
    }

    @Override
    public List<Path> modContentPaths() {
        // distinct removes content roots that appear more than once, such as those of mods that
        // share one file.
        return ModList.get().getMods().stream()
            .flatMap(mod -> mod.getOwningFile().getFile().getContents().getContentRoots().stream())
            .distinct()
            .toList();
    }

    @Override
    public @Nullable ModResource modResource(String modId, String path) {
        return ModList.get().getModContainerById(modId).flatMap(container -> {
            JarContents contents = container.getModInfo().getOwningFile().getFile().getContents();
            // Null when the mod is not loaded or has no file at path. The open supplier reads the
            // file only when it is called.
            return contents.findFile(path).map(uri -> new ModResource(uri, () -> contents.openFile(path)));
        }).orElse(null);
    }

    @Override
    public boolean matchesModVersion(String modId, VersionRange range) {
        ArtifactVersion actual = ModList.get().getModContainerById(modId).orElseThrow().getModInfo().getVersion();
        return matchesVersion(actual, range);
    }

    @Override
    public boolean matchesVersion(String version, VersionRange range) {
        return matchesVersion(new DefaultArtifactVersion(version), range);
    }

    private static boolean matchesVersion(ArtifactVersion actual, VersionRange range) {
        return switch (range) {
            // Uses Maven ordering, so an exact "1.0" also matches an actual "1.0.0".
            case VersionRange.Exact(String version) -> new DefaultArtifactVersion(version).compareTo(actual) == 0;
            case VersionRange.Interval interval -> matchesInterval(actual, interval);
        };
    }

    private static boolean matchesInterval(ArtifactVersion actual, VersionRange.Interval interval) {
        VersionRange.Bound minimum = interval.minimum();
        VersionRange.Bound maximum = interval.maximum();
        // A missing bound becomes null, which leaves that side of the Restriction open.
        DefaultArtifactVersion lower = minimum == null ? null : new DefaultArtifactVersion(minimum.version());
        DefaultArtifactVersion upper = maximum == null ? null : new DefaultArtifactVersion(maximum.version());
        boolean includeLower = minimum != null && minimum.inclusion() == VersionRange.Bound.Inclusion.INCLUSIVE;
        boolean includeUpper = maximum != null && maximum.inclusion() == VersionRange.Bound.Inclusion.INCLUSIVE;
        boolean validInterval = true;
        if (lower != null && upper != null) {
            int order = lower.compareTo(upper);
            // The interval is valid when the lower bound is below the upper one. Equal bounds are
            // valid only if both are inclusive: [1.0,1.0] matches just 1.0, while [1.0,1.0) is
            // empty and throws.
            validInterval = order < 0 || (order == 0 && includeLower && includeUpper);
        }
        if (validInterval) return new Restriction(lower, includeLower, upper, includeUpper).containsVersion(actual);
        throw new IllegalArgumentException("Empty NeoForge version interval: " + interval);
    }

    @Override
    public String getModVersion(String modId) {
        return ModList.get().getModContainerById(modId).orElseThrow().getModInfo().getVersion().toString();
    }

    @Override
    public Path getResourcePath(String modId, String path) {
        // The pack folder is located through its pack.mcmeta, and its parent directory is
        // returned.
        URI uri = ModList.get().getModContainerById(modId).orElseThrow().getModInfo().getOwningFile()
            .getFile().getContents()
            .findFile(path + "/pack.mcmeta").orElseThrow();
        return Path.of(uri).getParent();
    }

    @Override
    public boolean isDevEnv() {
        return !FMLLoader.getCurrent().isProduction();
    }
}
