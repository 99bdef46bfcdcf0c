package com.obnerel.tycoonmarket.market;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.ToDoubleFunction;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Persistent price state: the live factor and end-of-day close history per item.
 * Long-silent items back at their default factor are pruned and carry no state.
 */
public final class MarketData extends SavedData {
    public static final String FILE = "tycoonmarket_market";
    static final int VERSION = 1;
    private static final double STORE_SCALE = 10000; // history stored as int, /10000

    /**
     * A clock reading that jumps further than this past the last day seen is presumed
     * wrong: the market day advances at most this much, then waits for the clock.
     */
    public static final long MAX_CLOCK_JUMP_DAYS = 30;

    /** Upper bound of the closed-event store. */
    static final int MAX_PAST_EVENTS = 256;

    /**
     * Per-item state. factor is live, closes end at historyEnd, and sold counts only for soldDay.
     */
    public static final class Entry {
        double factor;                 // multiplier on base price, above 0
        long lastTrade;
        int[] closes = new int[0];     // daily close samples (×10000)
        long historyEnd;               // day number of closes[last]
        int sold;                      // demand sold today
        long soldDay = Long.MIN_VALUE;

        Entry(double factor, long lastTrade) {
            this.factor = factor;
            this.lastTrade = lastTrade;
        }

        /** Current factor. */
        public double factor() {
            return factor;
        }

        /** Day of the last transaction, or {@code Long.MIN_VALUE} if untraded. */
        public long lastTrade() {
            return lastTrade;
        }

        /** Demand sold on {@code day}. */
        public int soldOn(long day) {
            return soldDay == day ? sold : 0;
        }

        double close(long day) {
            // Closes are indexed back from historyEnd. With 5 closes and historyEnd 100, day 98
            // maps to index 2. Days outside the stored window give NaN.
            long index = closes.length - 1 - (historyEnd - day);
            return index >= 0 && index < closes.length ? closes[(int) index] / STORE_SCALE : Double.NaN;
        }

        /** Store the close of {@code day}, bridging skipped (idle) days. */
        void record(long day, double value, int keep) {
            // The value is capped so the scaled int cannot overflow; 1.23456 stores as 12346.
            int v = (int) Math.round(Math.min(Integer.MAX_VALUE / STORE_SCALE, value) * STORE_SCALE);
            if (closes.length == 0) {
                closes = new int[] {v};
            } else if (day <= historyEnd) {
                // Re-recording a day already covered drops every later close and replaces that
                // day's close. With 5 closes ending on day 100, recording day 98 keeps 2 and
                // writes a third. A day older than the stored window leaves a single close.
                int keepCount = (int) Math.max(0, closes.length - (historyEnd - day) - 1);
                closes = Arrays.copyOf(closes, keepCount + 1);
                closes[keepCount] = v;
            } else {
                // Idle days between historyEnd and day repeat the last close, e.g. historyEnd 100
                // and day 104 fill days 101–103. The gap is capped at keep because the trim below
                // would drop anything older.
                int gap = (int) Math.min(keep, day - historyEnd - 1);
                int last = closes[closes.length - 1];
                int[] next = Arrays.copyOf(closes, closes.length + gap + 1);
                Arrays.fill(next, closes.length, closes.length + gap, last);
                next[next.length - 1] = v;
                closes = next;
            }
            historyEnd = day;
            // Only the newest keep closes survive. historyEnd still names the last one, so close()
            // stays aligned.
            if (closes.length > keep) {
                closes = Arrays.copyOfRange(closes, closes.length - keep, closes.length);
            }
        }
    }

    /**
     * An active world event. {@code forced} lets it run to its end when only
     * unforced events are being ended.
     */
    public record ActiveEvent(String id, long start, long end, boolean forced) {
    }

    private long startDay;
    private long lastDay;
    private final Map<String, Entry> entries = new HashMap<>();
    private final List<ActiveEvent> events = new ArrayList<>();

    /**
     * Absorbed clock jumps: an offset added to every clock reading so the market day
     * stays within {@link #MAX_CLOCK_JUMP_DAYS} of the last day and never goes back.
     */
    private long dayOffset;

    /** Closed events, kept so the chart can show each past day's event uplift. */
    private final List<ActiveEvent> pastEvents = new ArrayList<>();

    /** Series generation, bumped on every mutation. */
    private long version;

    public MarketData(long today) {
        // lastDay starts at the start day, so the first advance closes startDay.
        this.startDay = today;
        this.lastDay = today;
    }

    public static SavedData.Factory<MarketData> factory(long today) {
        // today is used only when no saved data exists. Loaded data keeps its saved StartDay.
        return new SavedData.Factory<>(() -> new MarketData(today), MarketData::load, null);
    }

    public static MarketData get(MinecraftServer server, long today) {
        return server.overworld().getDataStorage().computeIfAbsent(factory(today), FILE);
    }

    public long startDay() {
        return startDay;
    }

    /** Last fully-rolled day; the current day's sparkline bucket. */
    public long lastDay() {
        return lastDay;
    }

    /**
     * Clamp a clock reading to the fed range.
     * A reading more than {@link #MAX_CLOCK_JUMP_DAYS} past {@link #lastDay} is held
     * there so the market just waits. A reading behind the last rolled day is stale
     * and clamped back.
     */
    public long marketDay(long clockDay) {
        // Stale example: lastDay 50 and clock 40 set the offset to 10 and return 50.
        long day = clockDay + dayOffset;
        if (day < lastDay) {
            // advance() won't roll a stale reading back, so yield this day as the latest
            // fed — moving dayOffset re-anchors the clock until it catches the data again.
            dayOffset = lastDay - clockDay;
            setDirty();
            return lastDay;
        }
        // Example: lastDay 50 and clock 90 give offset -10 and return 80. Later readings stay
        // pinned near 80 until advance moves lastDay.
        if (day > lastDay + MAX_CLOCK_JUMP_DAYS) {
            dayOffset = (lastDay + MAX_CLOCK_JUMP_DAYS) - clockDay;
            setDirty();
            return lastDay + MAX_CLOCK_JUMP_DAYS;
        }
        return day;
    }

    /** Day skew absorbed from clock jumps — 0 when the clock agrees with the market. */
    public long dayOffset() {
        return dayOffset;
    }

    /** Series generation (see {@link #version}). */
    public long version() {
        return version;
    }

    @Override
    public void setDirty() {
        // version is not saved and restarts at 0 after load. Every setDirty bumps it, so any
        // change shows as a new generation within one server run.
        version++;
        super.setDirty();
    }

    /** The default factor of an untouched item on {@code day}. */
    public double defaultFactor(Dynamics.Params p, long day) {
        // Drift counts from startDay, so all untouched items share one default path per day.
        return p.clamp(Dynamics.drift(p, 1.0, day - startDay));
    }

    /** Demand sold of {@code item} this market day — 0 once a new day has started. */
    public int soldToday(String item) {
        Entry e = entries.get(item);
        // soldOn(lastDay) yields 0 once advance has moved lastDay past soldDay.
        return e == null ? 0 : e.soldOn(lastDay);
    }

    public double factor(Dynamics.Params p, String item) {
        Entry e = entries.get(item);
        // Reading never creates an entry; only touch does.
        return e != null ? e.factor : defaultFactor(p, lastDay);
    }

    public Entry entry(String item) {
        return entries.get(item);
    }

    public Collection<String> items() {
        // The key set is backed by the map: it reflects later changes, and removing through it
        // drops entries.
        return entries.keySet();
    }

    public List<ActiveEvent> events() {
        return List.copyOf(events);
    }

    /** Closed events, oldest first; bounded by {@link #MAX_PAST_EVENTS}. */
    public List<ActiveEvent> pastEvents() {
        return List.copyOf(pastEvents);
    }

    /** {@link #history(Dynamics.Params, String, int, double, ToDoubleFunction)} without an event uplift. */
    public double[] history(Dynamics.Params p, String item, int days, double todayValue) {
        return history(p, item, days, todayValue, ev -> 1.0);
    }

    /**
     * Daily closes of {@code item}, oldest first, the last entry {@code todayValue}
     * (the live factor). NaN marks days before the market's start day. {@code effect}
     * maps an event to its multiplier for this item (overlapping events multiply).
     */
    public double[] history(Dynamics.Params p, String item, int days, double todayValue,
            ToDoubleFunction<ActiveEvent> effect) {
        // A negative days yields an empty array.
        double[] out = new double[Math.max(0, days)];
        Entry e = entries.get(item);
        // The chart ends on the latest fed day (lastDay), never the live clock. Recorded
        // days keep their close; days after the last recorded close hold that close;
        // other days fall back to the event-adjusted default for that day.
        long today = lastDay;
        for (int i = 0; i < out.length; i++) {
            // Example: days 3 with lastDay 10 covers days 8, 9 and 10, the last being todayValue.
            long day = today - (out.length - 1 - i);
            if (day == today) {
                out[i] = todayValue;
            } else if (day < startDay) {
                out[i] = Double.NaN;
            } else {
                double close = e == null ? Double.NaN : e.close(day);
                // Days before the oldest stored close fall to the event-adjusted default, not to
                // the first close.
                out[i] = !Double.isNaN(close)
                        ? close
                        : e != null && e.closes.length > 0 && day > e.historyEnd
                                ? e.closes[e.closes.length - 1] / STORE_SCALE
                                : defaultFactor(p, day) * eventsOn(day, effect);
            }
        }
        return out;
    }

    /** Product of the {@code effect}-multipliers of every event active on {@code day}. */
    private double eventsOn(long day, ToDoubleFunction<ActiveEvent> effect) {
        double f = 1;
        for (List<ActiveEvent> list : List.of(pastEvents, events)) {
            for (ActiveEvent ev : list) {
                // end is exclusive: an event with start 5 and end 8 affects days 5–7. Past and
                // active events both count.
                if (ev.start() <= day && day < ev.end()) {
                    f *= effect.applyAsDouble(ev);
                }
            }
        }
        return f;
    }

    /** Live entry for {@code item}, creating a default one if missing. */
    public Entry touch(Dynamics.Params p, String item) {
        Entry e = entries.get(item);
        if (e == null) {
            // lastTrade Long.MIN_VALUE marks the entry untraded. prune drops it on the next
            // advance if its factor still equals the default.
            e = new Entry(defaultFactor(p, lastDay), Long.MIN_VALUE);
            entries.put(item, e);
            setDirty();
        }
        return e;
    }

    /** Record a finished trade of {@code count} units on the current day. */
    public void trade(Dynamics.Params p, String item, long base, int count, boolean bought) {
        if (count <= 0) {
            return;
        }
        Entry e = touch(p, item);
        // Earlier sales today feed afterTrade before this trade's count is added.
        int soldBefore = e.soldOn(lastDay);
        e.factor = Dynamics.afterTrade(p, base, e.factor, count, bought, soldBefore);
        if (!bought) { // only sales count toward the day's sold demand
            e.soldDay = lastDay;
            // Summed in long and saturating at Integer.MAX_VALUE.
            e.sold = (int) Math.min(Integer.MAX_VALUE, (long) soldBefore + count);
        }
        // Buys also refresh lastTrade, which keeps the entry from being pruned.
        e.lastTrade = lastDay;
        setDirty();
    }

    /** Force an absolute factor (commands). */
    public void setFactor(Dynamics.Params p, String item, double factor) {
        // Clamped so commands cannot push the factor outside p's range.
        touch(p, item).factor = p.clamp(factor);
        setDirty();
    }

    /** Drop an item's state — back to the default path (command). */
    public void reset(String item) {
        if (entries.remove(item) != null) {
            setDirty();
        }
    }

    /** Drop all item state. */
    public void resetAll() {
        entries.clear();
        setDirty();
    }

    /**
     * Advance the market from the unprocessed days up to {@code today}. Days beyond
     * the kept history are folded into a single drift step; the rest are closed one
     * by one.
     *
     * @param eventFactor event multiplier for an item on the day being closed
     * @return the days that began, oldest first
     */
    public List<Long> advance(Dynamics.Params p, long today, ToDoubleFunction<String> eventFactor) {
        // Nothing happens for the same or an earlier day; state never rewinds.
        if (today == lastDay) {
            return List.of();
        }
        if (today < lastDay) {
            return List.of(); // never roll backwards
        }
        List<Long> began = new ArrayList<>();
        long gap = today - lastDay;
        // Example: historyDays 30 and gap 100 give one 70-day drift with no closes recorded, then
        // 30 daily closes. The skipped days would fall outside the kept history anyway.
        if (gap > p.historyDays()) {
            long skip = gap - p.historyDays();
            for (Entry e : entries.values()) {
                e.factor = p.clamp(Dynamics.drift(p, e.factor, skip));
            }
            lastDay += skip;
        }
        while (lastDay < today) {
            long closing = lastDay;
            for (Map.Entry<String, Entry> me : entries.entrySet()) {
                Entry e = me.getValue();
                // The close is recorded before the drift, so it holds the factor as it stood
                // through the closing day, times that day's event multiplier. The event multiplier
                // is never folded into factor.
                e.record(closing, e.factor * eventFactor.applyAsDouble(me.getKey()), p.historyDays());
                e.factor = p.clamp(Dynamics.drift(p, e.factor, 1));
            }
            lastDay++;
            // began holds the newly started days: lastDay 10 and today 12 give [11, 12].
            began.add(lastDay);
        }
        // Pruning runs after rolling, so horizon uses the new lastDay.
        prune(p);
        setDirty();
        return began;
    }

    /** True forgetting: long-silent items at the default carry no state at all. */
    void prune(Dynamics.Params p) {
        double idle = defaultFactor(p, lastDay);
        long horizon = lastDay - p.historyDays();
        // Untraded entries (lastTrade Long.MIN_VALUE) are always below horizon. The 1e-9 tolerance
        // treats tiny float drift as equal to the default.
        entries.values().removeIf(e -> e.lastTrade < horizon && Math.abs(e.factor - idle) < 1e-9);
        // Past events that ended at or before horizon are dropped.
        pastEvents.removeIf(ev -> ev.end() <= horizon);
        while (pastEvents.size() > MAX_PAST_EVENTS) { // bounded store, oldest first out
            pastEvents.remove(0);
        }
    }

    public void addEvent(ActiveEvent event) {
        events.add(event);
        setDirty();
    }

    /**
     * End every event due at {@code day}; with {@code onlyUnforced}, forced events
     * keep running.
     * @return the ended events
     */
    public List<ActiveEvent> endEvents(long day, boolean onlyUnforced) {
        List<ActiveEvent> ended = new ArrayList<>();
        events.removeIf(ev -> {
            // end is exclusive, so an event is due once day reaches its end.
            boolean over = ev.end() <= day && (!onlyUnforced || !ev.forced());
            if (over) {
                ended.add(ev);
            }
            return over;
        });
        if (day != Long.MAX_VALUE) { // ending everything at once stays out of the ledger
            ended.forEach(ev -> remember(ev, ev.end()));
        }
        if (!ended.isEmpty()) {
            setDirty();
        }
        return ended;
    }

    /** Remove an active event early. */
    public boolean removeEvent(String id) {
        List<ActiveEvent> removed = new ArrayList<>();
        // add always returns true, so this removes every event with this id and collects them.
        events.removeIf(ev -> ev.id().equals(id) && removed.add(ev));
        // An event removed early is remembered as ending no later than lastDay, so the chart shows
        // its uplift only up to then.
        removed.forEach(ev -> remember(ev, Math.min(ev.end(), lastDay)));
        if (!removed.isEmpty()) {
            setDirty();
        }
        return !removed.isEmpty();
    }

    private void remember(ActiveEvent ev, long end) {
        if (end > ev.start()) { // events that covered no day are not kept
            pastEvents.add(new ActiveEvent(ev.id(), ev.start(), end, ev.forced()));
            while (pastEvents.size() > MAX_PAST_EVENTS) { // bounded store, oldest first out
                pastEvents.remove(0);
            }
        }
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putInt("Version", VERSION);
        tag.putLong("StartDay", startDay);
        tag.putLong("LastDay", lastDay);
        ListTag items = new ListTag();
        entries.forEach((id, e) -> {
            CompoundTag c = new CompoundTag();
            c.putString("Item", id);
            c.putDouble("Factor", e.factor);
            c.putLong("LastTrade", e.lastTrade);
            c.putLong("HistoryEnd", e.historyEnd);
            c.put("History", new IntArrayTag(e.closes));
            if (e.sold > 0) { // skip the zeros of untouched demand items
                c.putLong("SoldDay", e.soldDay);
                c.putInt("Sold", e.sold);
            }
            items.add(c);
        });
        tag.put("Items", items);
        ListTag evs = new ListTag();
        for (ActiveEvent ev : events) {
            evs.add(eventTag(ev));
        }
        tag.put("Events", evs);
        tag.putLong("DayOffset", dayOffset);
        ListTag past = new ListTag();
        for (ActiveEvent ev : pastEvents) {
            past.add(eventTag(ev));
        }
        tag.put("PastEvents", past);
        return tag;
    }

    private static CompoundTag eventTag(ActiveEvent ev) {
        CompoundTag c = new CompoundTag();
        c.putString("Id", ev.id());
        c.putLong("Start", ev.start());
        c.putLong("End", ev.end());
        c.putBoolean("Forced", ev.forced());
        return c;
    }

    private static ActiveEvent event(CompoundTag c) {
        return new ActiveEvent(c.getString("Id"), c.getLong("Start"), c.getLong("End"), c.getBoolean("Forced"));
    }

    public static MarketData load(CompoundTag tag, HolderLookup.Provider registries) {
        // The constructor sets lastDay to StartDay; the saved LastDay overwrites it next.
        MarketData data = new MarketData(tag.getLong("StartDay"));
        data.lastDay = tag.getLong("LastDay");
        for (Tag t : tag.getList("Items", Tag.TAG_COMPOUND)) {
            CompoundTag c = (CompoundTag) t;
            Entry e = new Entry(c.getDouble("Factor"), c.getLong("LastTrade"));
            e.historyEnd = c.getLong("HistoryEnd");
            e.closes = c.getIntArray("History");
            // A missing Sold leaves sold at 0 and soldDay at Long.MIN_VALUE, the same as an entry
            // with no sales.
            if (c.contains("Sold")) {
                e.sold = c.getInt("Sold");
                e.soldDay = c.getLong("SoldDay");
            }
            data.entries.put(c.getString("Item"), e);
        }
        for (Tag t : tag.getList("Events", Tag.TAG_COMPOUND)) {
            data.events.add(event((CompoundTag) t));
        }
        // A missing DayOffset reads as 0, the no-skew value.
        data.dayOffset = tag.getLong("DayOffset");
        for (Tag t : tag.getList("PastEvents", Tag.TAG_COMPOUND)) {
            data.pastEvents.add(event((CompoundTag) t));
        }
        return data;
    }
}
