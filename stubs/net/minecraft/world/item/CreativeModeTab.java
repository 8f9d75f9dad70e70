// Stand-in for Minecraft's net.minecraft.world.item.CreativeModeTab.
package net.minecraft.world.item;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

public class CreativeModeTab {
    private final @Nullable Component title;

    private CreativeModeTab(@Nullable Component title) {
        this.title = title;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        /**
         * Null until set here; the game's builder starts from an empty component.
         */
        private @Nullable Component title;

        public Builder title(Component title) {
            this.title = title;
            return this;
        }

        public CreativeModeTab build() {
            return new CreativeModeTab(this.title);
        }
    }
}
