// Stand-in for Minecraft 1.21.1 (net.minecraft): plain replacement with only the members this project calls.
package net.minecraft.network.chat;

import java.util.List;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;

/**
 * Unlike the game's Component, this one holds only its contents and siblings, with no style, click
 * or hover data.
 */
public interface Component {
    Object[] NO_ARGS = new Object[0];

    ComponentContents getContents();

    List<Component> getSiblings();

    MutableComponent copy();

    /** The plain text: own contents (translations resolved from en_us) followed by the siblings. */
    default String getString() {
        StringBuilder sb = new StringBuilder();
        if (getContents() instanceof PlainTextContents p) sb.append(p.text());
        else if (getContents() instanceof TranslatableContents t) sb.append(t.resolve());
        for (Component c : getSiblings()) sb.append(c.getString());
        return sb.toString();
    }

    static MutableComponent empty() { return MutableComponent.create(PlainTextContents.EMPTY); }

    static MutableComponent literal(String text) { return MutableComponent.create(PlainTextContents.create(text)); }

    static MutableComponent translatable(String key) { return translatable(key, NO_ARGS); }

    static MutableComponent translatable(String key, Object... args) {
        return MutableComponent.create(new TranslatableContents(key, null, args));
    }

    static MutableComponent translatableWithFallback(String key, String fallback) {
        return translatableWithFallback(key, fallback, NO_ARGS);
    }

    static MutableComponent translatableWithFallback(String key, String fallback, Object... args) {
        return MutableComponent.create(new TranslatableContents(key, fallback, args));
    }
}
