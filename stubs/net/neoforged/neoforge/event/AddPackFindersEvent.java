// Stand-in for NeoForge's net.neoforged.neoforge.event.AddPackFindersEvent.
package net.neoforged.neoforge.event;

import java.util.function.Consumer;

import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.RepositorySource;
import net.neoforged.bus.api.Event;

/** Posted on each mod bus while a pack repository of the given type is built; sources go to {@code sources}. */
public final class AddPackFindersEvent extends Event {
    private final PackType packType;
    private final Consumer<RepositorySource> sources;

    public AddPackFindersEvent(PackType packType, Consumer<RepositorySource> sources) {
        this.packType = packType;
        this.sources = sources;
    }

    public PackType getPackType() {
        return this.packType;
    }

    public void addRepositorySource(RepositorySource source) {
        this.sources.accept(source);
    }
}
