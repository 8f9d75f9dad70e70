// Stand-in for NeoForge's net.neoforged.neoforgespi.language.IModInfo.
package net.neoforged.neoforgespi.language;

import org.apache.maven.artifact.versioning.ArtifactVersion;

/**
 * NeoForge's interface declares many more methods than these three.
 */
public interface IModInfo {
    String getModId();

    ArtifactVersion getVersion();

    IModFileInfo getOwningFile();
}
