/*
 * Turns a recipe set into prices for items, fluids and chemicals. Collector reads each recipe
 * either through its known recipe class or by walking its codec-encoded JSON, producing Rec
 * records of weighted input slots and outputs, and then appends generated bindings for common
 * tags, ores and buckets. solve runs Relaxation, a lowest-price-first pass seeded with the fixed
 * prices, and may run a basic-only pass before it to price material items. It repeats this while
 * raiseFloors lifts salvage floors, for up to FLOOR_ROUNDS extra rounds. derive wires these steps
 * together, keeps only prices that rise above the known ones, and stores the run's origins,
 * records and statistics in volatile static fields that the accessors read back.
 */
package com.obnerel.tycoonmarket.market;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.MapCodec;
import com.obnerel.tycoonmarket.Config;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.MobBucketItem;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.CampfireCookingRecipe;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.StonecutterRecipe;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

/**
 * Derives item prices from recipes, starting at the known prices and pushing
 * them forward through every recipe that can be priced.
 */
public final class PriceDerivation {

    /**
     * Extra solve rounds allowed after the first, so one solve runs at most seven main Relaxation
     * passes.
     */
    private static final int FLOOR_ROUNDS = 6;
    /**
     * Number of distinct nodes dependsOn may visit before it stops and answers true.
     */
    private static final int DEPENDENCY_LIMIT = 400;
    /**
     * A floor is only raised when the new minimum beats both the current price and the existing
     * floor by more than this fraction, which is 1%.
     */
    private static final double FLOOR_STEP = 0.01;
    /**
     * Price multiplier for an ore bound to its raw material or gem: an option priced 10 gives the
     * ore 11.
     */
    private static final double ORE_FACTOR = 1.1;
    /**
     * Price multiplier for an ore bound only to its dusts: a dust priced 10 gives the ore 44.
     */
    private static final double DUST_ORE_FACTOR = 4.4;

    /** A derived price and its category. */
    public record Derived(double price, String category) {}

    /** Settings for one derivation. */
    public record Settings(double markup, double fuelCents, Set<String> excludedNamespaces,
                           boolean machineRecipes, double sellRatio) {
        /** The sell ratio at a spread of 0.1. */
        public static final double DEFAULT_SELL_RATIO = 0.9047619047619047;

        /**
         * Keeps machine recipes on and uses the default sell ratio.
         */
        public Settings(double markup, double fuelCents, Set<String> excludedNamespaces) {
            this(markup, fuelCents, excludedNamespaces, true, DEFAULT_SELL_RATIO);
        }

        public static Settings fromConfig() {
            // The sell ratio is (1 - s/2) / (1 + s/2) for spread s. At s = 0.1 that is 0.95 / 1.05
            // = 0.90476..., the DEFAULT_SELL_RATIO value. A spread of 2 or more gives a ratio of
            // zero or below, and solve then turns salvage floors off.
            return new Settings(Config.WORK_MARKUP.get(), Config.SMELTING_FUEL_CENTS.get(),
                    Set.copyOf(Config.EXCLUDED_NAMESPACES.get()),
                    Config.MACHINE_RECIPES.get(), (1.0 - Config.SPREAD.get() / 2)
                            / (1.0 + Config.SPREAD.get() / 2));
        }
    }

    /** Statistics of the last derivation, for the debug report. */
    public record Report(int recipes, int used, Map<String, Integer> byType,
                         int derived, Map<String, Integer> byMod, int floored,
                         Map<String, Integer> missing, String solve, long millis) {}

    /** Common tag groups whose members count as interchangeable. */
    private static final Set<String> EQUIVALENT_GROUPS = Set.of("ingots", "nuggets",
            "gems", "dusts", "raw_materials", "storage_blocks", "ores", "plates", "gears", "rods", "wires");

    /** Common tag groups whose non-vanilla members are priced as materials first. */
    private static final Set<String> MATERIAL_GROUPS = Set.of(
            "ingots", "nuggets", "gems", "raw_materials", "storage_blocks", "ores");

    /** Recipe JSON keys that are never quantities. */
    private static final Set<String> SKIP_KEYS = Set.of(
            "conditions", "neoforge:conditions", "fabric:load_conditions", "forge:conditions",
            "type", "group", "category");

    /** Output keys naming bonus or uncertain outputs, which are ignored. */
    private static final String[] SECONDARY = {"secondary", "extra", "bonus", "byproduct", "chance", "optional"};

    /** Recipe namespaces and types that are never read. */
    private static final Set<String> GROWING = Set.of("botanypots", "botanypotstiers",
            "industrialforegoing:laser_drill_ore", "industrialforegoing:laser_drill_fluid");

    /** A fluid ('f') or chemical ('c') resolved by id. */
    public record Res(char kind, ResourceLocation id) {}

    /** Path words that mark a chemical field. */
    private static final String[] CHEMICAL_WORDS = {"chemical", "gas", "infus", "slurry", "pigment"};

    /**
     * Each of these fields is assigned a new value as a whole by solve or derive. Being volatile,
     * a reader on another thread sees the latest assignment.
     */
    private static volatile Report lastReport;
    /**
     * Timing summary of the most recent solve call. derive copies it into its report right after
     * solving, so any solve call, the public overloads included, overwrites it.
     */
    private static volatile String lastSolve = "";
    private static volatile Map<Item, String> lastOrigins = Map.of();
    /**
     * Holds the records of the last derive, generated bindings included.
     */
    private static volatile List<Rec> lastRecipes = List.of();

    private PriceDerivation() {}

    /**
     * Null until derive has run once.
     */
    public static Report lastReport() {
        return lastReport;
    }

    /** The records of the last derivation. */
    public static List<Rec> lastRecipes() {
        return lastRecipes;
    }

    /** Reads all recipes into records. */
    public static List<Rec> collect(RecipeManager recipes, HolderLookup.Provider registries,
                                    Settings settings, Set<Item> blocked) {
        // Creates a fresh Collector on each call, so its counters and material set start empty.
        return new Collector(registries, settings, blocked).collect(recipes);
    }

    /** Where each derived item's price came from in the last derivation. */
    public static Map<Item, String> lastOrigins() {
        return lastOrigins;
    }

    /** Derives prices from the recipes, starting at the known prices. */
    public static Map<Item, Derived> derive(RecipeManager recipes, HolderLookup.Provider registries,
                                            Map<Item, Double> known,
                                            Map<Item, String> cats, Set<Item> blocked,
                                            Settings settings) {
        // With no liftable items, every known price is protected from salvage floors.
        return derive(recipes, registries, known, Set.of(), cats, blocked, settings);
    }

    /**
     * @param liftable known items whose price a salvage floor may still raise
     */
    public static Map<Item, Derived> derive(RecipeManager recipes, HolderLookup.Provider registries,
                                            Map<Item, Double> known, Set<Item> liftable,
                                            Map<Item, String> cats,
                                            Set<Item> blocked, Settings settings) {
        long started = System.nanoTime();
        Collector collector = new Collector(registries, settings, blocked);
        List<Rec> recs = collector.collect(recipes);

        // Keys widen to Object because solve prices items, fluids and chemicals in one map.
        Map<Object, Double> fixed = new HashMap<>(known);
        Map<Object, String> categories = new HashMap<>(cats);
        // Protected keys are the known items minus the liftable ones. Only unprotected items can
        // receive a salvage floor.
        Set<Object> protectedKeys = new HashSet<>(fixed.keySet());
        protectedKeys.removeAll(liftable);
        // collector.materials is filled during the bindings step of collect, so collect must
        // already have run here.
        Solution solution = solve(recs, fixed, protectedKeys, collector.materials, categories, settings.sellRatio());
        Map<Item, Derived> out = new HashMap<>();
        // Only finite, positive prices above the known one are reported.
        Map<String, Integer> byMod = new TreeMap<>();
        solution.prices().forEach((key, price) -> {
            Double before = fixed.get(key);
            // A tiny relative tolerance keeps rounding noise from reporting a known price as
            // derived: a known 10.0 is reported only once the solved price exceeds 10.00000001.
            // Fluid and chemical nodes are dropped here, as are air and any zero, negative or
            // infinite price.
            if (key instanceof Item item && (before == null || price > before * 1.000000001)
                    && price > 0 && Double.isFinite(price) && item != Items.AIR) {
                // An item without a category falls back to misc.
                out.put(item, new Derived(price, solution.categories().getOrDefault(item, "misc")));
                byMod.merge(BuiltInRegistries.ITEM.getKey(item).getNamespace(), 1, Integer::sum);
            }
        });
        Map<Item, String> origins = new HashMap<>();
        // Origins are kept only for items in the result, so a known price that did not rise gets
        // none.
        solution.origins().forEach((key, origin) -> {
            if (key instanceof Item item && out.containsKey(item)) origins.put(item, origin);
        });
        lastOrigins = origins;
        lastRecipes = List.copyOf(recs);
        // In the report, seen counts every recipe holder and used counts the holders that gave at
        // least one record. byType also carries the bindings entry, and missing lists up to 20
        // blocking inputs.
        lastReport = new Report(collector.seen, collector.used, collector.byType,
                out.size(), byMod, solution.floored(),
                missing(recs, solution, 20), lastSolve, (System.nanoTime() - started) / 1_000_000);
        return out;
    }

    /** Parses one recipe JSON body, for testing. */
    public static Rec readJson(HolderLookup.Provider registries, String type,
                               JsonObject json, Settings settings) {
        // Calls parse directly, so the type checks inside parse still apply but the two-way split
        // done in fromJson does not.
        return new Collector(registries, settings, Set.of()).parse(type, "test", json);
    }

    /** Result of a solve: prices, categories, origins and the number of floored items. */
    public record Solution(Map<Object, Double> prices,
                          Map<Object, String> categories, Map<Object, String> origins, int floored) {}

    /**
     * Counts the inputs that alone keep a recipe from being priced; slots with
     * more than four options are skipped. Returns the most frequent ones.
     */
    private static Map<String, Integer> missing(List<Rec> recs, Solution solution, int top) {
        Map<String, Integer> count = new HashMap<>();
        for (Rec rec : recs) {
            // Skips bindings and any recipe whose outputs all have a price already.
            if (!rec.real() || rec.outs().stream().allMatch(output -> solution.prices().containsKey(output.key())))
                continue;
            Slot open = null;
            int unpriced = 0;
            // Counts the slots with no priced option and remembers the last such slot.
            for (Slot slot : rec.slots())
                if (slot.options().stream().noneMatch(solution.prices()::containsKey)) {
                    unpriced++;
                    open = slot;
                }
            // Only a recipe blocked by exactly one slot is counted, and slots with more than four
            // options are passed over. For a slot with options A and B, each of them gets one
            // count.
            if (unpriced != 1 || open.options().size() > 4) continue;
            for (Object o : open.options()) count.merge(name(o), 1, Integer::sum);
        }
        Map<String, Integer> out = new LinkedHashMap<>();
        // Sorts by count, highest first. Ties keep the order the HashMap gave, and limit keeps the
        // first top entries.
        count.entrySet().stream().sorted((a, b) -> b.getValue() - a.getValue()).limit(top)
                .forEach(e -> out.put(e.getKey(), e.getValue()));
        return out;
    }

    /**
     * Gives a display name: the item registry id, fluid: or chemical: followed by the id, or
     * toString for any other node.
     */
    private static String name(Object node) {
        if (node instanceof Item item) return BuiltInRegistries.ITEM.getKey(item).toString();
        if (node instanceof Res r) return (r.kind() == 'f' ? "fluid:" : "chemical:") + r.id();
        return String.valueOf(node);
    }

    /** An output and its amount. */
    public record Out(Object key, double count) {}

    /**
     * One input position: any one of its options may fill it, and count units of that option are
     * used. Options may be items, fluids or chemicals.
     */
    public record Slot(List<Object> options, double count) {}

    /** A recipe: outputs, input slots, extra cost and price factor; real is false for generated bindings. */
    public record Rec(String type, String id, List<Out> outs, List<Slot> slots,
                      double extra, double factor, String category, boolean real) {

        /** Builds a test recipe from fixed ingredient counts. */
        public static Rec of(Item out, int count, Map<Item, Integer> ingredients, double markup) {
            // Each ingredient becomes its own single-option slot. The record is real, has type
            // test, no extra cost and factor 1 + markup, so basic() treats it as basic.
            List<Slot> slots = new ArrayList<>();
            ingredients.forEach((item, n) -> slots.add(new Slot(List.of(item), n)));
            return new Rec("test", "test", List.of(new Out(out, count)), slots, 0, 1 + markup, null, true);
        }
    }

    static boolean basic(Rec rec) {
        // Basic recipes are bindings, vanilla recipe types and test records. The material pass and
        // the multiplies check in raiseFloors rely on this split.
        return !rec.real() || rec.type().startsWith("minecraft:") || rec.type().equals("test");
    }

    /** Solves with every fixed price protected and no materials. */
    public static Solution solve(List<Rec> recs, Map<Object, Double> fixed,
                                 Map<Object, String> cats, double sellRatio) {
        // Every fixed key is protected here, so no salvage floor can change a fixed price.
        return solve(recs, fixed, fixed.keySet(), Set.of(), cats, sellRatio);
    }

    /**
     * Alternates Relaxation runs with raiseFloors until no floor moves. Prices, categories and via
     * of the final main run make up the result.
     */
    public static Solution solve(List<Rec> recs, Map<Object, Double> fixed, Set<?> protectedKeys,
                                 Set<?> materials, Map<Object, String> cats, double sellRatio) {
        long started = System.nanoTime();
        // Built once and shared by every run, since the records do not change between rounds.
        Map<Object, int[]> usedBy = index(recs);
        // Caches each item's crafting remainder. It is shared across runs, so an item's ItemStack
        // is built at most once per solve.
        Map<Object, Object> remainders = new HashMap<>();

        // Salvage floors: minimum prices raised so that recipes do not sell for more than they cost.
        Map<Object, Double> floor = new HashMap<>();
        // The recipe each floor was taken from.
        Map<Object, Rec> floorFrom = new HashMap<>();
        // Precomputed by recipe index so Relaxation and raiseFloors can test basic() without
        // calling it again.
        boolean[] basic = new boolean[recs.size()];
        for (int i = 0; i < recs.size(); i++) basic[i] = basic(recs.get(i));

        int round = 0;
        Relaxation r;
        long evaluations = 0;
        StringBuilder perRun = new StringBuilder();
        for (;;) {
            // Each round starts again from the fixed prices. A floor lifts only a key that is
            // fixed here; non-fixed outputs meet their floor inside Relaxation.
            Map<Object, Double> base = new HashMap<>(fixed);
            floor.forEach((k, f) -> base.computeIfPresent(k, (key, p) -> Math.max(p, f)));
            // Materials are first priced by basic recipes only and then fed in as known prices.
            Map<Object, Integer> via = new HashMap<>();
            Map<Object, String> categories = cats;
            // Material pass: a basic-only Relaxation prices the materials first. Those not already
            // fixed enter the main pass as fixed prices, so no other recipe can replace them
            // there. Their via entries are carried over, so origins still name the basic recipe.
            if (!materials.isEmpty()) {
                Relaxation m = new Relaxation(recs, usedBy, base, cats, floor, remainders, basic, true, new HashMap<>());
                m.run();
                evaluations += m.evaluations;
                perRun.append(m.evaluations).append(' ');
                for (Object key : materials) {
                    Double p = m.prices.get(key);
                    if (p != null && !base.containsKey(key)) {
                        base.put(key, p);
                        via.put(key, m.via.get(key));
                    }
                }
                // Categories from the material pass become the starting categories of the main
                // pass.
                categories = m.categories;
            }
            r = new Relaxation(recs, usedBy, base, categories, floor, remainders, basic, false, via);
            r.run();
            evaluations += r.evaluations;
            perRun.append(r.evaluations).append(' ');
            // Stop when no floor moves, after at most FLOOR_ROUNDS raises, or when floors are off.
            if (sellRatio <= 0 || round >= FLOOR_ROUNDS
                    || !raiseFloors(recs, r, protectedKeys, floor, floorFrom, sellRatio)) break;
            // raiseFloors has already changed floor in place, and the next round rebuilds base
            // from it.
            round++;
        }
        // Records the number of rounds, the total recipe evaluations, and each run's evaluations
        // in run order.
        lastSolve = "rounds " + (round + 1) + ", evaluations " + evaluations
                + " (" + perRun.toString().trim() + "), "
                + (System.nanoTime() - started) / 1_000_000 + " ms";

        Map<Object, Integer> via = r.via;
        int floored = 0;
        Map<Object, String> origins = new HashMap<>();
        // Each node with a via entry, carried-over materials included, is named by the recipe that
        // last set its price.
        for (Map.Entry<Object, Integer> e : via.entrySet()) {
            Rec rec = recs.get(e.getValue());
            origins.put(e.getKey(), rec.type() + " " + rec.id());
        }
        // A node counts as floored when its final price sits at its floor, within the same 1e-9
        // relative tolerance. Its origin then names the recipe the floor came from. floorFrom
        // always has an entry here because the two maps are written together.
        for (Map.Entry<Object, Double> e : floor.entrySet()) {
            Double p = r.prices.get(e.getKey());
            if (p != null && p <= e.getValue() * 1.000000001) {
                floored++;
                Rec from = floorFrom.get(e.getKey());
                origins.put(e.getKey(), "salvage floor (" + from.type() + " " + from.id() + ")");
            }
        }
        return new Solution(r.prices, r.categories, origins, floored);
    }

    /** Indexes recipes by each input option, each recipe once per option. */
    private static Map<Object, int[]> index(List<Rec> recs) {
        // Each recipe index is listed at most once per option. Indices arrive in increasing order,
        // so comparing with the last entry is enough, even when one option fills several slots of
        // the same recipe.
        Map<Object, List<Integer>> byOption = new HashMap<>();
        for (int i = 0; i < recs.size(); i++) {
            for (Slot slot : recs.get(i).slots()) {
                for (Object option : slot.options()) {
                    List<Integer> list = byOption.computeIfAbsent(option, k -> new ArrayList<>());
                    if (list.isEmpty() || list.get(list.size() - 1) != i) list.add(i);
                }
            }
        }
        Map<Object, int[]> out = new HashMap<>(byOption.size() * 2);
        // Turns the lists into int arrays for the inner loop of run.
        byOption.forEach((k, v) -> out.put(k, v.stream().mapToInt(Integer::intValue).toArray()));
        return out;
    }

    /** A Dijkstra-style pass that settles prices in increasing order. */
    private static final class Relaxation {
        final List<Rec> recs;
        final Map<Object, int[]> usedBy;
        /**
         * These prices are never replaced: they seed the queue, and any output among them is
         * skipped.
         */
        final Map<Object, Double> fixed;
        /**
         * Salvage floors, used as a minimum for every output value.
         */
        final Map<Object, Double> floor;
        final Map<Object, Object> remainders;
        final boolean[] basic;
        /**
         * When true, only recipes marked basic are evaluated.
         */
        final boolean onlyBasic;

        /** Best known price per node. */
        final Map<Object, Double> prices;

        /**
         * Category per node, copied from the given map and updated with each new price.
         */
        final Map<Object, String> categories;
        /** Recipe index that set each node's price. */
        final Map<Object, Integer> via;
        /** Nodes whose price is final. */
        final Set<Object> settled = new HashSet<>();

        /**
         * Counts recipe evaluations for the solve summary.
         */
        long evaluations;

        Relaxation(List<Rec> recs, Map<Object, int[]> usedBy, Map<Object, Double> fixed,
                   Map<Object, String> cats, Map<Object, Double> floor,
                   Map<Object, Object> remainders, boolean[] basic, boolean onlyBasic,
                   Map<Object, Integer> via) {
            this.recs = recs;
            this.usedBy = usedBy;
            this.fixed = fixed;
            this.floor = floor;
            this.remainders = remainders;
            this.basic = basic;
            this.onlyBasic = onlyBasic;
            this.via = via;
            // Starts prices as a copy of fixed, so every fixed key is priced before the first
            // poll.
            this.prices = new HashMap<>(fixed);
            this.categories = new HashMap<>(cats);
        }

        /**
         * A queue entry goes stale once a lower price is recorded for its key.
         */
        private record Open(double price, Object key) {}

        void run() {
            // Polls the lowest price first, so a node is settled at the cheapest price found by
            // the time it leaves the queue.
            PriorityQueue<Open> queue = new PriorityQueue<>(Comparator.comparingDouble(Open::price));
            fixed.forEach((k, price) -> queue.add(new Open(price, k)));
            // One-element array that cost() fills with the recipe total.
            double[] cost = new double[1];

            while (!queue.isEmpty()) {
                Open next = queue.poll();
                Object key = next.key();
                Double current = prices.get(key);
                // Skips stale entries, whose price has since dropped, and keys already settled. A
                // key is settled at its first current entry.
                if (current == null || current != next.price() || !settled.add(key)) continue;
                int[] users = usedBy.get(key);
                if (users == null) continue;
                // Every recipe that uses the newly settled key is tried again. It yields a value
                // only once each of its slots has some settled option.
                for (int i : users) {
                    if (onlyBasic && !basic[i]) continue;
                    evaluations++;
                    Rec rec = recs.get(i);
                    Object main = cost(rec, cost);
                    if (main == null) continue;
                    for (Out out : rec.outs()) {
                        Object o = out.key();
                        // Fixed prices are never replaced.
                        if (settled.contains(o) || fixed.containsKey(o)) continue;
                        // An output never goes below its salvage floor.
                        double value = Math.max(cost[0] * rec.factor() / out.count(),
                                floor.getOrDefault(o, 0.0));
                        // NaN fails the value > 0 test, so it is rejected along with zero,
                        // negatives and infinities.
                        if (!(value > 0) || !Double.isFinite(value)) continue;
                        Double before = prices.get(o);
                        // Only a strictly lower value replaces an earlier one. The recipe index
                        // goes into via and a new queue entry is added.
                        if (before == null || value < before) {
                            prices.put(o, value);
                            via.put(o, i);
                            // The new price also sets the output's category, from the recipe
                            // category and the main input.
                            categories.put(o, category(rec.category(), categories.get(main)));
                            queue.add(new Open(value, o));
                        }
                    }
                }
            }
        }

        /** Puts the recipe's total cost into out[0] and returns the option of its priciest slot;
         *  null when some slot has no settled option. */
        Object cost(Rec rec, double[] out) {
            // Starts from the recipe's extra cost, such as the fuel share of cooking.
            double cost = rec.extra();
            Object main = null;
            double mainCost = -1;
            for (Slot slot : rec.slots()) {
                Object best = best(slot);
                // One unfillable slot leaves the whole recipe unpriced.
                if (best == null) return null;
                double c = net(best) * slot.count();
                cost += c;
                // Ties keep the earlier slot as main, since only a strictly larger cost replaces
                // it.
                if (c > mainCost) { mainCost = c; main = best; }
            }
            out[0] = cost;
            // With no slots, main stays null and Items.AIR is returned, so the recipe still counts
            // as priced.
            return main == null ? Items.AIR : main;
        }

        Object best(Slot slot) {
            // Picks the cheapest settled option by net price. Unpriced options, whose net is -1,
            // are passed over, and equal nets keep the first option in slot order.
            double best = Double.MAX_VALUE;
            Object bestOption = null;
            for (Object option : slot.options()) {
                if (!settled.contains(option)) continue;
                double net = net(option);
                if (net >= 0 && net < best) { best = net; bestOption = option; }
            }
            return bestOption;
        }

        double net(Object option) {
            Double price = prices.get(option);
            if (price == null) return -1;
            if (option instanceof Item item) {
                // Works out each item's remainder once and caches it in the shared map.
                Object rest = remainders.computeIfAbsent(item,
                        i -> new ItemStack((Item) i).getCraftingRemainingItem().getItem());
                // Example: an item priced 10 that leaves a remainder priced 3 nets 7. An unpriced
                // remainder subtracts nothing, and a remainder dearer than the item nets 0.
                return rest == Items.AIR ? price : Math.max(0, price - prices.getOrDefault(rest, 0.0));
            }
            return price;
        }
    }

    /**
     * Raises salvage floors: where a recipe's outputs sell for more than its inputs
     * cost, each input is floored at what is left after the other inputs are paid.
     * Returns whether any floor moved.
     */
    private static boolean raiseFloors(List<Rec> recs, Relaxation r, Set<?> protectedKeys,
                                       Map<Object, Double> floor, Map<Object, Rec> floorFrom, double sellRatio) {
        Map<Object, Integer> via = r.via;
        boolean changed = false;
        for (int i = 0; i < recs.size(); i++) {
            Rec rec = recs.get(i);
            // Skip bindings and non-basic recipes that yield more items than they use.
            if (!rec.real() || !r.basic[i] && multiplies(rec)) continue;
            // ownPrice ends true only when this recipe set the price of every output, and such a
            // recipe is skipped. A recipe with no outputs also ends true.
            boolean ownPrice = true;
            for (Out out : rec.outs()) {
                Integer v = via.get(out.key());
                if (v == null || v != i) ownPrice = false;
            }
            if (ownPrice) continue; // every output is already priced by this recipe
            double value = 0;
            // Sale value counts only priced item outputs, at the sell ratio: two outputs priced 10
            // each at ratio 0.9 are worth 18.
            for (Out out : rec.outs()) {
                Double p = r.prices.get(out.key());
                if (p != null && out.key() instanceof Item) value += p * out.count() * sellRatio;
            }
            if (value <= 0) continue;
            double total = rec.extra();
            // Inputs are costed as in Relaxation, with the cheapest settled option per slot. They
            // are grouped by the chosen option, so an item used in several slots is floored once.
            Map<Object, double[]> byItem = new LinkedHashMap<>(); // item: {count, cost}
            boolean priced = true;
            for (Slot slot : rec.slots()) {
                Object best = r.best(slot);
                if (best == null) { priced = false; break; }
                double c = r.net(best) * slot.count();
                total += c;
                double[] acc = byItem.computeIfAbsent(best, k -> new double[2]);
                acc[0] += slot.count();
                acc[1] += c;
            }
            if (!priced || value <= total) continue;
            for (Map.Entry<Object, double[]> e : byItem.entrySet()) {
                Object key = e.getKey();
                // Only unprotected items that are not also outputs get a floor.
                if (!(key instanceof Item) || protectedKeys.contains(key)
                        || rec.outs().stream().anyMatch(o -> o.key().equals(key))) continue;
                double[] acc = e.getValue();
                // The floor is what the sale leaves per unit after the other inputs and the extra
                // cost are paid. Example: value 20 and total 14, of which this item's 2 units cost
                // 8, give (20 - 6) / 2 = 7 per unit.
                double min = (value - (total - acc[1])) / acc[0];
                Double price = r.prices.get(key);
                if (price == null || min <= price * (1 + FLOOR_STEP)
                        || min <= floor.getOrDefault(key, 0.0) * (1 + FLOOR_STEP)) continue; // too small a raise
                // Skip items the outputs' prices depend on.
                boolean dependent = false;
                for (Out out : rec.outs())
                    if (dependsOn(out.key(), key, r, via, floor, floorFrom)) { dependent = true; break; }
                if (dependent) continue;
                // Floors only ever rise. A later recipe may overwrite this one with a higher
                // minimum, and floorFrom then follows it.
                floor.put(key, min);
                floorFrom.put(key, rec);
                changed = true;
            }
        }
        return changed;
    }

    /** Whether the recipe yields more items than it uses. */
    private static boolean multiplies(Rec rec) {
        double in = 0, out = 0;
        // Input units count only slots whose first option is an item, and output units only item
        // outputs, so fluids and chemicals are ignored. Example: one ingot slot yielding nine
        // nuggets multiplies, since 9 > 1.
        for (Slot slot : rec.slots()) if (slot.options().get(0) instanceof Item) in += slot.count();
        for (Out o : rec.outs()) if (o.key() instanceof Item) out += o.count();
        return out > in;
    }

    /** Whether node's price depends on target, following salvage floors and the recipes that set prices. */
    private static boolean dependsOn(Object node, Object target, Relaxation r, Map<Object, Integer> via,
                                     Map<Object, Double> floor, Map<Object, Rec> floorFrom) {
        // Walks breadth-first from node through the inputs its price was built from.
        ArrayDeque<Object> todo = new ArrayDeque<>();
        Set<Object> seen = new HashSet<>();
        todo.add(node);
        while (!todo.isEmpty()) {
            Object n = todo.poll();
            if (n.equals(target)) return true;
            if (!seen.add(n)) continue;
            if (seen.size() > DEPENDENCY_LIMIT) return true; // too deep: assume it does
            // A floored node follows the recipe its floor came from.
            Double f = floor.get(n);
            Double p = r.prices.get(n);
            // A node at its floor takes its price from the outputs of the floor's recipe, not from
            // its via recipe, so the walk continues from those outputs.
            if (f != null && p != null && p <= f * 1.000000001) {
                for (Out out : floorFrom.get(n).outs()) todo.add(out.key());
                continue;
            }
            Integer i = via.get(n);
            // A node without a via entry ends that branch. Known prices never get one.
            if (i == null) continue;
            // Follows only the option best() picks now for each slot, matching how the price was
            // costed.
            for (Slot slot : r.recs.get(i).slots()) {
                Object best = r.best(slot);
                if (best != null) todo.add(best);
            }
        }
        return false;
    }

    /** Category from the recipe unless generic, otherwise the category of the priciest ingredient. */
    private static String category(String recipeCategory, String mainIngredient) {
        // Only these three recipe categories take over. Any other category string, or none, passes
        // the main ingredient's category through, and misc is used when that is also missing.
        if (recipeCategory != null) switch (recipeCategory) {
            case "redstone", "equipment", "food" -> { return recipeCategory; }
            default -> {}
        }
        return mainIngredient != null ? mainIngredient : "misc";
    }

    /** Reads recipes into records. */
    private static final class Collector {
        final HolderLookup.Provider registries;
        /**
         * JSON ops that carry registry access. They are used both to encode recipes and to parse
         * Ingredients from JSON.
         */
        final DynamicOps<JsonElement> ops;
        final Settings settings;
        final Set<Item> blocked;
        /**
         * Null when no chemical registry is present, and every chemical lookup checks for that.
         */
        final Registry<?> chemicals;
        /**
         * Counts records per recipe type, sorted by type name, for the report.
         */
        final Map<String, Integer> byType = new TreeMap<>();
        /** Non-vanilla members of material tag groups. */
        final Set<Object> materials = new HashSet<>();

        /**
         * Recipe holders seen, and holders that produced at least one record.
         */
        int seen;
        int used;

        Collector(HolderLookup.Provider registries, Settings settings, Set<Item> blocked) {
            this.registries = registries;
            this.ops = registries.createSerializationContext(JsonOps.INSTANCE);
            this.settings = settings;
            this.blocked = blocked;
            // Mekanism is optional: its chemical registry is looked up by id.
            this.chemicals = BuiltInRegistries.REGISTRY
                    .get(ResourceLocation.fromNamespaceAndPath("mekanism", "chemical"));
        }

        List<Rec> collect(RecipeManager recipes) {
            List<Rec> out = new ArrayList<>();
            for (RecipeHolder<?> holder : recipes.getRecipes()) {
                seen++;
                // One unreadable recipe must not erase the rest.
                List<Rec> recs;
                try {
                    recs = convert(holder.id().toString(), holder.value());
                } catch (RuntimeException e) {
                    recs = List.of();
                }
                // used counts a recipe once even when it yields two records, as the two-way split
                // can.
                if (!recs.isEmpty()) used++;
                for (Rec rec : recs) {
                    out.add(rec);
                    byType.merge(rec.type(), 1, Integer::sum);
                }
            }
            // Bindings are built from registry tags rather than recipes, and are appended after
            // all recipe records.
            bindings(out);
            return out;
        }

        boolean excluded(Item item) {
            // An excluded item never becomes an output, but it is still accepted as an input
            // option.
            return item == Items.AIR || blocked.contains(item)
                    || settings.excludedNamespaces().contains(BuiltInRegistries.ITEM.getKey(item).getNamespace());
        }

        /** The records for one recipe. */
        List<Rec> convert(String id, Recipe<?> recipe) {
            ResourceLocation typeId = BuiltInRegistries.RECIPE_TYPE.getKey(recipe.getType());
            // An unregistered recipe type becomes ?, and only the known recipe classes below can
            // still use it.
            String type = typeId == null ? "?" : typeId.toString();
            if (recipe instanceof CraftingRecipe crafting) {
                if (recipe.isSpecial()) return List.of(); // special recipes are skipped
                return one(simple(type, id, recipe, 0, crafting.category().getSerializedName().toLowerCase(Locale.ROOT)));
            }
            if (recipe instanceof CampfireCookingRecipe) {
                // Campfire cooking yields no record.
                return List.of();
            }
            if (recipe instanceof AbstractCookingRecipe cooking) {
                // Cooking costs the fuel share.
                return one(simple(type, id, recipe, settings.fuelCents(), cooking.category().getSerializedName().toLowerCase(Locale.ROOT)));
            }
            if (recipe instanceof StonecutterRecipe) {
                return one(simple(type, id, recipe, 0, null));
            }
            // Any other type is read only when machine recipes are on and neither its namespace
            // nor its full type is in GROWING. JSON parsing is tried first, with the
            // result-and-ingredients view as the fallback.
            if (settings.machineRecipes() && typeId != null
                    && !GROWING.contains(typeId.getNamespace()) && !GROWING.contains(type)) {
                List<Rec> viaJson = fromJson(type, id, recipe);
                if (viaJson != null) return viaJson;
                return one(simple(type, id, recipe, 0, null));
            }
            return List.of();
        }

        private static List<Rec> one(Rec rec) {
            return rec == null ? List.of() : List.of(rec);
        }

        /** A record from the recipe's result and ingredients, or null if it cannot be priced. */
        private Rec simple(String type, String id, Recipe<?> recipe, double extra, String category) {
            ItemStack result = recipe.getResultItem(registries);
            // An empty result, a result carrying data components, or an excluded result gives no
            // record.
            if (result.isEmpty() || !result.getComponentsPatch().isEmpty() || excluded(result.getItem())) return null;
            List<Slot> slots = new ArrayList<>();
            // Each non-empty ingredient becomes one slot of count 1, so an item listed three times
            // becomes three slots rather than one slot of three.
            for (Ingredient ingredient : recipe.getIngredients()) {
                if (ingredient.isEmpty()) continue;
                List<Object> options = options(ingredient);
                if (options.isEmpty()) return null; // no plain item to price the ingredient by
                slots.add(new Slot(options, 1));
            }
            if (slots.isEmpty()) return null;
            // Output count is the result stack's count. Price factor is 1 + markup, and category
            // is whatever the caller passed.
            return new Rec(type, id, List.of(new Out(result.getItem(), result.getCount())),
                    slots, extra, 1 + settings.markup(), category, true);
        }

        private static List<Object> options(Ingredient ingredient) {
            List<Object> options = new ArrayList<>();
            for (ItemStack stack : ingredient.getItems()) {
                // Only plain items without components, each once.
                if (!stack.isEmpty() && stack.getComponentsPatch().isEmpty()
                        && !options.contains(stack.getItem())) {
                    options.add(stack.getItem());
                }
            }
            // An empty list means the ingredient has no component-free item.
            return options;
        }

        /** Slots and outputs collected by one parse. */
        final class Parsed {
            final List<Slot> slots = new ArrayList<>();
            final List<Out> outs = new ArrayList<>();
            // Keys the parser leaves out.
            final Set<String> skip = new HashSet<>();
            /**
             * Set when an input cannot be matched or a pattern symbol has no key. The whole recipe
             * is then dropped.
             */
            boolean broken;
        }

        private List<Rec> fromJson(String type, String id, Recipe<?> recipe) {
            // Encodes the recipe to JSON with its own codec.
            MapCodec codec = recipe.getSerializer().codec();
            // If the codec fails to encode, or encodes to something other than an object, the
            // method returns null and convert falls back to the simple record.
            JsonElement json = (JsonElement) codec.codec().encodeStart(ops, recipe).result().orElse(null);
            if (json == null || !json.isJsonObject()) return null;
            JsonObject root = json.getAsJsonObject();
            // Rotary recipes work both ways: one record per direction.
            if ("mekanism:rotary".equals(type)) {
                List<Rec> out = new ArrayList<>();
                String[][] ways = {{"fluid_input", "chemical_output"}, {"chemical_input", "fluid_output"}};
                for (String[] way : ways) {
                    // A direction is read only when both of its keys are present, and a direction
                    // that fails to parse is left out.
                    if (root.has(way[0]) && root.has(way[1])) {
                        JsonObject half = new JsonObject();
                        half.add(way[0], root.get(way[0]));
                        half.add(way[1], root.get(way[1]));
                        out.addAll(one(parse(type, id, half)));
                    }
                }
                return out;
            }
            return one(parse(type, id, root));
        }

        /** Reads one recipe JSON body into a record, or null. */
        private Rec parse(String type, String id, JsonObject root) {
            Parsed p = new Parsed();
            // In inscribe mode, keys named top or bottom are not read anywhere in the tree, so
            // only the remaining inputs are costed.
            if ("ae2:inscriber".equals(type) && "inscribe".equals(str(root, "mode"))) {
                p.skip.add("top");
                p.skip.add("bottom");
            }
            // Starts as an input walk with multiplier 1. Output keys switch the walk to output
            // mode below them.
            walk(p, root, "", "", false, 1);
            if (p.broken || p.outs.isEmpty() || p.slots.isEmpty()) return null;
            // Unlike simple records, extra cost is 0 and the category is the JSON category string,
            // if there is one.
            return new Rec(type, id, List.copyOf(p.outs), List.copyOf(p.slots), 0, 1 + settings.markup(), str(root, "category"), true);
        }

        /** Collects slots and outputs from a JSON element; mult scales the counts below it. */
        private void walk(Parsed p, JsonElement e, String key, String path,
                          boolean output, double mult) {
            // Once broken, the rest of the tree is not read.
            if (p.broken) return;
            // Bonus outputs are ignored.
            if (output && secondary(key)) return;
            if (e.isJsonObject()) {
                JsonObject o = e.getAsJsonObject();
                // Shaped patterns are expanded into counted slots.
                if (!output && o.has("pattern") && o.get("pattern").isJsonArray() && o.has("key")
                        && o.get("key").isJsonObject()) {
                    // Expansion does not return: the object is still checked below, and its
                    // pattern and key entries are then skipped.
                    shaped(p, o, path, mult);
                }
                // An object naming an item, tag, fluid, id, children or a chemical key is read as
                // a single ingredient or output.
                if (leaf(o)) {
                    leaf(p, o, path, output, mult);
                    return;
                }
                // {ingredient, count} wraps one weighted ingredient.
                if (o.has("ingredient") && (num(o, "count") > 0 || num(o, "amount") > 0)) {
                    double n = num(o, "count") > 0 ? num(o, "count") : num(o, "amount");
                    walk(p, o.get("ingredient"), key, path, output, mult * n);
                    return;
                }
                for (Map.Entry<String, JsonElement> entry : o.entrySet()) {
                    String k = entry.getKey().toLowerCase(Locale.ROOT);
                    // Keys are lowercased before matching, and any key containing catalyst is
                    // never costed.
                    if (SKIP_KEYS.contains(k) || p.skip.contains(k) || k.contains("catalyst")) continue;
                    // pattern and key were already expanded.
                    if ((k.equals("pattern") || k.equals("key")) && o.has("pattern") && o.has("key")) continue;
                    // Output mode is inherited: everything below a key containing output or
                    // result, or named product or products, counts as output.
                    walk(p, entry.getValue(), k, path + "/" + k, output || outputKey(k), mult);
                }
                return;
            }
            if (!e.isJsonArray()) return;
            JsonArray a = e.getAsJsonArray();
            // Arrays under output keys or input-list keys hold separate entries, and each entry is
            // walked on its own.
            boolean separate = output || key.equals("ingredients") || key.equals("inputs")
                    || key.endsWith("_inputs") || key.equals("items");
            // A list of item/tag leaves is one slot of alternatives.
            if (!separate && allLeaves(a)) {
                // Parsing the whole array as one Ingredient lets tags and items mix as
                // alternatives. If parsing fails, the array falls back to the element-by-element
                // walk.
                Ingredient ingredient = Ingredient.CODEC_NONEMPTY.parse(ops, a).result().orElse(null);
                if (ingredient != null) {
                    List<Object> options = options(ingredient);
                    // A slot with no usable item breaks the recipe.
                    if (options.isEmpty()) { p.broken = true; return; }
                    p.slots.add(new Slot(options, mult));
                    return;
                }
            }
            for (JsonElement el : a) {
                walk(p, el, key, path, output, mult);
            }
        }

        /** Counts each pattern symbol and adds its ingredient that many times; spaces are empty. */
        private void shaped(Parsed p, JsonObject o, String path, double mult) {
            Map<Character, Integer> counts = new HashMap<>();
            for (JsonElement row : o.getAsJsonArray("pattern")) {
                for (char c : row.getAsString().toCharArray()) if (c != ' ') counts.merge(c, 1, Integer::sum);
            }
            JsonObject keys = o.getAsJsonObject("key");
            counts.forEach((c, n) -> {
                JsonElement ingredient = keys.get(String.valueOf(c));
                // The lambda can only return, so later symbols stop at walk's broken check.
                if (ingredient == null) { p.broken = true; return; }
                walk(p, ingredient, "key", path + "/key", false, mult * n);
            });
        }

        static boolean leaf(JsonObject o) {
            // An object with children is handed whole to leaf, where item inputs are parsed as an
            // Ingredient.
            return o.has("item") || o.has("tag") || o.has("fluid") || o.has("id") || o.has("children")
                    || chemicalKey(o) != null;
        }

        /** Whether the array is a non-empty list of leaves without amounts. */
        static boolean allLeaves(JsonArray a) {
            // Any element carrying an amount makes the array be walked element by element.
            if (a.isEmpty()) return false;
            for (JsonElement el : a) {
                if (!el.isJsonObject() || !leaf(el.getAsJsonObject()) || el.getAsJsonObject().has("amount")) return false;
            }
            return true;
        }

        private void leaf(Parsed p, JsonObject o, String path, boolean output, double mult) {
            // Count is count if positive, else amount if positive, else 1, then scaled by the
            // multiplier: amount 250 under multiplier 2 gives 500.
            double count = num(o, "count") > 0 ? num(o, "count") : num(o, "amount") > 0 ? num(o, "amount") : 1;
            count *= mult;
            // A missing chance means certain. A non-numeric chance reads as -1, which drops an
            // output but leaves an input's count as it is.
            double chance = o.has("chance") ? num(o, "chance") : 1;
            // An amount without a count prefers fluids and chemicals.
            boolean amountStyle = o.has("amount") && !o.has("count");
            // The hint picks which registry is tried first: fluid if the object or its path
            // mentions fluid, chemical if it has a chemical key or a chemical word in its path,
            // otherwise item.
            char hint = o.has("fluid") || path.contains("fluid") ? 'f'
                    : (chemicalKey(o) != null || chemicalPath(path)) ? 'c' : 'i';
            if (output) {
                if (chance < 1) return; // uncertain outputs are ignored
                // Outputs with components are ignored.
                if (o.has("components") && o.get("components").isJsonObject() && !o.getAsJsonObject("components").isEmpty()) return;
                // Outputs read id first, while inputs read item first.
                String id = firstString(o, "id", "item", "fluid", chemicalKey(o));
                Object node = id == null ? null : resolve(ResourceLocation.tryParse(id), hint, amountStyle);
                if (node instanceof Item item && excluded(item)) return;
                // An excluded item is dropped without breaking the recipe, and an id that resolves
                // to nothing is skipped the same way.
                if (node != null && count > 0) p.outs.add(new Out(node, count));
                return;
            }
            // An input with a chance is costed at its expected amount: count 4 at chance 0.25
            // costs as 1. A chance of 0, or of 1 or more, leaves the count as it is.
            if (chance > 0 && chance < 1) count *= chance;
            // Item inputs go through Ingredient first.
            List<Object> options = null;
            // Fluid, chemical and amount-style inputs skip Ingredient parsing.
            if (hint == 'i' && !amountStyle && (o.has("item") || o.has("tag") || o.has("children"))) {
                Ingredient ingredient = Ingredient.CODEC_NONEMPTY.parse(ops, o).result().orElse(null);
                if (ingredient != null) options = options(ingredient);
            }
            // When Ingredient parsing gives nothing, a tag is read from the registries in hint
            // order with any leading # removed. Otherwise the id is resolved directly.
            if (options == null || options.isEmpty()) {
                String tag = str(o, "tag");
                if (tag != null) {
                    options = tagMembers(ResourceLocation.tryParse(
                            tag.startsWith("#") ? tag.substring(1) : tag), hint, amountStyle);
                } else {
                    String id = firstString(o, "item", "id", "fluid", chemicalKey(o));
                    Object node = id == null ? null : resolve(ResourceLocation.tryParse(id), hint, amountStyle);
                    options = node == null ? List.of() : List.of(node);
                }
            }
            // A count of zero or below also breaks the recipe, as with chance 0 on a count of 0.
            if (options.isEmpty() || count <= 0) { p.broken = true; return; } // an unmatched input breaks the recipe
            p.slots.add(new Slot(options, count));
        }

        /** Resolves an id to an item, fluid or chemical in the hinted order, or null. */
        Object resolve(ResourceLocation id, char hint, boolean amountStyle) {
            if (id == null) return null;
            // Kinds are tried in turn. A fluid id whose source is empty falls through to the next
            // kind.
            for (char kind : order(hint, amountStyle)) switch (kind) {
                case 'f' -> {
                    if (BuiltInRegistries.FLUID.containsKey(id)) {
                        Res r = fluid(BuiltInRegistries.FLUID.get(id));
                        if (r != null) return r;
                    }
                }
                case 'i' -> {
                    if (BuiltInRegistries.ITEM.containsKey(id)) return BuiltInRegistries.ITEM.get(id);
                }
                default -> {
                    // Chemicals are returned by id, without looking up the registry entry.
                    if (chemicals != null && chemicals.containsKey(id)) return new Res('c', id);
                }
            }
            return null;
        }

        /** Members of a tag, from the first registry in the hinted order that has any. */
        List<Object> tagMembers(ResourceLocation id, char hint, boolean amountStyle) {
            if (id == null) return List.of();
            // Each kind gets a fresh list and the first non-empty one wins, so a tag id present in
            // several registries resolves by the hint.
            for (char kind : order(hint, amountStyle)) {
                List<Object> out = new ArrayList<>();
                switch (kind) {
                    case 'f':
                        for (Holder<Fluid> h
                                : BuiltInRegistries.FLUID.getTagOrEmpty(TagKey.create(Registries.FLUID, id))) {
                            Res r = fluid(h.value());
                            // Flowing and source fluids map to the same source Res, so duplicates
                            // are dropped.
                            if (r != null && !out.contains(r)) out.add(r);
                        }
                        break;
                    case 'i':
                        for (Holder<Item> h
                                : BuiltInRegistries.ITEM.getTagOrEmpty(TagKey.create(Registries.ITEM, id))) {
                            if (!out.contains(h.value())) out.add(h.value());
                        }
                        break;
                    default:
                        if (chemicals != null) {
                            // The raw type lets the chemical registry be queried for tags without
                            // knowing its element class.
                            Registry raw = chemicals;
                            for (Object h : raw.getTagOrEmpty(TagKey.create(raw.key(), id))) {
                                ResourceLocation key = raw.getKey(((Holder<?>) h).value());
                                if (key != null) out.add(new Res('c', key));
                            }
                        }
                        break;
                }
                if (!out.isEmpty()) return out;
            }
            return List.of();
        }

        /** Registry lookup order for a hint; amounts prefer fluids. */
        static char[] order(char hint, boolean amountStyle) {
            if (hint == 'f') return new char[] {'f', 'c', 'i'};
            if (hint == 'c') return new char[] {'c', 'f', 'i'};
            // With an item hint, amount-style objects try fluids first and all others try items
            // first.
            return amountStyle ? new char[] {'f', 'c', 'i'} : new char[] {'i', 'f', 'c'};
        }

        /**
         * Adds generated records: members of common tags stand for each other,
         * ores bind to their raw materials, gems or dusts, and buckets bind to
         * their fluids.
         */
        void bindings(List<Rec> out) {
            Map<String, List<Item>> byTag = new HashMap<>();
            // Keeps only common-namespace tags of the form group/name whose group is listed, keyed
            // by that path, for example ingots/iron.
            BuiltInRegistries.ITEM.getTags().forEach(pair -> {
                ResourceLocation tag = pair.getFirst().location();
                if (!tag.getNamespace().equals("c")) return; // common tags only
                String[] parts = tag.getPath().split("/");
                if (parts.length != 2 || !EQUIVALENT_GROUPS.contains(parts[0])) return;
                List<Item> group = new ArrayList<>();
                for (Holder<Item> h : pair.getSecond()) {
                    if (!group.contains(h.value())) group.add(h.value());
                }
                byTag.put(tag.getPath(), group);
                // Non-vanilla members of material groups go into materials, which solve prices
                // from basic recipes first.
                if (MATERIAL_GROUPS.contains(parts[0])) {
                    group.stream().filter(i -> !BuiltInRegistries.ITEM.getKey(i).getNamespace().equals("minecraft"))
                            .forEach(materials::add);
                }
            });
            int bound = 0;
            for (Map.Entry<String, List<Item>> e : byTag.entrySet()) {
                List<Item> members = e.getValue();
                // Skip single-member and very large tags.
                if (members.size() < 2 || members.size() > 64) continue;
                for (Item item : members) {
                    if (excluded(item)) continue;
                    // Binds each member to all the others as one slot of alternatives with factor
                    // 1, so it takes the net price of the cheapest priced member. Excluded members
                    // still serve as options.
                    List<Object> others = new ArrayList<>(members);
                    others.remove(item);
                    out.add(new Rec("tag", "#c:" + e.getKey(), List.of(new Out(item, 1)), List.of(new Slot(others, 1)), 0, 1, null, false));
                    bound++;
                }
            }
            // Ores: raw materials or gems first, dusts otherwise.
            for (Map.Entry<String, List<Item>> e : byTag.entrySet()) {
                if (!e.getKey().startsWith("ores/")) continue;
                String material = e.getKey().substring("ores/".length());
                // Raw materials and gems of the same name are pooled as options.
                List<Object> raw = new ArrayList<>(byTag.getOrDefault("raw_materials/" + material, List.of()));
                raw.addAll(byTag.getOrDefault("gems/" + material, List.of()));
                List<Object> dust = new ArrayList<>(byTag.getOrDefault("dusts/" + material, List.of()));
                for (Item ore : e.getValue()) {
                    if (excluded(ore)) continue;
                    if (!raw.isEmpty())
                        out.add(new Rec("ore", "#c:" + e.getKey(), List.of(new Out(ore, 1)), List.of(new Slot(raw, 1)), 0, ORE_FACTOR, "minerals", false));
                    else if (!dust.isEmpty())
                        out.add(new Rec("ore", "#c:" + e.getKey(), List.of(new Out(ore, 1)), List.of(new Slot(dust, 1)), 0, DUST_ORE_FACTOR, "minerals", false));
                    else continue;
                    // An ore with neither raw, gem nor dust tags is skipped and is not counted.
                    bound++;
                }
            }
            // Buckets: empty into their fluid, and fill from an empty bucket and the fluid.
            for (Item item : BuiltInRegistries.ITEM) {
                if (!(item instanceof BucketItem bucket) || item instanceof MobBucketItem
                        || bucket.content == Fluids.EMPTY || item == Items.BUCKET) continue;
                Res fluid = fluid(bucket.content);
                if (fluid == null) continue;
                // Emptying record: one filled bucket yields 1000 units of its fluid, so a bucket
                // netting 5 prices the fluid at 0.005 per unit. This record is added even for
                // excluded buckets, since its output is the fluid.
                out.add(new Rec("bucket", BuiltInRegistries.ITEM.getKey(item).toString(),
                        List.of(new Out(fluid, 1000)), List.of(new Slot(List.of(item), 1)), 0, 1, null, false));
                // Filling record: an empty bucket plus 1000 fluid units make the filled bucket. It
                // is skipped for excluded buckets.
                if (!excluded(item)) out.add(new Rec("bucket", BuiltInRegistries.ITEM.getKey(item).toString(),
                        List.of(new Out(item, 1)), List.of(new Slot(List.of(Items.BUCKET), 1), new Slot(List.of(fluid), 1000)), 0, 1, null, false));
                // bound adds 2 even when the filling record was skipped.
                bound += 2;
            }
            // Stored under its own key in byType, next to the real recipe types.
            byType.put("(bindings: tags, ores, buckets)", bound);
        }

        /** The source fluid as a Res, or null for the empty fluid. */
        static Res fluid(Fluid fluid) {
            // Maps flowing variants to their source, so both resolve to one fluid node.
            Fluid source = fluid instanceof FlowingFluid flowing
                    ? flowing.getSource() : fluid;
            if (source == Fluids.EMPTY) return null;
            ResourceLocation id = BuiltInRegistries.FLUID.getKey(source);
            return id == null ? null : new Res('f', id);
        }
    }

    /** Whether a JSON key holds outputs. */
    static boolean outputKey(String k) {
        // Substring match: output_item, results and result all count, while product must match
        // exactly.
        return k.contains("output") || k.contains("result") || k.equals("product") || k.equals("products");
    }

    /** Whether a key names a secondary output. */
    static boolean secondary(String k) {
        // Substring match, so keys such as secondary_output or byproducts also count.
        for (String s : SECONDARY) if (k.contains(s)) return true;
        return false;
    }

    /** Whether a path names a chemical field. */
    static boolean chemicalPath(String path) {
        // Substring match on the whole path: infus matches both infusion and infuse_type.
        for (String w : CHEMICAL_WORDS) if (path.contains(w)) return true;
        return false;
    }

    static String chemicalKey(JsonObject o) {
        // Returns the first of these keys whose value is a primitive, or null.
        for (String k : new String[] {"chemical", "gas", "infuse_type", "slurry", "pigment"}) {
            if (o.has(k) && o.get(k).isJsonPrimitive()) return k;
        }
        return null;
    }

    static String str(JsonObject o, String key) {
        // A null key gives null, which lets firstString take chemicalKey's result unchecked.
        return key != null && o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : null;
    }

    static String firstString(JsonObject o, String... keys) {
        // Tries the keys in order, and the first primitive value wins.
        for (String k : keys) {
            String s = str(o, k);
            if (s != null) return s;
        }
        return null;
    }

    static double num(JsonObject o, String key) {
        try {
            // -1 means absent or not a number, so callers test for > 0.
            return o.has(key) && o.get(key).isJsonPrimitive() && o.get(key).getAsJsonPrimitive().isNumber()
                    ? o.get(key).getAsDouble() : -1;
        } catch (RuntimeException e) {
            return -1;
        }
    }
}
