// Stand-in for Minecraft 1.21.1 (net.minecraft.client.Options): only the settings this project touches.
package net.minecraft.client;

public class Options {
    public boolean pauseOnLostFocus = true;
}
