package it.elsavex.cobweb.api.pack.generation;

import java.io.IOException;

import net.minecraft.SharedConstants;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.metadata.pack.PackFormat;
import net.minecraft.server.packs.metadata.pack.PackMetadataSection;
import net.minecraft.util.InclusiveRange;

import org.jetbrains.annotations.Nullable;

/**
 * Builds the pack section of a registered pack from its definition and its bundled metadata.
 */
final class PackMetadataOverrides {
    private PackMetadataOverrides() {
    }

    /**
     * Each field comes from the definition when set, otherwise from the bundled pack section. With
     * neither, the description is empty and the formats admit only the running game's format.
     */
    static PackMetadataSection read(PackType type, @Nullable PackResources bundled, @Nullable Component description, @Nullable InclusiveRange<PackFormat> formats) throws IOException {
        PackMetadataSection section = bundled == null ? null : bundled.getMetadataSection(PackMetadataSection.forPackType(type));
        if (description == null) {
            description = section == null ? Component.literal("") : section.description();
        }
        if (formats == null) {
            PackFormat current = SharedConstants.getCurrentVersion().packVersion(type);
            formats = section == null ? new InclusiveRange<>(current, current) : section.supportedFormats();
        }
        // The copy keeps callers from altering the definition's stored description.
        return new PackMetadataSection(description.copy(), formats);
    }
}
