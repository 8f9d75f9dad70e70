// Stand-in for Minecraft's net.minecraft.server.dedicated.Settings.
package net.minecraft.server.dedicated;

import it.elsavex.cobweb.mixin.SettingsAccessor;

import java.util.Properties;

/** Server settings read from a properties file; implements the mod's accessor mixin itself. */
public abstract class Settings<T extends Settings<T>> implements SettingsAccessor {
    protected final Properties properties;

    public Settings(Properties properties) {
        this.properties = properties;
    }

    @Override
    public Properties getProperties() {
        return this.properties;
    }
}
