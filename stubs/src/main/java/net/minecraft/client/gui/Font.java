// Stand-in for Minecraft 1.21.1 (net.minecraft.client.gui.Font): no glyphs; every character is 6 pixels wide.
package net.minecraft.client.gui;

public class Font {
    public final int lineHeight = 9;

    public int width(String text) {
        return text.length() * 6;
    }
}
