// Stand-in for Minecraft 1.21.1 (net.minecraft): plain replacement with only the members this project calls.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final ComponentContents contents;
    private final List<Component> siblings = new ArrayList<>();
    /** Stands in for the Style: the formats applied, in order. */
    private final List<ChatFormatting> formats = new ArrayList<>();

    private MutableComponent(ComponentContents contents) {
        this.contents = contents;
    }

    public static MutableComponent create(ComponentContents contents) { return new MutableComponent(contents); }

    @Override
    public ComponentContents getContents() { return contents; }

    @Override
    public List<Component> getSiblings() { return siblings; }

    /** Stub-internal: the formats set by withStyle. */
    public List<ChatFormatting> getFormats() { return Collections.unmodifiableList(formats); }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent append(String text) { return append(Component.literal(text)); }

    public MutableComponent withStyle(ChatFormatting... formats) {
        for (ChatFormatting f : formats) withStyle(f);
        return this;
    }

    public MutableComponent withStyle(ChatFormatting format) {
        if (format == ChatFormatting.RESET) formats.clear();
        else {
            if (format.isColor()) formats.removeIf(ChatFormatting::isColor);
            formats.remove(format);
            formats.add(format);
        }
        return this;
    }

    @Override
    public MutableComponent copy() {
        MutableComponent copy = create(contents);
        copy.formats.addAll(formats);
        copy.siblings.addAll(siblings);
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        // Formats compare as an ordered list, so the same formats applied in another order are
        // unequal here, though the game's Style would be equal.
        return o instanceof MutableComponent c && c.contents.equals(contents) && c.siblings.equals(siblings)
                && c.formats.equals(formats);
    }

    @Override
    public int hashCode() { return Objects.hash(contents, siblings, formats); }

    @Override
    public String toString() {
        return contents + (formats.isEmpty() ? "" : ", style=" + formats) + (siblings.isEmpty() ? "" : ", siblings=" + siblings);
    }
}
