// Stand-in for Minecraft's net.minecraft.world.item.Item.
package net.minecraft.world.item;

import net.minecraft.resources.ResourceKey;

import org.jetbrains.annotations.Nullable;

public class Item {
    /**
     * Ignores the properties; the game's Item reads them and throws when no id was set.
     */
    public Item(Properties properties) {
    }

    public static class Properties {
        private @Nullable ResourceKey<Item> id;
        private boolean blockDescriptionPrefix;

        public Properties setId(ResourceKey<Item> id) {
            this.id = id;
            return this;
        }

        public Properties useBlockDescriptionPrefix() {
            this.blockDescriptionPrefix = true;
            return this;
        }
    }
}
