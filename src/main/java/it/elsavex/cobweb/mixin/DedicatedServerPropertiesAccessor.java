/*
 * Makes the private static DedicatedServerProperties.parseResourcePackPrompt callable from other
 * code.
 */
package it.elsavex.cobweb.mixin;

import net.minecraft.network.chat.Component;
import net.minecraft.server.dedicated.DedicatedServerProperties;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(DedicatedServerProperties.class)
public interface DedicatedServerPropertiesAccessor {
    @Invoker("parseResourcePackPrompt")
    static @Nullable Component invokeParseResourcePackPrompt(String prompt) {
        // Mixin replaces this body with a call to the target at runtime, so this throw runs only
        // if the invoker was never applied.
        throw new AssertionError();
    }
}
