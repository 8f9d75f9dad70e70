/*
 * Works out and caches what the pack selector shows for each pack: its title, its description and
 * an icon texture. The result for a pack id is computed once and reused until clear is called. A
 * result merges the pack's own metadata, read by FilePackPresentation, with the platform's
 * declaration for that pack id. The declared presentation function can then patch individual
 * fields. Icon images are read from a mod, the pack root or the loaded client resources and
 * registered as dynamic textures. The query object is built lazily on the first resolve and shared
 * by later resolves until clear, which also releases every registered texture.
 */
package it.elsavex.cobweb.api.pack.presentation;

import com.mojang.blaze3d.platform.NativeImage;

import it.elsavex.cobweb.Constants;
import it.elsavex.cobweb.api.pack.query.PackInfo;
import it.elsavex.cobweb.api.pack.query.PackQueries;
import it.elsavex.cobweb.api.pack.query.PackQueryLifecycle;
import it.elsavex.cobweb.platform.Services;
import it.elsavex.cobweb.platform.services.PackHelper;
import it.elsavex.cobweb.platform.services.PlatformHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackMetadataResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.resources.IoSupplier;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Nullable;

@ApiStatus.Internal
public final class EditorPackPresentations {
    /**
     * Keyed by pack id. An empty Optional records that a pack had nothing to show, so it is not
     * resolved again before clear.
     */
    private final Map<String, Optional<Display>> displays = new HashMap<>();
    private final Map<IconKey, Optional<Identifier>> textures = new HashMap<>();
    /**
     * Built from the type, repository and selection of the first resolve after a clear. Later
     * resolves reuse it even if they pass a different repository or selection.
     */
    private @Nullable PackQueries queries = null;

    /**
     * Returns null when the pack has no title, description or loadable icon.
     */
    public @Nullable Display display(Pack pack, PackRepository repository, List<Pack> selected) {
        return displays.computeIfAbsent(pack.getId(), ignored -> resolve(pack, repository, selected)).orElse(null);
    }

    private Optional<Display> resolve(Pack pack, PackRepository repository, List<Pack> selected) {
        Minecraft minecraft = Minecraft.getInstance();
        // Identity comparison: only the client's own resource pack repository counts as client
        // resources, and any other repository is treated as server data.
        PackType type = minecraft.getResourcePackRepository() == repository ? PackType.CLIENT_RESOURCES : PackType.SERVER_DATA;
        if (queries == null) queries = PackQueryLifecycle.editor(type, repository, selected);
        PackHelper.PackDeclaration definition = Services.PACK.packDeclaration(type, pack.getId());
        // The file's conditional entries are evaluated only when there is no declared presentation
        // function. When there is one, that function does the conditional work instead.
        PackPresentation file = FilePackPresentation.read(pack, queries, definition == null || definition.presentation() == null);
        PackPresentation patch = applyPresentation(pack, type, definition, basePresentation(definition, file));
        PackIcon baseIcon = definition == null ? null : definition.icon();
        Identifier texture = patch.icon() == null ? null : texture(pack, patch.icon());
        // If the patched icon fails to load (its texture is cached empty), the declared icon is
        // tried instead, unless it is the same icon.
        if (texture == null && baseIcon != null && !baseIcon.equals(patch.icon())) texture = texture(pack, baseIcon);
        // An all-empty result is cached as Optional.empty, so display returns null for this pack
        // until clear.
        if (patch.title() == null && patch.description() == null && texture == null) return Optional.empty();
        return Optional.of(new Display(patch, texture));
    }

    private static PackPresentation basePresentation(@Nullable PackHelper.PackDeclaration definition, @Nullable PackPresentation file) {
        // A declaration flagged as having an explicit title hides the file's title. Null here
        // leaves the field to the presentation patch.
        Component title = file == null || (definition != null && definition.explicitTitle()) ? null : file.title();
        Component description = file == null || (definition != null && definition.explicitDescription()) ? null : file.description();
        PackIcon baseIcon = definition == null ? null : definition.icon();
        // A declared icon always wins over the icon from the file.
        PackIcon icon = baseIcon == null && file != null ? file.icon() : baseIcon;
        return new PackPresentation(title, description, icon);
    }

    private PackPresentation applyPresentation(Pack pack, PackType type, @Nullable PackHelper.PackDeclaration definition, PackPresentation base) {
        if (definition == null || definition.presentation() == null) return base;
        try {
            // queries is non-null here, because resolve assigns it before calling this method.
            PackPresentation patch = definition.presentation().apply(new PackPresentationContext(
                    new PackInfo(pack.getId(), definition.id()), type, queries));
            // A null patch means no change. Otherwise each non-null patch field replaces the base
            // field, and null fields keep the base value.
            if (patch == null) return base;
            Component title = patch.title() == null ? base.title() : patch.title();
            Component description = patch.description() == null ? base.description() : patch.description();
            PackIcon icon = patch.icon() == null ? base.icon() : patch.icon();
            return new PackPresentation(title, description, icon);
        } catch (RuntimeException e) {
            Constants.LOGGER.error("Unable to refresh pack presentation for {}", pack.getId(), e);
            return base;
        }
    }

    public void clear() {
        TextureManager manager = Minecraft.getInstance().getTextureManager();
        // Only successful loads hold an identifier, so just those textures are released from the
        // texture manager before the cache is emptied.
        textures.values().forEach(texture -> texture.ifPresent(manager::release));
        textures.clear();
        displays.clear();
        queries = null;
    }

    private @Nullable Identifier texture(Pack pack, PackIcon icon) {
        // Pack-relative icons resolve differently per pack, so the pack id is part of the cache key.
        IconKey key = new IconKey(icon, icon.origin() == PackIcon.Origin.PACK ? pack.getId() : null);
        // A failed load is cached as empty and is not retried until clear.
        return textures.computeIfAbsent(key, ignored -> load(pack, icon)).orElse(null);
    }

    private static Optional<Identifier> load(Pack pack, PackIcon icon) {
        try {
            Identifier resource = icon.resource();
            NativeImage image = switch (icon.origin()) {
                case MOD -> {
                    PlatformHelper.ModResource source = Services.PLATFORM.modResource(
                            resource.getNamespace(), "assets/" + resource.getNamespace() + "/" + resource.getPath());
                    if (source == null) throw new IOException("Missing mod resource " + resource);
                    try (InputStream stream = source.stream().get()) {
                        yield NativeImage.read(stream);
                    }
                }
                case PACK -> {
                    try (PackMetadataResources metadata = pack.openMetadata()) {
                        // The namespace is ignored and the path is split into root-relative
                        // segments. For example, icons/alt.png becomes the segments icons and
                        // alt.png. The PackIcon constructor has already rejected empty, "." and
                        // ".." segments.
                        IoSupplier<InputStream> source = metadata.getRootResource(resource.getPath().split("/"));
                        if (source == null) throw new IOException("Missing bundled pack resource " + resource);
                        try (InputStream stream = source.get()) {
                            yield NativeImage.read(stream);
                        }
                    }
                }
                case APPLIED -> {
                    try (InputStream stream = Minecraft.getInstance().getResourceManager().open(resource)) {
                        yield NativeImage.read(stream);
                    }
                }
            };
            // uploadIcon takes over the image; it closes the image only if registration fails.
            return Optional.of(uploadIcon(image));
        } catch (IOException | RuntimeException e) {
            Constants.LOGGER.error("Unable to load presentation icon {} for {}", icon, pack.getId(), e);
            return Optional.empty();
        }
    }

    private static Identifier uploadIcon(NativeImage pixels) {
        // A random UUID path gives every upload a distinct texture id, so reloading the same icon
        // after clear never reuses a released id.
        Identifier id = Identifier.fromNamespaceAndPath("cobweb", "pack_editor/" + UUID.randomUUID());
        try {
            Minecraft.getInstance().getTextureManager().register(id, new DynamicTexture(id::toString, pixels));
            return id;
        } catch (RuntimeException | Error e) {
            // Once registered, the texture owns the pixels, so the image is closed only on
            // failure. RuntimeExceptions are rethrown to load, which logs them; Errors propagate
            // past load.
            pixels.close();
            throw e;
        }
    }

    /**
     * PackPresentations.refresh calls this on the open screen when it implements this interface.
     */
    public interface Screen { void refreshPackPresentation(); }
    public interface Model {
        @Nullable Display resolvePackPresentation(Pack pack);
        void invalidatePackPresentation();
    }

    /**
     * patch is the merged presentation; texture is null when no icon could be loaded.
     */
    public record Display(@Nullable PackPresentation patch, @Nullable Identifier texture) {}
    /**
     * pack is null for MOD and APPLIED icons, so those textures are shared across packs.
     */
    private record IconKey(PackIcon icon, @Nullable String pack) {}
}
