/*
 * Game tests for the daily sale volume: once a ware's sales in one day pass the volume, its price
 * factor may sink below minFactor toward a second, lower deepFloor. Most tests drive a standalone
 * MarketData with Params from params, so no world state is touched. The last two change global
 * Config values and trade through the running server, then restore the defaults and reset the ware
 * in a finally block so later tests start clean.
 */
package com.obnerel.tycoonmarket.gametest;

import com.obnerel.tycoonmarket.Config;
import com.obnerel.tycoonmarket.api.MarketAPI;
import com.obnerel.tycoonmarket.depot.MarketDepotBlockEntity;
import com.obnerel.tycoonmarket.market.Dynamics;
import com.obnerel.tycoonmarket.market.Market;
import com.obnerel.tycoonmarket.market.MarketData;
import com.obnerel.tycoonmarket.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("tycoonmarket")
@PrefixGameTestTemplate(false)
public final class VolumeGameTests {
	private VolumeGameTests() {}

	private static final String TEMPLATE = "empty";

	private static final String WARE = "minecraft:emerald";

	private static final long BASE = 400L;

	/**
	 * The tolerance is relative: 1e-9 times the larger of 1 and |b|, so 1e-9 for b = 0.5 and 4e-7
	 * for b = 400.
	 */
	private static boolean near(double a, double b) {
		return Math.abs(a - b) < 1e-9 * Math.max(1.0, Math.abs(b));
	}

	/**
	 * Every setting is fixed except the thirteenth argument, the daily volume, so tests differ
	 * only in that value.
	 */
	private static Dynamics.Params params(int volume) {
		return new Dynamics.Params(0.10, 0.01, 100.0, 0.50, 0.01, 0.05, 0.25, 4.0,
			0.75, 0.01, 0.02, 30, volume, 0.05);
	}

	/**
	 * Called from the finally blocks of the server tests, so a failed check cannot leave a changed
	 * volume or floor for tests that run later.
	 */
	private static void restoreConfig() {
		Config.DAILY_VOLUME.set(Config.DAILY_VOLUME.getDefault());
		Config.DEEP_FLOOR.set(Config.DEEP_FLOOR.getDefault());
		Config.MIN_FACTOR.set(Config.MIN_FACTOR.getDefault());
	}

	@GameTest(template = TEMPLATE)
	public static void offChangesNothing(GameTestHelper helper) {
		MockClient.check(Config.DAILY_VOLUME.getDefault() == 0, "dailyVolume must default to 0 (off)");
		MockClient.check(Config.DAILY_VOLUME.get() == 0, "dailyVolume is on in the test config");

		Dynamics.Params off = params(0);
		MarketData data = new MarketData(0L);
		// With the volume at 0, selling 500 brings the factor down only to minFactor.
		data.trade(off, WARE, BASE, 500, false);
		MockClient.check(near(data.factor(off, WARE), off.minFactor()),
			"off: 500 sold, factor " + data.factor(off, WARE));
		// While the volume is 0, passing a sixth argument of 123_456 must give the same quote as
		// the five-argument call.
		long quote = Dynamics.quoteSell(off, BASE, 1.0, 1.0, 500);
		MockClient.check(quote == Dynamics.quoteSell(off, BASE, 1.0, 1.0, 500, 123_456),
			"off: the sold count moves the quote");

		// The twelve-argument constructor must behave exactly like params(0).
		Dynamics.Params old = new Dynamics.Params(0.10, 0.01, 100.0, 0.50, 0.01, 0.05,
			0.25, 4.0, 0.75, 0.01, 0.02, 30);
		MockClient.check(old.dailyVolume() == 0, "the old constructor must mean no volume");
		MockClient.check(Dynamics.quoteSell(old, BASE, 1.0, 1.0, 500) == quote,
			"old constructor: other quote");
		helper.succeed();
	}

	@GameTest(template = TEMPLATE)
	public static void overVolumeReachesDeepFloor(GameTestHelper helper) {
		Dynamics.Params on = params(100);
		MarketData data = new MarketData(0L);

		// Selling exactly the volume of 100 stops at minFactor; only sales beyond it go deeper.
		data.trade(on, WARE, BASE, 100, false);
		MockClient.check(near(data.factor(on, WARE), on.minFactor()),
			"100 sold at 2 % should be at the floor: " + data.factor(on, WARE));

		// The count adds up within the day, 100 + 400 = 500, which is enough to reach deepFloor.
		data.trade(on, WARE, BASE, 400, false);
		MockClient.check(near(data.factor(on, WARE), on.deepFloor()),
			"500 sold: factor " + data.factor(on, WARE));
		MockClient.check(data.soldToday(WARE) == 500, "sold today " + data.soldToday(WARE));

		// One trade of 500 must land where the two split trades landed.
		MarketData one = new MarketData(0L);
		one.trade(on, WARE, BASE, 500, false);
		MockClient.check(near(one.factor(on, WARE), on.deepFloor()),
			"500 at once: factor " + one.factor(on, WARE));

		// Past the volume the quote must drop, while a quote for 100, within the volume, must
		// equal the one with the volume off.
		long withVolume = Dynamics.quoteSell(on, BASE, 1.0, 1.0, 500);
		long without = Dynamics.quoteSell(params(0), BASE, 1.0, 1.0, 500);
		MockClient.check(withVolume < without,
			"quote with volume " + withVolume + " not below " + without);

		MockClient.check(Dynamics.quoteSell(on, BASE, 1.0, 1.0, 100)
				== Dynamics.quoteSell(params(0), BASE, 1.0, 1.0, 100),
			"within the volume the quote differs");

		// The true flag marks a purchase, which must leave the sold count at 500.
		data.trade(on, WARE, BASE, 10, true);
		MockClient.check(data.soldToday(WARE) == 500, "a purchase changed the sold count");
		helper.succeed();
	}

	@GameTest(template = TEMPLATE)
	public static void saleNeverLifts(GameTestHelper helper) {
		Dynamics.Params on = params(100);
		MarketData data = new MarketData(0L);
		data.setFactor(on, WARE, 0.10);

		// The factor is set to 0.10 directly; 5 units stay within the volume, so the sale must not
		// lift it.
		data.trade(on, WARE, BASE, 5, false);
		MockClient.check(near(data.factor(on, WARE), 0.10),
			"a sale within the volume moved a factor under the floor: " + data.factor(on, WARE));

		// With 205 sold in total the factor has to fall below 0.10, but never past deepFloor.
		data.trade(on, WARE, BASE, 200, false);
		MockClient.check(data.factor(on, WARE) < 0.10,
			"past the volume the factor did not fall: " + data.factor(on, WARE));
		MockClient.check(data.factor(on, WARE) >= on.deepFloor(),
			"below the second floor: " + data.factor(on, WARE));
		helper.succeed();
	}

	@GameTest(template = TEMPLATE)
	public static void countStartsAgainEachDay(GameTestHelper helper) {
		Dynamics.Params on = params(100);
		MarketData data = new MarketData(0L);
		data.trade(on, WARE, BASE, 500, false);
		MockClient.check(data.soldToday(WARE) == 500, "sold today");

		// Moving to day 1 zeroes the count; the factor then starts climbing from deepFloor but
		// must not yet be back at minFactor.
		data.advance(on, 1L, id -> 1.0);
		MockClient.check(data.soldToday(WARE) == 0, "next day still counts " + data.soldToday(WARE));

		double next = data.factor(on, WARE);
		MockClient.check(next > on.deepFloor() && next < on.minFactor(),
			"the price should be recovering from the deep floor: " + next);
		helper.succeed();
	}

	@GameTest(template = TEMPLATE)
	public static void savesAndOldSavesLoad(GameTestHelper helper) {
		RegistryAccess registries = helper.getLevel().registryAccess();
		Dynamics.Params on = params(100);
		MarketData data = new MarketData(0L);
		data.trade(on, WARE, BASE, 150, false);

		var tag = data.save(new CompoundTag(), registries);
		MarketData back = MarketData.load(tag, registries);
		MockClient.check(back.soldToday(WARE) == 150, "after loading: " + back.soldToday(WARE));
		MockClient.check(near(back.factor(on, WARE), data.factor(on, WARE)),
			"factor changed in the save");

		// Removing Sold and SoldDay from the first Items entry (10 is the NBT compound type id)
		// gives a save without a count, which must load with 0 sold and the same factor; only the
		// emerald was traded, so index 0 is that ware.
		var old = data.save(new CompoundTag(), registries);
		old.getList("Items", 10).getCompound(0).remove("Sold");
		old.getList("Items", 10).getCompound(0).remove("SoldDay");
		MarketData loaded = MarketData.load(old, registries);
		MockClient.check(loaded.soldToday(WARE) == 0, "old save: " + loaded.soldToday(WARE));
		MockClient.check(near(loaded.factor(on, WARE), data.factor(on, WARE)),
			"old save: factor");
		helper.succeed();
	}

	@GameTest(template = TEMPLATE)
	public static void serverMarketUsesTheVolume(GameTestHelper helper) {
		MinecraftServer server = helper.getLevel().getServer();
		// A floor of 0.999 leaves almost no room for the normal drop, and 5_000 is a hundred times
		// the volume of 50.
		Config.MIN_FACTOR.set(0.999);
		Config.DAILY_VOLUME.set(50);
		Config.DEEP_FLOOR.set(0.5);
		try {
			Market.data(server).reset(WARE);
			var stack = new ItemStack(Items.EMERALD);
			MockClient.check(MarketAPI.volumeToday(helper.getLevel(), stack) == 0, "emerald sold already");

			// This quote is taken before the trade is recorded, so it prices 5_000 against a count
			// of 0.
			long over = Market.quote(server, Items.EMERALD, 5_000, false);
			Market.recordTrade(server, Items.EMERALD, 5_000, false);
			MockClient.check(MarketAPI.volumeToday(helper.getLevel(), stack) == 5_000,
				"volumeToday " + MarketAPI.volumeToday(helper.getLevel(), stack));

			var s = Market.snapshot(server, Items.EMERALD);
			MockClient.check(s.soldToday() == 5_000 && s.dailyVolume() == 50,
				"snapshot " + s.soldToday() + "/" + s.dailyVolume());
			MockClient.check(s.factor() < 0.999,
				"over the volume the factor should be under the normal floor: " + s.factor());
			MockClient.check(s.factor() >= 0.5 - 1e-9,
				"below the deep floor: " + s.factor());

			// With the volume off, the same sale is held at the 0.999 floor, so it must pay more
			// than the quote taken over the volume.
			Config.DAILY_VOLUME.set(0);
			Market.data(server).reset(WARE);
			long oneFloor = Market.quote(server, Items.EMERALD, 5_000, false);
			MockClient.check(oneFloor > over,
				"off should bring more than over the volume: " + oneFloor + " vs " + over);
		} finally {
			restoreConfig();
			Market.data(server).reset(WARE);
		}
		helper.succeed();
	}

	@GameTest(template = TEMPLATE)
	public static void depotBehavesLikeTheTerminal(GameTestHelper helper) {
		MinecraftServer server = helper.getLevel().getServer();
		MockClient client = MockClient.join(helper);
		Config.MIN_FACTOR.set(0.999);
		Config.DAILY_VOLUME.set(50);
		Config.DEEP_FLOOR.set(0.5);
		try {
			var rel = new BlockPos(1, 1, 1);
			helper.setBlock(rel, (Block) ModBlocks.MARKET_DEPOT.get());
			MarketDepotBlockEntity depot = (MarketDepotBlockEntity) helper.getBlockEntity(rel);
			depot.setOwner(client.player());
			Market.data(server).reset("minecraft:coal");

			// insertAll returns whatever did not fit, so an empty stack means all 64 coal went in.
			MockClient.check(depot.insertAll(new ItemStack(Items.COAL, 64)).isEmpty(), "coal did not fit");
			// The quote must come before sell, because the sale records 64 sold and a quote taken
			// afterwards would price against that count.
			long quote = Market.quote(server, Items.COAL, 64, false);
			long paid = depot.sell(server);
			MockClient.check(paid == quote, "paid " + paid + ", the terminal would pay " + quote);
			MockClient.check(Market.soldToday(server, Items.COAL) == 64,
				"sold today " + Market.soldToday(server, Items.COAL));
		} finally {
			restoreConfig();
			Market.data(server).reset("minecraft:coal");
			client.leave();
		}
		helper.succeed();
	}
}
