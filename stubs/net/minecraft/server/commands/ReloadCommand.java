// Stand-in for Minecraft's net.minecraft.server.commands.ReloadCommand.
package net.minecraft.server.commands;

import java.util.ArrayList;
import java.util.Collection;

import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.world.level.storage.WorldData;

/** The /reload command; the stand-in has only the pack discovery step. */
public class ReloadCommand {
    /** Rescans the repository and returns the current packs followed by every newly available one the world has not disabled. */
    public static Collection<String> discoverNewPacks(PackRepository packRepository, WorldData worldData, Collection<String> currentPacks) {
        packRepository.reload();
        Collection<String> packs = new ArrayList<>(currentPacks);
        Collection<String> disabled = worldData.getDataConfiguration().dataPacks().getDisabled();
        for (String id : packRepository.getAvailableIds()) {
            if (!disabled.contains(id) && !packs.contains(id)) {
                packs.add(id);
            }
        }
        return packs;
    }
}
