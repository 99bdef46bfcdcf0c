package com.obnerel.tycoonmarket.gametest;

import static com.obnerel.tycoonmarket.gametest.MockClient.check;

import com.obnerel.tycoonmarket.TycoonMarket;
import com.obnerel.tycoonmarket.market.Market;
import com.obnerel.tycoonmarket.market.PriceDerivation;
import com.obnerel.tycoonmarket.market.PriceEntry;
import com.obnerel.tycoonmarket.market.PriceTable;
import com.obnerel.tycoonmarket.registry.ModBlocks;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Checks of the committed price table resolved against the recipe manager of a running server.
 */
@GameTestHolder("tycoonmarket")
@PrefixGameTestTemplate(false)
public final class PriceGameTests {

	private PriceGameTests() {
	}

	private static final String TEMPLATE = "empty";

	@GameTest(template = TEMPLATE)
	public static void priceTableLoads(GameTestHelper helper) {
		var server = helper.getLevel().getServer();
		var table = Market.table(server);

		// The lower bound catches a table that loaded only partly or fell back to a few entries.
		check(table.tradable().size() > 1000, "only " + table.tradable().size() + " tradable items");
		// Base prices are in cents: dirt 1, diamond 2500 = $25.
		check(base(table, Items.DIRT) == 1 && base(table, Items.COBBLESTONE) == 1, "dirt/cobblestone not 1 cent");
		check(base(table, Items.DIAMOND) == 2500, "diamond not $25");
		check(base(table, Items.OAK_LOG) == 20, "oak log not 20 cents");

		// Creative-only and command items have no price.
		check(table.get(Items.BEDROCK) == null
				&& table.get(Items.COMMAND_BLOCK) == null
				&& table.get(Items.PIG_SPAWN_EGG) == null
				&& table.get(Items.BARRIER) == null, "unobtainable item priced");

		// Items whose worth depends on their components are not priced.
		check(table.get(Items.ENCHANTED_BOOK) == null
				&& table.get(Items.POTION) == null, "item with components priced");

		// Money itself is never a good, and every price is positive.
		for (var item : table.tradable()) {
			check(!BuiltInRegistries.ITEM.getKey(item).getNamespace().equals("money"), "money is not a good: " + item);
			// Every tradable item has a table entry, so get never returns null here.
			check(table.get(item).base() > 0, "price <= 0: " + item);
		}
		check(table.get(Items.DIRT).category().equals("building"), "dirt not in building");
		check(table.get(Items.DIAMOND).category().equals("minerals"), "diamond not in minerals");
		helper.succeed();
	}

	@GameTest(template = TEMPLATE)
	public static void derivedPricesSane(GameTestHelper helper) {
		var table = Market.table(helper.getLevel().getServer());

		// Smelting: raw iron plus fuel, plus 10 %.
		var iron = base(table, Items.IRON_INGOT);
		// Math.round(101.2) = 101, and the ingot may differ from it by 1 cent.
		check(Math.abs(iron - Math.round(101.2)) <= 1, "iron ingot " + iron + " is not raw iron + fuel + 10 %");
		var ironBlock = base(table, Items.IRON_BLOCK);
		// With a 101 cent ingot: 9 × 101 × 1.1 = 999.9. The 6 cent slack absorbs rounding at each
		// level.
		check(Math.abs(ironBlock - 9 * iron * 1.1) <= 6
				, "iron block " + ironBlock + " is not 9 ingots + 10 % (" + iron + ")");
		// Block ladder: nugget < ingot < block.
		var nugget = base(table, Items.IRON_NUGGET);
		check(nugget < iron && iron < ironBlock, "nugget < ingot < block broken: " + nugget + " " + iron + " " + ironBlock);
		// 101 / 9 × 1.1 ≈ 12.3 cents per nugget.
		check(Math.abs(nugget - (iron / 9.0) * 1.1) <= 1, "nugget " + nugget + " is not an ingot / 9 + 10 %");

		// Crafting: bread = 3 wheat + 10 %.
		check(base(table, Items.BREAD) == Math.round(33.0), "bread is not 3 wheat + 10 %");
		check(base(table, Items.CAKE) > base(table, Items.BREAD), "cake cheaper than bread");
		// Stone bricks may come out up to 1 cent under stone, to allow for rounding.
		check(base(table, Items.STONE) < base(table, Items.STONE_BRICKS) + 2, "stone bricks cheaper than stone");

		// Crafted goods cost more than their main material.
		check(base(table, Items.DIAMOND_PICKAXE) > 3 * base(table, Items.DIAMOND),
				"pickaxe cheaper than 3 diamonds");
		check(base(table, Items.NETHERITE_INGOT) > 4 * base(table, Items.NETHERITE_SCRAP),
				"netherite below its scrap");
		helper.succeed();
	}

	@GameTest(template = TEMPLATE)
	public static void runtimeDerivationMatchesTable(GameTestHelper helper) {
		var server = helper.getLevel().getServer();
		// Strip the derived entries out of the committed table, derive them again from the
		// recipes and check the two agree.
		var table = PriceTable.INSTANCE.tableOnly();
		var derivedNow = List.of(Items.IRON_INGOT, Items.IRON_NUGGET, Items.IRON_BLOCK, Items.GOLD_BLOCK,
				Items.BREAD, Items.CAKE, Items.STICK, Items.TORCH, Items.CHEST, Items.PISTON,
				Items.GOLDEN_APPLE, Items.DIAMOND_PICKAXE, Items.OAK_PLANKS, Items.GLASS,
				Items.STONE_BRICKS, Items.BOOKSHELF, Items.HOPPER, Items.RAIL, Items.COOKIE,
				Items.BUCKET, Items.STONE_BRICK_STAIRS);
		Map<Item, Double> known = new HashMap<>();
		Map<Item, String> cats = new HashMap<>();
		table.forEach((item, entry) -> {
			// Leaving these items out of known forces them to be derived again, not read back from
			// the table.
			if (!derivedNow.contains(item)) {
				known.put(item, (double) entry.base());
				cats.put(item, entry.category());
			}
		});

		var out = PriceDerivation.derive(server.getRecipeManager(), server.registryAccess(), known, cats, Set.of(),
				new PriceDerivation.Settings(0.10, 2.0, java.util.Set.of("money"), true, 0.0));
		for (var item : derivedNow) {
			var derived = out.get(item);
			check(derived != null, "not derived again: " + item);
			var committed = table.get(item).base();
			// Small drift is allowed: within 2 cents or 3 %.
			check(Math.abs(derived.price() - committed) <= Math.max(2, committed * 0.03)
					, item + ": runtime " + derived.price() + " vs table " + committed);
		}
		// Every derived price is positive and finite.
		for (var derived : out.values())
			check(derived.price() > 0 && Double.isFinite(derived.price()), "bad derived price " + derived);
		helper.succeed();
	}

	@GameTest(template = TEMPLATE)
	public static void modItemsPricedFromRecipes(GameTestHelper helper) {
		var table = Market.table(helper.getLevel().getServer());

		// The terminal is priced from its recipe: 5 iron ingots, a glass pane, 2 emeralds and a
		// redstone, plus 10 %.
		var terminal = table.get(ModBlocks.MARKET_TERMINAL_ITEM.get());
		check(terminal != null && terminal.source() == PriceEntry.Source.RECIPE, "terminal not priced from its recipe");
		// With a 101 cent ingot the ingots alone are 505 cents. The 6 cent slack covers rounding
		// in the four input prices.
		double parts = 5L * base(table, Items.IRON_INGOT) + base(table, Items.GLASS_PANE)
				+ 2L * base(table, Items.EMERALD) + base(table, Items.REDSTONE);
		check(Math.abs(terminal.base() - parts * 1.1) <= 6, "terminal " + terminal.base() + " vs parts " + parts);

		// Log every item priced from a recipe.
		table.tradable().stream()
				.filter(item -> table.get(item).source() == PriceEntry.Source.RECIPE)
				.forEach(item -> TycoonMarket.LOGGER.info("Tycoon Market test: priced from recipe: {} = {}",
						BuiltInRegistries.ITEM.getKey(item), table.get(item).base()));
		helper.succeed();
	}

	/** A resolved base price, or a failure naming the item rather than an NPE. */
	private static long base(PriceTable.Resolved table, net.minecraft.world.item.Item item) {
		var entry = table.get(item);
		check(entry != null, BuiltInRegistries.ITEM.getKey(item) + " has no price");
		return entry.base();
	}
}
