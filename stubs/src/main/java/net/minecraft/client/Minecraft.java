// Stand-in for Minecraft 1.21.1 (net.minecraft.client.Minecraft): one client, on its title screen or attached to the server in the same process; nothing is rendered.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

public class Minecraft {
    /** Gui size every screen is laid out in. */
    public static final int GUI_WIDTH = 427;
    public static final int GUI_HEIGHT = 240;
    private static Minecraft instance;

    public final Options options = new Options();
    public final Font font = new Font();
    public final File gameDirectory;
    public LocalPlayer player;
    public ClientLevel level;
    public Screen screen;
    /** Stub-internal: the name the client's player joins worlds with. */
    public final String userName;
    private MinecraftServer server;
    private ClientPacketListener connection;
    private final RenderTarget mainRenderTarget = new RenderTarget();
    private boolean running = true;

    private Minecraft(Path gameDir, String userName) {
        this.gameDirectory = gameDir.toFile();
        this.userName = userName;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /** Stub-internal: the client starts without a world and shows the title screen. */
    public static Minecraft start(Path gameDir, String userName) {
        instance = new Minecraft(gameDir, userName);
        instance.setScreen(new TitleScreen());
        return instance;
    }

    /**
     * Stub-internal: attaches the client for the player about to join (the client of the title screen, whose
     * screen closes, or a new one); getInstance() answers it from now on.
     */
    public static Minecraft attach(MinecraftServer server, ServerPlayer player, Path gameDir) {
        if (instance == null || instance.server != null) instance = new Minecraft(gameDir, player.getGameProfile().getName());
        instance.server = server;
        instance.level = new ClientLevel(player.serverLevel());
        instance.connection = new ClientPacketListener(server, player);
        instance.player = new LocalPlayer(instance.level, player, instance.connection);
        instance.setScreen(null);
        return instance;
    }

    /** Stub-internal: the player leaves; posts LoggingOut, then getInstance() is null again. */
    public void detach() {
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(player));
        if (screen != null) {
            screen.removed();
            screen = null;
        }
        instance = null;
    }

    /** Stub-internal: one client tick. */
    public void tick() {
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        if (screen != null) {
            screen.tick();
        }
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    public void setScreen(Screen next) {
        Screen old = screen;
        screen = next;
        if (old != null && old != next) {
            old.removed();
        }
        if (next != null) {
            next.init(this, GUI_WIDTH, GUI_HEIGHT);
        }
    }

    /** Stub-internal: the server opened this menu for the player; opens the screen registered for its type. */
    public void openServerMenu(AbstractContainerMenu serverMenu) {
        openServerMenu(serverMenu, Component.empty());
    }

    /** Stub-internal: as above, with the title of the server's MenuProvider. */
    public void openServerMenu(AbstractContainerMenu serverMenu, Component title) {
        MenuScreens.create(serverMenu.getType(), this, serverMenu.containerId, title);
    }

    /** Stub-internal: builds the tooltip of a stack: its name, then what ItemTooltipEvent listeners add. */
    public List<Component> tooltip(ItemStack stack) {
        List<Component> lines = new ArrayList<>();
        lines.add(stack.getHoverName());
        NeoForge.EVENT_BUS.post(new ItemTooltipEvent(stack, player, lines, TooltipFlag.Default.NORMAL,
                Item.TooltipContext.EMPTY));
        return lines;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public IntegratedServer getSingleplayerServer() {
        return server instanceof IntegratedServer integrated ? integrated : null;
    }

    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    public LevelStorageSource getLevelSource() {
        return LevelStorageSource.createDefault(gameDirectory.toPath().resolve("saves"));
    }

    public WorldOpenFlows createWorldOpenFlows() {
        return new WorldOpenFlows(this);
    }

    public RenderTarget getMainRenderTarget() {
        return mainRenderTarget;
    }
}
