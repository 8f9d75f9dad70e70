// Stand-in for Minecraft's net.minecraft.server.commands.DataPackCommand.
package net.minecraft.server.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.repository.Pack;

/** The /datapack command; the stand-in has only the disabling step. */
public class DataPackCommand {
    /** Deselects the pack and reloads the server's data packs without it. */
    private static int disablePack(CommandSourceStack source, Pack pack) throws CommandSyntaxException {
        MinecraftServer server = source.getServer();
        List<String> selected = new ArrayList<>(server.getPackRepository().getSelectedIds());
        selected.remove(pack.getId());
        server.reloadResources(selected);
        return selected.size();
    }
}
