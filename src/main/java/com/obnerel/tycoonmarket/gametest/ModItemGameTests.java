/*
 * Game tests for items missing from the shipped price table. The first four tests call
 * PriceDerivation directly on small hand-built recipe sets and compare prices with worked numbers.
 * The last two join a fake player at a terminal and trade the mod's own terminal item through
 * TerminalTrade.handle under filter overrides and skill locks. The filter override and any skill
 * lock are shared server state, so each trading test undoes them in a finally block.
 */
package com.obnerel.tycoonmarket.gametest;

import static com.obnerel.tycoonmarket.gametest.MockClient.check;

import com.google.gson.JsonParser;
import com.obnerel.money.api.MoneyAPI;
import com.obnerel.tycoonmarket.compat.SkillLocks;
import com.obnerel.tycoonmarket.market.Market;
import com.obnerel.tycoonmarket.market.PriceDerivation;
import com.obnerel.tycoonmarket.network.MarketNetwork;
import com.obnerel.tycoonmarket.network.Payloads;
import com.obnerel.tycoonmarket.registry.ModBlocks;
import com.obnerel.tycoonmarket.terminal.TerminalFilter;
import com.obnerel.tycoonmarket.terminal.TerminalTrade;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Prices and tradability of items that the shipped table does not list: prices derived from
 * recipes, and buying and selling such items under namespace, item and tag exclusions and under
 * skill locks.
 */
@GameTestHolder("tycoonmarket")
@PrefixGameTestTemplate(false)
public final class ModItemGameTests {

	/**
	 * Because of PrefixGameTestTemplate(false), this name is used as the structure template
	 * without the class name in front.
	 */
	private static final String TEMPLATE = "empty";
	/**
	 * Passed to each hand-built recipe; the expected values below show it as a factor of 1.1 on
	 * input cost.
	 */
	private static final double MARKUP = 0.1;

	private ModItemGameTests() {
	}

	/** Recipe inputs from alternating item and count arguments, in order. */
	private static Map<Item, Integer> ins(Object... pairs) {
		// A LinkedHashMap keeps the inputs in argument order. A repeated item keeps only its last
		// count, and an odd number of arguments fails on pairs[i + 1].
		Map<Item, Integer> out = new LinkedHashMap<>();
		for (int i = 0; i < pairs.length; i += 2)
			out.put((Item) pairs[i], (Integer) pairs[i + 1]);
		return out;
	}

	/** Known prices from alternating key and price arguments. */
	private static Map<Object, Double> fixed(Object... pairs) {
		// The keys are Object so both items and other keys fit. Prices may be given as int or
		// double, since each is read through Number. For a repeated key, the last price wins.
		Map<Object, Double> out = new HashMap<>();
		for (int i = 0; i < pairs.length; i += 2)
			out.put(pairs[i], ((Number) pairs[i + 1]).doubleValue());
		return out;
	}

	@GameTest(template = TEMPLATE)
	public static void derivedPriceIsIngredientsTimesMarkup(GameTestHelper helper) {
		var recs = List.of(
				PriceDerivation.Rec.of(Items.BLUE_DYE, 2, ins(Items.CLAY_BALL, 3, Items.FLINT, 1), MARKUP),
				PriceDerivation.Rec.of(Items.BLUE_WOOL, 1, ins(Items.BLUE_DYE, 1, Items.WHITE_WOOL, 1), MARKUP));
		// Dye costs 3 clay at 10 plus 1 flint at 4, which is 34. Times 1.1 that is 37.4, and split
		// over 2 dye it is 18.7. Wool is 18.7 plus 20 white wool, which is 38.7, times 1.1 giving
		// 42.57.
		var s = PriceDerivation.solve(recs, fixed(Items.CLAY_BALL, 10, Items.FLINT, 4, Items.WHITE_WOOL, 20),
				new HashMap<>(), 0.0);
		double dye = s.prices().get(Items.BLUE_DYE);
		check(Math.abs(dye - 18.7) < 1e-6, "dye " + dye + " is not (3 x 10 + 4) x 1.1 / 2");
		double wool = s.prices().get(Items.BLUE_WOOL);
		// The literal is the double that 38.7 × 1.1 produces, though the 1e-6 tolerance would also
		// accept 42.57.
		check(Math.abs(wool - 42.57000000000001) < 1e-6, "wool " + wool + " is not (dye + white wool) x 1.1");
		helper.succeed();
	}

	@GameTest(template = TEMPLATE)
	public static void cycleWithoutBasePriceHasNoPrice(GameTestHelper helper) {
		var cycle = List.of(
				PriceDerivation.Rec.of(Items.PRISMARINE_SHARD, 1, ins(Items.PRISMARINE_CRYSTALS, 1), MARKUP),
				PriceDerivation.Rec.of(Items.PRISMARINE_CRYSTALS, 1, ins(Items.PRISMARINE_SHARD, 1), MARKUP));
		// DIRT is known but appears in neither recipe, so nothing in the cycle can be reached from
		// a price.
		var none = PriceDerivation.solve(cycle, fixed(Items.DIRT, 1), new HashMap<>(), 0.0);
		check(!none.prices().containsKey(Items.PRISMARINE_SHARD)
				&& !none.prices().containsKey(Items.PRISMARINE_CRYSTALS),
				"a cycle without a known price got one: " + none.prices());

		// One known price in the cycle anchors the rest.
		var anchored = PriceDerivation.solve(cycle, fixed(Items.PRISMARINE_SHARD, 50), new HashMap<>(), 0.0);
		// The shard's 50 is given, so crystals are 50 × 1.1 = 55.
		check(Math.abs(anchored.prices().get(Items.PRISMARINE_CRYSTALS) - 55.0) < 1e-6,
				"crystals " + anchored.prices().get(Items.PRISMARINE_CRYSTALS) + " not shard x 1.1");

		// A loop that yields more than it takes must not raise the price it started from.
		var pump = List.of(
				PriceDerivation.Rec.of(Items.GLOWSTONE_DUST, 1, ins(Items.SAND, 1), MARKUP),
				PriceDerivation.Rec.of(Items.GLOWSTONE, 1, ins(Items.GLOWSTONE_DUST, 1), MARKUP),
				PriceDerivation.Rec.of(Items.GLOWSTONE_DUST, 6, ins(Items.GLOWSTONE, 1), MARKUP));
		// Sand at 10 makes dust 11 and glowstone 12.1. Going round the loop once more would give
		// 12.1 × 1.1 / 6 ≈ 2.22 per dust, and the test requires dust to stay at 11.
		var pumped = PriceDerivation.solve(pump, fixed(Items.SAND, 10), new HashMap<>(), 0.0);
		check(Math.abs(pumped.prices().get(Items.GLOWSTONE_DUST) - 11.0) < 1e-6
				&& Math.abs(pumped.prices().get(Items.GLOWSTONE) - 12.1) < 1e-6,
				"pump ran: dust " + pumped.prices().get(Items.GLOWSTONE_DUST) + ", ore "
						+ pumped.prices().get(Items.GLOWSTONE));
		helper.succeed();
	}

	@GameTest(template = TEMPLATE)
	public static void machineRecipeReadWithCounts(GameTestHelper helper) {
		var server = helper.getLevel().getServer();
		// The third argument lists "money" as a namespace set. The same shape is passed to derive
		// in the price-table tests.
		var settings = new PriceDerivation.Settings(0.1, 2.0, Set.of("money"));
		var rec = PriceDerivation.readJson(server.registryAccess(), "testmod:infusing",
				JsonParser.parseString("{\"item_input\":{\"count\":3,\"tag\":\"c:ingots/iron\"},\"extra_input\":{\"item\":\"minecraft:redstone\"},\"output\":{\"count\":2,\"id\":\"minecraft:chain\"},\"energy\":400}")
						.getAsJsonObject(), settings);
		// Two input slots are expected: the tag-based item_input with count 3 and extra_input with
		// a default count. There is one output, 2 chains.
		check(rec != null && rec.slots().size() == 2 && rec.outs().size() == 1, "not read: " + rec);
		check(rec.slots().get(0).count() == 3.0 && rec.slots().get(0).options().contains(Items.IRON_INGOT),
				"item input not 3 iron ingots: " + rec.slots().get(0));
		check(rec.outs().get(0).key() == Items.CHAIN && rec.outs().get(0).count() == 2.0,
				"output not 2 chains: " + rec.outs());

		// Three ingots at 100 plus one redstone at 15 is 315. Times 1.1 that is 346.5, and over 2
		// chains it is 173.25, so the energy field adds nothing here.
		var s = PriceDerivation.solve(List.of(rec), fixed(Items.IRON_INGOT, 100, Items.REDSTONE, 15),
				new HashMap<>(), 0.0);
		check(Math.abs(s.prices().get(Items.CHAIN) - 173.25) < 1e-6, "chain " + s.prices().get(Items.CHAIN));

		// An input that no registry knows makes the whole recipe unreadable.
		var unknown = PriceDerivation.readJson(server.registryAccess(), "testmod:infusing",
				JsonParser.parseString("{\"input\":{\"item\":\"nosuchmod:thing\"},\"output\":{\"id\":\"minecraft:chain\"}}")
						.getAsJsonObject(), settings);
		// Here readJson returns null for the whole recipe rather than a recipe with a missing
		// slot.
		check(unknown == null, "a recipe with an unknown input was read: " + unknown);
		helper.succeed();
	}

	@GameTest(template = TEMPLATE)
	public static void noCheapBuyAndProcess(GameTestHelper helper) {
		var recs = List.of(
				PriceDerivation.Rec.of(Items.SUGAR, 10, ins(Items.SAND, 1), MARKUP),
				PriceDerivation.Rec.of(Items.IRON_INGOT, 1, ins(Items.SUGAR, 1), MARKUP));
		// Floor ratio: an input is not priced below this share of what its product sells for.
		double ratio = 0.9047619047619047;
		// Without the floor, sugar would be sand 1 × 1.1 / 10 = 0.11 while one sugar makes an
		// ingot that is known at 100. With it, sugar must be at least 100 × ratio ≈ 90.48.
		var s = PriceDerivation.solve(recs, fixed(Items.SAND, 1, Items.IRON_INGOT, 100), new HashMap<>(), ratio);
		double dust = s.prices().get(Items.SUGAR);
		check(dust >= 100.0 * ratio - 1e-6, "dust " + dust + " below what its ingot sells for");
		// 90.48 × 1.05 is 95, the bound used here; the 94.999999 leaves room for rounding.
		check(dust * 1.05 >= 94.999999, "buying dust and selling the ingot still pays");

		var off = PriceDerivation.solve(recs, fixed(Items.SAND, 1, Items.IRON_INGOT, 100), new HashMap<>(), 0.0);
		check(Math.abs(off.prices().get(Items.SUGAR) - 0.11) < 1e-6, "without floors dust is 1 x 1.1 / 10");
		helper.succeed();
	}

	@GameTest(template = TEMPLATE)
	public static void excludedNamespaceNotTradable(GameTestHelper helper) {
		var server = helper.getLevel().getServer();
		// The check below shows the table prices this item. Filter overrides alone decide whether
		// the terminal offers it.
		var terminal = ModBlocks.MARKET_TERMINAL_ITEM.get();

		// The table prices it; only the exclusion keeps it off the terminal.
		check(Market.table(server).get(terminal) != null, "the terminal item has no price");

		var client = TerminalGameTests.atTerminal(helper);
		try {
			var player = client.player();
			// The account is funded first so that a refused purchase can only come from the
			// filter.
			MoneyAPI.deposit(server, MoneyAPI.accountOf(player), MoneyAPI.dollars(5_000));

			// Include the mod and it is a good, with its price, exactly like any vanilla item.
			TerminalFilter.override(TerminalFilter.of(List.of(), List.of("money"), List.of()));
			// Naming only "money" in the second list leaves this mod's namespace on the terminal.
			check(MarketNetwork.all(server).rows().stream().anyMatch(row -> row.item() == terminal), "mod item not listed");

			// Action 0 is a purchase and action 1 a sale, as the later calls and their messages
			// show.
			var bought = TerminalTrade.handle(player, new Payloads.TradePayload(0, terminal, 1));
			check(bought != null && bought.ok() && TerminalGameTests.count(player, terminal) == 1, "mod item not bought with every mod allowed");

			// Exclude the whole namespace, and the item leaves the terminal entirely.
			TerminalFilter.override(TerminalFilter.of(List.of(), List.of("tycoonmarket"), List.of()));
			check(MarketNetwork.all(server).rows().stream()
					.noneMatch(row -> BuiltInRegistries.ITEM.getKey(row.item()).getNamespace().equals("tycoonmarket")),
					"an excluded mod is listed");
			check(MarketNetwork.all(server).rows().stream().anyMatch(row -> row.item() == Items.DIRT), "vanilla gone too");

			// It can no longer be bought, and no money moves.
			var balance = MoneyAPI.balance(player);
			// The balance read just before is compared after the refusal to prove no money moved.
			var refused = TerminalTrade.handle(player, new Payloads.TradePayload(0, terminal, 1));
			check(refused != null && !refused.ok(), "an excluded mod's item was sold");
			check(TerminalGameTests.count(player, terminal) == 1 && MoneyAPI.balance(player) == balance,
					"an excluded mod's item was sold");

			// Nor does the terminal take back the one they hold.
			var back = TerminalTrade.handle(player, new Payloads.TradePayload(1, terminal, 2));
			// The count of 1 from the earlier purchase must stay, so a refused sale takes nothing
			// from the inventory.
			check(back != null && !back.ok(), "an excluded mod's item was bought back");
			check(TerminalGameTests.count(player, terminal) == 1, "an excluded mod's item was bought back");

			// A single item or a whole tag can be excluded too.
			TerminalFilter.override(TerminalFilter.of(List.of(), List.of(), List.of("tycoonmarket:market_terminal")));
			// The third list takes single item ids, and an entry starting with # names a tag.
			check(!TerminalTrade.onTerminal(terminal) && TerminalTrade.onTerminal(Items.DIRT), "excluded item still traded");

			TerminalFilter.override(TerminalFilter.of(List.of(), List.of(), List.of("#minecraft:wool")));
			check(!TerminalTrade.onTerminal(Items.WHITE_WOOL) && TerminalTrade.onTerminal(terminal), "excluded tag still traded");
		} finally {
			// Clearing the override in finally keeps a failed check from leaving the filter active
			// for later tests.
			TerminalFilter.override(null);
			client.leave();
		}
		helper.succeed();
	}

	@GameTest(template = TEMPLATE)
	public static void lockedModItemNotBuyable(GameTestHelper helper) {
		var server = helper.getLevel().getServer();
		var terminal = ModBlocks.MARKET_TERMINAL_ITEM.get();

		var client = TerminalGameTests.atTerminal(helper);
		// The skill tree is changed only when locks are active. saved stays null otherwise, so
		// restore runs only after a real lock.
		var saved = SkillLocks.active() ? SkillsFixture.lock(terminal) : null;
		try {
			// The home namespace is there, so it is the LOCK and not the filter that turns it away.
			TerminalFilter.override(TerminalFilter.of(List.of(), List.of("money"), List.of()));

			var player = client.player();
			// The purchase is made with the player in survival mode.
			player.setGameMode(GameType.SURVIVAL);
			MoneyAPI.deposit(server, MoneyAPI.accountOf(player), MoneyAPI.dollars(5_000));
			// The balance is read after the deposit, so a refused purchase must leave it exactly
			// equal.
			var balance = MoneyAPI.balance(player);

			var bought = TerminalTrade.handle(player, new Payloads.TradePayload(0, terminal, 1));
			if (SkillLocks.active()) {
				check(SkillLocks.locked(player, terminal), "mod item not locked by the test tree");
				check(bought != null && !bought.ok(), "a locked mod item was sold");
				check(TerminalGameTests.count(player, terminal) == 0 && MoneyAPI.balance(player) == balance,
						"a locked mod item was sold");

				// Selling one they already hold is still allowed.
				player.getInventory().add(new ItemStack(terminal, 1));
				// The lock stops only purchases; a sale of the one item added just before still
				// succeeds and empties the slot.
				var sold = TerminalTrade.handle(player, new Payloads.TradePayload(1, terminal, 2));
				check(sold != null && sold.ok() && TerminalGameTests.count(player, terminal) == 0,
						"selling a locked mod item was refused");
			} else {
				// Without Tycoon Skills nothing is locked, so the purchase goes through at its price.
				check(bought != null && bought.ok() && TerminalGameTests.count(player, terminal) == 1, "mod item not bought without Tycoon Skills");
				// The amount charged must equal the cents the trade result reports.
				check(balance - MoneyAPI.balance(player) == bought.cents(), "charged wrong");
			}
		} finally {
			TerminalFilter.override(null);
			if (saved != null)
				SkillsFixture.restore(saved);
			// Leaving last removes the fake player only after the filter and skill tree are back
			// to normal.
			client.leave();
		}
		helper.succeed();
	}
}
