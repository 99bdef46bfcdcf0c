/*
 * Game tests that call AutoBuy.handle directly for a joined mock player, then check the result,
 * the inventory, the account balance and the day's spending against each other. Most tests go
 * through join, which places the player in survival at a fixed spot, deposits 1000 dollars,
 * switches auto-buy and clears its request-spacing state. Each test leaves the client in a finally
 * block and puts back any Config value, terminal filter or skill fixture it changed. A second
 * request inside one test is preceded by AutoBuy.clearRate so the spacing gate cannot refuse it,
 * except in the rate-limit tests that exercise that gate. The scheduled test spreads its phases
 * over ticks with runAfterDelay and restores state before rethrowing any failure.
 */
package com.obnerel.tycoonmarket.gametest;

import com.obnerel.money.api.MoneyAPI;
import com.obnerel.tycoonmarket.Config;
import com.obnerel.tycoonmarket.compat.SkillLocks;
import com.obnerel.tycoonmarket.market.Market;
import com.obnerel.tycoonmarket.network.Payloads;
import com.obnerel.tycoonmarket.registry.ModBlocks;
import com.obnerel.tycoonmarket.registry.ModPoi;
import com.obnerel.tycoonmarket.terminal.AutoBuy;
import com.obnerel.tycoonmarket.terminal.TerminalFilter;
import com.obnerel.tycoonmarket.terminal.TerminalTrade;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * AutoBuy against joined test players on the running server. The serving side is one method call, so
 * the interesting things are whether it charges, whether every switch in front of the buying
 * actually closes it, and that a failed purchase costs nothing.
 */
@GameTestHolder("tycoonmarket")
@PrefixGameTestTemplate(false)
public final class AutoBuyGameTests {

    /**
     * Structure template used by every test; with PrefixGameTestTemplate(false) this name is taken
     * as it stands, without the class name in front.
     */
    private static final String TEMPLATE = "empty";

    /**
     * Holds only static test methods, so no instances are made.
     */
    private AutoBuyGameTests() {}

    /** Joins in survival with money at the test spot, with auto-buy switched as asked. */
    private static MockClient join(GameTestHelper helper, boolean on) {
        var server = helper.getLevel().getServer();
        // The order matters: the player is placed and put in survival first, then given money, and
        // the rate state is cleared last so the first request of a test is not held back as too
        // fast.
        MockClient client = MockClient.join(helper);
        ServerPlayer player = client.player();
        // Relative (1,1,1) is turned into a world position inside the test structure; the +0.5
        // offsets stand the player in the block's centre, one block from where the terminal range
        // test places its terminal.
        BlockPos pos = helper.absolutePos(new BlockPos(1, 1, 1));
        player.teleportTo(helper.getLevel(), pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0, 0);
        player.setGameMode(GameType.SURVIVAL);
        // Deposit adds to whatever balance the account already has; tests compare balances before
        // and after rather than assuming exactly 1000.
        MoneyAPI.deposit(server, MoneyAPI.accountOf(player), MoneyAPI.dollars(1000));
        AutoBuy.setOn(player, on);
        AutoBuy.clearRate(player);
        return client;
    }

    /**
     * Wraps one item and count into the single-entry list that AutoBuy.handle takes.
     */
    private static AutoBuy.Result ask(ServerPlayer player, Item item, int count) {
        return AutoBuy.handle(player, List.of(new Payloads.AutoBuyEntry(item, count)));
    }

    /**
     * Reduces a result to its translation key, or "-" when the result, its message or a
     * translatable message is missing, so checks can compare plain strings and failure texts never
     * throw.
     */
    private static String key(AutoBuy.Result result) {
        return result != null && result.message() != null
                && result.message().getContents() instanceof TranslatableContents t
                ? t.getKey() : "-";
    }

    /**
     * Precondition for most tests: the item must be buyable on the terminal, so a later failure
     * points at AutoBuy and not at the market configuration.
     */
    private static void tradable(MinecraftServer server, Item item) {
        MockClient.check(TerminalTrade.buyable(server, item), item + " is not on the terminal");
    }

    @GameTest(template = TEMPLATE)
    public static void autoBuyBuysAndCharges(GameTestHelper helper) {
        var server = helper.getLevel().getServer();
        Item item = Items.COBBLESTONE;
        tradable(server, item);
        MockClient client = join(helper, true);
        try {
            ServerPlayer player = client.player();
            long before = MoneyAPI.balance(player);
            // The quote is taken before the request, so it is the price the purchase starts from;
            // the checks below require the charge to equal it exactly.
            long quote = Market.quote(server, item, 12, true);
            AutoBuy.Result r = ask(player, item, 12);
            // Three views must agree: the result's count, the goods actually in the inventory, and
            // the amount requested.
            MockClient.check(r.ok() && r.count() == 12
                    && TerminalGameTests.count(player, item) == 12, "not bought: " + key(r));
            // The booked cents, the pre-purchase quote and the drop in the balance must all be the
            // same number.
            MockClient.check(r.cents() == quote && before - MoneyAPI.balance(player) == quote,
                    "charged " + (before - MoneyAPI.balance(player)) + ", quoted " + quote);
            // The day's spending grows by exactly the charged amount, which is what the daily
            // limit test later relies on.
            MockClient.check(AutoBuy.spentToday(player) == quote,
                    "spent today " + AutoBuy.spentToday(player));
            MockClient.check(key(r).equals("tycoonmarket.autobuy.bought"), "wrong message " + key(r));
        } finally { client.leave(); }
        helper.succeed();
    }

    /** Off by default: a new player buys exactly nothing. */
    @GameTest(template = TEMPLATE)
    public static void autoBuyOffBuysNothing(GameTestHelper helper) {
        var server = helper.getLevel().getServer();
        Item item = Items.DIRT;
        tradable(server, item);
        // Joins without the join helper so AutoBuy.setOn is never called and the player's default
        // state is what gets checked.
        MockClient client = MockClient.join(helper);
        try {
            ServerPlayer player = client.player();
            player.setGameMode(GameType.SURVIVAL);
            MockClient.check(!AutoBuy.isOn(player), "auto-buy on for a new player");
            // Money is added only after the off check, so a refusal below cannot be blamed on an
            // empty account.
            MoneyAPI.deposit(server, MoneyAPI.accountOf(player), MoneyAPI.dollars(1000));
            long before = MoneyAPI.balance(player);
            AutoBuy.Result r = ask(player, item, 8);
            // The refusal must carry the dedicated "off" key, not just any failure.
            MockClient.check(!r.ok() && key(r).equals("tycoonmarket.autobuy.result.off"),
                    "bought while off: " + key(r));
            MockClient.check(TerminalGameTests.count(player, item) == 0
                    && MoneyAPI.balance(player) == before, "goods or money moved while off");
        } finally { client.leave(); }
        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void autoBuyWithoutMoney(GameTestHelper helper) {
        var server = helper.getLevel().getServer();
        Item item = Items.STONE_BRICKS;
        tradable(server, item);
        MockClient client = join(helper, true);
        try {
            ServerPlayer player = client.player();
            // Withdrawing the full current balance leaves the account at zero, which the next line
            // confirms.
            MoneyAPI.withdraw(server, MoneyAPI.accountOf(player), MoneyAPI.balance(player));
            MockClient.check(MoneyAPI.balance(player) == 0, "account not empty");
            AutoBuy.Result r = ask(player, item, 16);
            MockClient.check(!r.ok() && TerminalGameTests.count(player, item) == 0, "bought without money");
            // A refused purchase must leave spentToday at zero, so failed attempts never use up
            // the daily limit.
            MockClient.check(AutoBuy.spentToday(player) == 0, "a failed purchase counted as spent");
        } finally { client.leave(); }
        helper.succeed();
    }

    /** Two purchases are charged against the same day, and the limit holds across them. */
    @GameTest(template = TEMPLATE)
    public static void autoBuyDailyLimit(GameTestHelper helper) {
        var server = helper.getLevel().getServer();
        Item item = Items.OAK_PLANKS;
        tradable(server, item);
        MockClient client = join(helper, true);
        try {
            ServerPlayer player = client.player();
            long unit = Market.quote(server, item, 1, true);
            // The limit is three and a half unit prices; with a unit of 100 cents that is 350,
            // enough for three units but not four. setLimit returns the limit it actually stored,
            // which the checks use.
            long limit = AutoBuy.setLimit(player, unit * 3 + unit / 2);
            long before = MoneyAPI.balance(player);
            // Asking for 64 leaves the daily limit as the thing that cuts the purchase; between
            // one and three units are accepted because the price may rise within the request.
            AutoBuy.Result r = ask(player, item, 64);
            MockClient.check(r.ok() && r.count() >= 1 && r.count() <= 3,
                    "not cut to the limit: " + r.count() + " " + key(r));
            // The spending booked for the day equals this purchase's cents and stays within the
            // limit.
            MockClient.check(AutoBuy.spentToday(player) == r.cents() && r.cents() <= limit,
                    "spent " + AutoBuy.spentToday(player) + " of " + limit);
            MockClient.check(before - MoneyAPI.balance(player) == r.cents(), "charged wrong");

            // The limit is spent; the next request buys nothing and says so.
            int had = TerminalGameTests.count(player, item);
            // Cleared so the second request is refused for the limit and not for coming too soon.
            AutoBuy.clearRate(player);
            AutoBuy.Result again = ask(player, item, 64);
            // Either limit key is accepted; both mean the request was stopped by the daily limit.
            MockClient.check(!again.ok() && (key(again).equals("tycoonmarket.autobuy.result.limit_reached")
                    || key(again).equals("tycoonmarket.autobuy.result.limit")), "over the limit: " + key(again));
            MockClient.check(TerminalGameTests.count(player, item) == had
                    && AutoBuy.spentToday(player) <= limit, "bought over the limit");
        } finally { client.leave(); }
        helper.succeed();
    }

    /** A filtered item is sold neither by hand nor by a program — one switch closes both. */
    @GameTest(template = TEMPLATE)
    public static void autoBuyRespectsFilter(GameTestHelper helper) {
        var server = helper.getLevel().getServer();
        // The mod's own terminal item stands for an item outside the allowed namespace.
        Item modded = ModBlocks.MARKET_TERMINAL_ITEM.get();
        Item excluded = Items.SAND;
        Item allowed = Items.SMOOTH_STONE;
        tradable(server, allowed);
        MockClient client = join(helper, true);
        try {
            ServerPlayer player = client.player();
            // The override installed here must leave both the mod's item and sand unbuyable, which
            // the next check confirms before anything is requested.
            TerminalFilter.override(TerminalFilter.of(List.of("minecraft"), List.of(),
                    List.of("minecraft:sand")));
            MockClient.check(!TerminalTrade.buyable(server, modded)
                    && !TerminalTrade.buyable(server, excluded), "filter not in effect");

            long before = MoneyAPI.balance(player);
            // A request made only of filtered items must fail and move neither goods nor money.
            AutoBuy.Result refused = AutoBuy.handle(player, List.of(
                    new Payloads.AutoBuyEntry(modded, 1), new Payloads.AutoBuyEntry(excluded, 4)));
            MockClient.check(!refused.ok() && TerminalGameTests.count(player, modded) == 0
                    && TerminalGameTests.count(player, excluded) == 0, "a filtered item was sold");
            MockClient.check(MoneyAPI.balance(player) == before, "money went for filtered items");

            AutoBuy.clearRate(player);
            // Mixing filtered items with an allowed one still buys the allowed one; the filtered
            // ones are reported in refused instead of failing the whole request.
            AutoBuy.Result mixed = AutoBuy.handle(player, List.of(
                    new Payloads.AutoBuyEntry(modded, 1),
                    new Payloads.AutoBuyEntry(excluded, 4),
                    new Payloads.AutoBuyEntry(allowed, 5)));
            MockClient.check(mixed.ok() && TerminalGameTests.count(player, allowed) == 5,
                    "the allowed item was not bought: " + key(mixed));
            MockClient.check(TerminalGameTests.count(player, modded) == 0
                    && TerminalGameTests.count(player, excluded) == 0, "a filtered item came along");
            // refused must name exactly the filtered items and not the one that was bought.
            MockClient.check(mixed.refused().containsAll(List.of(modded, excluded))
                    && !mixed.refused().contains(allowed), "refused list: " + mixed.refused());
        } finally { TerminalFilter.override(null); client.leave(); }
        helper.succeed();
    }

    /** Without Tycoon Skills there is no lock, and buying goes straight through. */
    @GameTest(template = TEMPLATE)
    public static void autoBuyRespectsSkillLock(GameTestHelper helper) {
        var server = helper.getLevel().getServer();
        Item item = Items.BRICKS;
        tradable(server, item);
        // A lock is set up only when the skill integration is active; its returned value is what
        // the finally block needs to undo it, and null means nothing to restore.
        Object saved = SkillLocks.active() ? SkillsFixture.lock(item) : null;
        MockClient client = join(helper, true);
        try {
            ServerPlayer player = client.player();
            long before = MoneyAPI.balance(player);
            // Without the integration, buying must simply work; with it, the lock must refuse the
            // item until the player learns the entry.
            if (!SkillLocks.active()) {
                AutoBuy.Result r = ask(player, item, 4);
                MockClient.check(r.ok() && TerminalGameTests.count(player, item) == 4,
                        "not bought without Tycoon Skills: " + key(r));
            } else {
                AutoBuy.Result refused = ask(player, item, 4);
                MockClient.check(!refused.ok() && TerminalGameTests.count(player, item) == 0
                        && MoneyAPI.balance(player) == before, "a locked item was auto-bought");

                // Learning the entry lifts the lock, so the next request for the same four items
                // must go through.
                MockClient.check(SkillsFixture.learn(player), "learning the test entry failed");
                AutoBuy.clearRate(player);
                AutoBuy.Result bought = ask(player, item, 4);
                MockClient.check(bought.ok() && TerminalGameTests.count(player, item) == 4,
                        "not bought after learning: " + key(bought));
            }
        } finally {
            if (saved != null) SkillsFixture.restore(saved);
            client.leave();
        }
        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void autoBuyNeedsTerminalInRange(GameTestHelper helper) {
        var server = helper.getLevel().getServer();
        Item item = Items.GRANITE;
        tradable(server, item);
        // The configured range is saved before the test changes it and restored in finally.
        int saved = Config.AUTOBUY_TERMINAL_RANGE.get();
        MockClient client = join(helper, true);
        try {
            // A range of 2 means a terminal must be within two blocks; none is placed yet, so the
            // first request must fail with the no_terminal key.
            Config.AUTOBUY_TERMINAL_RANGE.set(2);
            ServerPlayer player = client.player();
            long before = MoneyAPI.balance(player);
            AutoBuy.Result far = ask(player, item, 4);
            MockClient.check(!far.ok() && key(far).equals("tycoonmarket.autobuy.result.no_terminal"),
                    "bought without a terminal: " + key(far));
            MockClient.check(TerminalGameTests.count(player, item) == 0
                    && MoneyAPI.balance(player) == before, "goods or money moved without a terminal");

            // A terminal next to the player is found through its POI. With the POI dropped from
            // the storage, the scan still finds the block and registers it again.
            BlockPos rel = new BlockPos(2, 1, 1);
            helper.setBlock(rel, ModBlocks.MARKET_TERMINAL.get());
            BlockPos pos = helper.absolutePos(rel);
            PoiManager pois = helper.getLevel().getPoiManager();
            // Placing the block must register it with the POI manager under the terminal's POI
            // type.
            MockClient.check(pois.getType(pos).map(t -> t.is(ModPoi.MARKET_TERMINAL_KEY))
                    .orElse(false), "a placed terminal is no POI");
            AutoBuy.clearRate(player);
            AutoBuy.Result near = ask(player, item, 4);
            MockClient.check(near.ok() && TerminalGameTests.count(player, item) == 4,
                    "not bought next to a terminal: " + key(near));

            // The POI entry is removed while the block stays, so terminalNear can only succeed by
            // scanning the blocks.
            pois.remove(pos);
            MockClient.check(pois.getType(pos).isEmpty(), "POI not removed");
            AutoBuy.clearRate(player);
            MockClient.check(AutoBuy.terminalNear(player), "a terminal without POI was not found");
            // After the scan the POI is present again, so later lookups can use it without
            // scanning.
            MockClient.check(pois.getType(pos).isPresent(), "the scan did not register the terminal again");
        } finally { Config.AUTOBUY_TERMINAL_RANGE.set(saved); client.leave(); }
        helper.succeed();
    }

    /** The default needs no terminal at all. */
    @GameTest(template = TEMPLATE)
    public static void autoBuyDefaultNeedsNoTerminal(GameTestHelper helper) {
        var server = helper.getLevel().getServer();
        Item item = Items.ANDESITE;
        tradable(server, item);
        // Both the built-in default and the value in effect must be 0; a leftover test config with
        // another value fails here with a hint.
        MockClient.check(Config.AUTOBUY_TERMINAL_RANGE.getDefault() == 0, "default range is not 0");
        MockClient.check(Config.AUTOBUY_TERMINAL_RANGE.get() == 0,
                "range is not 0 - delete the test config");
        MockClient client = join(helper, true);
        try {
            ServerPlayer player = client.player();
            // At range 0 terminalNear is true with no terminal placed anywhere.
            MockClient.check(AutoBuy.terminalNear(player), "range 0 asks for a terminal");
            AutoBuy.Result r = ask(player, item, 6);
            MockClient.check(r.ok() && TerminalGameTests.count(player, item) == 6,
                    "not bought without a terminal at range 0: " + key(r));
        } finally { client.leave(); }
        helper.succeed();
    }

    /** A second request right after the first is held back and buys nothing. */
    @GameTest(template = TEMPLATE)
    public static void autoBuyRateLimit(GameTestHelper helper) {
        var server = helper.getLevel().getServer();
        Item item = Items.DIORITE;
        tradable(server, item);
        MockClient client = join(helper, true);
        try {
            ServerPlayer player = client.player();
            // The first request after join is served because join cleared the rate state.
            AutoBuy.Result first = ask(player, item, 3);
            MockClient.check(first.ok() && TerminalGameTests.count(player, item) == 3,
                    "first request failed: " + key(first));

            long balance = MoneyAPI.balance(player);
            // Sent right after the first with no clearRate, so the spacing gate must refuse it
            // with the too_fast key and leave inventory and balance untouched.
            AutoBuy.Result second = ask(player, item, 3);
            MockClient.check(!second.ok() && key(second).equals("tycoonmarket.autobuy.result.too_fast"),
                    "second request not held back: " + key(second));
            MockClient.check(TerminalGameTests.count(player, item) == 3
                    && MoneyAPI.balance(player) == balance, "the held-back request bought");
        } finally { client.leave(); }
        helper.succeed();
    }

    /** Not a single stack fits — no money changes hands for goods that would have to be dropped. */
    @GameTest(template = TEMPLATE)
    public static void autoBuyFullInventory(GameTestHelper helper) {
        var server = helper.getLevel().getServer();
        Item item = Items.GRAVEL;
        tradable(server, item);
        MockClient client = join(helper, true);
        try {
            ServerPlayer player = client.player();
            // The main inventory list; every slot is filled with full stacks of stone so no stack
            // of the bought item fits.
            var items = player.getInventory().items;
            for (int i = 0; i < items.size(); i++) {
                items.set(i, new ItemStack(Items.STONE, 64));
            }
            // room reports how many of the item still fit; it must be 0 before the first request.
            MockClient.check(TerminalTrade.room(player, item) == 0, "room left in a full inventory");

            long before = MoneyAPI.balance(player);
            // With no room the request fails before any money is taken.
            AutoBuy.Result r = ask(player, item, 8);
            MockClient.check(!r.ok() && TerminalGameTests.count(player, item) == 0
                    && MoneyAPI.balance(player) == before, "bought into a full inventory");

            // Slot 0 now holds 60 of the item, leaving room for 4 more in a 64 stack; a request
            // for 76 must be cut to those 4, ending with 64 in the inventory.
            items.set(0, new ItemStack(item, 60));
            AutoBuy.clearRate(player);
            AutoBuy.Result some = ask(player, item, 76);
            MockClient.check(some.ok() && some.count() == 4
                    && TerminalGameTests.count(player, item) == 64,
                    "not cut to the room left: " + some.count());
        } finally { client.leave(); }
        helper.succeed();
    }

    /** A unit price cap below the price stops the purchase. */
    @GameTest(template = TEMPLATE)
    public static void autoBuyPriceCap(GameTestHelper helper) {
        var server = helper.getLevel().getServer();
        Item item = Items.POLISHED_ANDESITE;
        tradable(server, item);
        // The cap is saved and restored in finally so later tests keep the configured price limit.
        double saved = Config.AUTOBUY_MAX_UNIT_PRICE.get();
        MockClient client = join(helper, true);
        try {
            // A cap of 0.01 is below any price the market quotes, so the request must fail and
            // move nothing.
            Config.AUTOBUY_MAX_UNIT_PRICE.set(0.01); // far below any price
            ServerPlayer player = client.player();
            long before = MoneyAPI.balance(player);
            AutoBuy.Result r = ask(player, item, 4);
            MockClient.check(!r.ok() && TerminalGameTests.count(player, item) == 0
                    && MoneyAPI.balance(player) == before, "bought above the price cap");
        } finally { Config.AUTOBUY_MAX_UNIT_PRICE.set(saved); client.leave(); }
        helper.succeed();
    }

    /**
     * Paying with carried cash: the bought goods must not end up on the ground, and the money
     * that moves matches what the purchase booked.
     */
    @GameTest(template = TEMPLATE)
    public static void autoBuyCashChangeDropsNothing(GameTestHelper helper) {
        var server = helper.getLevel().getServer();
        Item item = Items.RED_SAND;
        tradable(server, item);
        MockClient client = join(helper, true);
        try {
            ServerPlayer player = client.player();
            // The account is emptied; the money is carried as cash, with exactly one free slot.
            MoneyAPI.withdraw(server, MoneyAPI.accountOf(player), MoneyAPI.balance(player));
            // Cash stacks worth 100 dollars; they fill the first slots and every other slot gets
            // stone.
            var cash = MoneyAPI.cash(MoneyAPI.dollars(100));
            var items = player.getInventory().items;
            for (int i = 0; i < items.size(); i++) {
                items.set(i, i < cash.size() ? cash.get(i).copy() : new ItemStack(Items.STONE, 64));
            }
            // The slot right after the cash is freed, leaving exactly one free slot, which gives
            // room for 64 of the item.
            items.set(cash.size(), ItemStack.EMPTY);
            MockClient.check(TerminalTrade.room(player, item) == 64, "set-up: room " + TerminalTrade.room(player, item));

            // The player's wealth before the purchase is the account plus the clean cash carried.
            long before = MoneyAPI.balance(player) + MoneyAPI.cleanCashCarried(player);
            AutoBuy.Result r = ask(player, item, 16);

            // No bought goods may lie on the ground; dropped cash still counts as the player's.
            var dropped = helper.getLevel().getEntitiesOfClass(
                    ItemEntity.class,
                    player.getBoundingBox().inflate(3));
            long droppedCash = 0;
            for (var e : dropped) {
                MockClient.check(!e.getItem().is(item), "bought goods dropped on the ground: " + e.getItem());
                droppedCash += MoneyAPI.cashValue(e.getItem());
            }

            // After-wealth adds dropped cash, so change that did not fit in the inventory is not
            // counted as money paid.
            long after = MoneyAPI.balance(player) + MoneyAPI.cleanCashCarried(player) + droppedCash;
            // Every unit the result reports as bought must be in the inventory.
            MockClient.check(TerminalGameTests.count(player, item) == r.count(),
                    "kept " + TerminalGameTests.count(player, item) + ", bought " + r.count());
            // Account plus clean cash change by exactly what the purchase costs.
            MockClient.check(before - after == r.cents(),
                    "paid " + (before - after) + ", booked " + r.cents() + " (" + key(r) + ")");
            // The day's spending matches the booked cents even when paid in cash.
            MockClient.check(AutoBuy.spentToday(player) == r.cents(),
                    "spent today " + AutoBuy.spentToday(player));
        } finally { client.leave(); }
        helper.succeed();
    }

    /**
     * The unit price cap also bounds the total: when the price climbs within a stack, the
     * purchase is cut so the total stays within the cap times the count.
     */
    @GameTest(template = TEMPLATE)
    public static void autoBuyPriceCapCoversTheTotal(GameTestHelper helper) {
        var server = helper.getLevel().getServer();

        // Find something buyable whose price climbs within a single stack; candidates are tried in turn.
        Item item = null;
        // Candidates are tried in order; the first that is buyable and whose 64-quote exceeds 64
        // single quotes is used, for example a single at 100 cents and 64 at 7000 cents, above
        // 6400.
        for (Item candidate : List.of(Items.TERRACOTTA, Items.QUARTZ_BLOCK, Items.OBSIDIAN,
                Items.LAPIS_BLOCK, Items.ANCIENT_DEBRIS, Items.NETHERITE_SCRAP)) {
            if (TerminalTrade.buyable(server, candidate)
                    && Market.quote(server, candidate, 64, true) > 64 * Market.quote(server, candidate, 1, true)) {
                item = candidate;
                break;
            }
        }
        // Fails the set-up if none of the candidates has a climbing price.
        MockClient.check(item != null, "set-up: no price climbs within a stack");

        double savedCap = Config.AUTOBUY_MAX_UNIT_PRICE.get();
        MockClient client = join(helper, true);
        try {
            ServerPlayer player = client.player();
            long first = Market.quote(server, item, 1, true);
            // Enough money and limit that only the cap can cut the purchase.
            MoneyAPI.deposit(server, MoneyAPI.accountOf(player), MoneyAPI.dollars(100000));
            AutoBuy.setLimit(player, AutoBuy.maxLimit());
            // The first unit's price in cents is turned into dollars and divided by the market
            // multiplier, so the cap in cents that AutoBuy derives equals that first price; the
            // next check confirms the conversion comes back to it.
            Config.AUTOBUY_MAX_UNIT_PRICE.set(first / 100.0 / Market.multiplier());
            long maxUnit = AutoBuy.maxUnit();
            MockClient.check(maxUnit == first, "set-up: cap " + maxUnit + ", first " + first);

            // With the cap equal to the first unit's price and the price climbing, a full 64 would
            // exceed cap times count, so the purchase must stop short.
            AutoBuy.Result r = ask(player, item, 64);

            // The climbing price has to cut the purchase short of a full 64.
            MockClient.check(r.ok() && r.count() >= 1 && r.count() < 64,
                    "not cut: " + r.count() + " " + key(r));
            // The whole total, not just the first unit, stays within the cap times the number
            // bought.
            MockClient.check(r.cents() <= maxUnit * r.count(),
                    "total " + r.cents() + " above " + maxUnit + " x " + r.count());
            MockClient.check(TerminalGameTests.count(player, item) == r.count(),
                    "kept " + TerminalGameTests.count(player, item) + ", bought " + r.count());
        } finally { Config.AUTOBUY_MAX_UNIT_PRICE.set(savedCap); client.leave(); }
        helper.succeed();
    }

    /** On and limit are stored in the player's persisted data. */
    @GameTest(template = TEMPLATE)
    public static void autoBuyStateIsStored(GameTestHelper helper) {
        MockClient client = join(helper, true);
        try {
            ServerPlayer player = client.player();
            // setLimit returns the stored limit, here unchanged because 12345 is below the
            // maximum.
            MockClient.check(AutoBuy.setLimit(player, 12345) == 12345, "limit not set");
            // The state sits in the player's persisted data under PlayerPersisted, in a compound
            // named tycoonmarket:autobuy, with keys On and Limit.
            CompoundTag stored = player.getPersistentData()
                    .getCompound("PlayerPersisted").getCompound("tycoonmarket:autobuy");
            MockClient.check(stored.getBoolean("On") && stored.getLong("Limit") == 12345,
                    "not stored: " + stored);
            // An oversized request is clamped, and the returned value equals maxLimit.
            MockClient.check(AutoBuy.setLimit(player, 2305843009213693951L) == AutoBuy.maxLimit(),
                    "limit not capped");
            AutoBuy.setOn(player, false);
            MockClient.check(!AutoBuy.isOn(player), "not switched off");
        } finally { client.leave(); }
        helper.succeed();
    }

    /**
     * The minimum request spacing is read per request, so a change on the server takes effect
     * on the next request.
     */
    @GameTest(template = TEMPLATE, timeoutTicks = 300)
    public static void autoBuyRateLimitFollowsConfig(GameTestHelper helper) {
        var server = helper.getLevel().getServer();
        Item item = Items.POLISHED_DIORITE;
        tradable(server, item);
        int saved = Config.AUTOBUY_MIN_REQUEST_TICKS.get();
        MockClient client = join(helper, true);
        // Shared cleanup: puts back the configured spacing and leaves the client; every phase
        // calls it before rethrowing a failure.
        Runnable restore = () -> { Config.AUTOBUY_MIN_REQUEST_TICKS.set(saved); client.leave(); };
        // An array cell, so the lambdas below can advance the running count of items bought.
        int[] buys = {0};

        // A served phase requires success and compares the inventory with the running counter it
        // advances.
        Runnable served = () -> {
            AutoBuy.Result r = ask(client.player(), item, buys[0] + 1);
            MockClient.check(r.ok(), "request after the minimum not served: " + key(r)
                    + " (min " + AutoBuy.minRequestTicks() + ")");
            MockClient.check(TerminalGameTests.count(client.player(), item) == ++buys[0],
                    "bought " + TerminalGameTests.count(client.player(), item) + ", expected " + buys[0]);
        };
        // A dropped phase requires the too_fast key, exactly one more counted refusal, and no
        // change in goods or balance.
        Runnable dropped = () -> {
            // tooFastCount is a running count of refused requests, so the check compares it with
            // the value just before this request.
            int before = AutoBuy.tooFastCount();
            long balance = MoneyAPI.balance(client.player());
            AutoBuy.Result r = ask(client.player(), item, buys[0] + 1);
            MockClient.check(!r.ok() && key(r).equals("tycoonmarket.autobuy.result.too_fast"),
                    "early request not dropped: " + key(r) + " (min " + AutoBuy.minRequestTicks() + ")");
            MockClient.check(AutoBuy.tooFastCount() == before + 1, "dropped request not counted");
            MockClient.check(TerminalGameTests.count(client.player(), item) == buys[0]
                    && MoneyAPI.balance(client.player()) == balance, "the dropped request bought");
        };

        try {
            // Phases are spaced so each ends before the next begins; this checks the gate, not
            // where it sits inside a tick.
            Config.AUTOBUY_MIN_REQUEST_TICKS.set(5);
            served.run();
        } catch (RuntimeException e) { restore.run(); throw e; }

        helper.runAfterDelay(2, () -> {
            try { dropped.run(); } catch (RuntimeException e) { restore.run(); throw e; }
        });
        // The spacing is raised only after this serve, so it counts from tick 8.
        helper.runAfterDelay(8, () -> {
            try {
                served.run();
                // From here on requests need 100 ticks between them.
                Config.AUTOBUY_MIN_REQUEST_TICKS.set(100);
            } catch (RuntimeException e) { restore.run(); throw e; }
        });
        helper.runAfterDelay(58, () -> {
            try { dropped.run(); } catch (RuntimeException e) { restore.run(); throw e; }
        });
        helper.runAfterDelay(113, () -> {
            try {
                served.run();
                restore.run();
                // The test succeeds only after the last phase and the restore have run.
                helper.succeed();
            } catch (RuntimeException e) { restore.run(); throw e; }
        });
    }

    @GameTest(template = TEMPLATE)
    public static void autoBuyIntervalIsStored(GameTestHelper helper) {
        var server = helper.getLevel().getServer();
        MockClient client = join(helper, true);
        try {
            ServerPlayer player = client.player();
            // A fresh player has no own interval, shown as 0.
            MockClient.check(AutoBuy.interval(player) == 0,
                    "a fresh player has an interval: " + AutoBuy.interval(player));
            // Seconds become ticks at 20 per second, then clamped to 5..1200: 1.53 s gives 30.6
            // and is expected as 31, 0.1 s gives 2 and is raised to 5, 1e9 s is cut to 1200, 2.0 s
            // is exactly 40.
            MockClient.check(AutoBuy.secondsToTicks(1.53) == 31 && AutoBuy.secondsToTicks(0.1) == 5
                    && AutoBuy.secondsToTicks(1e9) == 1200
                    && AutoBuy.secondsToTicks(2.0) == 40,
                    "seconds to ticks: " + AutoBuy.secondsToTicks(1.53) + " "
                    + AutoBuy.secondsToTicks(0.1) + " " + AutoBuy.secondsToTicks(1e9));

            var source = player.createCommandSourceStack();
            // Runs the real command as the player; 1.5 seconds must be stored as 30 ticks under
            // the Interval key.
            server.getCommands().performPrefixedCommand(source, "market autobuy interval 1.5");
            // Read again after the command, since the stored compound may be replaced when it is
            // written.
            CompoundTag stored = player.getPersistentData()
                    .getCompound("PlayerPersisted").getCompound("tycoonmarket:autobuy");
            MockClient.check(stored.getInt("Interval") == 30 && AutoBuy.interval(player) == 30,
                    "command did not store 30 ticks: " + stored);
            // The interval must not make the other fields disappear.
            MockClient.check(stored.getBoolean("On"), "the interval lost the other fields: " + stored);

            // reset removes the Interval key entirely, and interval then reads 0.
            server.getCommands().performPrefixedCommand(source, "market autobuy interval reset");
            stored = player.getPersistentData()
                    .getCompound("PlayerPersisted").getCompound("tycoonmarket:autobuy");
            MockClient.check(!stored.contains("Interval") && AutoBuy.interval(player) == 0,
                    "reset did not delete it: " + stored);

            // 0.01 seconds is below the minimum and is clamped to 5 ticks.
            server.getCommands().performPrefixedCommand(source, "market autobuy interval 0.01");
            MockClient.check(AutoBuy.interval(player) == 5,
                    "not clamped to 5: " + AutoBuy.interval(player));

            // A bare "interval" without a value deletes it as well.
            server.getCommands().performPrefixedCommand(source, "market autobuy interval");
            MockClient.check(AutoBuy.interval(player) == 0, "interval without a value did not delete it");

            // setInterval clamps 5000 to 1200 and returns the clamped value.
            MockClient.check(AutoBuy.setInterval(player, 5000) == 1200
                    && AutoBuy.interval(player) == 1200, "not clamped to 1200");
            AutoBuy.clearInterval(player);
            MockClient.check(AutoBuy.interval(player) == 0, "clearInterval did not delete it");
        } finally { client.leave(); }
        helper.succeed();
    }

    /**
     * What needs a guarantee is the state the client receives, not an individual call:
     * everything the panel can be set to — the client config, the player's interval, the server
     * minimum — has to come out at or above the minimum there.
     */
    @GameTest(template = TEMPLATE)
    public static void autoBuyStateNeverBelowMinimum(GameTestHelper helper) {
        int savedMin = Config.AUTOBUY_MIN_REQUEST_TICKS.get();
        // The built-in default minimum spacing must be 20 ticks.
        MockClient.check(Config.AUTOBUY_MIN_REQUEST_TICKS.getDefault() == 20,
                "default minRequestTicks is not 20");
        MockClient client = join(helper, true);
        try {
            ServerPlayer player = client.player();
            // Every combination of server minimum, player's own interval and client interval is
            // checked; an own interval of 0 means none is set and is cleared, not stored.
            for (int min : new int[] { 1, 5, 20, 100, 200 }) {
                Config.AUTOBUY_MIN_REQUEST_TICKS.set(min);
                for (int own : new int[] { 0, 5, 10, 40, 1200 }) {
                    if (own == 0) AutoBuy.clearInterval(player); else AutoBuy.setInterval(player, own);

                    // state gathers what the client receives: on, the player's own interval and
                    // the server minimum.
                    var state = AutoBuy.state(player);
                    MockClient.check(state.on(), "state says off");
                    MockClient.check(state.playerInterval() == own,
                            "own interval " + state.playerInterval() + ", set " + own);
                    MockClient.check(state.minRequestTicks() == min,
                            "minimum " + state.minRequestTicks() + ", config " + min);

                    // Whatever interval the client would use, the effective one is never below the minimum.
                    for (int click : new int[] { 5, 10, 40, 1200 }) {
                        // The player's own interval wins over the client's when set, then the
                        // result is raised to the minimum: own 0, client 5, minimum 20 gives 20;
                        // own 40, client 1200, minimum 5 gives 40.
                        int effective = state.effectiveInterval(click);
                        int expected = Math.max(own > 0 ? own : click, min);
                        MockClient.check(effective >= min && effective == expected,
                                "effective " + effective + " (own " + own + ", client " + click
                                        + ", min " + min + "), expected " + expected);
                    }
                }
            }
            // Switching off shows in the state.
            AutoBuy.setOn(player, false);
            // Switching off shows up in the same state that is sent to the client.
            MockClient.check(!AutoBuy.state(player).on(), "state says on after off");
        } finally { Config.AUTOBUY_MIN_REQUEST_TICKS.set(savedMin); client.leave(); }
        helper.succeed();
    }
}
