// Stand-in for Minecraft 1.21.1 (net.minecraft.client.KeyMapping): plain replacement; clicks come from the host.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

public class KeyMapping {
    private final String name;
    private boolean down;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
    }

    public boolean consumeClick() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    public boolean isDown() { return down; }
    public String getName() { return name; }

    /** Stub-internal: records one press, as the player hitting the key would. */
    public void click() { clickCount++; }
}
