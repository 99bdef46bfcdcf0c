package com.obnerel.tycoonmarket.network;

import com.obnerel.tycoonmarket.market.Market;
import com.obnerel.tycoonmarket.market.ProcessingCap;
import com.obnerel.tycoonmarket.terminal.TerminalFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;

/**
 * Sends the tradable price table to every player: a full snapshot at join, then
 * periodically the entries that changed.
 */
public final class PriceSync {
    private PriceSync() {}

    /** Delta scan interval, in ticks. */
    static final int INTERVAL = 200;

    /** Entries per packet. */
    static final int PER_PACKET = 3000;

    /**
     * This is the last table broadcast and the baseline for deltas. It is null until the first
     * sendAll, and while it is null tick sends no deltas.
     */
    private static Map<Item, Long> sent;
    private static ProcessingCap seen;
    private static int ticks;

    /**
     * After reset, tick sends nothing until a join snapshot sets a new baseline.
     */
    public static void reset() {
        sent = null;
        seen = null;
        ticks = 0;
    }

    /** The reference prices: the Market's quote for one of each tradable item the
     * terminal filter allows, omitting non-positive quotes. */
    public static Map<Item, Long> current(MinecraftServer server) {
        Map<Item, Long> out = new HashMap<>();
        TerminalFilter filter = TerminalFilter.current();
        for (Item item : Market.table(server).tradable()) {
            // Skip items the terminal filter hides.
            if (!filter.allows(item)) continue;
            // This is the quote for a single item. A quote of 0 or less leaves the item out of the
            // table.
            long cents = Market.quote(server, item, 1, false);
            if (cents > 0L) out.put(item, cents);
        }
        return out;
    }

    public static void tick(MinecraftServer server) {
        // The counter advances on every call, so a scan runs on every 200th call, e.g. at the
        // 200th and the 400th.
        if (++ticks % INTERVAL != 0) return;
        ProcessingCap now = ProcessingCap.of(server);
        // This is a reference comparison: a new ProcessingCap instance counts as a change even if
        // it holds equal values.
        if (now == seen) return; // nothing moved processing
        seen = now;
        Map<Item, Long> fresh = current(server);
        // When sent is still null, diff returns empty, and fresh still becomes the baseline below.
        List<Payloads.PriceEntryInfo> changes = diff(sent, fresh);
        // The baseline is replaced even when nothing changed, so the next scan compares against
        // this table.
        sent = fresh;
        if (changes.isEmpty()) return;
        // Every online player gets the same delta, computed once.
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            send(player, false, changes);
        }
    }

    /** The entries that differ between two maps — a changed value, or an item that
     * vanished (sent with 0 cents). Empty when there is no previous map. */
    public static List<Payloads.PriceEntryInfo> diff(Map<Item, Long> old, Map<Item, Long> fresh) {
        List<Payloads.PriceEntryInfo> changes = new ArrayList<>();
        if (old == null) {
            return changes; // the join snapshot already holds everything
        }
        for (Map.Entry<Item, Long> e : fresh.entrySet()) {
            // If old has no entry for the key, get returns null and equals fails, so a newly
            // tradable item is sent as a change.
            if (!e.getValue().equals(old.get(e.getKey()))) {
                changes.add(new Payloads.PriceEntryInfo(e.getKey(), e.getValue()));
            }
        }
        for (Item item : old.keySet()) {
            if (!fresh.containsKey(item)) {
                changes.add(new Payloads.PriceEntryInfo(item, 0L)); // removed → clear
            }
        }
        return changes;
    }

    /** The whole table as wire entries. */
    public static List<Payloads.PriceEntryInfo> all(Map<Item, Long> prices) {
        List<Payloads.PriceEntryInfo> all = new ArrayList<>(prices.size());
        prices.forEach((item, cents) -> all.add(new Payloads.PriceEntryInfo(item, cents)));
        return all;
    }

    /** Full snapshot for a joining player (and the delta baseline). */
    public static void sendAll(ServerPlayer player) {
        MinecraftServer server = player.server;
        Map<Item, Long> fresh = current(server);
        // Only the first snapshot sets the baseline. Later joins leave sent alone, so deltas stay
        // relative to what was last broadcast to everyone.
        if (sent == null) {
            sent = fresh;
            seen = ProcessingCap.of(server);
        }
        send(player, true, all(fresh));
    }

    /** Splits the entries into packets of at most {@link #PER_PACKET}, carrying
     * {@code full} on the first chunk only. */
    private static void send(ServerPlayer player, boolean full, List<Payloads.PriceEntryInfo> entries) {
        // One packet is enough here, so the list is sent as is, without copying.
        if (entries.size() <= PER_PACKET) {
            MarketNetwork.send(player, new Payloads.PricesPayload(full, entries));
            return;
        }
        // For example, 7000 entries go out as chunks of 3000, 3000 and 1000, and only the first
        // carries full=true.
        for (int from = 0; from < entries.size(); from += PER_PACKET) {
            MarketNetwork.send(player, new Payloads.PricesPayload(
                    full && from == 0,
                    List.copyOf(entries.subList(from, Math.min(entries.size(), from + PER_PACKET)))));
        }
    }
}
