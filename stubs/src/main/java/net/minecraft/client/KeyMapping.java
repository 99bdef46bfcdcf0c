// Stand-in for Minecraft 1.21.1 (net.minecraft.client.KeyMapping): plain replacement; clicks come from the host.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.LinkedHashMap;
import java.util.Map;

public class KeyMapping {
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();
    private final String name;
    private final String category;
    private boolean down;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.category = category;
        ALL.put(name, this);
    }

    public boolean consumeClick() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    public boolean isDown() { return down; }
    public void setDown(boolean down) { this.down = down; }
    public String getName() { return name; }
    public String getCategory() { return category; }

    /** Stub-internal: records one press, as the player hitting the key would. */
    public void click() { clickCount++; }

    /** Stub-internal: the mapping created under this name, or null. */
    public static KeyMapping get(String name) { return ALL.get(name); }
}
