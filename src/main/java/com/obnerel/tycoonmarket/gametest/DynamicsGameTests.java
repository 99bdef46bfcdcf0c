package com.obnerel.tycoonmarket.gametest;

import com.obnerel.tycoonmarket.Config;
import com.obnerel.tycoonmarket.TycoonMarket;
import com.obnerel.tycoonmarket.market.Dynamics;
import com.obnerel.tycoonmarket.market.EventRules;
import com.obnerel.tycoonmarket.market.EventTable;
import com.obnerel.tycoonmarket.market.Market;
import com.obnerel.tycoonmarket.market.MarketData;
import com.obnerel.tycoonmarket.market.PriceTable;

import net.minecraft.core.RegistryAccess;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * A trade moves an item's factor by an impact that grows with the item's base
 * value, the factor never leaves [minFactor, maxFactor], buying and selling
 * straight back never pays off, idle days drift the factor, and a saved market
 * comes back unchanged.
 */
@GameTestHolder("tycoonmarket")
@PrefixGameTestTemplate(false)
public final class DynamicsGameTests {
  private static final String TEMPLATE = "empty";
  private static final String DIAMOND = "minecraft:diamond";

  private DynamicsGameTests() {}

  /**
   * The tolerance is relative, with a floor of 1e-9 absolute: for an expected 2.5 a difference
   * under 2.5e-9 passes, and for anything up to 1.0 the bound is 1e-9.
   */
  private static boolean near(double actual, double expected) {
    return Math.abs(actual - expected) < 1e-9 * Math.max(1.0, Math.abs(expected));
  }

  @GameTest(template = TEMPLATE)
  public static void buyRaisesSellLowers(GameTestHelper helper) {
    Dynamics.Params p = Dynamics.Params.fromConfig();
    MarketData data = new MarketData(0L);
    double impact = Dynamics.impact(p, 2500L);

    // 64 diamonds bought move the factor 64 impact steps up, capped at the ceiling.
    data.trade(p, DIAMOND, 2500L, 64, true);
    double up = data.factor(p, DIAMOND);
    // Each bought unit compounds the factor by (1 + impact) rather than adding to it, so 64 units
    // give (1 + impact)^64, clipped at maxFactor.
    MockClient.check(near(up, Math.min(p.maxFactor(), Math.pow(1 + impact, 64))), "64 bought: " + up);
    MockClient.check(up > 1.1, "64 diamonds should move the price a lot: " + up);

    data.trade(p, DIAMOND, 2500L, 64, false);
    double down = data.factor(p, DIAMOND);
    // Selling the same 64 back must leave the factor below the starting 1.0, not return it to
    // where it began.
    MockClient.check(down < up && down < 1.0, "selling 64 back does not lower it below the start: " + down);

    MockClient.check(Dynamics.impact(p, 1) < Dynamics.impact(p, 100) && Dynamics.impact(p, 100) < Dynamics.impact(p, 2500),
        "impact does not grow with value");

    // Buying far past the ceiling saturates exactly there, selling below the floor.
    data.trade(p, DIAMOND, 2500L, 100_000, true);
    MockClient.check(near(data.factor(p, DIAMOND), p.maxFactor()), "above maxFactor: " + data.factor(p, DIAMOND));
    data.trade(p, DIAMOND, 2500L, 100_000, false);
    MockClient.check(near(data.factor(p, DIAMOND), p.minFactor()), "below minFactor: " + data.factor(p, DIAMOND));
    helper.succeed();
  }

  @GameTest(template = TEMPLATE)
  public static void idleDaysDrift(GameTestHelper helper) {
    Dynamics.Params p = Dynamics.Params.fromConfig();
    MarketData data = new MarketData(100L);
    data.setFactor(p, DIAMOND, 1.5);

    // seven idle days decay the factor seven steps
    data.advance(p, 107L, id -> 1.0);
    // The expected value carries no floor, so the configured decay has to keep 1.5 × (1 −
    // decayPerDay)^7 above the floor. With a decayPerDay of 0.05, for example, that is 1.5 × 0.698
    // ≈ 1.047.
    MockClient.check(near(data.factor(p, DIAMOND), 1.5 * Math.pow(1 - p.decayPerDay(), 7)), "7 idle days: " + data.factor(p, DIAMOND));
    // Gravel was never set or traded, so it decays from 1.0 over the same seven days and is held
    // at the floor.
    MockClient.check(near(data.factor(p, "minecraft:gravel"), Math.max(p.floor(), Math.pow(1 - p.decayPerDay(), 7))), "untouched item: " + data.factor(p, "minecraft:gravel"));

    // a long idle stretch lands on the floor
    data.advance(p, 2000L, id -> 1.0);
    MockClient.check(near(data.factor(p, DIAMOND), p.floor()), "not at the floor after long idle: " + data.factor(p, DIAMOND));
    MockClient.check(near(data.factor(p, "minecraft:gravel"), p.floor()), "untouched not at the floor");

    // below the floor the item recovers one step per day, up to the floor
    data.setFactor(p, "minecraft:emerald", 0.3);
    data.advance(p, 2003L, id -> 1.0);
    double recovered = data.factor(p, "minecraft:emerald");
    MockClient.check(near(recovered, Math.min(p.floor(), 0.3 * Math.pow(1 + p.recoveryPerDay(), 3))), "no recovery: " + recovered);

    // the day after a trade drifts the traded level by one day
    data.trade(p, "minecraft:emerald", 1000L, 1, true);
    double traded = data.factor(p, "minecraft:emerald");
    data.advance(p, 2004L, id -> 1.0);
    MockClient.check(near(data.factor(p, "minecraft:emerald"), Dynamics.drift(p, traded, 1)), "no drift on a trading day");

    // a clock running backwards changes nothing
    double after = data.factor(p, "minecraft:emerald");
    // Day 1990 is earlier than the last day, 2004. The call must leave lastDay where it was and
    // touch no factor.
    data.advance(p, 1990L, id -> 1.0);
    MockClient.check(data.lastDay() == 2004L && near(data.factor(p, "minecraft:emerald"), after), "clock back changed the market");
    helper.succeed();
  }

  /** Buying and selling straight back (or the reverse) never makes a profit. */
  @GameTest(template = TEMPLATE)
  public static void spreadPreventsArbitrage(GameTestHelper helper) {
    Dynamics.Params p = Dynamics.Params.fromConfig();
    // The range runs from 1 cent, where rounding to whole cents dominates, up to 5,000,000. The
    // start factors include both bounds, where the factor cannot move further.
    long[] bases = {1, 3, 15, 101, 2500, 100_000, 5_000_000};
    int[] counts = {1, 2, 16, 64, 640};
    double[] startFactors = {p.minFactor(), 0.75, 1.0, 2.2, p.maxFactor()};
    for (long base : bases) {
      for (int n : counts) {
        for (double f : startFactors) {
          // buy n, immediately sell back - at least one cent lost
          long cost = Dynamics.quoteBuy(p, base, f, 1.0, n);
          double after = Dynamics.afterTrade(p, base, f, n, true);
          long back = Dynamics.quoteSell(p, base, after, 1.0, n);
          // Strictly less: breaking even on a round trip would also fail.
          MockClient.check(back < cost, "buy/sell " + n + " at " + base + "c x" + f + ": paid " + cost + ", got " + back);

          // sell n, immediately buy back - pays strictly more than received
          long got = Dynamics.quoteSell(p, base, f, 1.0, n);
          double low = Dynamics.afterTrade(p, base, f, n, false);
          long rebuy = Dynamics.quoteBuy(p, base, low, 1.0, n);
          MockClient.check(rebuy > got, "sell/buy " + n + " at " + base + "c x" + f + ": got " + got + ", paid " + rebuy);
        }
      }
    }
    helper.succeed();
  }

  @GameTest(template = TEMPLATE)
  public static void saveAndLoad(GameTestHelper helper) {
    Dynamics.Params p = Dynamics.Params.fromConfig();
    MarketData data = new MarketData(10L);
    // Over days 11 to 40, multiples of 3 sell and all other days buy: 20 buys and 10 sells of 3
    // diamonds each. Each trade happens before that day's advance.
    for (long day = 11; day <= 40; day++) {
      data.trade(p, DIAMOND, 2500L, 3, day % 3 != 0);
      data.advance(p, day, id -> 1.0);
    }
    data.setFactor(p, "minecraft:bread", 1.7);
    // The event's last day, 45, lies after the saved day 40, so it is still listed when saved.
    data.addEvent(new MarketData.ActiveEvent("tycoonmarket:drought", 38L, 45L, true));

    RegistryAccess access = helper.getLevel().registryAccess();
    CompoundTag tag = data.save(new CompoundTag(), access);
    MarketData loaded = MarketData.load(tag, access);

    MockClient.check(loaded.startDay() == 10 && loaded.lastDay() == 40, "days lost");
    for (String id : new String[] {DIAMOND, "minecraft:bread", "minecraft:gravel"}) {
      MockClient.check(near(loaded.factor(p, id), data.factor(p, id)), "factor lost: " + id);
      double[] a = data.history(p, id, 40, 1.0);
      double[] b = loaded.history(p, id, 40, 1.0);
      for (int i = 0; i < a.length; i++) {
        // A NaN history entry must stay NaN at the same index. Values only have to agree to 1e-3,
        // looser than the factor check.
        MockClient.check(Double.isNaN(a[i]) ? Double.isNaN(b[i]) : Math.abs(a[i] - b[i]) < 1e-3, "history lost: " + id + " day " + i);
      }
    }
    MockClient.check(loaded.events().equals(data.events()), "events lost");

    // The diamond curve shows the buying above an item nobody touched.
    double[] h = loaded.history(p, DIAMOND, 30, loaded.factor(p, DIAMOND));
    double[] idle = loaded.history(p, "minecraft:gravel", 30, loaded.factor(p, "minecraft:gravel"));
    MockClient.check(h[h.length - 2] > idle[idle.length - 2],
        "diamond history does not show the buying: " + h[h.length - 2] + " vs untraded " + idle[idle.length - 2]);
    helper.succeed();
  }

  /** Logs sample prices for some items and a diamond trading run. */
  @GameTest(template = TEMPLATE)
  public static void logSamples(GameTestHelper helper) {
    MinecraftServer server = helper.getLevel().getServer();
    Dynamics.Params p = Dynamics.Params.fromConfig();
    PriceTable.Resolved table = Market.table(server);
    for (Item item : new Item[] {
        Items.DIRT, Items.COBBLESTONE, Items.OAK_LOG, Items.IRON_INGOT, Items.IRON_BLOCK,
        Items.DIAMOND, Items.BREAD, Items.CAKE, Items.REDSTONE, Items.ENDER_PEARL}) {
      // base() is called without a null check, so every item listed here must be in the price
      // table.
      long base = table.get(item).base();
      TycoonMarket.LOGGER.info("SAMPLE {} base {} buy {} sell {} (at factor 1) impact {}", item, base,
          Dynamics.buyUnit(p, base), Dynamics.sellUnit(p, base), String.format("%.5f", Dynamics.impact(p, base)));
    }

    MarketData data = new MarketData(0L);
    long base = table.get(Items.DIAMOND).base();
    TycoonMarket.LOGGER.info("RUN diamond start {}  cost of 64: {}", base, Dynamics.quoteBuy(p, base, 1.0, 1.0, 64));
    data.trade(p, DIAMOND, base, 64, true);
    TycoonMarket.LOGGER.info("RUN after 64 bought: factor {} price {}", data.factor(p, DIAMOND), base * data.factor(p, DIAMOND));
    data.advance(p, 7, id -> 1.0);
    TycoonMarket.LOGGER.info("RUN after 7 idle days: factor {} price {}", data.factor(p, DIAMOND), base * data.factor(p, DIAMOND));
    // From day 7 this adds 23 more idle days.
    data.advance(p, 30, id -> 1.0);
    TycoonMarket.LOGGER.info("RUN after 30 idle days: factor {}", data.factor(p, DIAMOND));
    data.trade(p, DIAMOND, base, 64, false);
    TycoonMarket.LOGGER.info("RUN then 64 sold: factor {} price {}", data.factor(p, DIAMOND), base * data.factor(p, DIAMOND));

    MarketData idle = new MarketData(0L);
    idle.advance(p, 7, id -> 1.0);
    TycoonMarket.LOGGER.info("RUN untouched item after 7 days: factor {}", idle.factor(p, DIAMOND));
    helper.succeed();
  }

  /** In AUTO mode events run only in a singleplayer world not opened to the LAN. */
  @GameTest(template = TEMPLATE)
  public static void eventsOnlyInSingleplayer(GameTestHelper helper) {
    var auto = Config.EventMode.AUTO;
    // singleplayer world, closed to the LAN
    MockClient.check(EventRules.enabled(auto, false, true, false), "AUTO: singleplayer must have events");
    // the same world opened to the LAN
    MockClient.check(!EventRules.enabled(auto, false, true, true), "AUTO: opened to LAN must not");
    // a dedicated server
    MockClient.check(!EventRules.enabled(auto, true, false, false), "AUTO: dedicated server must not");
    // a server without a host player
    MockClient.check(!EventRules.enabled(auto, false, false, false), "AUTO: a server without a host player must not");
    // the explicit choices always win
    MockClient.check(EventRules.enabled(Config.EventMode.ON, true, false, false), "ON: dedicated must");
    MockClient.check(!EventRules.enabled(Config.EventMode.OFF, false, true, false), "OFF: singleplayer must not");

    MinecraftServer server = helper.getLevel().getServer();
    // ON and OFF override the server kind, so the real server is only checked under AUTO.
    if (Config.EVENT_MODE.get() == Config.EventMode.AUTO) {
      MockClient.check(!EventRules.enabled(server), "the test server is no singleplayer game");
    }
    helper.succeed();
  }

  /** An active event lifts the materials of its kind until it ends. */
  @GameTest(template = TEMPLATE)
  public static void eventMovesPrices(GameTestHelper helper) {
    MinecraftServer server = helper.getLevel().getServer();
    EventTable.EventDef drought = EventTable.INSTANCE.get(ResourceLocation.fromNamespaceAndPath("tycoonmarket", "drought"));
    MockClient.check(drought != null, "event tycoonmarket:drought missing");
    MockClient.check(EventTable.INSTANCE.all().size() >= 10, "events missing: " + EventTable.INSTANCE.all().size());

    // Market data belongs to the server and is shared with other tests, so wheat is reset first to
    // keep earlier trades out of "before".
    Market.data(server).reset("minecraft:wheat");
    double before = Market.snapshot(server, Items.WHEAT).mid();
    try {
      Market.start(server, drought, 3, true);
      Market.Snapshot during = Market.snapshot(server, Items.WHEAT);
      // the drought lifts wheat by the factor 1.4
      MockClient.check(Math.abs(during.event() - 1.4) < 1e-9, "wheat event factor " + during.event());
      MockClient.check(during.mid() > before, "wheat did not rise");
      // an unrelated material is untouched
      MockClient.check(Market.snapshot(server, Items.IRON_INGOT).event() == 1.0, "iron touched by a drought");
    } finally {
      // In finally, so that a failed check does not leave the drought acting in later tests on the
      // same server.
      Market.data(server).removeEvent(drought.id().toString());
    }
    MockClient.check(Market.snapshot(server, Items.WHEAT).event() == 1.0, "event still acting after stop");
    helper.succeed();
  }
}
