// Stand-in for Minecraft 1.21.1 (net.minecraft): plain replacement with only the members this project calls.
package net.minecraft.world.level.levelgen.presets;

import net.minecraft.world.level.levelgen.WorldDimensions;

public class WorldPreset {
    /**
     * Empty here; Minecraft's holds the preset's dimensions.
     */
    public WorldDimensions createWorldDimensions() {
        return new WorldDimensions();
    }
}
