// Stand-in for Minecraft's net.minecraft.network.chat.MutableComponent.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;

public class MutableComponent implements Component {
    private final String text;
    /** Null for a literal; the arguments of a translatable. */
    private final Object @Nullable [] args;
    private final List<Component> siblings = new ArrayList<>();

    MutableComponent(String text, Object @Nullable [] args) {
        this.text = text;
        this.args = args;
    }

    public MutableComponent append(Component sibling) {
        this.siblings.add(sibling);
        return this;
    }

    /** The literal text or the translation key, without siblings. */
    String text() {
        return this.text;
    }

    /** The translation arguments, or null for a literal. */
    Object @Nullable [] args() {
        return this.args == null ? null : this.args.clone();
    }

    public List<Component> getSiblings() {
        return this.siblings;
    }

    @Override
    public String getString() {
        // A translatable gives its raw key and never fills in arguments, whereas the game looks
        // the key up in the loaded language and inserts the arguments into the text.
        StringBuilder out = new StringBuilder(this.text);
        this.siblings.forEach(sibling -> out.append(sibling.getString()));
        return out.toString();
    }

    @Override
    public MutableComponent copy() {
        MutableComponent copy = new MutableComponent(this.text, this.args == null ? null : this.args.clone());
        this.siblings.forEach(sibling -> copy.append(sibling.copy()));
        return copy;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof MutableComponent component && component.text.equals(this.text)
            && Arrays.equals(component.args, this.args) && component.siblings.equals(this.siblings);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.text, Arrays.hashCode(this.args), this.siblings);
    }

    @Override
    public String toString() {
        return (this.args == null ? "literal{" + this.text : "translation{" + this.text + ", " + Arrays.toString(this.args)) + "}" + (this.siblings.isEmpty() ? "" : this.siblings);
    }
}
