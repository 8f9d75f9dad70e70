// Stand-in for NeoForge's net.neoforged.neoforgespi.language.IModFileInfo.
package net.neoforged.neoforgespi.language;

import net.neoforged.neoforgespi.locating.IModFile;

/**
 * NeoForge's interface declares many more methods than getFile.
 */
public interface IModFileInfo {
    IModFile getFile();
}
