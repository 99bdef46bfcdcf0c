package com.obnerel.tycoonmarket.gametest;

import com.obnerel.money.api.MoneyAPI;
import com.obnerel.tycoonmarket.TycoonMarket;
import com.obnerel.tycoonmarket.api.MarketAPI;
import com.obnerel.tycoonmarket.compat.RetailBridge;
import com.obnerel.tycoonmarket.market.Dynamics;
import com.obnerel.tycoonmarket.market.EventTable;
import com.obnerel.tycoonmarket.market.Market;
import com.obnerel.tycoonmarket.market.MarketData;
import com.obnerel.tycoonmarket.market.PriceDerivation;
import com.obnerel.tycoonmarket.market.ProcessingCap;
import com.obnerel.tycoonmarket.network.Payloads;
import com.obnerel.tycoonmarket.terminal.TerminalTrade;
import com.obnerel.tycoonretail.api.RetailAPI;

import java.util.List;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Tests from a review round: slow recovery, no profit from processing, clock jumps, price
 * protection in the trade packet, events that leave nothing behind, retail goods.
 */
@GameTestHolder("tycoonmarket")
@PrefixGameTestTemplate(false)
public final class ReviewGameTests {
    private static final String TEMPLATE = "empty";
    private static final String ORE = "minecraft:raw_iron";

    private ReviewGameTests() {
    }

    /**
     * This is a relative tolerance of 1e-9, floored to an absolute 1e-9 near zero. For b = 0.5 the
     * allowed error is 1e-9; for b = 1000 it is 1e-6.
     */
    private static boolean near(double a, double b) {
        return Math.abs(a - b) < 1.0e-9 * Math.max(1.0, Math.abs(b));
    }

    /** Recovery moves with how far the price is from base - and with how much is sold. */
    @GameTest(template = TEMPLATE)
    public static void priceRecoversDespiteDailyTrade(GameTestHelper helper) {
        Dynamics.Params p = Dynamics.Params.fromConfig();
        // This is a standalone MarketData, so the live server market stays untouched.
        MarketData data = new MarketData(0L);
        data.setFactor(p, ORE, 0.4);

        // A player sells some every day - the price must still come back up.
        for (long day = 1; day <= 30; day++) {
            data.trade(p, ORE, 90L, 1, false);
            data.advance(p, day, id -> 1.0);
        }
        double after = data.factor(p, ORE);
        MockClient.check(after > 0.6,
                "raw iron sold one a day for 30 days stays at " + after + " (from 0.4)");

        // Twenty stacks a day do press: the market must react to bigger supply.
        MarketData heavy = new MarketData(0L);
        for (long day = 1; day <= 30; day++) {
            // Twenty stacks are 20 × 64 = 1280 items a day.
            heavy.trade(p, ORE, 90L, 1280, false);
            heavy.advance(p, day, id -> 1.0);
        }
        // No setFactor here: the price starts from the default and must still be pushed below 0.5.
        MockClient.check(heavy.factor(p, ORE) < 0.5,
                "twenty stacks a day do not press the price: " + heavy.factor(p, ORE));
        helper.succeed();
    }

    /** Processing items is never worth more than the raw material - every step pays its effort. */
    @GameTest(template = TEMPLATE)
    public static void noProfitFromProcessing(GameTestHelper helper) {
        MinecraftServer server = helper.getLevel().getServer();
        Dynamics.Params p = Dynamics.Params.fromConfig();
        MarketData data = Market.data(server);
        // This works on the live market, so the finally block resets every factor it changes.
        try {
            // Ingots at the min price.
            data.setFactor(p, "minecraft:iron_ingot", p.minFactor());
            data.reset("minecraft:iron_block");
            data.reset("minecraft:anvil");
            long ingot = Market.quote(server, Items.IRON_INGOT, 1, true);
            long block = Market.quote(server, Items.IRON_BLOCK, 1, false);
            // Buying and selling use the same quote method: true is the buy side, false the sell
            // side.
            MockClient.check(block <= 9L * ingot,
                    "iron block sells for " + block + " c, nine ingots cost " + (9L * ingot) + " c");
            // The spread the player sees is the spread that is paid.
            MockClient.check(Market.snapshot(server, Items.IRON_BLOCK).sell() == block,
                    "the terminal shows another sell price");
            // The anvil is 31 ingots' worth: the shop price must not be worth more.
            long anvil = Market.quote(server, Items.ANVIL, 1, false);
            // In vanilla an anvil takes three iron blocks plus four ingots: 3 × 9 + 4 = 31 ingots.
            MockClient.check(anvil <= 31L * ingot,
                    "anvil sells for " + anvil + " c, 31 ingots cost " + (31L * ingot) + " c");

            // Other direction: the block at min, ingots at base - nine ingots sell for no more.
            data.reset("minecraft:iron_ingot");
            data.setFactor(p, "minecraft:iron_block", p.minFactor());
            long blockBuy = Market.quote(server, Items.IRON_BLOCK, 1, true);
            // This sells all nine in one quote, so any per-unit price movement within the batch is
            // included.
            long nine = Market.quote(server, Items.IRON_INGOT, 9, false);
            MockClient.check(nine <= blockBuy,
                    "nine ingots sell for " + nine + " c, a block costs " + blockBuy + " c");

            // Nothing gives away: the very cheap still sells for at least a cent.
            MockClient.check(Market.quote(server, Items.DIRT, 1, false) >= 1,
                    "dirt no longer sells");

            // At base prices the block sells for no more than its raw iron costs.
            data.reset("minecraft:iron_block");
            long base = Market.table(server).get(Items.IRON_BLOCK).base();
            long rawCost = 9L * Market.quote(server, Items.RAW_IRON, 1, true);
            // Raw iron, not ingots, is the reference here, so smelting adds no margin at base
            // prices.
            long blockNow = Market.quote(server, Items.IRON_BLOCK, 1, false);
            MockClient.check(blockNow <= rawCost,
                    "at base prices an iron block sells for " + blockNow
                            + " c, nine raw iron cost " + rawCost);
            // The second number is the block's sell price before the processing cap, for
            // comparison in the log.
            TycoonMarket.LOGGER.info("SAMPLE iron block at base: sells {} c (without the cap {} c),"
                            + " nine raw iron cost {} c", blockNow,
                    Dynamics.sellUnit(p, base * Market.multiplier()), rawCost);
            // Time how long building the caps takes.
            long started = System.nanoTime();
            data.setFactor(p, "minecraft:iron_nugget", 1.01);
            ProcessingCap.of(server);
            TycoonMarket.LOGGER.info("SAMPLE processing caps for {} recipes in {} ms",
                    Market.table(server).recipes().size(),
                    (System.nanoTime() - started) / 1_000_000);
        } finally {
            // The nugget is reset too, because the timing step changed its factor.
            data.reset("minecraft:iron_ingot");
            data.reset("minecraft:iron_block");
            data.reset("minecraft:iron_nugget");
        }
        helper.succeed();
    }

    /** The clock can jump: back, or forward past the history - and the market keeps running. */
    @GameTest(template = TEMPLATE)
    public static void clockJumps(GameTestHelper helper) {
        Dynamics.Params p = Dynamics.Params.fromConfig();
        MarketData data = new MarketData(100L);
        data.setFactor(p, ORE, 0.5);
        // The factor is set at day 110, and every later drift is measured from here.
        data.advance(p, data.marketDay(110L), id -> 1.0);

        double before = data.factor(p, ORE);
        // Backwards: the market stands still, prices unchanged.
        data.advance(p, 3L, id -> 1.0);
        MockClient.check(data.lastDay() == 110L, "clock back moved the market to day "
                + data.lastDay());
        MockClient.check(data.factor(p, ORE) == before, "clock back changed prices");

        // The jump is remembered: the market day carries on from 110.
        MockClient.check(data.marketDay(0L) == 110L,
                "clock back: market day " + data.marketDay(0L));
        MockClient.check(data.marketDay(1L) == 111L,
                "next midnight after the clock went back: " + data.marketDay(1L));
        // Only after this advance may lastDay reach 111.
        data.advance(p, data.marketDay(1L), id -> 1.0);
        MockClient.check(data.lastDay() == 111L, "the market did not go on after the clock went back");

        // Forward far past the history: the jump is capped.
        long far = data.marketDay(1_000_001L);
        // A far jump is capped: 111 + 30 gives day 141.
        MockClient.check(far == 141L, "far jump: market day " + far); // 111 + 30 cap
        data.advance(p, far, id -> 1.0);
        // After the capped jump the market re-anchors, so the next real day follows directly.
        MockClient.check(data.marketDay(1_000_002L) == far + 1, "the day after the jump");
        // No supply since the jump: the price simply drifts for 31 days.
        MockClient.check(near(data.factor(p, ORE), Dynamics.drift(p, before, 31)),
                "jump drifted " + data.factor(p, ORE));

        // The offset survives saving: the market does not jump again after a restart.
        RegistryAccess access = helper.getLevel().registryAccess();
        // This is a round trip through the save format, so the day offset must be persisted.
        MarketData loaded = MarketData.load(data.save(new CompoundTag(), access), access);
        MockClient.check(loaded.marketDay(1_000_002L) == far + 1, "offset lost on saving");
        helper.succeed();
    }

    /** The terminal protects both sides against price jumps while it is open. */
    @GameTest(template = TEMPLATE)
    public static void priceLimitInTradePacket(GameTestHelper helper) {
        MinecraftServer server = helper.getLevel().getServer();
        Dynamics.Params p = Dynamics.Params.fromConfig();
        MockClient client = TerminalGameTests.atTerminal(helper);
        Item item = Items.AMETHYST_SHARD;
        MarketData data = Market.data(server);
        try {
            ServerPlayer player = client.player();
            data.reset("minecraft:amethyst_shard");
            // The money is deposited so that any refusal below comes from the price limit, not
            // from missing funds.
            MoneyAPI.deposit(server, MoneyAPI.accountOf(player), MoneyAPI.dollars(1000));

            long shown = Market.snapshot(server, item).buy();
            // The price jumps +50 % while the player hesitates: the click must not
            // pay more than was shown.
            data.setFactor(p, "minecraft:amethyst_shard", 1.5);
            long money = MoneyAPI.balance(player);
            // The last argument is the unit price the player was shown, and the server checks
            // against it.
            TerminalTrade.Result r = TerminalTrade.handle(player,
                    new Payloads.TradePayload(0, item, 16, shown));
            MockClient.check(r != null && !r.ok(),
                    "bought although the price rose by half since it was shown");
            MockClient.check(MoneyAPI.balance(player) == money
                            && TerminalGameTests.count(player, item) == 0,
                    "money or goods moved");

            // The price that was shown is kept to, still exactly.
            long now = Market.snapshot(server, item).buy();
            // This uses the freshly shown price, so it must pass exactly.
            r = TerminalTrade.handle(player, new Payloads.TradePayload(0, item, 1, now));
            MockClient.check(r != null && r.ok(), "refused at the price shown");
            // One click further and the price sits slightly above what was shown - slippage
            // tolerance forgives that.
            r = TerminalTrade.handle(player, new Payloads.TradePayload(0, item, 1, now));
            MockClient.check(r != null && r.ok(),
                    "refused one click behind: " + (r == null ? "-" : r.message().getString()));

            // The player needs stock for the sell checks.
            player.getInventory().add(new ItemStack(item, 10));
            long sellShown = Market.snapshot(server, item).sell();
            data.setFactor(p, "minecraft:amethyst_shard", 0.5); // price halves
            int have = TerminalGameTests.count(player, item);
            r = TerminalTrade.handle(player, new Payloads.TradePayload(1, item, 2, sellShown));
            MockClient.check(r != null && !r.ok()
                            && TerminalGameTests.count(player, item) == have,
                    "sold although the price halved");
            // A sale without a limit still goes through.
            r = TerminalTrade.handle(player, new Payloads.TradePayload(1, item, 0));
            MockClient.check(r != null && r.ok(), "a sale without a limit was refused");

            // Five percent, rounded outward on cheap items.
            MockClient.check(TerminalTrade.maxBuyUnit(100L) == 105L
                            && TerminalTrade.maxBuyUnit(2L) == 3L
                            && TerminalTrade.minSellUnit(100L) == 95L
                            && TerminalTrade.minSellUnit(1L) == 0L,
                    "slippage");
        } finally {
            client.leave();
            data.reset("minecraft:amethyst_shard");
        }
        helper.succeed();
    }

    /** Items touched only by events never make entries, and the history survives saving. */
    @GameTest(template = TEMPLATE)
    public static void eventsDoNotGrowTheSave(GameTestHelper helper) {
        MinecraftServer server = helper.getLevel().getServer();
        EventTable.EventDef drought = EventTable.INSTANCE.get(
                ResourceLocation.fromNamespaceAndPath("tycoonmarket", "drought"));
        MockClient.check(drought != null, "event missing");
        MarketData live = Market.data(server);
        live.reset("minecraft:wheat");
        live.reset("minecraft:carrot");
        try {
            // Live on the real server: the event touches items nobody has trades with.
            Market.start(server, drought, 3, true);
            // Only the event acts on these items, and it must do so without creating stored
            // entries.
            MockClient.check(live.entry("minecraft:wheat") == null
                            && live.entry("minecraft:carrot") == null,
                    "the event made market entries for the items it touches");
            MockClient.check(Market.snapshot(server, Items.WHEAT).event() > 1.0,
                    "drought does not act on wheat");
        } finally {
            live.removeEvent(drought.id().toString());
        }

        // The chart: as if the event had acted back then.
        Dynamics.Params p = Dynamics.Params.fromConfig();
        MarketData data = new MarketData(10L);
        // The event is active from day 10 to 13, so chart days 10, 11 and 12 carry its multiplier.
        data.addEvent(new MarketData.ActiveEvent(
                "tycoonmarket:drought", 10L, 13L, true));
        data.touch(p, "minecraft:wheat"); // only an event-only entry so far
        data.trade(p, "minecraft:diamond", 2500L, 5, true); // plus a real player entry
        data.advance(p, 15L, id -> 1.0); // past the event's end
        // Ending the event moves it into pastEvents, which the chart reads below.
        data.endEvents(15L, false);
        MockClient.check(data.events().isEmpty() && data.pastEvents().size() == 1,
                "ended event not remembered");

        // Chart data spans the whole history - without changing anything.
        double[] h = data.history(p, "minecraft:carrot", 6, 1.0, ev -> 1.4);
        for (int i = 0; i < 6; i++) {
            double want = data.defaultFactor(p, 10L + i) * (i < 3 ? 1.4 : 1.0);
            // Only the last chart day is exempt from the exact comparison.
            MockClient.check(Math.abs(h[i] - want) < 1e-9 || i == 5,
                    "chart day " + (10 + i) + ": " + h[i] + ", want " + want);
        }

        // After the history span: the event is gone, the event-only entry with it.
        for (long day = 16; day <= 15L + p.historyDays() + 1L; day += 50) {
            data.advance(p, day, id -> 1.0);
        }
        // This lands more than historyDays after the event ended, so both the event and the
        // event-only entry must be pruned.
        data.advance(p, 17L + p.historyDays(), id -> 1.0);
        MockClient.check(data.entry("minecraft:wheat") == null, "an event-only entry stays for good");
        MockClient.check(data.pastEvents().isEmpty(), "an event older than the history stays");

        // An old save (no offset yet, no event history): loads, ends event-free.
        RegistryAccess access = helper.getLevel().registryAccess();
        CompoundTag old = data.save(new CompoundTag(), access);
        // Dropping these keys mimics a save from before they existed. Loading must default the
        // offset to 0 and leave no past events.
        old.remove("DayOffset");
        old.remove("PastEvents");
        MarketData loaded = MarketData.load(old, access);
        MockClient.check(loaded.dayOffset() == 0L && loaded.pastEvents().isEmpty()
                        && loaded.lastDay() == data.lastDay(),
                "an old save does not load");
        // Player entries such as the diamond's must come through the older format unchanged.
        MockClient.check(near(loaded.factor(p, "minecraft:diamond"), data.factor(p, "minecraft:diamond")),
                "old save lost a factor");
        helper.succeed();
    }

    /** The processing cap only binds players' own recipes - not mechanical machines. */
    @GameTest(template = TEMPLATE)
    public static void capIgnoresModMachines(GameTestHelper helper) {
        List<PriceDerivation.Slot> ore = List.of(new PriceDerivation.Slot(
                List.of(Items.DIAMOND_ORE), 1.0));
        List<PriceDerivation.Out> twoDiamonds = List.of(new PriceDerivation.Out(Items.DIAMOND, 2.0));
        // Same recipe, different type: once a player's, once a Mekanism machine.
        PriceDerivation.Rec machine = new PriceDerivation.Rec(
                "mekanism:enriching", "test:enrich", twoDiamonds, ore, 0.0, 1.1, null, true);
        PriceDerivation.Rec table = new PriceDerivation.Rec(
                "minecraft:crafting", "test:craft", twoDiamonds, ore, 0.0, 1.1, null, true);
        List<Item> priced = List.of(Items.DIAMOND, Items.DIAMOND_ORE);

        MockClient.check(ProcessingCap.index(List.of(machine), priced).size() == 0,
                "a mod machine sets a cap");
        MockClient.check(ProcessingCap.index(List.of(table), priced).size() == 1,
                "a crafting recipe sets no cap");

        // Vanilla processing types count; mod types and plain words do not.
        MockClient.check(ProcessingCap.vanillaProcessing("minecraft:smelting")
                        && ProcessingCap.vanillaProcessing("minecraft:smithing")
                        && !ProcessingCap.vanillaProcessing("create:crushing")
                        && !ProcessingCap.vanillaProcessing("ore"),
                "vanilla processing misjudged");
        helper.succeed();
    }

    /** Plain market items are store goods at the market price - stacks with components are not. */
    @GameTest(template = TEMPLATE)
    public static void tradedItemsAreStoreGoods(GameTestHelper helper) {
        Level level = helper.getLevel();
        ItemStack plain = new ItemStack(Items.EMERALD, 3);

        String key = RetailBridge.key(plain);
        // The key has the form namespace/path with a slash, not the registry colon.
        if (!"minecraft/emerald".equals(key)) {
            throw new GameTestAssertException("emerald key " + key);
        }
        // The store price is the market price: one and the same truth.
        long value = MarketAPI.price(level, plain);
        // Zero or a negative value counts as a failure, so an unpriced emerald cannot pass by
        // comparing equal.
        if (value <= 0 || RetailBridge.price(level, key) != value) {
            throw new GameTestAssertException("emerald price " + value
                    + " vs " + RetailBridge.price(level, key));
        }
        // A configured stack does not say the same: the key would be wrong.
        ItemStack named = plain.copy();
        // Any added data component disqualifies a stack from being store goods.
        named.set(DataComponents.CUSTOM_NAME, Component.literal("x"));
        if (RetailBridge.key(named) != null) {
            throw new GameTestAssertException("a stack with components is store goods");
        }
        // The provider refuses keys it does not know.
        if (RetailBridge.price(level, "no/such_item") != -1) {
            throw new GameTestAssertException("an unknown key has a price");
        }
        // And the other way: does Tycoon Retail really see us? If it does, customers
        // buying counts as demand.
        if (ModList.get().isLoaded("tycoonretail")) {
            RetailAPI.Goods goods = RetailAPI.goods(plain);
            if (goods == null || !goods.provider().equals(RetailBridge.ITEMS)
                    || RetailAPI.price(level, goods) != value) {
                throw new GameTestAssertException("Tycoon Retail does not know the emerald: " + goods);
            }
            // Selling three emeralds to customers counts as demand.
            long sold = RetailAPI.sold(helper.getLevel().getServer(), null, plain, value * 3);
            // No sale is paid out - but the price rises.
            if (sold != 0 || MarketAPI.price(level, plain) <= value) {
                throw new GameTestAssertException("customers' purchases are no demand");
            }
        }
        helper.succeed();
    }
}
