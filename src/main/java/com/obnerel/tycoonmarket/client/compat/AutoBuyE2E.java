package com.obnerel.tycoonmarket.client.compat;

import com.obnerel.tycoonmarket.ClientConfig;
import com.obnerel.tycoonmarket.Config;
import com.obnerel.tycoonmarket.TycoonMarket;
import com.obnerel.tycoonmarket.client.ClientAutoBuy;
import com.obnerel.tycoonmarket.terminal.AutoBuy;

import fi.dy.masa.litematica.data.DataManager;
import fi.dy.masa.litematica.schematic.LitematicaSchematic;
import fi.dy.masa.litematica.schematic.placement.SchematicPlacement;
import fi.dy.masa.litematica.selection.AreaSelection;
import fi.dy.masa.litematica.selection.Box;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;

import me.aleksilassila.litematica.printer.config.Configs;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;

/**
 * One-shot end-to-end test of the Litematica auto-print loop with market auto-buy.
 * Enabled with the {@code tycoonmarket.autobuytest} system property, or by a marker file that
 * contains "autobuy". Opens (or creates) a flat world, builds a 2x2x4 cuboid in front of the
 * player (each cell from a pattern of sixteen materials), saves it as a schematic through
 * Litematica, clears the area, and then auto-prints the same placement once for each
 * client interval / server minimum pair in {@link #RUNS}, logging the requests sent, the requests
 * dropped by the server's rate limit and the printed-block count of each run. Afterwards it logs
 * the final result, takes a screenshot, hands over to {@link AutoBuyE2EStrip}, restores the
 * pacing settings and quits the game.
 */
public final class AutoBuyE2E {

    static final String PROPERTY = "tycoonmarket.autobuytest";
    private static final String WORLD = "autobuytest";
    private static final String MARKER = "tycoonmarket_shots.txt";

    /**
     * Distinct blocks cycled through the cuboid, so the schematic needs sixteen different
     * materials instead of one.
     */
    private static final List<Block> PATTERN = List.of(
            Blocks.COBBLESTONE, Blocks.GLASS, Blocks.OAK_PLANKS, Blocks.STONE,
            Blocks.ANDESITE, Blocks.DIORITE, Blocks.GRANITE, Blocks.SANDSTONE,
            Blocks.BRICKS, Blocks.SPRUCE_PLANKS, Blocks.BIRCH_PLANKS, Blocks.WHITE_WOOL,
            Blocks.SMOOTH_STONE, Blocks.STONE_BRICKS, Blocks.TERRACOTTA, Blocks.POLISHED_ANDESITE);

    /**
     * The {client interval, server minimum request interval} pairs to measure, in ticks, one
     * print run each.
     */
    private static final int[][] RUNS = {{40, 20}, {10, 5}, {10, 20}};
    /**
     * Ceiling on each print run, ticks (30 s).
     */
    private static final int RUN_TICKS = 600;

    private enum Stage {
        TITLE, LOADING, SETUP, BUILD, SAVE, CLEAR, PRINT, CHECK, STRIP, QUIT, OFF
    }

    /**
     * Decided once, when the class is first loaded. Later changes to the property or marker are
     * not seen.
     */
    private static Stage stage = requested() ? Stage.TITLE : Stage.OFF;
    private static int wait;
    private static boolean opened;
    private static BlockPos min;
    private static BlockPos max;
    private static LitematicaSchematic schematic;
    private static SchematicPlacement placement;
    /** Index into {@link #RUNS} of the run being printed. */
    private static int run;
    /** Ticks the current print run has taken; capped at {@link #RUN_TICKS}. */
    private static int elapsed;
    /** The client's auto-buy interval before the runs overrode it. */
    private static int clientBefore = -1;
    /** The server's minimum request interval before the runs overrode it. */
    private static int serverBefore = -1;

    private AutoBuyE2E() {}

    /** On whenever the property is set, or the marker file mentions "autobuy". */
    private static boolean requested() {
        // Any non-blank value turns the session on.
        if (!System.getProperty(PROPERTY, "").isBlank()) {
            return true;
        }
        try {
            Path marker = Path.of(MARKER);
            // The marker is resolved against the working directory. Any read failure counts as
            // off.
            return Files.exists(marker) && Files.readString(marker).contains("autobuy");
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    /** Whether the session is on. */
    public static boolean enabled() {
        return stage != Stage.OFF;
    }

    /** The block the pattern puts at {@code pos}, keyed off its offset from {@link #min}. */
    private static Block blockAt(BlockPos pos) {
        int dx = pos.getX() - min.getX();
        int dy = pos.getY() - min.getY();
        int dz = pos.getZ() - min.getZ();
        // Each cell gets its own material: dx and dy run 0..1 and dz runs 0..3, so (dx*2+dy)*4+dz
        // covers 0..15 exactly once. For example, dx=1, dy=0, dz=3 gives (2+0)*4+3 = 11, which is
        // WHITE_WOOL. floorMod keeps any position outside the box inside the list.
        return PATTERN.get(Math.floorMod((dx * 2 + dy) * 4 + dz, PATTERN.size()));
    }

    /** How many cells of the placement hold the block the pattern wants there. */
    private static int printed(Minecraft mc) {
        int n = 0;
        // betweenClosed includes both corners.
        for (BlockPos pos : BlockPos.betweenClosed(min, max)) {
            if (mc.level.getBlockState(pos).is(blockAt(pos))) {
                n++;
            }
        }
        return n;
    }

    private static int total() {
        // For the box built here, 2 * 2 * 4 = 16 cells.
        return (max.getX() - min.getX() + 1)
                * (max.getY() - min.getY() + 1)
                * (max.getZ() - min.getZ() + 1);
    }

    /** Puts both pacing settings back to what they were before the runs, if they were recorded. */
    static void restore(Minecraft mc) {
        // The -1 defaults mean the runs never started, and then nothing is written back. Only
        // positive recorded values are restored.
        if (clientBefore > 0) {
            ClientConfig.AUTOBUY_INTERVAL_TICKS.set(clientBefore);
        }
        if (serverBefore > 0) {
            // Copied so the task, which runs later on the server thread, writes the value read
            // now.
            int value = serverBefore;
            onServer(mc, p -> {
                Config.AUTOBUY_MIN_REQUEST_TICKS.set(value);
                AutoBuy.sendState(p);
            });
        }
    }

    /**
     * Runs {@code action} on the integrated server's thread with the server-side player, if there
     * is an integrated server and the player is on it.
     */
    static void onServer(Minecraft mc, Consumer<ServerPlayer> action) {
        IntegratedServer server = mc.getSingleplayerServer();
        UUID id = mc.player.getUUID();
        // Without an integrated server the action is silently skipped.
        if (server != null) {
            server.execute(() -> {
                // The player is looked up by UUID on the server thread. If the player is gone, the
                // action is dropped.
                ServerPlayer player = server.getPlayerList().getPlayer(id);
                if (player != null) {
                    action.accept(player);
                }
            });
        }
    }

    /**
     * Advances the session by one step; any failure is logged, the pacing settings are restored
     * and the game quits.
     */
    public static void tick(Minecraft mc) {
        if (stage == Stage.OFF) {
            return;
        }
        try {
            step(mc);
        } catch (RuntimeException | LinkageError e) {
            TycoonMarket.LOGGER.error("AutoBuyE2E: failed in {}", stage, e);
            // A failure while restoring is swallowed so the session still reaches QUIT.
            try {
                restore(mc);
            } catch (RuntimeException | LinkageError ignored) {
            }
            stage = Stage.QUIT;
            wait = 20;
        }
    }

    private static void step(Minecraft mc) {
        switch (stage) {
            case TITLE -> {
                // The flag keeps open from running twice, since a failed open returns to a fresh
                // title screen.
                if (mc.screen instanceof TitleScreen && !opened) {
                    opened = true;
                    // Losing focus must not pause the game during the session.
                    mc.options.pauseOnLostFocus = false;
                    open(mc);
                    stage = Stage.LOADING;
                    // Loading timeout of 2400 ticks (120 s). It counts down only while the world
                    // is neither loaded nor covered by a screen.
                    wait = 2400;
                }
            }
            case LOADING -> {
                if (mc.level != null && mc.player != null
                        && mc.screen != null && !(mc.screen instanceof TitleScreen)) {
                    // Close whatever screen is open over the loaded world.
                    mc.setScreen(null);
                } else if (mc.level != null && mc.player != null && mc.screen == null) {
                    stage = Stage.SETUP;
                    wait = 40;
                } else if (--wait <= 0) {
                    TycoonMarket.LOGGER.error("AutoBuyE2E: world not loaded");
                    // wait is already at or below zero here, so QUIT stops the game on the next
                    // tick.
                    stage = Stage.QUIT;
                }
            }
            case SETUP -> {
                // With wait = 40 this acts on the 40th tick after the stage was entered, and on
                // the first tick if wait is already at or below zero.
                if (--wait > 0) {
                    return;
                }
                // Yaw -90 faces +X, which BUILD relies on to place the cuboid in front of the
                // player.
                for (String command : List.of(
                        "gamerule sendCommandFeedback false",
                        "time set noon",
                        "gamemode creative",
                        "tp @s 0.5 -60 0.5 -90 30",
                        "money give @s 10000")) {
                    mc.player.connection.sendCommand(command);
                }
                stage = Stage.BUILD;
                wait = 40;
            }
            case BUILD -> {
                if (--wait > 0) {
                    return;
                }
                BlockPos at = mc.player.blockPosition();
                // In front of the player (yaw -90 looks down +X).
                min = at.offset(2, 0, -2);
                max = at.offset(3, 1, 1);
                // Runs on the server thread and reads min and max when it executes.
                onServer(mc, p -> BlockPos.betweenClosed(min, max)
                        .forEach(pos -> p.serverLevel().setBlockAndUpdate(pos, blockAt(pos).defaultBlockState())));
                stage = Stage.SAVE;
                wait = 40;
            }
            case SAVE -> {
                if (--wait > 0) {
                    return;
                }
                AreaSelection area = new AreaSelection();
                area.setName(WORLD);
                area.addSubRegionBox(new Box(min, max, "main"), false);
                // Read from the client level. The 40-tick wait before this lets the blocks the
                // server set in BUILD arrive there.
                schematic = LitematicaSchematic.createFromWorld(
                        mc.level, area, new LitematicaSchematic.SchematicSaveInfo(false, false),
                        "dev", s -> TycoonMarket.LOGGER.info("AutoBuyE2E: litematica says {}", s));
                if (schematic == null) {
                    TycoonMarket.LOGGER.error("AutoBuyE2E: schematic not created");
                    stage = Stage.QUIT;
                    wait = 20;
                    return;
                }
                // The area is cleared only after the schematic has captured it.
                onServer(mc, p -> BlockPos.betweenClosed(min, max)
                        .forEach(pos -> p.serverLevel().setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState())));
                stage = Stage.CLEAR;
                wait = 40;
            }
            case CLEAR -> {
                if (--wait > 0) {
                    return;
                }
                // A null placement marks the first run. Later runs only clear the area and set a
                // new pace.
                if (placement == null) {
                    placement = SchematicPlacement.createFor(schematic, min, WORLD, true, true);
                    DataManager.getSchematicPlacementManager().addSchematicPlacement(placement, false);
                    // Recorded only on the first run, before any override, so restore puts back
                    // the pre-session values rather than an earlier run's.
                    clientBefore = ClientConfig.AUTOBUY_INTERVAL_TICKS.get();
                    serverBefore = Config.AUTOBUY_MIN_REQUEST_TICKS.get();
                    Configs.PRINTING_RANGE.setDoubleValue(5.0);
                    for (String command : List.of(
                            "gamemode survival",
                            "market autobuy limit 50",
                            "market autobuy on")) {
                        mc.player.connection.sendCommand(command);
                    }
                } else {
                    // Clear the blocks printed by the previous run.
                    onServer(mc, p -> BlockPos.betweenClosed(min, max)
                            .forEach(pos -> p.serverLevel().setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState())));
                }
                // This run's pacing, on both sides: the client's interval sets how often it
                // requests, the server's minimum sets how often it accepts.
                int clientTicks = RUNS[run][0];
                int serverMin = RUNS[run][1];
                ClientConfig.AUTOBUY_INTERVAL_TICKS.set(clientTicks);
                onServer(mc, p -> {
                    p.getInventory().clearContent(); // every run starts with an empty inventory
                    Config.AUTOBUY_MIN_REQUEST_TICKS.set(serverMin);
                    AutoBuy.clearRate(p);
                    AutoBuy.resetTooFast(); // the drops are counted per run
                    AutoBuy.sendState(p);
                });
                stage = Stage.PRINT;
                wait = 40;
                // Stays -1 through the warm-up and becomes 0 when printing starts.
                elapsed = -1;
            }
            case PRINT -> {
                // Warm-up of 40 ticks before printing. The counters are reset on the same tick
                // print mode turns on, so the logged counts cover only this run.
                if (wait > 0) {
                    if (--wait == 0) {
                        LitematicaAutoBuy.resetCounters();
                        Configs.PRINT_MODE.setBooleanValue(true);
                        elapsed = 0;
                        TycoonMarket.LOGGER.info(
                                "AutoBuyE2E: run {} - schematic at {}..{}, pockets empty, interval {} ticks (client config {}, server minimum {})",
                                run + 1, min, max, ClientAutoBuy.interval(), RUNS[run][0], RUNS[run][1]);
                    }
                    return;
                }
                elapsed++;
                // Checked every tick. A run ends as soon as all 16 cells match, or after RUN_TICKS
                // (600 ticks, 30 s).
                boolean done = printed(mc) == total();
                if (done || elapsed >= RUN_TICKS) {
                    Configs.PRINT_MODE.setBooleanValue(false);
                    // Recounted after print mode is off, so the logged figure is the final one.
                    int n = printed(mc);
                    // Not restored per run - the next one sets its own pace.
                    TycoonMarket.LOGGER.info(
                            "AutoBuyE2E: run {} interval {} ticks (client {}, server minimum {}): requests {}, dropped by rate limit {}, printed {} of {} blocks after {} ticks ({} s) - {}",
                            run + 1, ClientAutoBuy.interval(), RUNS[run][0], RUNS[run][1],
                            LitematicaAutoBuy.sentCount(), AutoBuy.tooFastCount(),
                            n, total(), elapsed, String.format(Locale.ROOT, "%.2f", elapsed / 20.0),
                            n == total() ? "PASS" : n > 0 ? "PARTIAL" : "FAIL");
                    // Once the last index is done, the session moves to CHECK.
                    if (++run < RUNS.length) {
                        stage = Stage.CLEAR;
                        wait = 20;
                    } else {
                        stage = Stage.CHECK;
                        wait = 20;
                    }
                }
            }
            case CHECK -> {
                if (--wait > 0) {
                    return;
                }
                int total = total();
                // This counts only what the last run printed.
                int printed = printed(mc);
                StringBuilder held = new StringBuilder();
                // Only the first three pattern materials are reported.
                for (Item item : List.of(Items.COBBLESTONE, Items.GLASS, Items.OAK_PLANKS)) {
                    int n = mc.player.getInventory().countItem(item);
                    held.append(' ').append(item).append('=').append(n);
                }
                TycoonMarket.LOGGER.info("AutoBuyE2E: printed {} of {} blocks; left in the inventory:{}; result {}",
                        printed, total, held,
                        printed == total ? "PASS" : printed > 0 ? "PARTIAL" : "FAIL");
                Screenshot.grab(mc.gameDirectory, "autobuy_e2e.png", mc.getMainRenderTarget(),
                        m -> TycoonMarket.LOGGER.info("AutoBuyE2E: {}", m.getString()));
                // Remove the placement before the strip step.
                DataManager.getSchematicPlacementManager().removeSchematicPlacement(placement, false);
                // Funds and the auto-buy limit are raised ahead of the strip step.
                for (String command : List.of(
                        "money give @s 100000",
                        "market autobuy limit 100000")) {
                    mc.player.connection.sendCommand(command);
                }
                stage = Stage.STRIP;
            }
            case STRIP -> {
                // Called every tick until the strip step reports it is finished.
                if (!AutoBuyE2EStrip.step(mc)) {
                    return;
                }
                mc.player.connection.sendCommand("market autobuy off");
                restore(mc);
                stage = Stage.QUIT;
                wait = 40;
            }
            case QUIT -> {
                if (--wait <= 0) {
                    // Set to OFF before stopping so any further tick returns at once.
                    stage = Stage.OFF;
                    mc.stop();
                }
            }
            default -> {
            }
        }
    }

    private static void open(Minecraft mc) {
        if (mc.getLevelSource().levelExists(WORLD)) {
            mc.createWorldOpenFlows().openWorld(WORLD, () -> mc.setScreen(new TitleScreen()));
            return;
        }
        LevelSettings settings = new LevelSettings(
                WORLD, GameType.CREATIVE, false, Difficulty.PEACEFUL, true,
                new GameRules(), WorldDataConfiguration.DEFAULT);
        // Fixed seed 1 on the flat preset, with no structures and no bonus chest.
        mc.createWorldOpenFlows().createFreshLevel(WORLD, settings, new WorldOptions(1L, false, false),
                access -> access.registryOrThrow(Registries.WORLD_PRESET)
                        .getHolderOrThrow(WorldPresets.FLAT).value()
                        .createWorldDimensions(),
                new TitleScreen());
    }
}
