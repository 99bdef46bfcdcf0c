package com.obnerel.tycoonmarket.terminal;

import com.obnerel.money.api.MoneyAPI;
import com.obnerel.tycoonmarket.ClientConfig;
import com.obnerel.tycoonmarket.Config;
import com.obnerel.tycoonmarket.TycoonMarket;
import com.obnerel.tycoonmarket.compat.SkillLocks;
import com.obnerel.tycoonmarket.market.Market;
import com.obnerel.tycoonmarket.network.MarketNetwork;
import com.obnerel.tycoonmarket.network.Payloads;
import com.obnerel.tycoonmarket.registry.ModBlocks;
import com.obnerel.tycoonmarket.registry.ModPoi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;

/**
 * The server side of auto-buy: the player's switch, daily limit and interval, and the requests a
 * printing client sends.
 *
 * <p>The settings live in the player's persisted data under {@code tycoonmarket:autobuy}
 * ({@code On}, {@code Limit}, {@code Interval}, and what was spent on which market day), so they
 * survive a rejoin and a restart. The time of the last served request and the counters for the
 * end-to-end runs are kept in memory only.
 *
 * <p>A request buys like the terminal does ({@link TerminalTrade#purchase}): same filter, skill
 * locks, account first and clean cash second; on top come the daily limit, a unit price cap and
 * the rule that bought goods must fit into the inventory.
 */
public final class AutoBuy {
    /// What came of one request: whether anything was bought, what the player was told (or
    /// {@code null}), the cents paid, the units bought and the items refused outright.
    public record Result(boolean ok, Component message, long cents, int count, List<Item> refused) {
        /**
         * A failure pays nothing, buys nothing and refuses no item.
         */
        static Result fail(Component message) {
            return new Result(false, message, 0, 0, List.of());
        }
    }

    private static final String TAG = TycoonMarket.MODID + ":autobuy";
    /// How far around the player the block scan looks for a terminal whose POI is missing, at most.
    private static final int SCAN_RADIUS = 8;

    /// Server tick of each player's last served request.
    private static final Map<UUID, Integer> LAST = new HashMap<>();
    /// Requests dropped for coming too early, and units bought, since the last reset.
    private static int tooFast;
    private static int bought;

    private AutoBuy() {}

    // ---------------------------------------------------------------- Settings

    private static CompoundTag stored(ServerPlayer player) {
        // getCompound returns a new, unattached tag when the key is missing, so changes to it last
        // only if passed to store().
        return player.getPersistentData().getCompound(Player.PERSISTED_NBT_TAG).getCompound(TAG);
    }

    /**
     * Both levels are put back, because on a player's first write either compound may be a new tag
     * not yet attached.
     */
    private static void store(ServerPlayer player, CompoundTag tag) {
        CompoundTag persisted = player.getPersistentData().getCompound(Player.PERSISTED_NBT_TAG);
        persisted.put(TAG, tag);
        player.getPersistentData().put(Player.PERSISTED_NBT_TAG, persisted);
    }

    /// Whether the player switched auto-buy on; off for a new player.
    public static boolean isOn(ServerPlayer player) {
        return stored(player).getBoolean("On");
    }

    public static void setOn(ServerPlayer player, boolean on) {
        CompoundTag tag = stored(player);
        tag.putBoolean("On", on);
        store(player, tag);
        sendState(player);
    }

    /// The highest daily limit a player may set, in cents.
    public static long maxLimit() {
        // Config dollars to cents, e.g. 250.5 gives 25050.
        return Math.round(Config.AUTOBUY_DAILY_LIMIT_MAX.get() * 100);
    }

    /// The player's daily limit in cents: their own, or the server's default until they set one.
    public static long limit(ServerPlayer player) {
        CompoundTag tag = stored(player);
        long cents = tag.contains("Limit")
                ? tag.getLong("Limit") : Math.round(Config.AUTOBUY_DAILY_LIMIT_DEFAULT.get() * 100);
        // A limit stored earlier is capped again here, so lowering the server maximum also lowers
        // limits already set.
        return Math.min(cents, maxLimit());
    }

    /// Sets the daily limit, capped at {@link #maxLimit()}; returns what was set.
    public static long setLimit(ServerPlayer player, long cents) {
        // Negative input becomes 0, and a limit of 0 refuses every purchase with limit_reached.
        long set = Math.max(0, Math.min(cents, maxLimit()));
        CompoundTag tag = stored(player);
        tag.putLong("Limit", set);
        store(player, tag);
        return set;
    }

    /// The player's own request interval in ticks, 0 when they set none.
    public static int interval(ServerPlayer player) {
        return stored(player).getInt("Interval");
    }

    /// Sets the player's own interval, clamped to the client's bounds; returns what was set.
    public static int setInterval(ServerPlayer player, int ticks) {
        // A stored interval is never 0; only clearInterval gets interval() back to 0.
        int set = Math.max(ClientConfig.INTERVAL_MIN, Math.min(ClientConfig.INTERVAL_MAX, ticks));
        CompoundTag tag = stored(player);
        tag.putInt("Interval", set);
        store(player, tag);
        sendState(player);
        return set;
    }

    public static void clearInterval(ServerPlayer player) {
        CompoundTag tag = stored(player);
        tag.remove("Interval");
        store(player, tag);
        sendState(player);
    }

    /// Seconds as ticks, rounded and held within the client's interval bounds.
    public static int secondsToTicks(double seconds) {
        // E.g. 1.5 s gives 30 ticks, before the clamp.
        long ticks = Math.round(seconds * 20);
        return (int) Math.max(ClientConfig.INTERVAL_MIN, Math.min(ClientConfig.INTERVAL_MAX, ticks));
    }

    /// The least number of ticks between two served requests of one player.
    public static int minRequestTicks() {
        return Config.AUTOBUY_MIN_REQUEST_TICKS.get();
    }

    /// The interval a client uses: the player's own if set, else the client's, never below the
    /// server minimum.
    public static int effectiveInterval(int own, int client, int minimum) {
        // E.g. own 0, client 40, minimum 60 gives 60; own 100 gives 100.
        return Math.max(own > 0 ? own : client, minimum);
    }

    /// The unit price auto-buy pays at most, in cents; 0 means no cap.
    public static long maxUnit() {
        double dollars = Config.AUTOBUY_MAX_UNIT_PRICE.get();
        // The cap follows the market multiplier, e.g. $2.00 at 1.5 gives 300 cents; the floor of 1
        // keeps a tiny cap from rounding to 0, which would mean no cap.
        return dollars <= 0 ? 0 : Math.max(1, Math.round(dollars * 100 * Market.multiplier()));
    }

    /// What the player spent on auto-buy on the current market day, in cents.
    public static long spentToday(ServerPlayer player) {
        CompoundTag tag = stored(player);
        // Spending stored under an earlier day counts as 0, so the daily total restarts without a
        // separate reset.
        return tag.contains("Day") && tag.getLong("Day") == Market.today(player.server) ? tag.getLong("Spent") : 0;
    }

    private static void spend(ServerPlayer player, long cents) {
        // Read before Day is overwritten, so yesterday's total is dropped rather than added to.
        long spent = spentToday(player) + cents;
        CompoundTag tag = stored(player);
        tag.putLong("Day", Market.today(player.server));
        tag.putLong("Spent", spent);
        store(player, tag);
    }

    /// The state the client's auto-buy runs on.
    public static Payloads.AutoBuyStatePayload state(ServerPlayer player) {
        // The client sees auto-buy off whenever the server disables it, whatever the player's own
        // switch says.
        return new Payloads.AutoBuyStatePayload(
                Config.AUTOBUY_ENABLED.get() && isOn(player), interval(player), minRequestTicks());
    }

    public static void sendState(ServerPlayer player) {
        MarketNetwork.send(player, state(player));
    }

    // ----------------------------------------------------------- In-memory state

    /// Lets the player's next request through at once.
    public static void clearRate(ServerPlayer player) {
        LAST.remove(player.getUUID());
    }

    /// Starts the counts of dropped requests and bought units afresh.
    public static void resetTooFast() {
        // The per-player request times in LAST are kept.
        tooFast = 0;
        bought = 0;
    }

    public static int tooFastCount() {
        return tooFast;
    }

    public static int boughtCount() {
        return bought;
    }

    public static void forget(UUID player) {
        LAST.remove(player);
    }

    public static void forgetAll() {
        LAST.clear();
        resetTooFast();
    }

    // ---------------------------------------------------------------- Requests

    /// Whether a Market Terminal stands within {@code autobuy.terminalRange} of the player, in the
    /// player's level; always true at range 0. Terminals are found by their POI; a terminal close
    /// to the player whose POI went missing is found by its block and registered again.
    public static boolean terminalNear(ServerPlayer player) {
        int range = Config.AUTOBUY_TERMINAL_RANGE.get();
        // A range of 0 or less drops the terminal requirement.
        if (range <= 0) {
            return true;
        }
        ServerLevel level = player.serverLevel();
        BlockPos at = player.blockPosition();
        PoiManager pois = level.getPoiManager();
        if (pois.findClosest(type -> type.is(ModPoi.MARKET_TERMINAL_KEY), at, range, PoiManager.Occupancy.ANY)
                .isPresent()) {
            return true;
        }
        // The block scan is capped at SCAN_RADIUS, at most 17 × 17 × 17 = 4913 blocks; beyond that
        // only the POI lookup finds terminals.
        int r = Math.min(range, SCAN_RADIUS);
        Block terminal = ModBlocks.MARKET_TERMINAL.get();
        for (BlockPos pos : BlockPos.betweenClosed(at.offset(-r, -r, -r), at.offset(r, r, r))) {
            // The cast keeps range * range from overflowing int; the distance check trims the cube
            // to the configured sphere.
            if (pos.distSqr(at) <= (double) range * range && level.getBlockState(pos).is(terminal)) {
                // betweenClosed reuses one mutable position, so it is copied before it is stored.
                pois.add(pos.immutable(), ModPoi.MARKET_TERMINAL);
                return true;
            }
        }
        return false;
    }

    /// Units of the item in the player's main inventory and offhand.
    private static int carried(ServerPlayer player, Item item) {
        int n = 0;
        // Main inventory only; armour slots are not counted, the offhand is added below.
        for (ItemStack stack : player.getInventory().items) {
            if (stack.is(item)) {
                n += stack.getCount();
            }
        }
        ItemStack off = player.getOffhandItem();
        if (off.is(item)) {
            n += off.getCount();
        }
        return n;
    }

    /// Serves one request of a printing client. Each entry is how many of an item the player wants
    /// to hold; what is missing is bought, one stack at most per item and at most
    /// {@code autobuy.maxPerRequest} items, within the rest of today's limit and the unit price cap.
    public static Result handle(ServerPlayer player, List<Payloads.AutoBuyEntry> entries) {
        if (!Config.AUTOBUY_ENABLED.get() || !isOn(player)) {
            // The client thinks otherwise: tell it, so it stops asking
            sendState(player);
            return told(player, Result.fail(Component.translatable(Config.AUTOBUY_ENABLED.get()
                    ? "tycoonmarket.autobuy.result.off" : "tycoonmarket.autobuy.disabled")));
        }
        MinecraftServer server = player.server;
        int now = server.getTickCount();
        Integer last = LAST.get(player.getUUID());
        // Compared as a tick difference, so only requests served earlier count, not dropped ones.
        if (last != null && now - last < minRequestTicks()) {
            // Dropped silently: the client was told the minimum and should not ask this fast
            tooFast++;
            return Result.fail(Component.translatable("tycoonmarket.autobuy.result.too_fast"));
        }
        // Stamped before the terminal check, so a request refused for a missing terminal still
        // counts against the rate.
        LAST.put(player.getUUID(), now);
        if (!terminalNear(player)) {
            return told(player, Result.fail(Component.translatable(
                    "tycoonmarket.autobuy.result.no_terminal", Config.AUTOBUY_TERMINAL_RANGE.get())));
        }

        // One entry per item: the largest count wins
        Map<Item, Integer> wanted = new LinkedHashMap<>();
        for (Payloads.AutoBuyEntry entry : entries) {
            // Air and non-positive counts are dropped; a repeated item keeps its largest count,
            // not the sum.
            if (entry.item() != Items.AIR && entry.count() > 0) {
                wanted.merge(entry.item(), entry.count(), Math::max);
            }
        }

        long limit = limit(player);
        long cap = maxUnit();
        // Only items with something missing use one of these; refused or already-held items do
        // not.
        int items = Config.AUTOBUY_MAX_PER_REQUEST.get();
        List<Item> refused = new ArrayList<>();
        Component failure = null;
        long cents = 0;
        int count = 0;
        for (Map.Entry<Item, Integer> want : wanted.entrySet()) {
            Item item = want.getKey();
            ItemStack probe = new ItemStack(item);
            Component name = probe.getHoverName();
            boolean traded = TerminalTrade.buyable(server, item);
            if (!traded || SkillLocks.locked(player, item)) {
                refused.add(item);
                // Only the last failure is kept for the message.
                failure = Component.translatable(traded ? "tycoonmarket.terminal.result.locked_plain"
                        : "tycoonmarket.terminal.result.not_traded", name);
                continue;
            }
            int missing = AutoBuyDemand.toBuy(want.getValue(), carried(player, item), probe.getMaxStackSize());
            if (missing <= 0 || items <= 0) {
                continue;
            }
            // Taken before the budget check, so an item stopped by the limit still uses up its
            // turn.
            items--;
            // Read again per item because spend() below raised today's total.
            long budget = limit - spentToday(player);
            if (budget <= 0) {
                failure = Component.translatable("tycoonmarket.autobuy.result.limit_reached", MoneyAPI.format(limit));
                continue;
            }
            TerminalTrade.Result r = TerminalTrade.purchase(
                    player, item, missing, cap > 0 ? cap : Long.MAX_VALUE, budget, true, name);
            if (r.ok()) {
                // Only what was actually paid counts toward the limit.
                spend(player, r.cents());
                cents += r.cents();
                count += r.count();
            } else {
                failure = r.message();
            }
        }
        bought += count;

        if (!refused.isEmpty()) {
            // The payload takes at most MAX_ENTRIES items; the returned Result keeps the full
            // list.
            MarketNetwork.send(player, new Payloads.AutoBuyRefusedPayload(
                    List.copyOf(refused.subList(0, Math.min(refused.size(), Payloads.AutoBuyPayload.MAX_ENTRIES)))));
        }
        // Any purchase wins over earlier failures, whose messages are not shown.
        if (count > 0) {
            return told(player, new Result(true, Component.translatable("tycoonmarket.autobuy.bought",
                    count, MoneyAPI.format(cents), MoneyAPI.format(spentToday(player)), MoneyAPI.format(limit)),
                    cents, count, List.copyOf(refused)));
        }
        // Nothing needed buying: nothing to tell
        return told(player, new Result(false, failure, 0, 0, List.copyOf(refused)));
    }

    /// Shows the result's message above the hotbar, when there is one.
    private static Result told(ServerPlayer player, Result result) {
        // A null message shows nothing, as when nothing was missing.
        if (result.message() != null) {
            player.displayClientMessage(result.message(), true);
        }
        return result;
    }
}
