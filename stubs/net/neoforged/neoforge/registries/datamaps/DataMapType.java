// Stand-in for NeoForge's net.neoforged.neoforge.registries.datamaps.DataMapType.
package net.neoforged.neoforge.registries.datamaps;

public final class DataMapType<R, T> {
}
