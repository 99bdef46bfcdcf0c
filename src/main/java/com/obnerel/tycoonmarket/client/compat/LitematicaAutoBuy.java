package com.obnerel.tycoonmarket.client.compat;

import com.obnerel.tycoonmarket.TycoonMarket;
import com.obnerel.tycoonmarket.client.ClientAutoBuy;
import com.obnerel.tycoonmarket.network.Payloads;
import com.obnerel.tycoonmarket.terminal.AutoBuyDemand;

import fi.dy.masa.litematica.data.DataManager;
import fi.dy.masa.litematica.world.SchematicWorldHandler;
import fi.dy.masa.litematica.world.WorldSchematic;
import fi.dy.masa.malilib.util.LayerRange;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Wires Tycoon Market into the Litematica Printer: while the client is printing (the Printer's
 * print mode or Print hotkey is on), the items it is short of for the next placements are
 * asked of the server through an auto-buy request.
 *
 * <p>If the Printer is missing or anything in the bridge fails, auto-buy for Litematica
 * switches off for the session and nothing else is affected.
 */
public final class LitematicaAutoBuy {

    /** Most entries sent in one request. */
    static final int MAX_ITEMS = 8;
    /** Print range used when the Printer reports none. */
    static final double DEFAULT_RANGE = 5.0;

    /** Request intervals planned ahead. */
    static final int LOOKS_AHEAD = 2;

    /** Positions counted per print step. */
    static final int BLOCKS_PER_STEP = 5;

    /** Client-tick counter against the shared interval setting. */
    private static int ticks;
    /** Server-bound requests sent this session. */
    private static int sent;
    /** Null until first checked; Boolean.FALSE disables the bridge. */
    private static Boolean printer;
    /**
     * Set on the first cycle that finds the Printer printing, so the "looking for missing
     * material" line is logged once per session.
     */
    private static boolean announced;

    private LitematicaAutoBuy() {}

    /** Whether the Printer mod is loaded; checked once, on first use. */
    private static boolean printerLoaded() {
        if (printer == null) {
            printer = ModList.get().isLoaded("forgematica_printer");
            TycoonMarket.LOGGER.info("Tycoon Market: auto-buy for Litematica loaded (printer {})",
                    printer ? "found" : "missing - auto-buy stays idle");
        }
        return printer;
    }

    /**
     * Runs every client tick but does work only every ClientAutoBuy.interval() ticks. The counter
     * resets before the guards below, so a cycle skipped for any reason waits a full interval
     * again.
     */
    public static void tick(Minecraft mc) {
        if (++ticks < ClientAutoBuy.interval()) {
            return;
        }
        ticks = 0;
        LocalPlayer player = mc.player;
        // The Printer reference stays inside try: a Printer without the expected config classes
        // throws a LinkageError (not an Exception), which switches the bridge off below.
        if (player == null || mc.getConnection() == null || !printerLoaded() || !ClientAutoBuy.on()
                || player.isSpectator() || player.getAbilities().instabuild || !player.isAlive()) {
            return;
        }
        try {
            if (!PrinterBridge.printing()) {
                return; // nothing is printing - auto-buy idles
            }
            List<Payloads.AutoBuyEntry> wanted = missing(player, PrinterBridge.range(),
                    PrinterBridge.interval(), PrinterBridge.replaceSources());
            if (!announced) {
                announced = true;
                TycoonMarket.LOGGER.info(
                        "Tycoon Market: auto-buy is looking for missing material while printing");
            }
            if (!wanted.isEmpty()) {
                TycoonMarket.LOGGER.info("Tycoon Market: auto-buy asks for {}", wanted);
                PacketDistributor.sendToServer(new Payloads.AutoBuyPayload(wanted));
                sent++;
            }
        } catch (LinkageError | RuntimeException e) {
            // From here on printerLoaded() returns false, so every later tick returns before
            // reaching PrinterBridge, for the rest of the session.
            printer = false;
            TycoonMarket.LOGGER.warn(
                    "Tycoon Market: auto-buy for the Litematica printer switched off: {}", e.toString());
        }
    }

    // -------------------------------------------------------------------------------------
    //  Diagnostics
    // -------------------------------------------------------------------------------------

    /** Server-bound requests sent this session. */
    static int sentCount() {
        return sent;
    }

    /** Resets the sent count and the tick counter. */
    static void resetCounters() {
        sent = 0;
        ticks = 0;
    }

    // -------------------------------------------------------------------------------------
    //  Placement targets
    // -------------------------------------------------------------------------------------

    /** The number of positions to plan for: LOOKS_AHEAD request intervals, counted in print
     * steps (at least one), times BLOCKS_PER_STEP. */
    static int budget(int lookInterval, int printingInterval) {
        // Worked example: a look interval of 10 and a printing interval of 4 give ceil(20 / 4) = 5
        // steps, so 25 positions. Intervals 3 and 10 give ceil(0.6) = 1 step, so 5 positions.
        // Values below 1 count as 1.
        int steps = (int) Math.ceil(
                (double) (LOOKS_AHEAD * Math.max(1, lookInterval)) / Math.max(1, printingInterval));
        return Math.max(1, steps) * BLOCKS_PER_STEP;
    }

    // -------------------------------------------------------------------------------------
    //  Deficit
    // -------------------------------------------------------------------------------------

    /** Net material missing for the next placements. */
    static List<Payloads.AutoBuyEntry> missing(LocalPlayer player, double printerRange,
            int printingInterval, boolean replaceSources) {
        // With no schematic world loaded there is nothing to print, so nothing is requested.
        WorldSchematic schematic = SchematicWorldHandler.getSchematicWorld();
        if (schematic == null) {
            return List.of();
        }
        Level level = player.level();
        // Game time is what ClientAutoBuy.skipped compares against.
        long now = level.getGameTime();

        // Every loaded, non-air schematic position within the print range and the rendered
        // layers, nearest first, with what it still needs.
        List<List<AutoBuyDemand.Need>> inOrder = new ArrayList<>();
        for (BlockPos pos : printerPositions(player,
                printerRange > 0 ? printerRange : DEFAULT_RANGE)) {
            // The real block state of an unloaded position is unknown, so it is not counted.
            if (!level.isLoaded(pos)) {
                continue;
            }
            BlockState target = schematic.getBlockState(pos);
            if (target.isAir()) {
                continue;
            }
            List<AutoBuyDemand.Need> needs = new ArrayList<>(
                    AutoBuyDemand.missing(target, level.getBlockState(pos), schematic, pos, replaceSources));
            // Skipped items are dropped per position. A position whose needs were all skipped does
            // not count toward the plan.
            needs.removeIf(need -> ClientAutoBuy.skipped(need.item(), now));
            if (!needs.isEmpty()) {
                inOrder.add(needs);
            }
        }
        if (inOrder.isEmpty()) {
            return List.of();
        }

        Inventory inv = player.getInventory();
        Map<Item, Integer> held = new HashMap<>();
        for (List<AutoBuyDemand.Need> needs : inOrder) {
            for (AutoBuyDemand.Need n : needs) {
                // Each distinct item is counted only once, and only in the main inventory list.
                held.computeIfAbsent(n.item(), item -> carried(inv, item));
            }
        }

        // plan gets the needs nearest first, what is carried, and how many positions to cover.
        Map<Item, Integer> want = AutoBuyDemand.plan(inOrder, held,
                budget(ClientAutoBuy.interval(), printingInterval));

        List<Payloads.AutoBuyEntry> out = new ArrayList<>();
        for (Map.Entry<Item, Integer> e : want.entrySet()) {
            // Only items whose planned total exceeds what is carried are sent. The entry carries
            // the planned total, not the difference: planned 10 and carried 4 sends 10.
            if (e.getValue() > held.getOrDefault(e.getKey(), 0)) {
                out.add(new Payloads.AutoBuyEntry(e.getKey(), e.getValue()));
            }
        }
        // Largest shortfall first.
        out.sort(Comparator.comparingInt(entry -> held.getOrDefault(entry.item(), 0) - entry.count()));
        // The cut keeps the MAX_ITEMS largest shortfalls, copied out of the working list.
        return out.size() > MAX_ITEMS ? List.copyOf(out.subList(0, MAX_ITEMS)) : out;
    }

    /**
     * Positions within {@code range} of the eyes and inside the rendered layer range, ordered
     * by distance to the feet.
     */
    static List<BlockPos> printerPositions(LocalPlayer player, double range) {
        // Rounding up makes the scanned cube enclose the range sphere. A range of 4.5 gives reach
        // 5, an 11 x 11 x 11 cube.
        int reach = (int) Math.ceil(range);
        double reachSq = range * range;
        LayerRange layers = DataManager.getRenderLayerRange();
        Vec3 eyes = player.getEyePosition();
        Vec3 feet = player.position();
        BlockPos center = player.blockPosition();
        List<BlockPos> out = new ArrayList<>();
        for (int dy = -reach; dy <= reach; dy++) {
            for (int dx = -reach; dx <= reach; dx++) {
                for (int dz = -reach; dz <= reach; dz++) {
                    BlockPos pos = center.offset(dx, dy, dz);
                    Vec3 c = Vec3.atCenterOf(pos);
                    // A null layer range means no layer filtering.
                    if (layers != null && !layers.isPositionWithinRange(pos)) {
                        continue;
                    }
                    // Reach is measured from the eyes to the block centre, while the ordering
                    // below uses the feet.
                    if (eyes.distanceToSqr(c) > reachSq) {
                        continue;
                    }
                    // Skip the blocks the player itself occupies (within a block of feet or eyes).
                    if (feet.distanceToSqr(c) <= 1 || eyes.distanceToSqr(c) <= 1) {
                        continue;
                    }
                    out.add(pos);
                }
            }
        }
        // List.sort is stable, so equally distant positions keep the dy, dx, dz scan order.
        out.sort(Comparator.comparingDouble(p -> feet.distanceToSqr(Vec3.atCenterOf(p))));
        return out;
    }

    /**
     * Sums the stack counts of the item over the main inventory only. Armour and offhand slots are
     * not counted.
     */
    private static int carried(Inventory inv, Item item) {
        int n = 0;
        for (ItemStack stack : inv.items) {
            if (stack.is(item)) {
                n += stack.getCount();
            }
        }
        return n;
    }
}
