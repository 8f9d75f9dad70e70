// Stand-in for NeoForge's net.neoforged.neoforgespi.locating.IModFile.
package net.neoforged.neoforgespi.locating;

import net.neoforged.fml.jarcontents.JarContents;

/**
 * NeoForge's interface declares many more methods than getContents.
 */
public interface IModFile {
    JarContents getContents();
}
