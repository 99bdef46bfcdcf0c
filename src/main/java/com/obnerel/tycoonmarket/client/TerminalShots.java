/*
 * Runs a client-side screenshot tour as a state machine advanced once per client tick. From the
 * title screen it opens or creates a flat world and sends setup commands. Then, for each Shot, it
 * sets the terminal preset, has the integrated server place and open a terminal, grabs a
 * screenshot and closes the terminal, and finally stops the game. The static fields stage, wait
 * and index carry the state between ticks, and wait counts down the ticks a stage holds before
 * acting.
 */
package com.obnerel.tycoonmarket.client;

import com.obnerel.tycoonmarket.TycoonMarket;
import com.obnerel.tycoonmarket.registry.ModBlocks;
import com.obnerel.tycoonmarket.terminal.MarketTerminalBlock;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Selbstfahrende Screenshot-Tour: Welt öffnen oder anlegen, Sachen besorgen,
 * dann für jede Voreinstellung ({@link TerminalScreen#preset}) ein Bild, zum
 * Schluss beenden. Gestartet über das System-Property {@code tycoonmarket.shots}
 * (beliebiger nicht leerer Wert, z.B. {@code -Dtycoonmarket.shots=1}).
 * Endet per {@code Minecraft.stop()} — die Welt bleibt liegen, weitere Läufe
 * öffnen sie wieder.
 */
@EventBusSubscriber(modid = "tycoonmarket", value = Dist.CLIENT)
public final class TerminalShots {

    private TerminalShots() {}

    private static final String PROPERTY = "tycoonmarket.shots";
    private static final String WORLD = "terminalshots";

    /** Ein Bild der Tour: Bildname und Voreinstellung des Terminals. */
    record Shot(String name, String category, String sort, boolean descending) {}

    /**
     * Order matters: index walks this list, and each name becomes the file terminal_<name>.png.
     */
    static final List<Shot> SHOTS = List.of(
            new Shot("alle", "", "NAME", false),
            new Shot("teuer", "", "BUY", true),
            new Shot("inventar", "#mine", "NAME", false),
            new Shot("auftraege", "#contracts", "NAME", false));

    private static Stage stage = Stage.OFF;
    /** Verbleibende Ticks der aktuellen Stufe. */
    private static int wait;
    /**
     * Position in SHOTS of the shot being opened or taken; set to 0 when setup finishes.
     */
    private static int index;
    /**
     * Set once the world has been requested; TITLE only calls open while it is still false.
     */
    private static boolean opened;

    static {
        // Read once when the class loads, so the property must be set at JVM start; without it the
        // stage stays OFF and every tick returns at once.
        String property = System.getProperty(PROPERTY);
        if (property != null && !property.isBlank()) {
            stage = Stage.TITLE;
        }
    }

    private enum Stage { TITLE, LOADING, SETUP, OPEN, SHOOT, QUIT, OFF }

    @SubscribeEvent
    static void tick(ClientTickEvent.Post event) {
        if (stage == Stage.OFF) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        switch (stage) {
            case TITLE -> {
                if (mc.screen instanceof TitleScreen && !opened) {
                    opened = true;
                    // Kein Pausemenü, wenn das Fenster den Fokus verliert.
                    mc.options.pauseOnLostFocus = false;
                    open(mc);
                    stage = Stage.LOADING;
                    // 2400 ticks, two minutes at 20 ticks per second, is the limit for the world
                    // to load.
                    wait = 2400;
                }
            }
            case LOADING -> {
                // The first branch closes a screen left after loading and stays in LOADING. The
                // next tick sees no screen and moves to SETUP, and wait is not counted down
                // meanwhile.
                if (mc.level != null && mc.player != null
                        && mc.screen != null && !(mc.screen instanceof TitleScreen)) {
                    // Verbliebenen Bildschirm nach dem Laden schließen.
                    mc.setScreen(null);
                } else if (mc.level != null && mc.player != null && mc.screen == null) {
                    stage = Stage.SETUP;
                    wait = 40;
                } else if (--wait <= 0) {
                    // Welt kam nicht rechtzeitig: abbrechen.
                    TycoonMarket.LOGGER.error("TerminalShots: Welt nicht geladen");
                    stage = Stage.QUIT;
                }
            }
            case SETUP -> {
                // Counts down 40 ticks after the world is ready; while no player exists the
                // countdown continues but no commands are sent.
                if (--wait <= 0 && mc.player != null) {
                    // Sent in list order, so command feedback is off before the other commands
                    // run.
                    for (String command : List.of(
                            "gamerule sendCommandFeedback false",
                            "time set noon",
                            "clear @s",
                            "money give @s 1234567",
                            "give @s iron_ingot 64",
                            "give @s diamond 12",
                            "give @s wheat 30",
                            "give @s oak_log 64",
                            "give @s cobblestone 64",
                            "give @s netherite_ingot 3")) {
                        mc.player.connection.sendCommand(command);
                    }
                    stage = Stage.OPEN;
                    wait = 40;
                    index = 0;
                }
            }
            case OPEN -> {
                if (--wait > 0) {
                    return;
                }
                Shot shot = SHOTS.get(index);
                // Set first so the preset is in place before the server opens the terminal.
                TerminalScreen.preset(shot.category(), shot.sort(), shot.descending());
                // Der Server setzt das Terminal zwei Blöcke neben den Spieler
                // und öffnet es für ihn.
                IntegratedServer server = mc.getSingleplayerServer();
                // Without an integrated server, such as on a remote connection, nothing can be
                // placed, so the tour ends.
                if (server == null) {
                    stage = Stage.QUIT;
                    return;
                }
                // Only the UUID is captured; the lambda runs on the server thread and looks the
                // ServerPlayer up there.
                UUID id = mc.player.getUUID();
                server.execute(() -> {
                    ServerPlayer player = server.getPlayerList().getPlayer(id);
                    if (player != null) {
                        // Two blocks along positive X from the player's block position;
                        // setBlockAndUpdate replaces whatever stands there.
                        BlockPos pos = player.blockPosition().offset(2, 0, 0);
                        player.serverLevel().setBlockAndUpdate(pos,
                                ModBlocks.MARKET_TERMINAL.get().defaultBlockState());
                        MarketTerminalBlock.open(
                                player, player.serverLevel(), pos);
                    }
                });
                stage = Stage.SHOOT;
                // 50 ticks for the terminal screen to open and render before the grab.
                wait = 50;
            }
            case SHOOT -> {
                if (--wait > 0) {
                    return;
                }
                Shot shot = SHOTS.get(index);
                // Screenshot.grab saves into the screenshots folder under gameDirectory; the
                // callback logs the result message for each shot.
                Screenshot.grab(mc.gameDirectory, "terminal_" + shot.name() + ".png",
                        mc.getMainRenderTarget(), message ->
                                TycoonMarket.LOGGER.info("TerminalShots: {} - {}", shot.name(),
                                        message.getString()));
                if (mc.player != null) {
                    // Schließen, damit der nächste Blick mit seiner eigenen
                    // Voreinstellung öffnet.
                    mc.player.closeContainer();
                }
                index++;
                // After the fourth shot, index equals SHOTS.size() and the tour quits; otherwise
                // it returns to OPEN for the next shot after 20 ticks.
                stage = index >= SHOTS.size() ? Stage.QUIT : Stage.OPEN;
                wait = 20;
            }
            case QUIT -> {
                // From the LOADING timeout or a missing server, wait is already 0 or less, so the
                // game stops on the next tick; from SHOOT it waits 20 ticks.
                if (--wait <= 0) {
                    stage = Stage.OFF;
                    mc.stop();
                }
            }
            default -> {
            }
        }
    }

    private static void open(Minecraft mc) {
        // A world left by an earlier run is reopened; the runnable puts up a new title screen.
        if (mc.getLevelSource().levelExists(WORLD)) {
            mc.createWorldOpenFlows().openWorld(WORLD, () -> mc.setScreen(new TitleScreen()));
            return;
        }
        // Flache Kreativwelt ohne Strukturen, Seed 1.
        LevelSettings settings = new LevelSettings(WORLD, GameType.CREATIVE, false,
                Difficulty.PEACEFUL, true, new GameRules(), WorldDataConfiguration.DEFAULT);
        // Dimensions come from the FLAT entry of the world preset registry of the given registry
        // access.
        mc.createWorldOpenFlows().createFreshLevel(WORLD, settings,
                new WorldOptions(1L, false, false),
                access -> access.registryOrThrow(Registries.WORLD_PRESET)
                        .getHolderOrThrow(WorldPresets.FLAT).value()
                        .createWorldDimensions(),
                new TitleScreen());
    }

    /** Die Bildnamen der Tour, kommagetrennt. */
    static String names() {
        // Gives alle,teuer,inventar,auftraege.
        return String.join(",", SHOTS.stream().map(Shot::name).toList())
                .toLowerCase(Locale.ROOT);
    }
}
