// Stand-in for Minecraft's net.minecraft.server.dedicated.DedicatedServerProperties.
package net.minecraft.server.dedicated;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import java.util.Properties;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;

import org.jetbrains.annotations.Nullable;

/** The dedicated server's server.properties. */
public class DedicatedServerProperties extends Settings<DedicatedServerProperties> {
    public DedicatedServerProperties(Properties properties) {
        super(properties);
    }

    /** Reads the resource-pack-prompt property: empty means no prompt, otherwise a JSON text component. */
    private static @Nullable Component parseResourcePackPrompt(String json) {
        return json.isEmpty() ? null : ComponentSerialization.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString(json)).getOrThrow();
    }
}
