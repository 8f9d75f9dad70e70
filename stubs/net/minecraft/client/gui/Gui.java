// Stand-in for Minecraft's net.minecraft.client.gui.Gui.
package net.minecraft.client.gui;

import net.minecraft.client.gui.screens.Screen;

import org.jetbrains.annotations.Nullable;

/** Holds the open screen, if any. */
public class Gui {
    private @Nullable Screen screen;

    public @Nullable Screen screen() {
        return this.screen;
    }

    /** Opens {@code screen} (null closes the current one); the replaced screen is told it was removed. */
    public void setScreen(@Nullable Screen screen) {
        if (this.screen != null) this.screen.removed();
        this.screen = screen;
    }
}
