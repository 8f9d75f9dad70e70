// Stand-in for Minecraft's net.minecraft.resources.RegistryValidator.
package net.minecraft.resources;

import net.minecraft.core.Registry;

/** Checks a freshly loaded registry; failures are thrown. */
@FunctionalInterface
public interface RegistryValidator<T> {
    void validate(Registry<T> registry);

    static <T> RegistryValidator<T> none() {
        return registry -> {
        };
    }
}
