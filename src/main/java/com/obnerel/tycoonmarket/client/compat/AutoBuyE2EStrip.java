/*
 * Runs an end-to-end auto-buy test as a state machine that advances one tick per call to step,
 * which returns true once finished. It builds a 16 by 3 by 7 strip on the server, saves it from
 * the client's world as a Litematica schematic and places it. For each entry of RUNS it clears the
 * strip, plants a few wrong blocks, resets the inventory and the server and client auto-buy
 * settings, and tallies the items the near rows need. It then turns the printer on and walks the
 * player east one block at a time by teleport command until a run ends, and logs what was
 * requested, bought, held and printed. All progress lives in static fields, so the stages must run
 * in the order BUILD, SAVE, CLEAR, PRINT, with CLEAR and PRINT repeated once per run.
 */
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import me.aleksilassila.litematica.printer.config.Configs;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FlowerPotBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.SlabType;

/**
 * E2E: a wide strip schematic printed with auto-buy while the player moves
 * along it, once for each entry of RUNS; each run logs what was requested,
 * bought, held and printed.
 */
final class AutoBuyE2EStrip {

    private AutoBuyE2EStrip() {}

    /**
     * Stages advance in declaration order; after each PRINT, CLEAR runs again while runs remain.
     */
    private enum Stage { BUILD, SAVE, CLEAR, PRINT, DONE }

    private static final String NAME = "autobuystrip";

    /**
     * LENGTH is the strip's size along x and DEPTH its size along z; with a height of 3, max ends
     * up at min plus (15, 2, 6).
     */
    private static final int LENGTH = 16;
    private static final int DEPTH = 7;
    // Rows (z offset from min) up to this one are in reach; the rows behind
    // it are only tallied.
    private static final int REACHED = 3;

    // Each run: client auto-buy interval ticks, server minimum request ticks.
    private static final int[][] RUNS = {{40, 5}, {5, 5}};
    /**
     * RUN_TICKS caps the counted ticks of one run; STALL_TICKS is how many ticks without a change
     * in the printed count count as a stall.
     */
    private static final int RUN_TICKS = 4800;
    private static final int STALL_TICKS = 60;

    /**
     * Floor blocks, picked by (i + k) modulo the ten entries.
     */
    private static final List<Block> FULL = List.of(
            Blocks.STONE, Blocks.COBBLESTONE, Blocks.OAK_PLANKS, Blocks.BRICKS,
            Blocks.STONE_BRICKS, Blocks.SANDSTONE, Blocks.ANDESITE, Blocks.GRANITE,
            Blocks.DIORITE, Blocks.SMOOTH_STONE);

    /**
     * wait counts ticks down before a stage acts; the first BUILD acts on the 20th call.
     */
    private static Stage stage = Stage.BUILD;
    private static int wait = 20;
    /**
     * Set in BUILD; target(BlockPos), fill and the counters all need min and max set first.
     */
    private static BlockPos min;
    private static BlockPos max;
    private static LitematicaSchematic schematic;
    private static SchematicPlacement placement;

    /**
     * Index into RUNS of the run in progress.
     */
    private static int run;
    private static int elapsed;
    private static int stall;
    private static int lastPrinted;
    /**
     * The player's x column; teleport puts the player at this x.
     */
    private static int px;
    /**
     * Items to buy for the rows in reach; items only needed in farther rows appear with zero, so
     * held and the surplus still count them.
     */
    private static Map<Item, Integer> needed;
    private static int peakUnits;
    private static int peakSlots;
    /**
     * Units held when half the reachable blocks were printed; -1 until then.
     */
    private static int halfUnits;
    /**
     * Units needed by the rows beyond reach, which are not bought for.
     */
    private static int beyond;

    /** The schematic's block at offset (i, y, k) from min. */
    private static BlockState target(int i, int y, int k) {
        // A north-facing door at i = 4, k = 1: the lower half at y = 1 and the upper half at y =
        // 2.
        if (i == 4 && k == 1 && y >= 1) {
            return Blocks.OAK_DOOR.defaultBlockState()
                    .setValue(DoorBlock.FACING, Direction.NORTH)
                    .setValue(DoorBlock.HALF, y == 1
                            ? DoubleBlockHalf.LOWER : DoubleBlockHalf.UPPER);
        }
        // A south-facing bed at i = 10 with its foot at k = 0 and its head at k = 1, one row
        // further south.
        if (i == 10 && k <= 1 && y >= 1) {
            // The cells above the bed stay air.
            return y == 2
                    ? Blocks.AIR.defaultBlockState()
                    : Blocks.RED_BED.defaultBlockState()
                            .setValue(BedBlock.FACING, Direction.SOUTH)
                            .setValue(BedBlock.PART, k == 0 ? BedPart.FOOT : BedPart.HEAD);
        }
        // A potted poppy at (14, 1, 2) with air above it.
        if (i == 14 && k == 2 && y >= 1) {
            return y == 1
                    ? Blocks.POTTED_POPPY.defaultBlockState()
                    : Blocks.AIR.defaultBlockState();
        }
        // For example, i = 3, k = 2 gives index 5, which is sandstone.
        if (y == 0) {
            return FULL.get((i + k) % FULL.size()).defaultBlockState();
        }
        // At y = 1 the block repeats every 8 columns; for example, column 12 gives 12 % 8 = 4,
        // leaves.
        if (y == 1) {
            return switch (i % 8) {
                case 0 -> Blocks.OAK_STAIRS.defaultBlockState()
                        .setValue(StairBlock.FACING, k % 2 == 0 ? Direction.EAST : Direction.NORTH);
                case 1 -> Blocks.STONE_SLAB.defaultBlockState().setValue(SlabBlock.TYPE, SlabType.BOTTOM);
                case 2 -> Blocks.STONE_SLAB.defaultBlockState().setValue(SlabBlock.TYPE, SlabType.DOUBLE);
                case 3 -> Blocks.OAK_LOG.defaultBlockState().setValue(RotatedPillarBlock.AXIS, Direction.Axis.X);
                case 4 -> Blocks.OAK_LEAVES.defaultBlockState().setValue(LeavesBlock.PERSISTENT, true);
                case 5 -> Blocks.GLASS.defaultBlockState();
                case 6 -> Blocks.OAK_FENCE.defaultBlockState();
                default -> Blocks.WHITE_WOOL.defaultBlockState();
            };
        }
        // Any other y, which is only y = 2 within the strip, cycles through four blocks by (i + k)
        // % 4.
        return switch ((i + k) % 4) {
            case 0 -> Blocks.STONE_BRICK_SLAB.defaultBlockState().setValue(SlabBlock.TYPE, SlabType.TOP);
            case 1 -> Blocks.WHITE_CARPET.defaultBlockState();
            case 2 -> Blocks.GLASS_PANE.defaultBlockState();
            default -> Blocks.SPRUCE_PLANKS.defaultBlockState();
        };
    }

    /**
     * Turns a world position into offsets from min, so min must already be set.
     */
    private static BlockState target(BlockPos pos) {
        return target(pos.getX() - min.getX(), pos.getY() - min.getY(), pos.getZ() - min.getZ());
    }

    /**
     * Blocks set wrong before each run: two stairs facing the other way and a
     * top slab where the schematic has a bottom one.
     */
    private static Map<BlockPos, BlockState> wrong() {
        // The schematic has east-facing stairs at offsets (0, 1, 0) and (8, 1, 0), both with i % 8
        // == 0 and k = 0, and a bottom slab at (1, 1, 0).
        Map<BlockPos, BlockState> out = new LinkedHashMap<>();
        out.put(min.offset(0, 1, 0), Blocks.OAK_STAIRS.defaultBlockState().setValue(StairBlock.FACING, Direction.WEST));
        out.put(min.offset(8, 1, 0), Blocks.OAK_STAIRS.defaultBlockState().setValue(StairBlock.FACING, Direction.WEST));
        out.put(min.offset(1, 1, 0), Blocks.STONE_SLAB.defaultBlockState().setValue(SlabBlock.TYPE, SlabType.TOP));
        return out;
    }

    /**
     * Adds the items needed to place state t; air, upper door halves and bed heads add nothing, so
     * a two-cell door or bed counts once.
     */
    private static void count(BlockState t, Map<Item, Integer> into) {
        if (t.isAir()) return;
        if (t.hasProperty(DoorBlock.HALF) && t.getValue(DoorBlock.HALF) == DoubleBlockHalf.UPPER) return;
        if (t.hasProperty(BedBlock.PART) && t.getValue(BedBlock.PART) == BedPart.HEAD) return;
        // A potted plant takes the pot and the plant.
        if (t.getBlock() instanceof FlowerPotBlock flowerPot) {
            into.merge(Items.FLOWER_POT, 1, Integer::sum);
            into.merge(flowerPot.getPotted().asItem(), 1, Integer::sum);
            return;
        }
        // A double slab takes two slab items, any other block one.
        int n = t.hasProperty(SlabBlock.TYPE) && t.getValue(SlabBlock.TYPE) == SlabType.DOUBLE ? 2 : 1;
        into.merge(t.getBlock().asItem(), n, Integer::sum);
    }

    /**
     * Judges whether a cell matches its target. Only the block and, for slabs, whether the slab is
     * double are compared, so facing is not checked and a top slab counts the same as a bottom
     * one.
     */
    private static boolean done(BlockState real, BlockState t) {
        if (t.isAir()) return true;
        if (!real.is(t.getBlock())) return false;
        // The real state can be asked for the slab type here because it is already known to be the
        // same block as the target.
        return !t.hasProperty(SlabBlock.TYPE)
                || (t.getValue(SlabBlock.TYPE) == SlabType.DOUBLE)
                        == (real.getValue(SlabBlock.TYPE) == SlabType.DOUBLE);
    }

    /**
     * Counts across all DEPTH rows.
     */
    private static int printed(Minecraft mc, int maxX) {
        return printed(mc, maxX, DEPTH);
    }

    /**
     * Counts the non-air target cells with x at most maxX and z offset below rows whose
     * client-side block passes done; rows = 4 covers z offsets 0 to 3, the same rows as REACHED.
     */
    private static int printed(Minecraft mc, int maxX, int rows) {
        int n = 0;
        for (BlockPos pos : BlockPos.betweenClosed(min, max)) {
            if (pos.getX() <= maxX && pos.getZ() - min.getZ() < rows
                    && !target(pos).isAir()
                    && done(mc.level.getBlockState(pos), target(pos))) n++;
        }
        return n;
    }

    private static int solid(int maxX) {
        return solid(maxX, DEPTH);
    }

    /**
     * Applies the same filter as printed without looking at the world, so printed equal to solid
     * means every counted cell is done.
     */
    private static int solid(int maxX, int rows) {
        int n = 0;
        for (BlockPos pos : BlockPos.betweenClosed(min, max)) {
            if (pos.getX() <= maxX && pos.getZ() - min.getZ() < rows && !target(pos).isAir()) n++;
        }
        return n;
    }

    /**
     * Sums the stack sizes of main-inventory items that appear in needed, including the items
     * listed with zero.
     */
    private static int held(Minecraft mc) {
        int n = 0;
        for (ItemStack s : mc.player.getInventory().items) {
            if (!s.isEmpty() && needed.containsKey(s.getItem())) n += s.getCount();
        }
        return n;
    }

    /**
     * Counts occupied main-inventory slots, leaving out items whose registry namespace is money.
     */
    private static int slots(Minecraft mc) {
        int n = 0;
        for (ItemStack s : mc.player.getInventory().items) {
            if (!s.isEmpty() && !s.is(Items.AIR)
                    && !s.getItem().builtInRegistryHolder().key().location().getNamespace().equals("money")) {
                n++;
            }
        }
        return n;
    }

    private static void fill(ServerLevel level, boolean air) {
        // Clears the strip with a margin in front, to the side and above; unless
        // only clearing, then sets the schematic's blocks and fixes their shapes.
        for (BlockPos pos : BlockPos.betweenClosed(min.offset(0, 0, -REACHED), max.offset(4, 1, 0))) {
            // Flags 18 are UPDATE_CLIENTS plus UPDATE_KNOWN_SHAPE: clients get the change but
            // neighbours are not reshaped, so door and bed halves set one at a time stay put.
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 18);
        }
        if (air) return;
        // Sets every cell first, so the shape pass below sees the final neighbours.
        for (BlockPos pos : BlockPos.betweenClosed(min, max)) {
            level.setBlock(pos, target(pos), 18);
        }
        // Fences, panes and stairs take their connections from neighbours that only exist after
        // the first pass; a state is written back only if it changes.
        for (BlockPos pos : BlockPos.betweenClosed(min, max)) {
            BlockState s = level.getBlockState(pos);
            BlockState shaped = Block.updateFromNeighbourShapes(s, level, pos);
            if (shaped != s) {
                level.setBlock(pos, shaped, 18);
            }
        }
    }

    /**
     * The player stands at x = px + 0.5 with feet at the floor's y; yaw -90 and pitch 35 give the
     * stated direction.
     */
    private static void teleport(Minecraft mc) {
        // Two rows in front of the strip at x = px, facing east and looking down.
        mc.player.connection.sendCommand("tp @s " + px + ".5 " + min.getY()
                + " " + (min.getZ() - 2) + ".5 -90 35");
    }

    /** @return true once the test is finished. */
    static boolean step(Minecraft mc) {
        // Each call is one tick; a stage that acts sets the next stage and its wait, then falls to
        // the closing return false.
        switch (stage) {
            case BUILD -> {
                if (--wait > 0) return false;
                // The strip spans (3, -60, 9) to (18, -58, 15).
                min = new BlockPos(3, -60, 9);
                max = min.offset(LENGTH - 1, 2, DEPTH - 1);
                // The blocks are set in the server's level; the client sees them only after sync,
                // hence the 40-tick wait before SAVE.
                AutoBuyE2E.onServer(mc, p -> fill(p.serverLevel(), false));
                stage = Stage.SAVE;
                wait = 40;
            }
            case SAVE -> {
                // Waits for the built blocks to reach the client, then saves the
                // schematic from the client's world.
                if (--wait > 0) return false;
                AreaSelection area = new AreaSelection();
                area.setName(NAME);
                area.addSubRegionBox(new Box(min, max, "main"), false);
                schematic = LitematicaSchematic.createFromWorld(
                        mc.level, area,
                        new LitematicaSchematic.SchematicSaveInfo(false, false),
                        "dev",
                        message -> TycoonMarket.LOGGER.info("AutoBuyE2E: litematica says {}", message));
                // Without a schematic no run can print, so the test ends here.
                if (schematic == null) {
                    TycoonMarket.LOGGER.error("AutoBuyE2E: strip schematic not created");
                    stage = Stage.DONE;
                    return true;
                }
                // Placed at min so the schematic lies exactly over the strip that each run clears.
                placement = SchematicPlacement.createFor(schematic, min, NAME, true, true);
                DataManager.getSchematicPlacementManager().addSchematicPlacement(placement, false);
                stage = Stage.CLEAR;
                wait = 20;
            }
            case CLEAR -> {
                if (--wait > 0) return false;
                // Every run starts from the same cleared strip with the same wrong blocks.
                Map<BlockPos, BlockState> wrong = wrong();
                AutoBuyE2E.onServer(mc, p -> {
                    fill(p.serverLevel(), true);
                    wrong.forEach((pos, s) -> p.serverLevel().setBlock(pos, s, 18));
                    // An empty inventory means every needed item held later has been bought during
                    // this run.
                    p.getInventory().clearContent();
                    Config.AUTOBUY_MIN_REQUEST_TICKS.set(RUNS[run][1]);
                    AutoBuy.clearRate(p);
                    AutoBuy.resetTooFast();
                    AutoBuy.sendState(p);
                });
                ClientConfig.AUTOBUY_INTERVAL_TICKS.set(RUNS[run][0]);
                Configs.PRINTING_RANGE.setDoubleValue(5.0);
                // Items the rows in reach need (wrong cells excluded); items only
                // needed beyond reach are listed with zero and their units tallied.
                needed = new TreeMap<>((a, b) -> a.toString().compareTo(b.toString()));
                for (BlockPos pos : BlockPos.betweenClosed(min, max)) {
                    // REACHED is inclusive: z offsets 0 to 3, four rows.
                    if (!wrong.containsKey(pos) && pos.getZ() - min.getZ() <= REACHED) {
                        count(target(pos), needed);
                    }
                }
                beyond = 0;
                for (BlockPos pos : BlockPos.betweenClosed(min, max)) {
                    // Rows 4 to 6; for example, a double slab there adds 2 to beyond.
                    if (pos.getZ() - min.getZ() > REACHED) {
                        Map<Item, Integer> far = new HashMap<>();
                        count(target(pos), far);
                        for (Map.Entry<Item, Integer> e : far.entrySet()) {
                            needed.putIfAbsent(e.getKey(), 0);
                            beyond += e.getValue();
                        }
                    }
                }
                // Starts three columns west of the strip, x = 0 for min x = 3.
                px = min.getX() - REACHED;
                teleport(mc);
                stage = Stage.PRINT;
                wait = 40;
                // -1 marks the run as not started while PRINT waits.
                elapsed = -1;
            }
            case PRINT -> {
                if (wait > 0) {
                    // Setup happens on the tick wait reaches zero; counting starts on the next
                    // call.
                    if (--wait == 0) {
                        LitematicaAutoBuy.resetCounters();
                        Configs.PRINT_MODE.setBooleanValue(true);
                        elapsed = 0;
                        stall = 0;
                        lastPrinted = -1;
                        peakUnits = 0;
                        peakSlots = 0;
                        halfUnits = -1;
                        TycoonMarket.LOGGER.info(
                                "AutoBuyE2E: strip run {} - {}..{}, {} blocks in reach, "
                                        + "needs {} units of {} items, interval {} ticks "
                                        + "(client {}, server minimum {}), printer interval {}",
                                run + 1, min, max, solid(Integer.MAX_VALUE, 4),
                                needed.values().stream().mapToInt(Integer::intValue).sum(),
                                needed.size(), ClientAutoBuy.interval(), RUNS[run][0], RUNS[run][1],
                                Configs.PRINTING_INTERVAL.getIntegerValue());
                    }
                    return false;
                }
                elapsed++;
                // Only the rows in reach are judged.
                int all = solid(Integer.MAX_VALUE, 4);
                int now = printed(mc, Integer.MAX_VALUE, 4);
                peakUnits = Math.max(peakUnits, held(mc));
                peakSlots = Math.max(peakSlots, slots(mc));
                // For example, with all = 60, halfUnits is taken on the first tick when 30 are
                // printed.
                if (halfUnits < 0 && now * 2 >= all) halfUnits = held(mc);
                // stall counts consecutive ticks on which the printed count did not change.
                stall = now == lastPrinted ? stall + 1 : 0;
                lastPrinted = now;
                // near is true when every reachable cell up to two columns east of the player
                // matches.
                boolean near = printed(mc, px + 2, 4) == solid(px + 2, 4);
                // end is true once the player has passed three columns beyond the strip's east
                // edge, x = 21 for max x = 18.
                boolean end = px > max.getX() + 3;
                // A run stops when everything in reach is printed, when RUN_TICKS pass, or when
                // the player is past the end and printing has stalled for STALL_TICKS.
                if (now >= all || elapsed >= RUN_TICKS
                        || (end && stall >= STALL_TICKS)) {
                    Configs.PRINT_MODE.setBooleanValue(false);
                    // Leftover needed items at the end, summed by item and ordered like needed.
                    Map<Item, Integer> left = new TreeMap<>((a, b) -> a.toString().compareTo(b.toString()));
                    for (ItemStack s : mc.player.getInventory().items) {
                        if (!s.isEmpty() && needed.containsKey(s.getItem())) {
                            left.merge(s.getItem(), s.getCount(), Integer::sum);
                        }
                    }
                    int surplus = left.values().stream().mapToInt(Integer::intValue).sum();
                    List<String> missing = new ArrayList<>();
                    // Each unprinted reachable cell is listed as block name at its i/y/k offsets.
                    for (BlockPos pos : BlockPos.betweenClosed(min, max)) {
                        if (pos.getZ() - min.getZ() <= REACHED && !target(pos).isAir()
                                && !done(mc.level.getBlockState(pos), target(pos))) {
                            missing.add(BuiltInName.of(target(pos)) + "@"
                                    + (pos.getX() - min.getX()) + "/"
                                    + (pos.getY() - min.getY()) + "/"
                                    + (pos.getZ() - min.getZ()));
                        }
                    }
                    TycoonMarket.LOGGER.info(
                            "AutoBuyE2E: strip run {} interval {} ticks (client {}, server minimum {}): "
                                    + "requests {}, dropped {}, bought {} units for {} needed in reach "
                                    + "(+{} beyond reach); printed {} of {} after {} ticks; most held "
                                    + "at once {} units in {} slots; held at half {}; surplus at the "
                                    + "end {} units {}; not printed {}",
                            run + 1, ClientAutoBuy.interval(), RUNS[run][0], RUNS[run][1],
                            LitematicaAutoBuy.sentCount(),
                            AutoBuy.tooFastCount(),
                            AutoBuy.boughtCount(),
                            needed.values().stream().mapToInt(Integer::intValue).sum(), beyond,
                            now, all, elapsed, peakUnits, peakSlots, halfUnits, surplus,
                            left, missing);
                    // Further runs go back to CLEAR, which resets the strip, the inventory and the
                    // settings.
                    if (++run < RUNS.length) {
                        stage = Stage.CLEAR;
                        wait = 20;
                        return false;
                    }
                    // The placement is removed only after the last run, since every run shares it.
                    DataManager.getSchematicPlacementManager().removeSchematicPlacement(placement, false);
                    stage = Stage.DONE;
                    return true;
                }
                // Moves one block along once the blocks near the player are
                // printed or printing stalls, at most every 10 ticks.
                if (!end && (near || stall >= STALL_TICKS) && elapsed % 10 == 0) {
                    px++;
                    // stall restarts so the next column gets a full STALL_TICKS before another
                    // forced move.
                    stall = 0;
                    teleport(mc);
                }
                return false;
            }
            case DONE -> { return true; }
        }
        return false;
    }

    /**
     * Gives the path of the block's registry id without its namespace, used in the not-printed
     * list.
     */
    private static final class BuiltInName {
        static String of(BlockState s) {
            return s.getBlock().builtInRegistryHolder().key().location().getPath();
        }
    }
}
