package it.elsavex.cobweb.api.pack.generation.output;

import java.util.List;
import java.util.Objects;

import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

/**
 * Complete {@code sounds.json} section.
 *
 * @param sounds sound entries in order
 * @param replace whether it hides an inherited section
 * @param subtitle translation key; {@code null} otherwise
 */
public record SoundDefinition(List<Entry> sounds, boolean replace, @Nullable String subtitle) {
    public SoundDefinition {
        // Immutable copy that keeps entry order. It throws on null entries.
        sounds = List.copyOf(sounds);
    }

    @Override
    public @Nullable String subtitle() {
        return this.subtitle;
    }

    /**
     * Sound entry.
     *
     * @param id sound file (without extension) or registered event
     * @param event whether the entry is an event
     * @param volume volume
     * @param pitch pitch
     * @param weight random-choice weight
     * @param stream whether the sound is streamed
     * @param preload whether the sound is preloaded
     * @param attenuationDistance distance at which it cannot be heard
     */
    public record Entry(
            Identifier id,
            boolean event,
            float volume,
            float pitch,
            int weight,
            boolean stream,
            boolean preload,
            int attenuationDistance
    ) {
        public Entry {
            Objects.requireNonNull(id);
            // NaN, infinities, zero and negatives are all rejected. The attenuation distance and
            // flags are not checked.
            if (!Float.isFinite(volume) || volume <= 0 || !Float.isFinite(pitch) || pitch <= 0 || weight <= 0) {
                throw new IllegalArgumentException("Sound volume, pitch and weight must be finite and positive");
            }
        }

        public static Entry file(final Identifier id) {
            // Defaults are volume, pitch and weight 1, no streaming, no preload, and attenuation
            // distance 16.
            return new Entry(id, false, 1, 1, 1, false, false, 16);
        }

        public static Entry event(final Identifier id) {
            // Same defaults as file, with the id treated as a registered event.
            return new Entry(id, true, 1, 1, 1, false, false, 16);
        }
    }
}
