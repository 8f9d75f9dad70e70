package it.elsavex.cobweb.api.pack.presentation;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * Owner-declared user-facing metadata for a managed resource or data pack.
 *
 * <p>An instance is immutable. Components are defensively copied.</p>
 *
 * @param title user-facing name, or {@code null} for no presentation title
 * @param description displayed selector summary, or {@code null}
 * @param icon selector icon source, or {@code null}
 */
public record PackPresentation(@Nullable Component title, @Nullable Component description, @Nullable PackIcon icon) {
    /**
     * Copies the supplied component values so callers cannot retroactively mutate the immutable presentation.
     */
    public PackPresentation {
        // Components are copied on the way in. The icon is stored as given, since it is itself a
        // record.
        title = title == null ? null : title.copy();
        description = description == null ? null : description.copy();
    }

    /**
     * Returns a defensive copy of this presentation's title.
     */
    @Override
    public @Nullable Component title() {
        // Every call returns a fresh copy, so changing the result never affects this instance.
        return title == null ? null : title.copy();
    }

    /**
     * Returns a defensive copy of this presentation's description.
     */
    @Override
    public @Nullable Component description() {
        return description == null ? null : description.copy();
    }

    /**
     * Creates a builder for a presentation whose omitted fields are {@code null}.
     *
     * @return a new builder
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Mutable builder for a presentation's optional metadata.
     */
    public static final class Builder {
        /**
         * Title and description cannot be reset to null once set; only the icon setter accepts
         * null.
         */
        private @Nullable Component title;
        private @Nullable Component description;
        private @Nullable PackIcon icon;

        private Builder() {
        }

        /**
         * Sets a copy of the selector title.
         *
         * @param value title component to copy; {@code null} is not valid
         * @return this builder, for chaining
         */
        public Builder title(Component value) {
            // Passing null throws NullPointerException here.
            this.title = value.copy();
            return this;
        }

        /**
         * Sets a translatable selector title.
         *
         * @param translationKey translation key, localized only when the component is displayed
         * @return this builder, for chaining
         */
        public Builder title(String translationKey) {
            // The key is not checked; an unknown key is shown as the raw key text.
            return title(Component.translatable(translationKey));
        }

        /**
         * Sets a copy of the selector description.
         *
         * @param value description component to copy; {@code null} is not valid
         * @return this builder, for chaining
         */
        public Builder description(Component value) {
            this.description = value.copy();
            return this;
        }

        /**
         * Sets a translatable selector description.
         *
         * @param translationKey translation key, localized only when the component is displayed
         * @return this builder, for chaining
         */
        public Builder description(String translationKey) {
            return description(Component.translatable(translationKey));
        }

        /**
         * Sets the selector icon.
         *
         * @param value icon source, or {@code null} for no icon
         * @return this builder, for chaining
         */
        public Builder icon(@Nullable PackIcon value) {
            this.icon = value;
            return this;
        }

        /**
         * Creates an immutable presentation from this builder's current fields.
         *
         * @return the presentation described by this builder
         */
        public PackPresentation build() {
            // The record constructor copies again, so later setter calls never change an instance
            // already built.
            return new PackPresentation(title, description, icon);
        }
    }
}
