// Stand-in for Minecraft 1.21.1 (net.minecraft.client.gui.screens.worldselection.WorldOpenFlows): opens a world of the client's saves folder on a server of this process (the host's) and joins the client's player; nothing is generated.
package net.minecraft.client.gui.screens.worldselection;

import java.nio.file.Path;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.neoforged.host.Host;

public class WorldOpenFlows {
    private final Minecraft minecraft;

    public WorldOpenFlows(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** Opens the saved world {@code saves/<worldName>}; without one, runs onCancel. */
    public void openWorld(String worldName, Runnable onCancel) {
        if (!minecraft.getLevelSource().levelExists(worldName)) {
            onCancel.run();
            return;
        }
        open(worldName, null);
    }

    /** Creates the world {@code saves/<levelName>} and opens it; its players start in the settings' game type. */
    public void createFreshLevel(String levelName, LevelSettings settings, WorldOptions options,
            Function<RegistryAccess, WorldDimensions> dimensionsGetter, Screen lastScreen) {
        open(levelName, settings.gameType());
    }

    private void open(String name, GameType newWorld) {
        Path gameDir = minecraft.gameDirectory.toPath();
        Host.open(gameDir, gameDir.resolve("saves").resolve(name), minecraft.userName, newWorld);
    }
}
