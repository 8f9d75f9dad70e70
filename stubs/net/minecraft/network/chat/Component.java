// Stand-in for Minecraft's net.minecraft.network.chat.Component.
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;

/** A chat text: a literal or a translation key with arguments, followed by siblings. */
public interface Component extends Message {
    static MutableComponent literal(String text) {
        return new MutableComponent(text, null);
    }

    static MutableComponent translatable(String key) {
        return new MutableComponent(key, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(key, args.clone());
    }

    /** The literal text or the translation key, then the siblings' strings. */
    @Override
    String getString();

    MutableComponent copy();
}
