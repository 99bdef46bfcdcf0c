/*
 * Pins down the market's price rules by driving MarketData and Dynamics directly, and once through
 * a started server. Each test builds fresh MarketData from a start day. It then calls trade,
 * setFactor and advance in order, each acting on the state the previous call left, and compares
 * factors, quotes and histories with values recomputed from the same Params. Most checks use P,
 * read from the config; volume swaps in fixed values with another daily volume.
 */
package com.obnerel.tycoonmarket.market;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnerel.tycoonmarket.api.MarketAPI;

import java.nio.file.Path;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.host.Host;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The price rules of {@link Dynamics} and {@link MarketData}: impact, spread, floors and daily
 * volume, idle drift and history (ported from DynamicsGameTests, VolumeGameTests, ReviewGameTests).
 */
class DynamicsTest {
    private static final String DIAMOND = "minecraft:diamond";
    private static final String WARE = "minecraft:emerald";
    /**
     * Tolerance for factors built by repeated multiplication, where exact equality would fail on
     * rounding.
     */
    private static final double EPS = 1e-9;

    private static final Dynamics.Params P = Dynamics.Params.fromConfig();

    /** The config defaults with another daily volume (0.25 floor, 0.05 deep floor). */
    private static Dynamics.Params volume(int volume) {
        // Only the thirteenth argument takes the given volume. Under these values the gap case
        // below expects one day of drift to multiply a factor by 0.99.
        return new Dynamics.Params(0.10, 0.01, 100.0, 0.50, 0.01, 0.05, 0.25, 4.0,
                0.75, 0.01, 0.02, 30, volume, 0.05);
    }

    @Test
    void impactMovesFactorWithinBounds() {
        MarketData data = new MarketData(0L);
        // Per-unit move for a base of 2500. A trade of n units compounds it n times, so 64 units
        // give (1 + impact)^64, cut at maxFactor. An impact of 0.001 would give about 1.066, too
        // little for the check below.
        double impact = Dynamics.impact(P, 2500L);
        data.trade(P, DIAMOND, 2500L, 64, true);
        double up = data.factor(P, DIAMOND);
        assertEquals(Math.min(P.maxFactor(), Math.pow(1 + impact, 64)), up, EPS);
        assertTrue(up > 1.1, "64 diamonds barely move the price: " + up);

        data.trade(P, DIAMOND, 2500L, 64, false);
        double down = data.factor(P, DIAMOND);
        // Selling the same 64 back must leave the factor under 1.0, so here the reverse trade does
        // not cancel the buy.
        assertTrue(down < up && down < 1.0, "selling back does not end below the start: " + down);

        // Dearer goods move more per unit, and no unit moves more than the spread allows.
        assertTrue(Dynamics.impact(P, 1) < Dynamics.impact(P, 100) && Dynamics.impact(P, 100) < Dynamics.impact(P, 2500));
        // Even for a huge base the per-unit impact stays under 0.9 × spread / (1 + spread / 2);
        // with a spread of 0.10 that bound is 0.9 × 0.10 / 1.05 ≈ 0.0857.
        assertTrue(Dynamics.impact(P, 100_000_000) <= 0.9 * P.spread() / (1 + P.spread() / 2));

        // 100 000 units each way overshoot both bounds, so the factor must sit exactly on
        // maxFactor and then on minFactor.
        data.trade(P, DIAMOND, 2500L, 100_000, true);
        assertEquals(P.maxFactor(), data.factor(P, DIAMOND), EPS);
        data.trade(P, DIAMOND, 2500L, 100_000, false);
        assertEquals(P.minFactor(), data.factor(P, DIAMOND), EPS);
    }

    @Test
    void spreadForbidsRoundTripProfit() {
        // 7 bases × 5 counts × 5 factors give 175 cases, each checked in both directions; the
        // factor list reaches both bounds.
        long[] bases = {1, 3, 15, 101, 2500, 100_000, 5_000_000};
        int[] counts = {1, 2, 16, 64, 640};
        double[] factors = {P.minFactor(), 0.75, 1.0, 2.2, P.maxFactor()};
        for (long base : bases) {
            for (int n : counts) {
                for (double f : factors) {
                    String at = n + " at " + base + "c x" + f;
                    long cost = Dynamics.quoteBuy(P, base, f, 1.0, n);
                    // The sell-back is priced at the factor the buy left behind, as in a real
                    // round trip.
                    long back = Dynamics.quoteSell(P, base, Dynamics.afterTrade(P, base, f, n, true), 1.0, n);
                    assertTrue(back < cost, "buy and sell back " + at + ": paid " + cost + ", got " + back);

                    long got = Dynamics.quoteSell(P, base, f, 1.0, n);
                    long rebuy = Dynamics.quoteBuy(P, base, Dynamics.afterTrade(P, base, f, n, false), 1.0, n);
                    assertTrue(rebuy > got, "sell and buy back " + at + ": got " + got + ", paid " + rebuy);
                }
            }
        }
    }

    @Test
    void floorsAndDailyVolume() {
        // Off: the sold count changes nothing, sales stop at minFactor.
        Dynamics.Params off = volume(0);
        MarketData plain = new MarketData(0L);
        plain.trade(off, WARE, 400L, 500, false);
        assertEquals(off.minFactor(), plain.factor(off, WARE), EPS);
        assertEquals(Dynamics.quoteSell(off, 400L, 1.0, 1.0, 500), Dynamics.quoteSell(off, 400L, 1.0, 1.0, 500, 123_456));

        // On: the volume falls to minFactor, everything past it to the deep floor.
        Dynamics.Params on = volume(100);
        MarketData data = new MarketData(0L);
        // Exactly the volume of 100 reaches minFactor; the next 400 are past it and sink to
        // deepFloor, and soldToday sums both trades to 500.
        data.trade(on, WARE, 400L, 100, false);
        assertEquals(on.minFactor(), data.factor(on, WARE), EPS);
        data.trade(on, WARE, 400L, 400, false);
        assertEquals(on.deepFloor(), data.factor(on, WARE), EPS);
        assertEquals(500, data.soldToday(WARE));
        // Selling all 500 in one trade must end at the same deepFloor as the split 100 + 400.
        MarketData once = new MarketData(0L);
        once.trade(on, WARE, 400L, 500, false);
        assertEquals(on.deepFloor(), once.factor(on, WARE), EPS, "500 at once");
        // Past the volume the quote is lower than with volume off, while 100 units, all within it,
        // quote the same either way.
        assertTrue(Dynamics.quoteSell(on, 400L, 1.0, 1.0, 500) < Dynamics.quoteSell(off, 400L, 1.0, 1.0, 500));
        assertEquals(Dynamics.quoteSell(off, 400L, 1.0, 1.0, 100), Dynamics.quoteSell(on, 400L, 1.0, 1.0, 100));
        // Buying 10 leaves the count at 500: only sales count toward the volume.
        data.trade(on, WARE, 400L, 10, true);
        assertEquals(500, data.soldToday(WARE), "a purchase counted as sold");

        // A sale within the volume never lifts a factor already under the floor.
        MarketData low = new MarketData(0L);
        // 0.10 lies under minFactor but above deepFloor. Selling 5 keeps the day's count within
        // 100, so the factor stays; the next 200 bring the count to 205, past the volume, where it
        // may fall but not below deepFloor.
        low.setFactor(on, WARE, 0.10);
        low.trade(on, WARE, 400L, 5, false);
        assertEquals(0.10, low.factor(on, WARE), EPS);
        low.trade(on, WARE, 400L, 200, false);
        assertTrue(low.factor(on, WARE) < 0.10 && low.factor(on, WARE) >= on.deepFloor() - EPS);

        // The count starts again the next day; the sold count survives a save.
        assertEquals(500, MarketData.load(data.save(new CompoundTag(), null), null).soldToday(WARE));
        // Advancing to day 1 clears the count, and one day lifts the factor off deepFloor without
        // reaching minFactor.
        data.advance(on, 1L, id -> 1.0);
        assertEquals(0, data.soldToday(WARE));
        assertTrue(data.factor(on, WARE) > on.deepFloor() && data.factor(on, WARE) < on.minFactor());
    }

    @Test
    void idleDriftEachMarketDay(@TempDir Path tmp) {
        // Starting on day 100, advancing to 107 covers seven idle days: 1.5 × (1 − decay)^7.
        MarketData data = new MarketData(100L);
        data.setFactor(P, DIAMOND, 1.5);
        data.advance(P, 107L, id -> 1.0);
        assertEquals(1.5 * Math.pow(1 - P.decayPerDay(), 7), data.factor(P, DIAMOND), EPS);
        // An item never traded counts from 1.0 and decays the same seven days, but not below
        // floor.
        assertEquals(Math.max(P.floor(), Math.pow(1 - P.decayPerDay(), 7)), data.factor(P, "minecraft:gravel"), EPS);
        // 1893 more days take both items down to floor, where the decay stops.
        data.advance(P, 2000L, id -> 1.0);
        assertEquals(P.floor(), data.factor(P, DIAMOND), EPS);
        assertEquals(P.floor(), data.factor(P, "minecraft:gravel"), EPS);

        // Below the floor it recovers, even while a little is sold every day.
        data.setFactor(P, WARE, 0.3);
        // Three days below the floor grow 0.3 by (1 + recovery)^3, capped at floor.
        data.advance(P, 2003L, id -> 1.0);
        assertEquals(Math.min(P.floor(), 0.3 * Math.pow(1 + P.recoveryPerDay(), 3)), data.factor(P, WARE), EPS);
        MarketData ore = new MarketData(0L);
        ore.setFactor(P, "minecraft:raw_iron", 0.4);
        // One raw iron (base 90) sold, then a day closed, thirty times; the recovery must outweigh
        // the daily sales and lift 0.4 past 0.6.
        for (long day = 1; day <= 30; day++) {
            ore.trade(P, "minecraft:raw_iron", 90L, 1, false);
            ore.advance(P, day, id -> 1.0);
        }
        assertTrue(ore.factor(P, "minecraft:raw_iron") > 0.6, "no recovery: " + ore.factor(P, "minecraft:raw_iron"));

        // On the server: the day the clock turns, the traded price drifts one day.
        Host host = Host.start(tmp.resolve("world"), "Dev", Set.of());
        try {
            var server = host.server();
            Market.recordTrade(server, Items.DIAMOND, 64, true);
            double traded = Market.data(server).factor(P, DIAMOND);
            host.tick(40);
            assertEquals(traded, Market.data(server).factor(P, DIAMOND), EPS, "drift within the day");
            // 24 000 ticks is one Minecraft day, so this puts the world on day 1; the 20 ticks let
            // the server see the change.
            server.overworld().setDayTime(24_000L);
            host.tick(20);
            assertEquals(1L, Market.today(server));
            assertEquals(Dynamics.drift(P, traded, 1), Market.data(server).factor(P, DIAMOND), EPS);
            // The API price is the base of 2500 times the drifted factor, rounded.
            assertEquals(Math.round(2500 * Dynamics.drift(P, traded, 1)),
                    MarketAPI.price(server.overworld(), new ItemStack(Items.DIAMOND)));
        } finally {
            host.stop();
        }
    }

    @Test
    void historyAcrossSkippedDaysAndClockJumps() {
        // Traded days keep their closes, also through a save.
        MarketData data = new MarketData(10L);
        // Days 11 to 40 buy 3 diamonds, except days divisible by 3, which sell them: 20 buying
        // days against 10 selling.
        for (long day = 11; day <= 40; day++) {
            data.trade(P, DIAMOND, 2500L, 3, day % 3 != 0);
            data.advance(P, day, id -> 1.0);
        }
        MarketData loaded = MarketData.load(data.save(new CompoundTag(), null), null);
        assertArrayEquals(data.history(P, DIAMOND, 40, 1.0), loaded.history(P, DIAMOND, 40, 1.0), 1e-3);
        // A history of n entries ends on the last day with the value passed in, so h[28] is the
        // close of day 39.
        double[] h = loaded.history(P, DIAMOND, 30, loaded.factor(P, DIAMOND));
        double[] idle = loaded.history(P, "minecraft:gravel", 30, 1.0);
        assertTrue(h[28] > idle[28], "the buying is not in the history");
        // 40 entries from day 40 reach back to day 1, before the start on day 10, so entry 0 is
        // NaN.
        assertTrue(Double.isNaN(loaded.history(P, DIAMOND, 40, 1.0)[0]), "a day before the start has a close");

        // Days skipped past the kept history drift as if closed one by one.
        Dynamics.Params short30 = volume(0);
        MarketData gap = new MarketData(0L);
        gap.setFactor(short30, DIAMOND, 3.0);
        // Day 1 is closed alone, then one call jumps 99 days to day 100; the result must match 100
        // single days of ×0.99.
        gap.advance(short30, 1L, id -> 1.0);
        gap.advance(short30, 100L, id -> 1.0);
        assertEquals(3.0 * Math.pow(0.99, 100), gap.factor(short30, DIAMOND), EPS);
        double[] g = gap.history(short30, DIAMOND, 30, gap.factor(short30, DIAMOND));
        // Entries 0 to 28 are days 71 to 99, never closed one by one, so they must be filled in
        // from the drift: day 71 is 3.0 × 0.99^71.
        for (int i = 0; i < 29; i++) assertEquals(3.0 * Math.pow(0.99, 71 + i), g[i], 1e-4, "day " + (71 + i));

        // The clock runs back: the market stands still and carries on from its last day.
        MarketData clock = new MarketData(100L);
        clock.setFactor(P, "minecraft:raw_iron", 0.5);
        clock.advance(P, clock.marketDay(110L), id -> 1.0);
        double before = clock.factor(P, "minecraft:raw_iron");
        // Afterwards world day 0 maps to market day 110 and day 1 to 111, so the market carries on
        // from where it stood.
        clock.advance(P, 3L, id -> 1.0);
        assertEquals(110L, clock.lastDay());
        assertEquals(before, clock.factor(P, "minecraft:raw_iron"));
        assertEquals(110L, clock.marketDay(0L));
        assertEquals(111L, clock.marketDay(1L));
        clock.advance(P, clock.marketDay(1L), id -> 1.0);

        // The clock jumps far ahead: capped at 30 days, drifted, the offset kept through a save.
        long far = clock.marketDay(1_000_001L);
        assertEquals(141L, far);
        clock.advance(P, far, id -> 1.0);
        assertEquals(far + 1, clock.marketDay(1_000_002L));
        // 31 days of drift in all: one from 110 to 111, thirty from 111 to 141.
        assertEquals(Dynamics.drift(P, before, 31), clock.factor(P, "minecraft:raw_iron"), EPS);
        assertEquals(far + 1, MarketData.load(clock.save(new CompoundTag(), null), null).marketDay(1_000_002L));
    }
}
