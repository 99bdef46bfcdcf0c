/*
 * Loads market event definitions from JSON files in the events directory of the loaded datapacks
 * on each resource reload. Each file is parsed into an EventDef with a weight, a day range and
 * effects that match items by id, tag or category. The results are published as an unmodifiable
 * map that callers read through all() and get(). A file that fails parsing is logged and left out,
 * while the others still load. The map reference is swapped whole on each reload, so a reader sees
 * either the old table or the new one.
 */
package com.obnerel.tycoonmarket.market;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.obnerel.tycoonmarket.TycoonMarket;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.tags.TagKey;
import net.minecraft.util.GsonHelper;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.item.Item;

/**
 * The event table from datapacks/mods: {@code data/<namespace>/tycoonmarket/events/*.json}.
 * Event definitions contain no prices &#8212; only weight, duration range, and effects on
 * item price factors.
 */
public final class EventTable extends SimpleJsonResourceReloadListener {

    private static final Gson GSON = new GsonBuilder().create();
    /**
     * The single shared instance; the constructor is private.
     */
    public static final EventTable INSTANCE = new EventTable();
    public static final String DIRECTORY = "tycoonmarket/events";

    /** An effect names its target as exactly one of &#8212; item id, item tag, category. */
    public record Effect(ResourceLocation item, TagKey<Item> tag, String category, double factor) {

        /**
         * Checks the item id first, then the tag, then the category; parse fills exactly one of
         * the three, so the category is only consulted when both others are null.
         */
        public boolean matches(Item it, String itemCategory) {
            if (item != null) return BuiltInRegistries.ITEM.getKey(it).equals(item);
            if (tag != null) return BuiltInRegistries.ITEM.wrapAsHolder(it).is(tag);
            return category.equals(itemCategory);
        }

        /** Lang component: item name, {@code #tag}, or category name. */
        public Component label() {
            if (item != null) {
                // An item id not in the registry is shown as its literal id text.
                return BuiltInRegistries.ITEM.getOptional(item)
                        .map(i -> i.getDescription())
                        .orElse(Component.literal(item.toString()));
            }
            if (tag != null) return Component.literal("#" + tag.location());
            return Component.translatableWithFallback("tycoonmarket.category." + category, category);
        }
    }

    public record EventDef(ResourceLocation id, int weight, int minDays, int maxDays,
                           List<Effect> effects) {

        /** Lang keys: {@code tycoonmarket.event.<namespace>.<path>[.desc]}. */
        public Component name() {
            return Component.translatableWithFallback(
                    "tycoonmarket.event." + id.getNamespace() + "." + id.getPath(), id.toString());
        }

        public Component description() {
            // Falls back to an empty string, so an event without a .desc lang key shows no
            // description.
            return Component.translatableWithFallback(
                    "tycoonmarket.event." + id.getNamespace() + "." + id.getPath() + ".desc", "");
        }

        /** Combined factor of all matching effects. */
        public double factor(Item item, String category) {
            // Matching effects multiply: an item hit by effects of 0.85 and 1.25 gets 1.0625, and
            // one matched by none gets the neutral 1.0.
            double f = 1.0;
            for (Effect e : effects) {
                if (e.matches(item, category)) f *= e.factor();
            }
            return f;
        }
    }

    /**
     * Volatile so a map published by a reload is visible to threads reading through all() and
     * get().
     */
    private volatile Map<ResourceLocation, EventDef> events = Map.of();

    private EventTable() {
        super(GSON, DIRECTORY);
    }

    @Override
    protected void apply(Map<ResourceLocation, JsonElement> files, ResourceManager resources, ProfilerFiller profiler) {
        List<ResourceLocation> ids = new ArrayList<>(files.keySet());
        Collections.sort(ids); // deterministic order independent of load order
        Map<ResourceLocation, EventDef> out = new LinkedHashMap<>();
        for (ResourceLocation id : ids) {
            try {
                // A file whose root is not a JSON object throws here and is caught like any other
                // parse failure.
                out.put(id, parse(id, GsonHelper.convertToJsonObject(files.get(id), "event")));
            } catch (RuntimeException e) {
                TycoonMarket.LOGGER.error("Tycoon Market: event {} skipped: {}", id, e.getMessage());
            }
        }
        // The map keeps the sorted insertion order, so all() lists events by id.
        this.events = Collections.unmodifiableMap(out);
        TycoonMarket.LOGGER.info("Tycoon Market: {} market events", out.size());
    }

    static EventDef parse(ResourceLocation id, JsonObject o) {
        int weight = GsonHelper.getAsInt(o, "weight", 10);
        int min = GsonHelper.getAsInt(o, "min_days", 5);
        // max_days defaults to min_days and is raised to it when lower, for example min 5 and max
        // 3 give a range of 5 to 5; this keeps maxDays - minDays + 1 positive for the random
        // duration roll.
        int max = Math.max(min, GsonHelper.getAsInt(o, "max_days", min));
        List<Effect> effects = new ArrayList<>();
        for (JsonElement el : GsonHelper.getAsJsonArray(o, "effects")) {
            JsonObject e = GsonHelper.convertToJsonObject(el, "effect");
            double factor = GsonHelper.getAsDouble(e, "factor");
            // Every stored factor is positive, so a product of factors stays positive.
            if (factor <= 0) throw new IllegalArgumentException("factor must be > 0");
            // Key precedence is item, then tag, then category; an effect with none of the three
            // fails on the missing category string.
            if (e.has("item")) {
                effects.add(new Effect(ResourceLocation.parse(GsonHelper.getAsString(e, "item")),
                        null, null, factor));
            } else if (e.has("tag")) {
                String tag = GsonHelper.getAsString(e, "tag");
                // Tags are accepted with or without a leading '#'.
                if (tag.startsWith("#")) tag = tag.substring(1);
                effects.add(new Effect(null, TagKey.create(Registries.ITEM, ResourceLocation.parse(tag)),
                        null, factor));
            } else {
                effects.add(new Effect(null, null, GsonHelper.getAsString(e, "category"), factor));
            }
        }
        // Checked after the loop, so an empty effects array or a min_days of 0 or less rejects the
        // whole file.
        if (effects.isEmpty() || min < 1) {
            throw new IllegalArgumentException("needs effects and min_days >= 1");
        }
        // A negative weight is stored as 0; such an event still loads but is never picked at
        // random. List.copyOf makes the effect list unmodifiable.
        return new EventDef(id, Math.max(0, weight), min, max, List.copyOf(effects));
    }

    public Map<ResourceLocation, EventDef> all() {
        return events;
    }

    public EventDef get(ResourceLocation id) {
        // Returns null for an id with no loaded event.
        return events.get(id);
    }
}
