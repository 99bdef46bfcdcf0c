// Stand-in for Minecraft 1.21.1 (net.minecraft): plain replacement with only the members this project calls.
package net.minecraft.server;

import java.nio.file.Path;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

/**
 * A server of this process: one overworld, the player list, commands and recipes; with no player hosting
 * it (the game test server), unlike the {@link net.minecraft.client.server.IntegratedServer}.
 * Stub-internal: the constructor (loads the world, so build it after registration), {@link #tick()} and
 * {@link #stopServer()}.
 */
public class MinecraftServer implements CommandSource {
    private final Path serverDir;
    private final Path worldDir;
    private final RegistryAccess.Frozen registryAccess;
    private final ServerLevel overworld;
    private final PlayerList playerList;
    private final Commands commands = new Commands();
    private final RecipeManager recipeManager;
    private int tickCount;

    public MinecraftServer(Path serverDir, Path worldDir) {
        this.serverDir = serverDir.toAbsolutePath().normalize();
        this.worldDir = worldDir.toAbsolutePath().normalize();
        this.registryAccess = RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY);
        this.recipeManager = new RecipeManager(registryAccess);
        this.overworld = new ServerLevel(this, this.worldDir);
        this.playerList = new PlayerList(this, getWorldPath(LevelResource.PLAYER_DATA_DIR));
        overworld.load();
    }

    public RegistryAccess.Frozen registryAccess() { return registryAccess; }
    public ServerLevel overworld() { return overworld; }
    public ServerLevel getLevel(ResourceKey<Level> key) { return key == Level.OVERWORLD ? overworld : null; }
    public PlayerList getPlayerList() { return playerList; }
    public Commands getCommands() { return commands; }
    public RecipeManager getRecipeManager() { return recipeManager; }
    public int getTickCount() { return tickCount; }
    public boolean isDedicatedServer() { return false; }
    public boolean isSingleplayer() { return false; }
    public boolean isPublished() { return false; }
    public GameType getDefaultGameType() { return overworld.getDefaultGameType(); }
    public void setDefaultGameMode(GameType type) { overworld.setDefaultGameType(type); }

    /** The directory the game runs in. */
    public Path getServerDirectory() {
        return serverDir;
    }

    public Path getWorldPath(LevelResource resource) {
        return worldDir.resolve(resource.getId()).normalize();
    }

    /** Runs the task at once: everything here happens on the one server thread. */
    public void execute(Runnable task) {
        task.run();
    }

    /** Stub-internal: one server tick (the host posts ServerTickEvent.Pre/Post around it). */
    public void tick() {
        tickCount++;
        overworld.tick();
    }

    public boolean saveAllChunks(boolean suppressLog, boolean flush, boolean forced) {
        overworld.save();
        return true;
    }

    public boolean saveEverything(boolean suppressLog, boolean flush, boolean forced) {
        playerList.saveAll();
        return saveAllChunks(suppressLog, flush, forced);
    }

    /** Stub-internal: saves players, saved data, blocks and level.dat. */
    public void stopServer() {
        saveEverything(true, true, true);
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, Vec3.atLowerCornerOf(overworld.getSharedSpawnPos()), Vec2.ZERO, overworld,
                4, "Server", Component.literal("Server"), this, null);
    }

    @Override
    public void sendSystemMessage(Component message) {
        System.out.println("[Server] " + message.getString());
    }
}
