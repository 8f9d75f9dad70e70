// Stand-in for NeoForge's net.neoforged.fml.ModContainer.
package net.neoforged.fml;

import net.neoforged.fml.jarcontents.JarContents;
import net.neoforged.neoforgespi.language.IModFileInfo;
import net.neoforged.neoforgespi.language.IModInfo;

import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

/** A loaded mod: its id, version and the contents of its file. */
public class ModContainer {
    private final IModInfo modInfo;

    /**
     * The game's container is abstract and built from mod metadata; this one takes the id, version
     * and contents directly.
     */
    public ModContainer(String modId, String version, JarContents contents) {
        ArtifactVersion artifactVersion = new DefaultArtifactVersion(version);
        IModFileInfo file = () -> () -> contents;
        this.modInfo = new IModInfo() {
            @Override
            public String getModId() {
                return modId;
            }

            @Override
            public ArtifactVersion getVersion() {
                return artifactVersion;
            }

            @Override
            public IModFileInfo getOwningFile() {
                return file;
            }
        };
    }

    public IModInfo getModInfo() {
        return this.modInfo;
    }
}
