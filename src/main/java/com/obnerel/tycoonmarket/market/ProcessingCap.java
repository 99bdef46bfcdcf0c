package com.obnerel.tycoonmarket.market;

import com.obnerel.tycoonmarket.terminal.TerminalFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.Item;

/**
 * Per-item ceiling on sell prices, derived from the cheapest cost of making
 * the item through vanilla processing recipes out of tradable inputs at
 * their current buy prices.
 */
public final class ProcessingCap {
    /**
     * Infinity marks both a slot with no cost yet and an item with no cap; the equality checks
     * against it hold because infinity equals itself.
     */
    private static final double NONE = Double.POSITIVE_INFINITY;
    /**
     * Indexed recipe graph: the kept recipes and, per input item, the
     * flattened (recipe, slot) pairs that item can fill.
     */
    public static final class Recipes {
        final List<PriceDerivation.Rec> recs;
        /**
         * Each array holds pairs: even entries are indexes into recs, odd entries are slot indexes
         * within that recipe.
         */
        final Map<Item, int[]> usedBy;

        Recipes(List<PriceDerivation.Rec> recs, Map<Item, int[]> usedBy) {
            this.recs = recs;
            this.usedBy = usedBy;
        }

        public int size() { return recs.size(); }
    }

    /**
     * Only the most recent cap is kept, so any change in its inputs replaces it.
     */
    private static ProcessingCap last;

    /** Identity fields of the resolved table the cap was built for. */
    private final Object table;
    private final MarketData data;
    private final long version;
    private final double multiplier;
    private final TerminalFilter filter;
    private final boolean eventsOn;
    private final Map<Item, Double> caps;

    private ProcessingCap(Object table, MarketData data, long version,
                          double multiplier, TerminalFilter filter, boolean eventsOn,
                          Map<Item, Double> caps) {
        this.table = table;
        this.data = data;
        this.version = version;
        this.multiplier = multiplier;
        this.filter = filter;
        this.eventsOn = eventsOn;
        this.caps = caps;
    }

    /**
     * Memoized cap for the server's current state. It is rebuilt whenever
     * the resolved table, the market data or its version, the multiplier,
     * the terminal filter or the events switch changes.
     */
    public static ProcessingCap of(MinecraftServer server) {
        var table = Market.table(server);
        var data = Market.data(server);
        var multiplier = Market.multiplier();
        var filter = TerminalFilter.current();
        var eventsOn = EventRules.enabled(server);
        var c = last;
        // Table, data and filter are compared by identity; version catches in-place changes to the
        // same data object.
        if (c != null && c.table == table && c.data == data
                && c.version == data.version() && c.multiplier == multiplier
                && c.filter == filter && c.eventsOn == eventsOn) return c;
        c = new ProcessingCap(table, data, data.version(), multiplier, filter, eventsOn,
                run(server, table, data, Dynamics.Params.fromConfig(), multiplier, filter));
        last = c;
        return c;
    }

    /**
     * Ceiling on one item's sell price; infinite when no recipe bounds it.
     */
    public double cap(Item item) { return caps.getOrDefault(item, NONE); }

    /**
     * Whether a recipe type belongs to vanilla (the minecraft namespace).
     */
    public static boolean vanillaProcessing(String type) {
        return type != null && type.startsWith("minecraft:");
    }

    /**
     * Keeps the real vanilla processing recipes that produce at least one
     * priced item and whose every slot has a positive count and at least one
     * item option, and indexes which recipe slots each input item can fill.
     */
    public static Recipes index(List<PriceDerivation.Rec> recipes,
                                Collection<Item> priced) {
        var wanted = new HashSet<>(priced);
        var kept = new ArrayList<PriceDerivation.Rec>();
        final var pairs = new HashMap<Item, List<int[]>>();
        for (var rec : recipes) {
            // A recipe is kept only if every slot can take at least one item, since a slot that
            // can never be filled would keep the recipe from ever completing.
            boolean keep = rec.real() && vanillaProcessing(rec.type())
                    && !rec.slots().isEmpty()
                    && !rec.outs().stream().noneMatch(o -> o.key() instanceof Item i
                            && o.count() > 0 && wanted.contains(i))
                    && rec.slots().stream().allMatch(s -> s.count() > 0
                            && s.options().stream().anyMatch(x -> x instanceof Item));
            if (!keep) continue;
            // Taken before the add, so r is this recipe's index in kept and in usedBy.
            int r = kept.size();
            kept.add(rec);
            // An item listed in several slots, or twice in one slot, gets several pairs; the
            // solver skips pairs whose slot is already filled.
            for (int s = 0; s < rec.slots().size(); s++)
                for (var o : rec.slots().get(s).options())
                    if (o instanceof Item it) pairs.computeIfAbsent(it, k -> new ArrayList<>())
                            .add(new int[]{r, s});
        }
        // Twice the entry count keeps the map under the default 0.75 load factor, so it never
        // rehashes.
        Map<Item, int[]> usedBy = new HashMap<>(pairs.size() * 2);
        pairs.forEach((it, l) -> {
            // Example: pairs [3,0] and [7,2] flatten to {3, 0, 7, 2}.
            int[] flat = new int[l.size() * 2];
            for (int i = 0; i < l.size(); i++) {
                flat[2 * i] = l.get(i)[0];
                flat[2 * i + 1] = l.get(i)[1];
            }
            usedBy.put(it, flat);
        });
        return new Recipes(List.copyOf(kept), usedBy);
    }

    // Queue entry: an item reached at a unit cost.
    private record Open(double cost, Item item) {}

    /**
     * Lowest-cost Dijkstra over slot-cost aggregation: tradable items start
     * at their current buy price; once every slot of a recipe has a cost,
     * its outputs are capped at the per-unit input cost and queued.
     */
    private static Map<Item, Double> run(MinecraftServer server,
                                              PriceTable.Resolved table, MarketData data,
                                              Dynamics.Params p, double multiplier,
                                              TerminalFilter filter) {
        var recipes = table.recipes();
        // Min-heap on cost: the first time an item is polled settles it, and later entries for it
        // are dropped.
        var settle = new PriorityQueue<Open>((a, b) -> Double.compare(a.cost, b.cost));
        // Seed costs include the market factor and any event factor.
        boolean eventsOn = !data.events().isEmpty();
        for (var item : table.tradable()) {
            // Filtered items get no seed price and can only gain a cost as a recipe output.
            if (!filter.allows(item)) continue;
            var e = table.get(item);
            double f = data.factor(p, Market.id(item));
            double ev = eventsOn ? Market.eventFactor(server, data, item, e.category()) : 1;
            settle.add(new Open(Dynamics.buyUnit(p, e.base() * multiplier * f * ev), item));
        }

        int n = recipes.recs.size();
        // Counts unfilled slots per recipe; the recipe fires when this reaches zero.
        int[] remaining = new int[n];
        double[][] slotCost = new double[n][];
        for (int r = 0; r < n; r++) {
            int s = recipes.recs.get(r).slots().size();
            remaining[r] = s;
            slotCost[r] = new double[s];
            Arrays.fill(slotCost[r], NONE);
        }
        Set<Item> settled = new HashSet<>();
        var caps = new HashMap<Item, Double>();

        while (!settle.isEmpty()) {
            var o = settle.poll();
            if (!settled.add(o.item)) continue;

            var us = recipes.usedBy.get(o.item);
            if (us == null) continue;
            for (int u = 0; u < us.length; u += 2) {
                int r = us[u], sIdx = us[u + 1];
                // A slot takes the cost of the first of its options to settle and ignores the
                // rest, so remaining is decremented once per slot.
                if (slotCost[r][sIdx] != NONE) continue;

                slotCost[r][sIdx] = o.cost;
                if (--remaining[r] > 0) continue;

                var rec = recipes.recs.get(r);
                // Example: slots 2 × 3.0 and 1 × 4.0 give inCost 10.0; an output of count 2 then
                // gets unit 5.0.
                double inCost = 0;
                for (int s = 0; s < slotCost[r].length; s++)
                    inCost += rec.slots().get(s).count() * slotCost[r][s];

                // Each output is capped at the recipe's input cost per unit produced.
                for (var out : rec.outs()) {
                    if (!(out.key() instanceof Item it) || out.count() <= 0) continue;
                    double unit = inCost / out.count();
                    // With several recipes for the same item, the lowest per-unit cost wins.
                    caps.merge(it, unit, Math::min);

                    // An output that is already settled still has its cap lowered but keeps its
                    // settled cost for later recipes.
                    if (!settled.contains(it)) settle.add(new Open(unit, it));
                }
            }
        }
        // Items that no recipe produced are absent, so cap() reports infinity for them.
        return caps;
    }

    /**
     * Sell price of one unit, limited to the cap (rounded down) when one
     * applies.
     */
    public static long sellUnit(Dynamics.Params p, double price, double cap) {
        long u = Dynamics.sellUnit(p, price);
        // The 1e-9 absorbs floating error, so 4.9999999999 floors to 4.9999999999 + 1e-9 → 5.
        // Example: cap 12.7 limits a unit price of 15 to 12; the result is never below 0.
        return cap == NONE ? u : Math.max(0, Math.min(u, (long) Math.floor(cap + 1e-9)));
    }

    /**
     * Total payout for selling count units one by one, with the factor
     * falling after each unit.
     */
    public static long quoteSell(Dynamics.Params p, long base, double factor,
                                 double event, int count, double cap) {
        // Counting starts from zero units already sold.
        return quoteSell(p, base, factor, event, count, cap, 0);
    }

    /**
     * Same as {@link #quoteSell(Dynamics.Params, long, double,
     * double, int, double)}, counting from {@code sold} units already sold
     * for the sell floor.
     */
    public static long quoteSell(Dynamics.Params p, long base, double factor,
                                 double event, int count, double cap, int sold) {
        // Impact depends only on base, so it is computed once for the whole quote.
        double impact = Dynamics.impact(p, base);
        long total = 0;
        double f = factor;
        for (int i = 0; i < count; i++) {
            // Each unit is priced at the factor before its own fall; the first unit uses the given
            // factor.
            total += sellUnit(p, base * f * event, cap);
            // The floor uses the running count, so the tenth unit of a quote starting at sold 5
            // uses sellFloor(14).
            f = Dynamics.fall(p, f, impact, p.sellFloor(sold + i));
        }
        return total;
    }
}
