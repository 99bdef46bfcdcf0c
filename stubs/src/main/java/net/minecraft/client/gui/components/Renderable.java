// Stand-in for Minecraft 1.21.1 (net.minecraft.client.gui.components.Renderable): plain replacement.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;

public interface Renderable {
    void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick);
}
