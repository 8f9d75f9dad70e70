package it.elsavex.cobweb.api.pack.presentation;

import net.minecraft.client.Minecraft;

/**
 * Entry point for refreshing the currently displayed presentation surface.
 */
public final class PackPresentations {
    private PackPresentations() {
    }

    /**
     * Asks the currently open pack editor, if any, to evaluate pack presentations again.
     *
     * @return whether the current screen is a pack editor that received this request
     */
    public static boolean refresh() {
        // Only a screen implementing Screen is notified. With no screen open, instanceof is false
        // and nothing happens.
        if (Minecraft.getInstance().gui.screen() instanceof EditorPackPresentations.Screen screen) {
            screen.refreshPackPresentation();
            return true;
        }
        return false;
    }
}
