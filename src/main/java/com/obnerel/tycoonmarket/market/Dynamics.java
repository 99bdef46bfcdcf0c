package com.obnerel.tycoonmarket.market;

import com.obnerel.tycoonmarket.Config;

/**
 * All market mechanics, as {@code double} factors relative to the item's baseline price.
 * Stateless: every number is passed in.
 */
public final class Dynamics {

    /** All configurable knobs, snapshotted from {@link Config}. */
    public record Params(
            double spread, double impactAtReference, double referenceCents, double exponent,
            double minImpact, double maxImpact, double minFactor, double maxFactor,
            double idleFloor, double decayPerDay, double recoveryPerDay, int historyDays,
            int dailyVolume, double deepFloor) {

        /** Zero daily volume &#8212; sells always move the price. */
        public Params(double spread, double impactAtReference, double referenceCents, double exponent,
                      double minImpact, double maxImpact, double minFactor, double maxFactor,
                      double idleFloor, double decayPerDay, double recoveryPerDay, int historyDays) {
            // With a daily volume of 0 the deep floor is never read, because lowest() then returns
            // minFactor, so 1.0 is only a filler value.
            this(spread, impactAtReference, referenceCents, exponent, minImpact, maxImpact,
                    minFactor, maxFactor, idleFloor, decayPerDay, recoveryPerDay, historyDays, 0, 1.0);
        }

        public static Params fromConfig() {
            return new Params(
                    Config.SPREAD.get(), Config.IMPACT_AT_REFERENCE.get(),
                    Config.REFERENCE_PRICE_CENTS.get(), Config.IMPACT_EXPONENT.get(),
                    Config.MIN_IMPACT.get(), Config.MAX_IMPACT.get(),
                    Config.MIN_FACTOR.get(), Config.MAX_FACTOR.get(),
                    Config.IDLE_FLOOR.get(), Config.IDLE_DECAY_PER_DAY.get(),
                    Config.IDLE_RECOVERY_PER_DAY.get(), Config.HISTORY_DAYS.get(),
                    Config.DAILY_VOLUME.get(), Config.DEEP_FLOOR.get());
        }

        /** Decay stop: an idle price drifts toward this factor. */
        public double floor() {
            // The configured idle floor is forced into [lowest, maxFactor], so an out-of-range
            // setting cannot pull idle prices past the trading limits.
            return clamp(idleFloor);
        }

        /**
         * The absolute price floor. Off (volume 0): {@code minFactor}. On: the lower of
         * {@code minFactor} and {@link #deepFloor()}.
         */
        public double lowest() {
            return dailyVolume > 0 ? Math.min(minFactor, deepFloor) : minFactor;
        }

        /** True once {@code sold} units reached the daily volume, in processing-cap mode. */
        public boolean over(int sold) {
            // A daily volume of 0 turns processing-cap mode off, so no count of sold units is ever
            // over.
            return dailyVolume > 0 && sold >= dailyVolume;
        }

        /**
         * Processing-cap mode: the sell floor units are held to. {@code minFactor} until the
         * daily volume is reached, past it {@link #lowest}.
         */
        public double sellFloor(int sold) {
            return over(sold) ? lowest() : minFactor;
        }

        /** The factor range: [{@link #lowest}, maxFactor]. */
        public double clamp(double factor) {
            return Math.max(lowest(), Math.min(maxFactor, factor));
        }
    }

    /**
     * One unit worth of price fall. Volume 0: plain clamped chain multiplication. Volume &gt; 0:
     * the price falls geometrically and stops at the {@code floor}; a price already at or
     * below the floor stays where it is.
     */
    static double fall(Params p, double f, double impact, double floor) {
        // Volume 0 clamps at every step, at both ends of the range. Volume > 0 applies no upper
        // clamp here.
        if (p.dailyVolume() <= 0) return p.clamp(f * (1 - impact));
        double next = f * (1 - impact);
        // A floor never lifts a price. A factor already under it (e.g. after the floor rose) is
        // returned unchanged. Example: f 1.0, impact 0.1, floor 0.95 gives 0.95, not 0.9.
        return f <= floor ? f : Math.max(floor, next);
    }

    private Dynamics() {}

    /** Per-unit price impact for an item, from its base price; see config docs. */
    public static double impact(Params p, long baseCents) {
        // Impact scales as a power of base relative to the reference price. Example: 0.01 at
        // reference 100, base 400, exponent 0.5 gives 0.01 * 2 = 0.02. Base is held at 1 or more
        // so 0 or negative bases never reach pow.
        double raw = p.impactAtReference()
                * Math.pow(Math.max(1, baseCents) / p.referenceCents(), p.exponent());
        // Capped below the spread so a single unit's move stays inside the buy/sell gap.
        double cap = Math.min(p.maxImpact(), 0.9 * p.spread() / (1 + p.spread() / 2));
        // minImpact is applied before the cap, so the cap wins when they conflict. The outer max
        // keeps the result non-negative.
        return Math.max(0, Math.min(cap, Math.max(p.minImpact(), raw)));
    }

    /** What the player pays per unit at effective price {@code price}: ask up to the next
     * whole cent, at least 2. */
    public static long buyUnit(Params p, double price) {
        // The epsilon stops float noise just above a whole cent from adding one more cent.
        // Example: price 100, spread 0.1 gives 105.
        return Math.max(2, (long) Math.ceil(price * (1 + p.spread() / 2) - 1e-9));
    }

    /** What the player gets per unit: bid floored to whole cents, at least 1. */
    public static long sellUnit(Params p, double price) {
        // Example: price 100, spread 0.1 gives 95. The epsilon keeps 94.9999999 from dropping to
        // 94.
        return Math.max(1, (long) Math.floor(price * (1 - p.spread() / 2) + 1e-9));
    }

    /** Total cost of buying {@code count} units, unit by unit (unit i: factor * impact^i). */
    public static long quoteBuy(Params p, long base, double factor, double event, int count) {
        double impact = impact(p, base);
        long total = 0;
        double f = factor;
        for (int i = 0; i < count; i++) {
            // Each unit is charged before its own price move, so the first unit costs the current
            // price.
            total += buyUnit(p, base * f * event);
            f = p.clamp(f * (1 + impact));
        }
        return total;
    }

    /** Total payout for selling {@code count} units from a stack, unit by unit. */
    public static long quoteSell(Params p, long base, double factor, double event, int count) {
        return quoteSell(p, base, factor, event, count, 0);
    }

    /** {@link #quoteSell} with {@code sold} units already committed this day. */
    public static long quoteSell(Params p, long base, double factor, double event, int count, int sold) {
        double impact = impact(p, base);
        long total = 0;
        double f = factor;
        for (int i = 0; i < count; i++) {
            total += sellUnit(p, base * f * event);
            // Unit i counts as the (sold + i)-th sale today, so the floor drops to lowest() once
            // the daily volume is passed mid-batch.
            f = fall(p, f, impact, p.sellFloor(sold + i));
        }
        return total;
    }

    /** Factor after trading {@code count} units (compounding). */
    public static double afterTrade(Params p, long base, double factor, int count, boolean bought) {
        return afterTrade(p, base, factor, count, bought, 0);
    }

    /** {@link #afterTrade} with {@code sold} units already committed this day (processing caps). */
    public static double afterTrade(Params p, long base, double factor, int count, boolean bought, int sold) {
        double impact = impact(p, base);
        if (bought || p.dailyVolume() <= 0) {
            // Closed form of repeated per-unit multiplication, clamped once at the end.
            return p.clamp(factor * Math.pow(bought ? 1 + impact : 1 - impact, count));
        }
        // The units up to the daily volume fall to minFactor; the rest down to the deep floor.
        int normal = Math.max(0, Math.min(count, p.dailyVolume() - sold));
        double f = factor;
        if (normal > 0) {
            // As in fall(), a factor already below minFactor is left where it is, not raised.
            f = f <= p.minFactor() ? f : Math.max(p.minFactor(), f * Math.pow(1 - impact, normal));
        }
        int deep = count - normal;
        if (deep > 0) {
            double floor = p.lowest();
            f = f <= floor ? f : Math.max(floor, f * Math.pow(1 - impact, deep));
        }
        // Only the upper bound is applied here, because both floors were already enforced above.
        return Math.min(p.maxFactor(), f);
    }

    /** Over idle days, decay down to the floor from above, or recover up to it from below. */
    public static double drift(Params p, double factor, long days) {
        // Zero or negative elapsed days leave the factor unchanged.
        if (days <= 0) return factor;
        double floor = p.floor();
        if (factor > floor) {
            // Example: 1.2 with 5 % decay over 2 days gives 1.2 * 0.9025 ≈ 1.083, never below the
            // floor.
            return Math.max(floor, factor * Math.pow(1 - p.decayPerDay(), days));
        }
        if (factor < floor) {
            return Math.min(floor, factor * Math.pow(1 + p.recoveryPerDay(), days));
        }
        return factor;
    }
}
