package com.obnerel.tycoonmarket.market;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.obnerel.tycoonmarket.Config;
import com.obnerel.tycoonmarket.TycoonMarket;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.tags.TagKey;
import net.minecraft.util.GsonHelper;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Data-driven base prices from {@code data/<ns>/tycoonmarket/prices/**}. Reloadable;
 * files are read sorted by id, so identical data resolves to identical winners.
 * Every JSON file carries its entries inside an {@code "entries"} array. Tag
 * prices apply to items without their own item entry.
 *
 * <p>On top of the authored prices, items producible from priced ingredients can get a
 * derived price ({@link PriceDerivation}) when {@link Config#DERIVE_FROM_RECIPES} is on;
 * {@code tradable:false} entries block items from being priced.
 */
public final class PriceTable extends SimpleJsonResourceReloadListener {
    private static final Gson GSON = new GsonBuilder().create();

    public static final PriceTable INSTANCE = new PriceTable();

    public static final String DIRECTORY = "tycoonmarket/prices";

    /** One price entry, targets unresolved. */
    record Raw(ResourceLocation item, TagKey<Item> tag, long price, String category, boolean tradable) {
    }

    /**
     * Resolved table: the per-item prices the rest of the mod reads, and the
     * processing-cap structures derived from it (see {@link ProcessingCap.Recipes}).
     */
    public record Resolved(Map<Item, PriceEntry> prices, Set<Item> blocked, List<Item> tradable,
                           ProcessingCap.Recipes recipes) {
        public PriceEntry get(Item item) {
            return prices.get(item);
        }
    }

    private volatile List<Raw> raw = List.of();
    private volatile Resolved resolved;

    private PriceTable() {
        super(GSON, DIRECTORY);
    }

    @Override
    protected void apply(Map<ResourceLocation, JsonElement> files, ResourceManager resources, ProfilerFiller profiler) {
        List<ResourceLocation> ids = new ArrayList<>(files.keySet());
        Collections.sort(ids); // deterministic: winners are identical everywhere

        List<Raw> out = new ArrayList<>();
        for (ResourceLocation id : ids) {
            try {
                JsonObject root = GsonHelper.convertToJsonObject(files.get(id), "price file");
                JsonArray entries = GsonHelper.getAsJsonArray(root, "entries");
                List<Raw> file = new ArrayList<>(); // taken only once the whole file parsed
                for (JsonElement element : entries) {
                    file.add(parse(GsonHelper.convertToJsonObject(element, "price entry")));
                }
                out.addAll(file);
            } catch (RuntimeException e) {
                TycoonMarket.LOGGER.error("Tycoon Market: price file {} skipped: {}", id, e.getMessage());
            }
        }
        // raw is replaced with an immutable copy and resolved is cleared, so the next resolve uses
        // the new entries.
        this.raw = List.copyOf(out);
        this.resolved = null; // registry-bound: resolve lazily on the server thread
        TycoonMarket.LOGGER.info("Tycoon Market: {} price entries from {} files", out.size(), ids.size());
    }

    static Raw parse(JsonObject o) {
        boolean tradable = GsonHelper.getAsBoolean(o, "tradable", true);
        long price = GsonHelper.getAsLong(o, "price", 0L);
        // Only tradable entries need a positive price. tradable:false entries just block, so their
        // price may be absent or zero.
        if (tradable && price <= 0) {
            throw new IllegalArgumentException("price must be > 0: " + o);
        }
        String category = GsonHelper.getAsString(o, "category", "misc");
        // item is checked first, so an entry with both item and tag is an item entry.
        if (o.has("item")) {
            return new Raw(ResourceLocation.parse(GsonHelper.getAsString(o, "item")), null, price, category, tradable);
        }
        if (o.has("tag")) {
            String tag = GsonHelper.getAsString(o, "tag");
            return new Raw(null,
                    TagKey.create(Registries.ITEM,
                            ResourceLocation.parse(tag.startsWith("#") ? tag.substring(1) : tag)),
                    price, category, tradable);
        }
        throw new IllegalArgumentException("entry needs \"item\" or \"tag\": " + o);
    }

    /** Drop the cached resolution. */
    public void invalidate() {
        this.resolved = null;
    }

    /** Resolve against the registries (cached until the next reload or invalidation). */
    public Resolved resolve(MinecraftServer server) {
        Resolved r = resolved;
        if (r == null) {
            // The config is read at build time. A change to DERIVE_FROM_RECIPES applies only after
            // invalidate or a reload.
            r = build(server, Config.DERIVE_FROM_RECIPES.get());
            resolved = r;
        }
        return r;
    }

    /** Table-only prices, derivation off — for listings that should show the authored base. */
    public Map<Item, PriceEntry> tableOnly() {
        // Built fresh on each call, not cached. Blocked items are absent.
        Map<Item, PriceEntry> prices = new HashMap<>();
        Set<Item> blocked = new HashSet<>();
        fromTable(prices, blocked);
        return prices;
    }

    private Resolved build(MinecraftServer server, boolean derive) {
        long started = System.nanoTime();
        Map<Item, PriceEntry> prices = new HashMap<>();
        Set<Item> blocked = new HashSet<>();
        fromTable(prices, blocked);
        int table = prices.size();

        if (derive) {
            Map<Item, Double> known = new HashMap<>();
            Map<Item, String> cats = new HashMap<>();
            Set<Item> liftable = new HashSet<>();
            prices.forEach((item, entry) -> {
                known.put(item, (double) entry.base());
                cats.put(item, entry.category());
                // tag-sourced prices stay open to adjustment by derivation
                if (entry.source() == PriceEntry.Source.TAG) {
                    liftable.add(item);
                }
            });
            PriceDerivation.derive(
                    server.getRecipeManager(), server.registryAccess(), known, liftable, cats, blocked,
                    PriceDerivation.Settings.fromConfig()).forEach((item, d) -> {
                // Derived prices round to whole cents, at least 1, so no derived item is free.
                long cents = Math.max(1, Math.round(d.price()));
                prices.put(item, new PriceEntry(cents, d.category(), PriceEntry.Source.RECIPE));
            });
        }

        List<PriceDerivation.Rec> recipes;
        try {
            // the cap reads the same recipe set as derivation
            recipes = derive ? PriceDerivation.lastRecipes()
                    : PriceDerivation.collect(server.getRecipeManager(), server.registryAccess(),
                            PriceDerivation.Settings.fromConfig(), blocked);
        } catch (RuntimeException e) {
            TycoonMarket.LOGGER.error("Tycoon Market: recipes for the processing cap not read: {}", e.toString());
            recipes = List.of();
        }
        ProcessingCap.Recipes makers = ProcessingCap.index(recipes, prices.keySet());

        List<Item> tradable = new ArrayList<>(prices.keySet());
        // Sorted by registry id so the list order does not depend on HashMap order.
        tradable.sort(Comparator.comparing(item -> BuiltInRegistries.ITEM.getKey(item).toString()));
        TycoonMarket.LOGGER.info("Tycoon Market: {} tradable items ({} from the table, {} from recipes) in {} ms",
                prices.size(), table, prices.size() - table, (System.nanoTime() - started) / 1_000_000);
        PriceDerivation.Report report = derive ? PriceDerivation.lastReport() : null;
        if (report != null) {
            TycoonMarket.LOGGER.info("Tycoon Market: recipes read {}, used {} ({}), items priced per mod: {}; {} lifted to their salvage value; derivation {} ms",
                    report.recipes(), report.used(), report.byType(), report.byMod(), report.floored(), report.millis());
            TycoonMarket.LOGGER.info("Tycoon Market: solving {}", report.solve());
            if (!report.missing().isEmpty()) {
                TycoonMarket.LOGGER.info("Tycoon Market: unpriced ingredients that block most recipes (a base price in data/<ns>/tycoonmarket/prices would open them): {}",
                        report.missing());
            }
        }
        return new Resolved(Collections.unmodifiableMap(prices), Collections.unmodifiableSet(blocked), List.copyOf(tradable), makers);
    }

    /** Base prices and the blocked set from the raw table (tags first, items win). */
    private void fromTable(Map<Item, PriceEntry> prices, Set<Item> blocked) {
        Map<Item, Raw> byItem = new LinkedHashMap<>();
        Map<Item, Raw> byTag = new LinkedHashMap<>();
        for (Raw r : raw) {
            if (r.item() != null) {
                // Unknown item ids are skipped silently.
                BuiltInRegistries.ITEM.getOptional(r.item()).ifPresent(item -> byItem.put(item, r));
            } else {
                for (Holder<Item> holder : BuiltInRegistries.ITEM.getTagOrEmpty(r.tag())) {
                    // When entries overlap, the later raw entry wins, and raw follows sorted file
                    // order.
                    byTag.put(holder.value(), r);
                }
            }
        }
        // tags first (sorted source ids: the deterministic winner), items win
        byTag.forEach((item, r) -> {
            if (!byItem.containsKey(item)) {
                put(prices, blocked, item, r, PriceEntry.Source.TAG);
            }
        });
        // Item entries run last and override tags. A tradable:false item entry blocks the item
        // even where a tag prices it.
        byItem.forEach((item, r) -> put(prices, blocked, item, r, PriceEntry.Source.TABLE));

        // Air can arrive through a tag and is never priced.
        prices.remove(Items.AIR);
    }

    private static void put(Map<Item, PriceEntry> prices, Set<Item> blocked, Item item, Raw r, PriceEntry.Source source) {
        if (r.tradable()) {
            prices.put(item, new PriceEntry(r.price(), r.category(), source));
            blocked.remove(item);
        } else {
            // tradable:false removes any price and blocks the item. The blocked set is passed on
            // to derivation and the recipe collector.
            prices.remove(item);
            blocked.add(item);
        }
    }

    /**
     * Plain stacks only: any data component change (name, enchantments, damage, ...)
     * makes a stack not plain.
     */
    public static boolean isPlain(ItemStack stack) {
        // Empty stacks are not plain.
        return !stack.isEmpty() && stack.getComponentsPatch().isEmpty();
    }
}
