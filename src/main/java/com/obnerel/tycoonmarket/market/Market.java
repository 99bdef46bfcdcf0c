package com.obnerel.tycoonmarket.market;

import com.obnerel.tycoonmarket.Config;
import com.obnerel.tycoonmarket.TycoonMarket;
import com.obnerel.tycoonmarket.network.MarketNetwork;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ToDoubleFunction;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;

/**
 * The dynamic market: prices derived from {@link MarketData} (see {@link Dynamics}), plus the
 * event cycle. Everything that shows or trades prices shares these numbers.
 */
public final class Market {

    private static int tickCounter;

    /** Price figures of one catalog item, as the GUI displays them. */
    public record Snapshot(
            Item item, PriceEntry entry, double factor, double event,
            long mid, long buy, long sell,
            double change7, double impact, int soldToday, int dailyVolume) {}

    private Market() {}

    /** Clock day, from the overworld game clock. */
    public static long clockDay(MinecraftServer server) {
        // 24000 ticks make a day. floorDiv keeps negative day times on negative days. Example:
        // 50000 gives day 2.
        return Math.floorDiv(server.overworld().getDayTime(), 24000L);
    }

    /** The current market day, as {@link MarketData} derives it from the clock day. */
    public static long today(MinecraftServer server) {
        long clock = clockDay(server);
        return MarketData.get(server, clock).marketDay(clock);
    }

    public static MarketData data(MinecraftServer server) {
        return MarketData.get(server, clockDay(server));
    }

    public static PriceTable.Resolved table(MinecraftServer server) {
        return PriceTable.INSTANCE.resolve(server);
    }

    public static String id(Item item) {
        return BuiltInRegistries.ITEM.getKey(item).toString();
    }

    /** Combined event factor of an item; items without a table entry match by an empty category. */
    public static double eventFactor(MinecraftServer server, Item item) {
        MarketData data = data(server);
        // With no active events, the price-table lookup is skipped.
        if (data.events().isEmpty()) return 1.0;
        PriceEntry entry = table(server).get(item);
        return eventFactor(server, data, item, entry == null ? "" : entry.category());
    }

    /** As above with given data and category. With events disabled only forced
     * ({@link MarketData.ActiveEvent#forced}) ones count. */
    static double eventFactor(MinecraftServer server, MarketData data, Item item, String category) {
        boolean enabled = EventRules.enabled(server);
        double f = 1.0;
        for (MarketData.ActiveEvent ev : data.events()) {
            // With events disabled, only operator-forced events still affect prices.
            if (!enabled && !ev.forced()) continue;
            EventTable.EventDef def = EventTable.INSTANCE.get(ResourceLocation.tryParse(ev.id()));
            // Active events whose definition is no longer loaded contribute 1.0.
            if (def != null) f *= def.factor(item, category);
        }
        return f;
    }

    /** Server-operator price multiplier: applied to displayed prices, trades and history. */
    public static double multiplier() {
        return Config.MULTIPLIER.get();
    }

    /** Base price of the catalog entry; -1 if not tradable. */
    public static long base(MinecraftServer server, Item item) {
        PriceEntry entry = table(server).get(item);
        // Example: base 150 with multiplier 1.5 gives 225. Rounding never goes below 1 cent.
        return entry == null ? -1 : Math.max(1, Math.round(entry.base() * multiplier()));
    }

    /** Full snapshot for the GUI / price info. Null if not tradable. */
    public static Snapshot snapshot(MinecraftServer server, Item item) {
        return snapshot(server, item, null);
    }

    /** As above with given processing caps ({@link ProcessingCap}); null reads them live. */
    public static Snapshot snapshot(MinecraftServer server, Item item, ProcessingCap caps) {
        PriceEntry entry = table(server).get(item);
        if (entry == null) return null;
        Dynamics.Params p = Dynamics.Params.fromConfig();
        MarketData data = data(server);
        String id = id(item);
        double factor = data.factor(p, id);
        double event = data.events().isEmpty() ? 1.0 : eventFactor(server, data, item, entry.category());
        double mult = multiplier();
        double price = entry.base() * mult * factor * event;
        // Change over the last week: first against last of eight history points.
        double[] week = data.history(p, id, 8, factor * event, effect(server, item, entry.category()));
        // A missing or non-positive oldest point reports no change. Example: 1.0 to 1.1 gives
        // +0.10.
        double change = Double.isNaN(week[0]) || week[0] <= 0 ? 0 : week[week.length - 1] / week[0] - 1;
        // The displayed entry carries the multiplied base. The unchanged instance is kept when the
        // multiplier is 1.
        PriceEntry shown = mult == 1 ? entry : new PriceEntry(
                Math.max(1, Math.round(entry.base() * mult)), entry.category(), entry.source());
        double cap = (caps != null ? caps : ProcessingCap.of(server)).cap(item);
        // Impact is computed from the unmultiplied base, the same base quote and recordTrade use.
        // The multiplier therefore never changes how far a unit moves the price.
        return new Snapshot(item, shown, factor, event, Math.max(1, Math.round(price)),
                Dynamics.buyUnit(p, price), ProcessingCap.sellUnit(p, price, cap),
                change, Dynamics.impact(p, entry.base()), data.soldToday(id), p.dailyVolume());
    }

    /** Per-event effect for {@link MarketData#history}: same matching as {@link #eventFactor}. */
    private static ToDoubleFunction<MarketData.ActiveEvent> effect(
            MinecraftServer server, Item item, String category) {
        boolean enabled = EventRules.enabled(server);
        return ev -> {
            EventTable.EventDef def = EventTable.INSTANCE.get(ResourceLocation.tryParse(ev.id()));
            // Same rule as eventFactor: unknown events, and non-forced events while disabled,
            // count as 1.0.
            return def == null || !(enabled || ev.forced()) ? 1.0 : def.factor(item, category);
        };
    }

    /** Batch quote for the same factors: buying one by one, selling with the cap filling up.
     * -1 when the item is not tradable or the count is not positive. */
    public static long quote(MinecraftServer server, Item item, int count, boolean buy) {
        PriceEntry entry = table(server).get(item);
        if (entry == null || count <= 0) return -1;
        Dynamics.Params p = Dynamics.Params.fromConfig();
        MarketData data = data(server);
        double factor = data.factor(p, id(item));
        // The multiplier rides inside the event factor, so Dynamics prices base * factor * event *
        // multiplier while impact still uses the plain base.
        double event = eventFactor(server, item) * multiplier();
        return buy
                ? Dynamics.quoteBuy(p, entry.base(), factor, event, count)
                : ProcessingCap.quoteSell(p, entry.base(), factor, event, count,
                        ProcessingCap.of(server).cap(item), data.soldToday(id(item)));
    }

    /** Units of an item sold so far today. */
    public static int soldToday(MinecraftServer server, Item item) {
        return data(server).soldToday(id(item));
    }

    /** Base prices of the last {@code days} days (oldest first); for the history graph.
     * {@code -1} marks days without data. Empty for untradable items. */
    public static long[] history(MinecraftServer server, Item item, int days) {
        Snapshot s = snapshot(server, item);
        if (s == null) return new long[0];
        Dynamics.Params p = Dynamics.Params.fromConfig();
        double[] factors = data(server).history(p, id(item), Math.min(days, p.historyDays()),
                s.factor() * s.event(), effect(server, item, table(server).get(item).category()));
        long[] out = new long[factors.length];
        for (int i = 0; i < factors.length; i++) {
            // The snapshot's entry base already includes the multiplier. NaN days become -1.
            out[i] = Double.isNaN(factors[i]) ? -1 : Math.max(1, Math.round(s.entry().base() * factors[i]));
        }
        return out;
    }

    /** Records a completed trade and sends the row with updated prices to the watchers. */
    public static void recordTrade(MinecraftServer server, Item item, int count, boolean bought) {
        PriceEntry entry = table(server).get(item);
        if (entry == null || count <= 0) return;
        // The state change uses the same unmultiplied base as the quotes, so quoted and recorded
        // moves agree.
        data(server).trade(Dynamics.Params.fromConfig(), id(item),
                entry.base(), count, bought);
        MarketNetwork.broadcastRow(server, item);
    }

    /** Call every tick; the market advances once every 20 ticks. */
    public static void tick(MinecraftServer server) {
        // One market step every 20 ticks, i.e. once per second at normal tick rate. The counter is
        // static and shared.
        if (++tickCounter % 20 != 0) return;
        advance(server);
    }

    /**
     * Steps the market to the current market day and runs the day start (event endings and
     * new events) for each day that began. Returns whether any day began.
     */
    public static boolean advance(MinecraftServer server) {
        MarketData data = data(server);
        long today = today(server);
        // Once the stored day matches today, further ticks do nothing until the clock reaches the
        // next market day.
        if (today == data.lastDay()) return false;
        PriceTable.Resolved table = table(server);
        List<Long> began = data.advance(Dynamics.Params.fromConfig(), today, id -> {
            Item item = BuiltInRegistries.ITEM.get(ResourceLocation.tryParse(id));
            PriceEntry entry = table.get(item);
            // Ids with no table entry get an empty category, as in eventFactor(server, item).
            return eventFactor(server, data, item, entry == null ? "" : entry.category());
        });
        // The day start runs once per begun day, so a jump over several days ends and rolls events
        // for each of them.
        for (long day : began) dayBegins(server, data, day);
        MarketNetwork.refreshOpen(server);
        return !began.isEmpty();
    }

    private static void dayBegins(MinecraftServer server, MarketData data, long day) {
        boolean enabled = EventRules.enabled(server);
        // Endings are announced only for events that count. With events disabled, non-forced ones
        // end silently.
        for (MarketData.ActiveEvent ended : data.endEvents(day, false)) {
            if (!enabled && !ended.forced()) continue;
            EventTable.EventDef def = EventTable.INSTANCE.get(ResourceLocation.tryParse(ended.id()));
            if (def != null) announce(server, Component.translatable("tycoonmarket.event.ended", def.name()));
        }
        // With events disabled, no random event is rolled.
        if (!enabled) {
            data.endEvents(Long.MAX_VALUE, true);
            return;
        }
        // Rolled once per begun day, so skipped days get their chances too.
        if (data.events().size() >= Config.EVENT_MAX_ACTIVE.get()) return;
        RandomSource random = server.overworld().getRandom();
        // nextDouble is in [0, 1), so a chance of 0 never starts an event and a chance of 1 always
        // does.
        if (random.nextDouble() >= Config.EVENT_CHANCE_PER_DAY.get()) return;
        EventTable.EventDef def = pick(data, random);
        if (def == null) return;
        // The duration is uniform in [minDays, maxDays]. Example: 3 to 5 uses nextInt(3), giving
        // 3, 4 or 5.
        start(server, def, def.minDays() + random.nextInt(def.maxDays() - def.minDays() + 1), false);
    }

    private static EventTable.EventDef pick(MarketData data, RandomSource random) {
        List<EventTable.EventDef> open = new ArrayList<>();
        int total = 0;
        for (EventTable.EventDef def : EventTable.INSTANCE.all().values()) {
            if (def.weight() <= 0) continue;
            // An event already active is never rolled again while it runs.
            if (data.events().stream().anyMatch(ev -> ev.id().equals(def.id().toString()))) continue;
            open.add(def);
            total += def.weight();
        }
        if (total <= 0) return null;
        // Weighted roll. Example: weights 10 and 30 make total 40. Rolls 0 to 9 pick the first, 10
        // to 39 the second.
        int roll = random.nextInt(total);
        for (EventTable.EventDef def : open) {
            roll -= def.weight();
            if (roll < 0) return def;
        }
        return null;
    }

    /** Starts an event (random, or operator-forced). */
    public static void start(MinecraftServer server, EventTable.EventDef def, int days, boolean forced) {
        MarketData data = data(server);
        long today = today(server);
        // Removing first makes a restart replace the running instance instead of adding a second
        // one.
        data.removeEvent(def.id().toString());
        // The end day is at least one day after today.
        data.addEvent(new MarketData.ActiveEvent(def.id().toString(), today, today + Math.max(1, days), forced));
        announce(server, Component.translatable("tycoonmarket.event.started",
                def.name(), def.description(), effects(def), days));
        MarketNetwork.refreshOpen(server);
        TycoonMarket.LOGGER.info("Tycoon Market: event {} for {} days{}", def.id(), days,
                forced ? " (operator)" : "");
    }

    /** "Iron Ingot -15 %, #c:ingots +25 %" &#8213; market-display wording. */
    public static Component effects(EventTable.EventDef def) {
        MutableComponent out = Component.empty();
        boolean first = true;
        for (EventTable.Effect e : def.effects()) {
            if (!first) out.append(", ");
            first = false;
            // Example: factor 0.85 shows -15 % in red, 1.25 shows +25 %, and 1.0 shows +0 % in
            // green.
            long percent = Math.round((e.factor() - 1) * 100);
            out.append(e.label().copy()).append(" ")
                    .append(Component.literal((percent >= 0 ? "+" : "") + percent + " %")
                            .withStyle(percent >= 0 ? ChatFormatting.GREEN : ChatFormatting.RED));
        }
        return out;
    }

    private static void announce(MinecraftServer server, Component message) {
        server.getPlayerList().broadcastSystemMessage(message, false);
    }
}
