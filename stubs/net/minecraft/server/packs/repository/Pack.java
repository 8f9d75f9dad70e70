// Stand-in for Minecraft's net.minecraft.server.packs.repository.Pack.
package net.minecraft.server.packs.repository;

import com.mojang.serialization.Codec;

import java.io.IOException;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.OverlayedPackResources;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackMetadataResources;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.metadata.MetadataSectionType;
import net.minecraft.server.packs.metadata.pack.PackMetadataSection;

import org.jetbrains.annotations.Nullable;
import org.slf4j.LoggerFactory;

/** A pack a repository offers: its location, how to open it, its metadata and selection rules. */
public class Pack {
    /** The {@code overlays} section: {@code {"entries": [{"directory": "..."}, ...]}}, bottom first. */
    private static final MetadataSectionType<List<String>> OVERLAYS = new MetadataSectionType<>("overlays",
            Codec.STRING.fieldOf("directory").codec().listOf().fieldOf("entries").codec());

    private final PackLocationInfo location;
    private final ResourcesSupplier resources;
    private final Metadata metadata;
    private final PackSelectionConfig selectionConfig;

    public Pack(PackLocationInfo location, ResourcesSupplier resources, Metadata metadata, PackSelectionConfig selectionConfig) {
        this.location = location;
        this.resources = resources;
        this.metadata = metadata;
        this.selectionConfig = selectionConfig;
    }

    /**
     * Reads the pack section for {@code type} and the overlays from the pack's metadata, or returns
     * null when the pack has no readable pack section.
     */
    public static @Nullable Pack readMetaAndCreate(PackLocationInfo location, ResourcesSupplier resources, PackType type, PackSelectionConfig selectionConfig) {
        try (PackMetadataResources opened = resources.openMetadata(location)) {
            PackMetadataSection section = opened.getMetadataSection(PackMetadataSection.forPackType(type));
            if (section == null) return null;
            List<String> overlays = opened.getMetadataSection(OVERLAYS);
            return new Pack(location, resources, new Metadata(section.description(), overlays == null ? List.of() : overlays), selectionConfig);
        } catch (IOException | RuntimeException e) {
            LoggerFactory.getLogger(Pack.class).warn("Unable to read the metadata of pack {}", location.id(), e);
            return null;
        }
    }

    public String getId() {
        return this.location.id();
    }

    public Component getTitle() {
        return this.location.title();
    }

    public Component getDescription() {
        return this.metadata.description();
    }

    public PackSource getPackSource() {
        return this.location.source();
    }

    public boolean isRequired() {
        return this.selectionConfig.required();
    }

    public boolean isFixedPosition() {
        return this.selectionConfig.fixedPosition();
    }

    public PackSelectionConfig selectionConfig() {
        return this.selectionConfig;
    }

    /** NeoForge's hidden packs; the stand-in hides none. */
    public boolean isHidden() {
        return false;
    }

    public PackMetadataResources openMetadata() {
        return this.resources.openMetadata(this.location);
    }

    /** Opens the pack's files; several opened layers are stacked bottom first. */
    public PackResources open() {
        List<PackResources> layers = this.resources.openResources(this.location, this.metadata).toList();
        return layers.size() == 1 ? layers.getFirst() : new OverlayedPackResources(layers.getFirst(), layers.subList(1, layers.size()));
    }

    public enum Position {
        TOP,
        BOTTOM;

        /**
         * Inserts {@code value} into {@code list} (bottom first) at this end, or at the other one when
         * {@code reversed}, next to the packs already fixed at that end; returns its index.
         */
        public <T> int insert(List<T> list, T value, Function<T, PackSelectionConfig> selectionConfig, boolean reversed) {
            Position end = reversed ? (this == TOP ? BOTTOM : TOP) : this;
            Predicate<T> fixedThere = other -> selectionConfig.apply(other).fixedPosition() && selectionConfig.apply(other).defaultPosition() == end;
            int index = end == BOTTOM ? 0 : list.size();
            if (end == BOTTOM) {
                while (index < list.size() && fixedThere.test(list.get(index))) index++;
            } else {
                while (index > 0 && fixedThere.test(list.get(index - 1))) index--;
            }
            list.add(index, value);
            return index;
        }
    }

    /** Opens a pack's metadata alone, or all its files. */
    public interface ResourcesSupplier {
        PackMetadataResources openMetadata(PackLocationInfo location);

        Stream<PackResources> openResources(PackLocationInfo location, Metadata metadata);
    }

    /** What {@link #readMetaAndCreate} read: the description and the overlay folders, bottom first. */
    public record Metadata(Component description, List<String> overlays) {
    }
}
