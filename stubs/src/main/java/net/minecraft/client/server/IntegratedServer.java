// Stand-in for Minecraft 1.21.1 (net.minecraft.client.server.IntegratedServer): the singleplayer server, as the host builds it when a client is attached.
package net.minecraft.client.server;

import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;

public class IntegratedServer extends MinecraftServer {
    public IntegratedServer(Path gameDir, Path worldDir) {
        super(gameDir, worldDir);
    }

    /** The player of the attached client hosts it. */
    @Override
    public boolean isSingleplayer() {
        return true;
    }
}
