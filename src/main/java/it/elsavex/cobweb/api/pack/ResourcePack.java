package it.elsavex.cobweb.api.pack;

import it.elsavex.cobweb.api.pack.dependency.ModRequirement;
import it.elsavex.cobweb.api.pack.dependency.PackRequirement;
import it.elsavex.cobweb.api.pack.generation.CallbackRegistration;
import it.elsavex.cobweb.api.pack.generation.DynamicPackLoads;
import it.elsavex.cobweb.api.pack.generation.GenerationContext;
import it.elsavex.cobweb.api.pack.generation.GenerationOutput;
import it.elsavex.cobweb.api.pack.generation.PackGeneration;
import it.elsavex.cobweb.api.pack.generation.input.Inputs;
import it.elsavex.cobweb.api.pack.generation.lifecycle.PackLoadOutcome;
import it.elsavex.cobweb.api.pack.generation.lifecycle.Phase;
import it.elsavex.cobweb.api.pack.generation.lifecycle.Stage;
import it.elsavex.cobweb.api.pack.generation.output.Outputs;
import it.elsavex.cobweb.api.pack.presentation.PackIcon;
import it.elsavex.cobweb.api.pack.presentation.PackPresentation;
import it.elsavex.cobweb.api.pack.presentation.PackPresentationContext;
import it.elsavex.cobweb.api.pack.query.PackActivation;
import it.elsavex.cobweb.platform.Services;
import it.elsavex.cobweb.platform.services.PackHelper;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.SharedConstants;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.metadata.pack.PackFormat;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.util.FileUtil;
import net.minecraft.util.InclusiveRange;

import org.jetbrains.annotations.Nullable;

/** A mod-owned resource pack definition: package metadata, selection metadata, and generation callbacks. */
public abstract class ResourcePack {
    private final Identifier identifier;
    private final PackType type;
    private final PackLocationInfo location;
    private final PackSelectionConfig selection;
    private final PackActivation activation;
    private final PackGeneration generation;

    /** Creates a resource pack from the registrar's configuration. */
    ResourcePack(Registrar<?, ?> registrar) {
        this.identifier = registrar.identifier;
        // The decomposed path is discarded; the call only makes an identifier whose path cannot be
        // split into valid path segments throw here, before any pack state is built.
        FileUtil.decomposePath(this.identifier.getPath()).getOrThrow();
        this.type = registrar.type;
        // The pack id joins the namespace with the bundled root, so "foo:bar" as server data
        // becomes "mod/foo:datapack/bar". The title is copied so later edits to the registrar's
        // component do not reach this pack.
        this.location = new PackLocationInfo("mod/" + this.identifier.getNamespace() + ":" + registrar.bundledRoot(), registrar.title.copy(), registrar.source, Optional.empty());
        this.activation = registrar.activation;
        // The pack is marked required only when its activation is ALWAYS_ACTIVE; every other
        // policy leaves it optional in the selector.
        this.selection = new PackSelectionConfig(this.activation == PackActivation.ALWAYS_ACTIVE, registrar.position, registrar.fixedPosition);
        // The namespace set always contains the identifier's own namespace, which the registrar
        // adds first.
        this.generation = new PackGeneration(this.identifier, this.type, registrar.namespaces, registrar.after, registrar.before);
    }

    /** Returns the pack identifier. */
    public final Identifier identifier() {
        return this.identifier;
    }

    /** Returns the resource type this pack exposes. */
    public final PackType type() {
        return this.type;
    }

    /**
     * Returns this pack's activation policy.
     */
    public final PackActivation activation() {
        return this.activation;
    }

    /** Returns the Minecraft pack id. */
    public final String packId() {
        return this.location.id();
    }

    /** Returns a copy of the pack title. */
    public final Component title() {
        // Copying keeps callers from altering the stored title through the returned component.
        return this.location.title().copy();
    }

    /** Returns the pack source. */
    public final PackSource source() {
        return this.location.source();
    }

    /** Returns the default selection position. */
    public final Pack.Position position() {
        return this.selection.defaultPosition();
    }

    /** Returns whether the default position prevents players from moving the pack. */
    public final boolean fixedPosition() {
        return this.selection.fixedPosition();
    }

    /** Returns the Minecraft {@link Pack} for this definition, or {@code null} if none is available. */
    public final @Nullable Pack toPack() {
        return Services.PACK.toPack(this);
    }

    /** Registers a preparation callback for the given phase. */
    public final CallbackRegistration onPrepare(Phase phase, Callback callback) {
        return this.generation.add(phase, Inputs.NONE, Outputs.UNSPECIFIED, Stage.PREPARATION, completed(callback));
    }

    /** Registers a preparation callback for the given phase and declared outputs. */
    public final CallbackRegistration onPrepare(Phase phase, Outputs outputs, Callback callback) {
        return this.generation.add(phase, Inputs.NONE, outputs, Stage.PREPARATION, completed(callback));
    }

    /** Registers a preparation callback for the given phase, declared inputs and declared outputs. */
    public final CallbackRegistration onPrepare(Phase phase, Inputs inputs, Outputs outputs, Callback callback) {
        return this.generation.add(phase, inputs, outputs, Stage.PREPARATION, completed(callback));
    }

    /** Registers a preparation callback for the declared inputs and declared outputs. */
    public final CallbackRegistration onPrepare(Inputs inputs, Outputs outputs, Callback callback) {
        // No phase is passed, so the declared inputs and outputs are the only placement given for
        // this callback.
        return this.generation.add(null, inputs, outputs, Stage.PREPARATION, completed(callback));
    }

    /** Registers an async preparation callback for the given phase. */
    public final CallbackRegistration onPrepareAsync(Phase phase, AsyncCallback callback) {
        return this.generation.add(phase, Inputs.NONE, Outputs.UNSPECIFIED, Stage.PREPARATION, callback);
    }

    /** Registers an async preparation callback for the given phase and declared outputs. */
    public final CallbackRegistration onPrepareAsync(Phase phase, Outputs outputs, AsyncCallback callback) {
        return this.generation.add(phase, Inputs.NONE, outputs, Stage.PREPARATION, callback);
    }

    /** Registers an async preparation callback for the given phase, declared inputs and declared outputs. */
    public final CallbackRegistration onPrepareAsync(Phase phase, Inputs inputs, Outputs outputs, AsyncCallback callback) {
        return this.generation.add(phase, inputs, outputs, Stage.PREPARATION, callback);
    }

    /** Registers an async preparation callback for the declared inputs and declared outputs. */
    public final CallbackRegistration onPrepareAsync(Inputs inputs, Outputs outputs, AsyncCallback callback) {
        return this.generation.add(null, inputs, outputs, Stage.PREPARATION, callback);
    }

    /** Registers a generation callback for the given phase. */
    public final CallbackRegistration onGenerate(Phase phase, Callback callback) {
        return this.generation.add(phase, Inputs.NONE, Outputs.UNSPECIFIED, Stage.GENERATION, completed(callback));
    }

    /** Registers a generation callback for the given phase and declared outputs. */
    public final CallbackRegistration onGenerate(Phase phase, Outputs outputs, Callback callback) {
        return this.generation.add(phase, Inputs.NONE, outputs, Stage.GENERATION, completed(callback));
    }

    /** Registers a generation callback for the given phase, declared inputs and declared outputs. */
    public final CallbackRegistration onGenerate(Phase phase, Inputs inputs, Outputs outputs, Callback callback) {
        return this.generation.add(phase, inputs, outputs, Stage.GENERATION, completed(callback));
    }

    /** Registers a generation callback for the declared inputs and declared outputs. */
    public final CallbackRegistration onGenerate(Inputs inputs, Outputs outputs, Callback callback) {
        return this.generation.add(null, inputs, outputs, Stage.GENERATION, completed(callback));
    }

    /** Registers an async generation callback for the given phase. */
    public final CallbackRegistration onGenerateAsync(Phase phase, AsyncCallback callback) {
        return this.generation.add(phase, Inputs.NONE, Outputs.UNSPECIFIED, Stage.GENERATION, callback);
    }

    /** Registers an async generation callback for the given phase and declared outputs. */
    public final CallbackRegistration onGenerateAsync(Phase phase, Outputs outputs, AsyncCallback callback) {
        return this.generation.add(phase, Inputs.NONE, outputs, Stage.GENERATION, callback);
    }

    /** Registers an async generation callback for the given phase, declared inputs and declared outputs. */
    public final CallbackRegistration onGenerateAsync(Phase phase, Inputs inputs, Outputs outputs, AsyncCallback callback) {
        return this.generation.add(phase, inputs, outputs, Stage.GENERATION, callback);
    }

    /** Registers an async generation callback for the declared inputs and declared outputs. */
    public final CallbackRegistration onGenerateAsync(Inputs inputs, Outputs outputs, AsyncCallback callback) {
        return this.generation.add(null, inputs, outputs, Stage.GENERATION, callback);
    }

    /** Registers a transformation callback for the given phase. */
    public final CallbackRegistration onTransform(Phase phase, Callback callback) {
        return this.generation.add(phase, Inputs.NONE, Outputs.UNSPECIFIED, Stage.TRANSFORMATION, completed(callback));
    }

    /** Registers a transformation callback for the given phase and declared outputs. */
    public final CallbackRegistration onTransform(Phase phase, Outputs outputs, Callback callback) {
        return this.generation.add(phase, Inputs.NONE, outputs, Stage.TRANSFORMATION, completed(callback));
    }

    /** Registers a transformation callback for the given phase, declared inputs and declared outputs. */
    public final CallbackRegistration onTransform(Phase phase, Inputs inputs, Outputs outputs, Callback callback) {
        return this.generation.add(phase, inputs, outputs, Stage.TRANSFORMATION, completed(callback));
    }

    /** Registers a transformation callback for the declared inputs and declared outputs. */
    public final CallbackRegistration onTransform(Inputs inputs, Outputs outputs, Callback callback) {
        return this.generation.add(null, inputs, outputs, Stage.TRANSFORMATION, completed(callback));
    }

    /** Registers an async transformation callback for the given phase. */
    public final CallbackRegistration onTransformAsync(Phase phase, AsyncCallback callback) {
        return this.generation.add(phase, Inputs.NONE, Outputs.UNSPECIFIED, Stage.TRANSFORMATION, callback);
    }

    /** Registers an async transformation callback for the given phase and declared outputs. */
    public final CallbackRegistration onTransformAsync(Phase phase, Outputs outputs, AsyncCallback callback) {
        return this.generation.add(phase, Inputs.NONE, outputs, Stage.TRANSFORMATION, callback);
    }

    /** Registers an async transformation callback for the given phase, declared inputs and declared outputs. */
    public final CallbackRegistration onTransformAsync(Phase phase, Inputs inputs, Outputs outputs, AsyncCallback callback) {
        return this.generation.add(phase, inputs, outputs, Stage.TRANSFORMATION, callback);
    }

    /** Registers an async transformation callback for the declared inputs and declared outputs. */
    public final CallbackRegistration onTransformAsync(Inputs inputs, Outputs outputs, AsyncCallback callback) {
        return this.generation.add(null, inputs, outputs, Stage.TRANSFORMATION, callback);
    }

    /** Registers a callback without a fixed phase or stage for the declared inputs and outputs. */
    public final CallbackRegistration onStage(Inputs inputs, Outputs outputs, Callback callback) {
        // Neither phase nor stage is passed; only the declared inputs and outputs describe where
        // this callback runs.
        return this.generation.add(null, inputs, outputs, null, completed(callback));
    }

    /** Registers an async callback without a fixed phase or stage for the declared inputs and outputs. */
    public final CallbackRegistration onStageAsync(Inputs inputs, Outputs outputs, AsyncCallback callback) {
        return this.generation.add(null, inputs, outputs, null, callback);
    }

    /**
     * Adapts a synchronous callback to the async form. The null check runs at registration rather
     * than when generation first calls the wrapper.
     */
    private static AsyncCallback completed(Callback callback) {
        Objects.requireNonNull(callback);
        return (context, output) -> {
            // An exception from the synchronous callback is thrown out of generate directly
            // instead of coming back as a failed stage.
            callback.generate(context, output);
            // Work finishes before the future is returned, so the stage is already complete.
            return CompletableFuture.completedFuture(null);
        };
    }

    /**
     * Fluent builder for identity, source, ordering, lifecycle, and presentation metadata shared by the registrar submodes.
     *
     * @param <P> the concrete pack definition the registrar installs into
     * @param <R> the registrar submode returned by fluent configuration methods
     */
    public abstract static class Registrar<P extends ResourcePack, R extends Registrar<P, R>> {
        private final Identifier identifier;
        private final PackType type;
        private Component title;
        private boolean explicitTitle;
        private @Nullable Component description;
        private @Nullable InclusiveRange<PackFormat> formats;
        /**
         * These defaults apply when the matching setter is never called: built-in source, disabled
         * by default, top of the order, not fixed.
         */
        private PackSource source = PackSource.BUILT_IN;
        private PackActivation activation = PackActivation.DEFAULT_DISABLED;
        private Pack.Position position = Pack.Position.TOP;
        private boolean fixedPosition;
        /**
         * Insertion-ordered sets keep declaration order and drop duplicates across repeated calls.
         */
        private final Set<String> namespaces = new LinkedHashSet<>();
        private final Set<Identifier> after = new LinkedHashSet<>();
        private final Set<Identifier> before = new LinkedHashSet<>();
        private @Nullable String version;
        private @Nullable List<PackRequirement> requiredPacks;
        private @Nullable List<ModRequirement> requiredMods;
        private @Nullable Consumer<PackLoadOutcome> observer;
        private @Nullable PackIcon icon;
        private @Nullable Function<PackPresentationContext, PackPresentation> presentation;

        Registrar(Identifier identifier, PackType type) {
            this.identifier = Objects.requireNonNull(identifier);
            this.type = type;
            // Default title key derived from the pack type and identifier.
            this.title = Component.translatable((type == PackType.SERVER_DATA ? "datapack" : "texturepack") + "." + identifier.getNamespace() + "." + identifier.getPath());
            this.namespaces.add(identifier.getNamespace());
        }

        abstract R self();

        private String bundledRoot() {
            // The namespace is left out here because the pack id adds it, so "foo:bar/baz" as
            // server data gives "datapack/bar/baz".
            return (this.type == PackType.SERVER_DATA ? "datapack/" : "texturepack/") + this.identifier.getPath();
        }

        /** Sets the title shown in the resource-pack selector. */
        public final R title(Component value) {
            // The copy isolates the stored title from later changes to the caller's component. The
            // flag lets the declaration tell a chosen title from the derived default.
            this.title = Objects.requireNonNull(value).copy();
            this.explicitTitle = true;
            return this.self();
        }

        /** Sets a translatable title from a translation key. */
        public final R title(String translationKey) {
            return this.title(Component.translatable(translationKey));
        }

        /** Sets the pack description. */
        public final R description(Component value) {
            this.description = Objects.requireNonNull(value).copy();
            return this.self();
        }

        /** Declares the inclusive resource-pack metadata versions accepted by this pack. */
        public final R formats(InclusiveRange<PackFormat> value) {
            this.formats = Objects.requireNonNull(value);
            return this.self();
        }

        /** Restricts the inclusive metadata version range to the current game build's resource format. */
        public final R currentFormat() {
            // Using the same format for both ends admits only the running game's format for this
            // pack type.
            PackFormat format = SharedConstants.getCurrentVersion().packVersion(this.type);
            return this.formats(new InclusiveRange<>(format, format));
        }

        /** Sets the pack source. */
        public final R source(PackSource value) {
            this.source = Objects.requireNonNull(value);
            return this.self();
        }

        /**
         * Sets the pack's activation policy.
         */
        public final R activation(PackActivation value) {
            this.activation = Objects.requireNonNull(value);
            return this.self();
        }

        /** Sets the default place in Minecraft's resource-pack order. */
        public final R position(Pack.Position value) {
            this.position = Objects.requireNonNull(value);
            return this.self();
        }

        /** Marks whether the default position is fixed in the user-facing selection screen. */
        public final R fixedPosition(boolean value) {
            this.fixedPosition = value;
            return this.self();
        }

        /**
         * Declares further namespaces this pack may use; each one is validated as an identifier namespace.
         */
        public final R namespaces(String... values) {
            for (String namespace : values) {
                // Only the namespace of the built identifier is kept; an invalid namespace makes
                // the call throw, and repeated namespaces are ignored by the set.
                this.namespaces.add(Identifier.fromNamespaceAndPath(namespace, "validation").getNamespace());
            }
            return this.self();
        }

        /** Orders this pack after the given packs. */
        public final R after(Identifier... packs) {
            // Calls accumulate rather than replace. List.of rejects a null element with a
            // NullPointerException.
            this.after.addAll(List.of(packs));
            return this.self();
        }
        /** Orders this pack before the given packs. */
        public final R before(Identifier... packs) {
            this.before.addAll(List.of(packs));
            return this.self();
        }

        /** Sets the packs this pack requires. */
        public final R requiredPacks(PackRequirement... packs) {
            // Each call replaces the earlier list. An empty call stores an empty list, which
            // differs from the null of never calling. List.of rejects null elements.
            this.requiredPacks = List.of(packs);
            return this.self();
        }

        /** Sets the mods this pack requires. */
        public final R requiredMods(ModRequirement... mods) {
            // Each call replaces the earlier list, and an empty call stores an empty list rather
            // than leaving it null.
            this.requiredMods = List.of(mods);
            return this.self();
        }

        /** Sets the pack version, which must not be blank. */
        public final R version(String version) {
            // A null version throws a NullPointerException here; a blank one is rejected below.
            if (version.isBlank()) {
                throw new IllegalArgumentException("Pack version cannot be blank");
            }
            this.version = version;
            return this.self();
        }

        /** Registers the observer that receives the pack load outcome. */
        public final R onLoadCompleted(Consumer<PackLoadOutcome> observer) {
            this.observer = Objects.requireNonNull(observer);
            return this.self();
        }

        /** Sets the pack icon. */
        public final R icon(PackIcon value) {
            this.icon = Objects.requireNonNull(value);
            return this.self();
        }

        /** Sets the callback that builds the pack presentation from its context. */
        public final R presentation(Function<PackPresentationContext, PackPresentation> callback) {
            this.presentation = Objects.requireNonNull(callback);
            return this.self();
        }

        /** Builds and registers the pack. */
        public abstract P register();

        final P install(P pack) {
            // Installs without publication callbacks.
            return this.install(pack, null);
        }

        final P install(P pack, @Nullable PackHelper.PublicationCallbacks<?> publication) {
            // Checked before anything is built or registered, so a late registration leaves no
            // partial entry behind.
            if (DynamicPackLoads.declarationsClosed()) {
                throw new IllegalStateException("Pack registration closed before " + pack.identifier());
            }
            // The private fields are read through the ResourcePack type because Java does not
            // allow private members to be reached through the type variable P.
            ResourcePack definition = pack;
            // Only whether a description was set goes into the declaration; the description itself
            // is copied into the registration.
            PackHelper.PackDeclaration declaration = new PackHelper.PackDeclaration(this.identifier, this.version, this.requiredPacks, this.requiredMods, this.observer, this.icon, this.presentation, this.explicitTitle, this.description != null);
            PackHelper.RegisteredPack registration = new PackHelper.RegisteredPack(pack, definition.location, definition.selection, declaration, this.bundledRoot(), this.description == null ? null : this.description.copy(), this.formats, definition.generation, publication);
            Services.PACK.registerCobwebPack(registration);
            return pack;
        }
    }

    /** Synchronous pack generation callback. */
    @FunctionalInterface
    public interface Callback {
        /** Runs the callback with the generation context and output. */
        void generate(GenerationContext context, GenerationOutput output) throws Exception;
    }

    /** Asynchronous pack generation callback whose returned stage signals completion. */
    @FunctionalInterface
    public interface AsyncCallback {
        /** Runs the callback with the generation context and output. */
        CompletionStage<Void> generate(GenerationContext context, GenerationOutput output) throws Exception;
    }
}
