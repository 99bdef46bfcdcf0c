/*
 * Declares every server-side market setting as one NeoForge ModConfigSpec, built once in the
 * static initializer. A single shared Builder is walked section by section: push opens a section
 * path, each define registers a key with its comment, default and allowed range, and pop closes it
 * again. The sections are prices, dynamics, events, terminal, contracts, starter, tooltip, depot
 * and autobuy, in that order. The public fields are handles that the rest of the mod reads once
 * the spec is registered and its file loaded. SPEC is built only after the last define, so every
 * key above ends up inside it.
 */
package com.obnerel.tycoonmarket;

import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Market settings: prices, price dynamics, events, terminal, contracts, depot and auto-buy.
 */
public final class Config {
    /**
     * Only static handles live here, so the constructor is private and no instance can be made.
     */
    private Config() {}

    /** When random market events run. */
    public enum EventMode { AUTO, ON, OFF }

    /**
     * Static initializers run in textual order, so this field must stay above the static block
     * that uses it; moved below, the block would find the Builder still null.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    /**
     * Handles for the prices section; each is assigned exactly once in the static block, which is
     * why they can be final without an initializer here.
     */
    public static final ModConfigSpec.BooleanValue DERIVE_FROM_RECIPES;
    public static final ModConfigSpec.DoubleValue WORK_MARKUP;
    public static final ModConfigSpec.IntValue SMELTING_FUEL_CENTS;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> EXCLUDED_NAMESPACES;
    public static final ModConfigSpec.BooleanValue MACHINE_RECIPES;
    public static final ModConfigSpec.DoubleValue MULTIPLIER;

    /**
     * Handles for the dynamics section, which together set how far a trade moves the price factor
     * and where the factor may go.
     */
    public static final ModConfigSpec.DoubleValue SPREAD;
    public static final ModConfigSpec.DoubleValue IMPACT_AT_REFERENCE;
    public static final ModConfigSpec.IntValue REFERENCE_PRICE_CENTS;
    public static final ModConfigSpec.DoubleValue IMPACT_EXPONENT;
    public static final ModConfigSpec.DoubleValue MIN_IMPACT;
    public static final ModConfigSpec.DoubleValue MAX_IMPACT;
    public static final ModConfigSpec.DoubleValue MIN_FACTOR;
    public static final ModConfigSpec.DoubleValue MAX_FACTOR;
    public static final ModConfigSpec.IntValue DAILY_VOLUME;
    public static final ModConfigSpec.DoubleValue DEEP_FLOOR;
    public static final ModConfigSpec.DoubleValue IDLE_FLOOR;
    public static final ModConfigSpec.DoubleValue IDLE_DECAY_PER_DAY;
    public static final ModConfigSpec.DoubleValue IDLE_RECOVERY_PER_DAY;
    public static final ModConfigSpec.IntValue HISTORY_DAYS;

    /**
     * Handles for the events section.
     */
    public static final ModConfigSpec.EnumValue<EventMode> EVENT_MODE;
    public static final ModConfigSpec.DoubleValue EVENT_CHANCE_PER_DAY;
    public static final ModConfigSpec.IntValue EVENT_MAX_ACTIVE;

    /**
     * The terminal's filter lists; entries are plain strings, either namespaces or, for excluded
     * items, item ids or tags.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> TERMINAL_NAMESPACES;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> TERMINAL_EXCLUDED_NAMESPACES;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> TERMINAL_EXCLUDED_ITEMS;

    /**
     * Handles for the contracts section.
     */
    public static final ModConfigSpec.BooleanValue CONTRACTS_ENABLED;
    public static final ModConfigSpec.DoubleValue CONTRACT_BONUS;
    public static final ModConfigSpec.IntValue CONTRACT_MIN_REWARD_CENTS;

    /**
     * Starter kit, tooltip and depot handles, each in its own section.
     */
    public static final ModConfigSpec.BooleanValue GIVE_TERMINAL;
    public static final ModConfigSpec.BooleanValue TOOLTIP_SHOW_PRICE;
    public static final ModConfigSpec.IntValue DEPOT_INTERVAL_TICKS;
    public static final ModConfigSpec.DoubleValue DEPOT_PAY_FACTOR;

    /**
     * Handles for the autobuy section, whose limits the server applies to requests from the
     * client-side printer.
     */
    public static final ModConfigSpec.BooleanValue AUTOBUY_ENABLED;
    public static final ModConfigSpec.IntValue AUTOBUY_TERMINAL_RANGE;
    public static final ModConfigSpec.DoubleValue AUTOBUY_DAILY_LIMIT_DEFAULT;
    public static final ModConfigSpec.DoubleValue AUTOBUY_DAILY_LIMIT_MAX;
    public static final ModConfigSpec.IntValue AUTOBUY_MAX_PER_REQUEST;
    public static final ModConfigSpec.DoubleValue AUTOBUY_MAX_UNIT_PRICE;
    public static final ModConfigSpec.IntValue AUTOBUY_MIN_REQUEST_TICKS;

    public static final ModConfigSpec SPEC;

    static {
        // Every define until the matching pop gets a key under the prices path, such as
        // prices.multiplier.
        BUILDER.comment("Base prices. The table itself is data: data/<namespace>/tycoonmarket/prices/*.json")
                .push("prices");
        DERIVE_FROM_RECIPES = BUILDER.comment(
                        "Price items that have no entry in the price table (other mods' items) from the server's recipes:",
                        "sum of the ingredients / output count * (1 + workMarkup), smelting adds smeltingFuelCents.",
                        "Off: only items in the table are tradable.")
                .define("deriveFromRecipes", true);
        WORK_MARKUP = BUILDER.comment(
                        "What a crafting or smelting step adds on top of its ingredients (0.10 = 10 %). Only for prices",
                        "derived at runtime; the vanilla table was generated with 10 %.")
                .defineInRange("workMarkup", 0.10, 0.0, 10.0);
        SMELTING_FUEL_CENTS = BUILDER
                .comment("Fuel cost of one smelting, in cents (a coal smelts 8 items).")
                .defineInRange("smeltingFuelCents", 2, 0, 1_000_000);
        // This key shares its name with the terminal's excludedNamespaces, but the two live under
        // different paths, prices.excludedNamespaces and terminal.excludedNamespaces, so they are
        // set independently; the validator accepts only String elements.
        EXCLUDED_NAMESPACES = BUILDER.comment(
                        "Mods whose items are never derived from recipes (money: notes and coins are not goods).")
                .defineListAllowEmpty("excludedNamespaces", List.of("money"), () -> "", o -> o instanceof String);
        MACHINE_RECIPES = BUILDER.comment(
                        "Also derive from other mods' recipe types (Mekanism, AE2, Ender IO ... machines, smithing), read",
                        "generically from each recipe: inputs with their counts, fluids and chemicals by their own price.",
                        "Off: only crafting, smelting and stonecutting.")
                .define("machineRecipes", true);
        // The range 0.01 to 1000 keeps the multiplier positive, so no price can be scaled to zero
        // or below.
        MULTIPLIER = BUILDER.comment(
                        "Every price times this (buying, selling, contract rewards, what other mods ask). For packs where",
                        "the market is the main income: 3 = raw materials bring three times as much. How far one unit",
                        "moves a price stays as it is.")
                .defineInRange("multiplier", 1.0, 0.01, 1000.0);
        BUILDER.pop();

        BUILDER.comment("How prices move. price = base price * factor; the factor starts at 1.").push("dynamics");
        // Worked example: a price of 100 cents with the default spread 0.10 asks 100 * 1.05 = 105
        // cents and pays 100 * 0.95 = 95 cents.
        SPREAD = BUILDER.comment(
                        "Difference between what the market asks and what it pays: buy = price * (1 + spread/2),",
                        "sell = price * (1 - spread/2). It is what stops buying and selling back at a profit.")
                .defineInRange("spread", 0.10, 0.0, 1.0);
        IMPACT_AT_REFERENCE = BUILDER.comment(
                        "How much one unit bought (or sold) moves the factor, for an item worth referencePriceCents.",
                        "0.0005 = +0.05 % per unit bought, -0.05 % per unit sold: a stack of raw iron moves it by about 3 %.")
                .defineInRange("impactAtReference", 0.0005, 0.0, 1.0);
        REFERENCE_PRICE_CENTS = BUILDER.comment(
                        "The base price the impact above is meant for, in cents.")
                .defineInRange("referencePriceCents", 100, 1, Integer.MAX_VALUE);
        // Worked example with the defaults: a diamond at 2500 c gives 0.0005 * (2500 / 100) ^ 0.5
        // = 0.0005 * 5 = 0.0025 per unit; cobblestone at 1 c gives 0.0005 * 0.1 = 0.00005, which
        // equals minImpact exactly.
        IMPACT_EXPONENT = BUILDER.comment(
                        "Impact per unit = impactAtReference * (base / referencePriceCents) ^ impactExponent.",
                        "0.5: a diamond (2500 c) moves 5x as much per unit as an iron ingot's worth of 1 $,",
                        "a cobblestone (1 c) a tenth. 0 = every unit moves every item alike.")
                .defineInRange("impactExponent", 0.5, 0.0, 2.0);
        MIN_IMPACT = BUILDER.comment("Smallest impact per unit, so no item is endlessly liquid.")
                .defineInRange("minImpact", 0.00005, 0.0, 1.0);
        // By the formula in this key's comment, the default spread 0.10 yields a bound of 0.10 /
        // 1.05, about 0.095, so the default of 0.03 is the tighter of the two caps.
        MAX_IMPACT = BUILDER.comment(
                        "Largest impact per unit. It is also capped below spread / (1 + spread/2), so buying one",
                        "and selling it back (or the other way round) can never earn money.")
                .defineInRange("maxImpact", 0.03, 0.0, 1.0);
        // The range caps minFactor at 1.0 and the next key starts maxFactor at 1.0, so the
        // starting factor of 1 always lies between the two bounds.
        MIN_FACTOR = BUILDER.comment("The factor never falls below this (0.25 = a quarter of the base price).")
                .defineInRange("minFactor", 0.25, 0.01, 1.0);
        MAX_FACTOR = BUILDER.comment("The factor never rises above this (4 = four times the base price).")
                .defineInRange("maxFactor", 4.0, 1.0, 100.0);
        // The default 0 leaves the daily volume off, so deepFloor has no effect until this is
        // raised.
        DAILY_VOLUME = BUILDER.comment(
                        "How many units of one ware the market takes per Minecraft day at the normal floor (minFactor).",
                        "Every unit sold beyond that today may push the price down to deepFloor instead.",
                        "The count starts again each Minecraft day. 0 = off (no daily volume, as before).")
                .defineInRange("dailyVolume", 0, 0, 1_000_000);
        // The range reaches 1.0 while minFactor may be as low as 0.01, so a setting such as 0.3
        // against the default minFactor of 0.25 is the case that has no effect.
        DEEP_FLOOR = BUILDER.comment(
                        "Only with dailyVolume above 0: the second, lower floor as a fraction of the base price, which",
                        "applies once a ware's daily volume is exceeded (0.1 = a tenth of the base price).",
                        "Has no effect when it is not below minFactor.")
                .defineInRange("deepFloor", 0.1, 0.001, 1.0);
        IDLE_FLOOR = BUILDER.comment(
                        "Where a price drifts on Minecraft days nobody trades the item: down to this factor from above,",
                        "back up to it from below (after heavy selling). 0.75 = a quarter under the base price.")
                .defineInRange("idleFloor", 0.75, 0.01, 100.0);
        IDLE_DECAY_PER_DAY = BUILDER.comment(
                        "How fast an untraded price above idleFloor falls, per Minecraft day (0.01 = 1 %).")
                .defineInRange("idleDecayPerDay", 0.01, 0.0, 1.0);
        IDLE_RECOVERY_PER_DAY = BUILDER.comment(
                        "How fast an untraded price below idleFloor recovers, per Minecraft day (0.02 = 2 %).")
                .defineInRange("idleRecoveryPerDay", 0.02, 0.0, 10.0);
        // At least 30 days are always kept, since the range starts at 30.
        HISTORY_DAYS = BUILDER
                .comment("Calendar days of price history kept per item (the terminal's chart).")
                .defineInRange("historyDays", 365, 30, 3650);
        BUILDER.pop();

        BUILDER.comment("Random market events (drought, mining boom ...), defined in data/<namespace>/tycoonmarket/events/*.json.")
                .push("events");
        // The mode only governs random starts; operator-started events ignore it, as its comment
        // says.
        EVENT_MODE = BUILDER.comment(
                        "AUTO: only in singleplayer (the integrated server, not opened to LAN). ON: always. OFF: never.",
                        "Events started by an operator with /market event start run in every mode.")
                .defineEnum("mode", EventMode.AUTO);
        // At the default 0.03, a start comes on average once in about 1 / 0.03, roughly 33,
        // Minecraft days while fewer than maxActive run.
        EVENT_CHANCE_PER_DAY = BUILDER.comment(
                        "Chance that a new event starts on a Minecraft day (while fewer than maxActive run).")
                .defineInRange("chancePerDay", 0.03, 0.0, 1.0);
        // With 0, fewer than maxActive can never run, so no random event starts at all.
        EVENT_MAX_ACTIVE = BUILDER.comment("How many events may run at the same time.")
                .defineInRange("maxActive", 2, 0, 20);
        BUILDER.pop();

        BUILDER.comment("The Market Terminal.").push("terminal");
        // An empty list widens the terminal to every mod, not to none; the supplier gives
        // "minecraft" as the default for a new element.
        TERMINAL_NAMESPACES = BUILDER.comment(
                        "Mods whose items the terminal lists and trades (\"minecraft\" = vanilla). Items of other mods keep",
                        "their market price for mods that ask MarketAPI, they are just not sold here. Empty: every mod (less",
                        "excludedNamespaces) - other mods' items are priced from their recipes (prices.deriveFromRecipes).")
                .defineListAllowEmpty("namespaces", List.of("minecraft"), () -> "minecraft", o -> o instanceof String);
        TERMINAL_EXCLUDED_NAMESPACES = BUILDER.comment(
                        "Mods the terminal never trades, even when namespaces is empty: mods with a price system of their",
                        "own (money: notes and coins; datacenter: its shop is the only way to its hardware; tcgpacks:",
                        "packs and cards have their own market).")
                .defineListAllowEmpty("excludedNamespaces", List.of("money", "datacenter", "tcgpacks"), () -> "", o -> o instanceof String);
        // A leading # marks an entry as a tag rather than a single item id, going by the examples
        // in the comment.
        TERMINAL_EXCLUDED_ITEMS = BUILDER.comment(
                        "Single items (\"mekanism:creative_energy_cube\") or item tags (\"#c:hidden_from_recipe_viewers\") the",
                        "terminal never trades.")
                .defineListAllowEmpty("excludedItems", List.of("#c:hidden_from_recipe_viewers"), () -> "", o -> o instanceof String);
        BUILDER.pop();

        BUILDER.comment("Daily contracts at the terminal: deliver goods for more than the market pays. The pool is data:",
                        "data/<namespace>/tycoonmarket/contracts/*.json")
                .push("contracts");
        // The key name enabled recurs under autobuy; the paths contracts.enabled and
        // autobuy.enabled keep the two apart.
        CONTRACTS_ENABLED = BUILDER
                .comment("Offer contracts at the terminal (one per tier and Minecraft day, each account may fulfil each once).")
                .define("enabled", true);
        // Worked example: four items at a base of 10 c with bonus 2 give 4 * 10 * 2 = 80 c, which
        // is below the default minRewardCents of 100, so the contract pays 100 c.
        CONTRACT_BONUS = BUILDER.comment("Reward = count * base price * bonus (2 = twice the base price, the market pays 0.95).")
                .defineInRange("bonus", 2.0, 0.0, 100.0);
        CONTRACT_MIN_REWARD_CENTS = BUILDER.comment(
                        "The least a contract pays, in cents. Rewards are rounded to whole dollars.")
                .defineInRange("minRewardCents", 100, 0, Integer.MAX_VALUE);
        BUILDER.pop();

        BUILDER.comment("What a player gets when they first join a world.").push("starter");
        // Defaults to false, so no player receives a terminal unless a pack turns this on.
        GIVE_TERMINAL = BUILDER.comment(
                        "Give every player one Market Terminal on their first join (once per player and world, not again",
                        "after death). For packs where the start is bare - no tree nearby, nothing to craft one from:",
                        "dirt and seeds can be sold for the first coins.")
                .define("giveTerminal", false);
        BUILDER.pop();

        BUILDER.comment("Item tooltips.").push("tooltip");
        TOOLTIP_SHOW_PRICE = BUILDER.comment(
                        "Show the market price (what the terminal pays for one) in the tooltip of every item it deals in;",
                        "hold Shift for the value of the whole stack. Read on the client, so every player can switch it off.")
                .define("showPrice", true);
        BUILDER.pop();

        BUILDER.comment("The Market Depot: sells what pipes and hoppers put into it.").push("depot");
        // The upper bound of 24 000 ticks is one Minecraft day, so a depot sells at least once per
        // day.
        DEPOT_INTERVAL_TICKS = BUILDER.comment(
                        "How often a depot sells what it holds, in ticks (20 = once a second). Everything in the buffer",
                        "is sold in one go per item, so a longer interval is cheaper for the server; the price moves the",
                        "same per unit sold. Read when the depot schedules its next sale.")
                .defineInRange("intervalTicks", 20, 1, 24_000);
        // Worked example: if the terminal would pay 95 c, a payFactor of 0.5 pays half of that,
        // while the price still moves as for the full sale.
        DEPOT_PAY_FACTOR = BUILDER.comment(
                        "What share of the terminal price the depot pays (1.0 = exactly what selling at the terminal brings;",
                        "the price moves and the turnover counts as for a terminal sale either way). Lower it to make",
                        "hands-off selling worth less than selling by hand.")
                .defineInRange("payFactor", 1.0, 0.0, 1.0);
        BUILDER.pop();

        // Every define until the matching pop lands under autobuy.*, separate from the client's
        // own autobuy.intervalTicks in ClientConfig's spec.
        BUILDER.comment("Auto-buy while printing with the Litematica printer (Forgematica + NeoForgematica Printer on the client):",
                        "the client asks for the material a schematic around the player still needs, the server sells it like",
                        "the terminal (same filter, skill locks, clean money). Each player switches it on with /market autobuy on.")
                .push("autobuy");
        AUTOBUY_ENABLED = BUILDER.comment("Allow auto-buy on this server at all. Off: /market autobuy on is refused and no request is served.")
                .define("enabled", true);
        // 0 is a special value that turns the terminal check off entirely rather than requiring
        // the player to stand inside a terminal.
        AUTOBUY_TERMINAL_RANGE = BUILDER.comment(
                        "A Market Terminal must stand within this many blocks of the player, in the same dimension.",
                        "0 = anywhere, no terminal needed at all.")
                .defineInRange("terminalRange", 0, 0, 512);
        AUTOBUY_DAILY_LIMIT_DEFAULT = BUILDER.comment(
                        "What a player may spend on auto-buy per Minecraft day, in dollars, until they set their own limit",
                        "(/market autobuy limit <dollars>).")
                .defineInRange("dailyLimitDefault", 500.0, 0.0, 1e12);
        // This key and the default above have independent ranges; the default applies only until a
        // player sets their own limit.
        AUTOBUY_DAILY_LIMIT_MAX = BUILDER.comment("The highest daily limit a player may set for themself, in dollars.")
                .defineInRange("dailyLimitMax", 100_000.0, 0.0, 1e12);
        AUTOBUY_MAX_PER_REQUEST = BUILDER.comment(
                        "Different items one request may buy (each at most a stack). Requests come at most every minRequestTicks.")
                .defineInRange("maxPerRequest", 8, 1, 64);
        // Worked example: with prices.multiplier 3, the default cap of 50 dollars allows up to 150
        // dollars per unit.
        AUTOBUY_MAX_UNIT_PRICE = BUILDER.comment(
                        "Auto-buy never pays more than this per unit, in dollars, times prices.multiplier (protection against",
                        "price jumps and expensive blocks in a schematic). 0 = no cap.")
                .defineInRange("maxUnitPrice", 50.0, 0.0, 1e12);
        // Worked example: a client interval of 5 ticks, ClientConfig's INTERVAL_MIN, against the
        // default 20 here makes the client ask every 20 ticks; anything faster is dropped.
        AUTOBUY_MIN_REQUEST_TICKS = BUILDER.comment(
                        "Ticks (20 = 1 s) that must pass between two served requests of one player. The client is told and never",
                        "asks faster (its own interval, /market autobuy interval or autobuy.intervalTicks in tycoonmarket-client.toml,",
                        "is raised to this); a request that still comes too early is dropped silently.")
                .defineInRange("minRequestTicks", 20, 1, 200);
        BUILDER.pop();

        // Built last so every key defined above is part of the spec; a define placed after this
        // line would not be in it.
        SPEC = BUILDER.build();
    }
}
