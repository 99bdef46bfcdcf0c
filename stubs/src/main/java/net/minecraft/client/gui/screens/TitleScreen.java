// Stand-in for Minecraft 1.21.1 (net.minecraft.client.gui.screens.TitleScreen): an empty screen.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class TitleScreen extends Screen {
    public TitleScreen() {
        super(Component.literal("Minecraft"));
    }
}
