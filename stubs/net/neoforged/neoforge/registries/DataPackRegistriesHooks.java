// Stand-in for NeoForge's net.neoforged.neoforge.registries.DataPackRegistriesHooks.
package net.neoforged.neoforge.registries;

public final class DataPackRegistriesHooks {
    private DataPackRegistriesHooks() {}
}
