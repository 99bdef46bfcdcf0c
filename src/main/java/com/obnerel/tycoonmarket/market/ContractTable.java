/*
 * Loads contract entries from JSON files in the tycoonmarket/contracts data directory on each
 * resource reload and publishes them as one immutable list through all(). Files are handled in
 * sorted id order; a file with "replace": true discards everything collected from earlier files
 * before its own entries are added. A file that throws while parsing is logged and skipped as a
 * whole, and the other files still load.
 */
package com.obnerel.tycoonmarket.market;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.obnerel.tycoonmarket.TycoonMarket;

import java.util.ArrayList;
import java.util.Collections;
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
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * The table of contract entries, loaded from data files.
 * An entry names a single {@code item}, or a {@code tag} such as {@code "#minecraft:coals"}
 * together with an {@code icon}: the contract is shown as the icon item while any item in
 * the tag can be delivered.
 */
public final class ContractTable extends SimpleJsonResourceReloadListener {
	private static final Gson GSON = new GsonBuilder().create();

	public static final ContractTable INSTANCE = new ContractTable();

	public static final String DIRECTORY = "tycoonmarket/contracts";

	/**
	 * matches checks tag membership when a tag is set, and otherwise only the exact icon item.
	 */
	public record Entry(Item icon, TagKey<Item> tag, int tier, int min, int max, int weight) {
		public boolean matches(ItemStack stack) {
			return tag != null ? stack.is(tag) : stack.is(icon);
		}

		/**
		 * For tag entries, slashes in the path become dots, so "#minecraft:coals" looks up
		 * "tycoonmarket.contract.tag.minecraft.coals", with "#minecraft:coals" as the fallback
		 * text.
		 */
		public Component name() {
			if (tag == null) return icon.getDescription();
			ResourceLocation id = tag.location();
			return Component.translatableWithFallback(
				"tycoonmarket.contract.tag." + id.getNamespace() + "." + id.getPath().replace('/', '.'),
				"#" + id);
		}
	}

	/**
	 * A reload replaces the whole list in one assignment, so readers always see a complete list.
	 */
	private volatile List<Entry> entries = List.of();

	private ContractTable() {
		super(GSON, DIRECTORY);
	}

	@Override
	protected void apply(Map<ResourceLocation, JsonElement> files, ResourceManager resources, ProfilerFiller profiler) {
		List<ResourceLocation> ids = new ArrayList<>(files.keySet());
		Collections.sort(ids);

		List<Entry> out = new ArrayList<>();
		for (ResourceLocation id : ids) {
			try {
				JsonObject o = GsonHelper.convertToJsonObject(files.get(id), "contracts");
				// Entries are collected separately and added only after the whole file has parsed,
				// so a file that fails partway adds nothing and its replace flag never clears
				// earlier entries.
				List<Entry> parsed = new ArrayList<>();
				for (JsonElement el : GsonHelper.getAsJsonArray(o, "entries")) {
					Entry e = parse(GsonHelper.convertToJsonObject(el, "entry"));
					if (e != null) parsed.add(e);
				}
				if (GsonHelper.getAsBoolean(o, "replace", false)) out.clear();
				out.addAll(parsed);
			} catch (RuntimeException e) {
				TycoonMarket.LOGGER.error("Tycoon Market: contract pool {} skipped: {}", id, e.getMessage());
			}
		}

		this.entries = List.copyOf(out);
		TycoonMarket.LOGGER.info("Tycoon Market: {} contract entries", out.size());
	}

	/** Returns null when the icon item is unknown, so that entry is skipped. */
	static Entry parse(JsonObject o) {
		TagKey<Item> tag = null;
		String iconId;
		// The leading "#" is optional. A tag entry must have an icon, and a missing one throws,
		// which skips the whole file.
		if (o.has("tag")) {
			String t = GsonHelper.getAsString(o, "tag");
			tag = TagKey.create(Registries.ITEM,
				ResourceLocation.parse(t.startsWith("#") ? t.substring(1) : t));
			iconId = GsonHelper.getAsString(o, "icon");
		} else {
			iconId = GsonHelper.getAsString(o, "item");
		}
		Item icon = BuiltInRegistries.ITEM.getOptional(ResourceLocation.parse(iconId)).orElse(Items.AIR);
		if (icon == Items.AIR) return null;

		int tier = GsonHelper.getAsInt(o, "tier", 1);
		// Clamping: min is at least 1, max at least min, and weight at least 0, so "min": 8 with
		// "max": 4 gives max 8. tier is not clamped.
		int min = Math.max(1, GsonHelper.getAsInt(o, "min", 1));
		int max = Math.max(min, GsonHelper.getAsInt(o, "max", min));
		return new Entry(icon, tag, tier, min, max, Math.max(0, GsonHelper.getAsInt(o, "weight", 10)));
	}

	public List<Entry> all() {
		return entries;
	}
}
