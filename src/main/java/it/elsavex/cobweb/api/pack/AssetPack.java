/*
 * Client resource pack built through a fluent registrar. A caller gets a Registrar for an id and
 * may declare one publication step. That step pairs a function capturing a value from a
 * MinecraftServer with a callback that generates assets from that value. register then builds the
 * pack and installs it with that publication, or with null when none was declared.
 */
package it.elsavex.cobweb.api.pack;

import it.elsavex.cobweb.api.pack.generation.AssetPublicationOutput;
import it.elsavex.cobweb.platform.services.PackHelper;

import java.io.IOException;
import java.util.Objects;
import java.util.function.Function;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.PackType;

import org.jetbrains.annotations.Nullable;

public final class AssetPack extends ResourcePack {
    private AssetPack(Registrar registrar) {
        super(registrar);
    }

    public static Registrar registrar(Identifier id) {
        return new Registrar(id);
    }

    public static final class Registrar extends ResourcePack.Registrar<AssetPack, Registrar> {
        @Nullable
        private PackHelper.PublicationCallbacks<?> publication;

        private Registrar(Identifier id) {
            super(id, PackType.CLIENT_RESOURCES);
        }

        /**
         * Both arguments must be non-null and this may be called at most once per registrar; a
         * second call throws. T links the captured value's type to the callback's input.
         */
        public <T> Registrar onPublish(
                Function<MinecraftServer, T> capture,
                PublicationCallback<T> callback) {
            Objects.requireNonNull(capture);
            Objects.requireNonNull(callback);

            if (this.publication != null) {
                throw new IllegalStateException("Asset pack publication generation is already declared");
            }

            this.publication = new PackHelper.PublicationCallbacks<>(capture, callback);
            return this;
        }

        /**
         * Supplies the concrete registrar type to the generic base.
         */
        @Override
        Registrar self() {
            return this;
        }

        @Override
        public AssetPack register() {
            return install(new AssetPack(this), this.publication);
        }
    }

    @FunctionalInterface
    public interface PublicationCallback<T> {
        /**
         * Writes generated assets for the captured data into the given output and may fail with
         * IOException.
         */
        void generate(T data, AssetPublicationOutput output) throws IOException;
    }
}
