// Stand-in for Minecraft 1.21.1 (net.minecraft.client.gui.screens.worldselection.WorldOpenFlows): no world loading or generation here; both calls do nothing.
package net.minecraft.client.gui.screens.worldselection;

import java.util.function.Function;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldOptions;

public class WorldOpenFlows {
    public void openWorld(String worldName, Runnable onCancel) {}

    public void createFreshLevel(String levelName, LevelSettings settings, WorldOptions options,
            Function<RegistryAccess, WorldDimensions> dimensionsGetter, Screen lastScreen) {}
}
