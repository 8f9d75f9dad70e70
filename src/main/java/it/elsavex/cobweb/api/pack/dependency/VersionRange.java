package it.elsavex.cobweb.api.pack.dependency;

import org.jetbrains.annotations.Nullable;

/**
 * The versions a requirement accepts: one exact version, or an interval. Versions are compared by
 * the platform with Maven ordering.
 *
 * <p>The text form is the one {@link #parse} reads: {@code 1.2} is exact, {@code [1.0,2.0)} an
 * interval, and an empty side such as in {@code [1.0,)} leaves that side open.
 */
public sealed interface VersionRange permits VersionRange.Exact, VersionRange.Interval {
    /**
     * Reads the text form. Text that does not start with a bracket is one exact version.
     *
     * @param text the range text
     * @return the range it describes
     * @throws IllegalArgumentException if a bracketed range lacks its comma or closing bracket
     */
    static VersionRange parse(String text) {
        if (!text.startsWith("[") && !text.startsWith("(")) return new Exact(text);
        int comma = text.indexOf(',');
        char last = text.charAt(text.length() - 1);
        if (comma < 0 || last != ']' && last != ')') throw new IllegalArgumentException("Invalid version range: " + text);
        return new Interval(bound(text.substring(1, comma), text.charAt(0) == '['), bound(text.substring(comma + 1, text.length() - 1), last == ']'));
    }

    private static @Nullable Bound bound(String version, boolean inclusive) {
        // An empty side is open, so it has no bound.
        String trimmed = version.strip();
        return trimmed.isEmpty() ? null : new Bound(trimmed, inclusive ? Bound.Inclusion.INCLUSIVE : Bound.Inclusion.EXCLUSIVE);
    }

    /**
     * Accepts only the given version.
     *
     * @param version the accepted version
     */
    record Exact(String version) implements VersionRange {
        @Override
        public String toString() {
            return this.version;
        }
    }

    /**
     * Accepts the versions between two bounds. A null bound leaves that side open.
     *
     * @param minimum the lower bound, or null for none
     * @param maximum the upper bound, or null for none
     */
    record Interval(@Nullable Bound minimum, @Nullable Bound maximum) implements VersionRange {
        @Override
        public String toString() {
            // For example "[1.0,2.0)", or "(,2.0]" with no lower bound.
            return (this.minimum != null && this.minimum.inclusion() == Bound.Inclusion.INCLUSIVE ? "[" : "(")
                + (this.minimum == null ? "" : this.minimum.version()) + ","
                + (this.maximum == null ? "" : this.maximum.version())
                + (this.maximum != null && this.maximum.inclusion() == Bound.Inclusion.INCLUSIVE ? "]" : ")");
        }
    }

    /**
     * One end of an interval.
     *
     * @param version   the version at this end
     * @param inclusion whether that version itself is accepted
     */
    record Bound(String version, Inclusion inclusion) {
        public enum Inclusion {
            INCLUSIVE,
            EXCLUSIVE
        }
    }
}
