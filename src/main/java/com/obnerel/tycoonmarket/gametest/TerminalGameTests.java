/*
 * Game tests that drive the market terminal on the server with a mock player. Each test places and
 * opens a terminal, gives the player money through MoneyAPI, reads a price from Market and sends a
 * TradePayload through TerminalTrade.handle. It then compares the balance, carried cash, item
 * counts and price factor against that price. Market entries and the GIVE_TERMINAL setting are
 * shared by the whole server, so each test resets the market entry for the item it trades and
 * restores the setting it changes. Tests that join a client leave in a finally block, so the mock
 * player is removed whatever happens in the body. A TradePayload mode of 0 is used where a test
 * buys and 1 where it sells.
 */
package com.obnerel.tycoonmarket.gametest;

import com.obnerel.money.api.MoneyAPI;
import com.obnerel.tycoonmarket.Config;
import com.obnerel.tycoonmarket.market.Market;
import com.obnerel.tycoonmarket.network.MarketNetwork;
import com.obnerel.tycoonmarket.network.Payloads;
import com.obnerel.tycoonmarket.registry.ModBlocks;
import com.obnerel.tycoonmarket.terminal.MarketTerminalBlock;
import com.obnerel.tycoonmarket.terminal.TerminalMenu;
import com.obnerel.tycoonmarket.terminal.TerminalTrade;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("tycoonmarket")
@PrefixGameTestTemplate(false)
public final class TerminalGameTests {

    /**
     * With template prefixing turned off, this name is used as given rather than being prefixed
     * with the class name.
     */
    private static final String TEMPLATE = "empty";

    /**
     * The class only holds static tests and is never instantiated.
     */
    private TerminalGameTests() {}

    /** Metti il terminale sulla piastrella 1 1 1 e aprilo per un giocatore. */
    static MockClient atTerminal(GameTestHelper helper) {
        BlockPos rel = new BlockPos(1, 1, 1);
        helper.setBlock(rel, ModBlocks.MARKET_TERMINAL.get());
        // setBlock takes coordinates relative to the test structure, but teleporting and opening
        // the terminal need absolute world coordinates.
        BlockPos pos = helper.absolutePos(rel);

        // Il giocatore finto viene portato accanto al terminale prima di aprirlo.
        MockClient client = MockClient.join(helper);
        ServerPlayer player = client.player();
        // Places the player at the centre of the block one step south of the terminal (z + 1.5),
        // so the player is next to it and facing a fixed direction.
        player.teleportTo(helper.getLevel(), pos.getX() + 0.5, pos.getY(), pos.getZ() + 1.5, 0f, 0f);
        // Opens the menu directly through the block's static helper, without simulating a click.
        // The trade tests need a TerminalMenu to be open.
        MarketTerminalBlock.open(player, helper.getLevel(), pos);
        MockClient.check(player.containerMenu instanceof TerminalMenu,
            "terminal did not open");
        return client;
    }

    /**
     * Adds up the stack sizes of one item across the main inventory list only. Armor and offhand
     * slots are not counted.
     */
    static int count(ServerPlayer player, net.minecraft.world.item.Item item) {
        int n = 0;
        for (ItemStack s : player.getInventory().items) if (s.is(item)) n += s.getCount();
        return n;
    }

    @GameTest(template = TEMPLATE)
    public static void buyMovesMoneyAndItems(GameTestHelper helper) {
        MinecraftServer server = helper.getLevel().getServer();
        MockClient client = atTerminal(helper);
        // The try opens on the same line, so the player and all checks sit inside the block that
        // guarantees client.leave().
        try { ServerPlayer player = client.player();
        Market.data(server).reset("minecraft:emerald");
        // 1000 dollars is enough for the 16 emeralds and for the full stack bought later.
        MoneyAPI.deposit(server, MoneyAPI.accountOf(player), MoneyAPI.dollars(1000));

        long before = MoneyAPI.balance(player);
        // The price factor is read before the purchase, so the check below can show that buying
        // raised it.
        double priceBefore = Market.snapshot(server, Items.EMERALD).factor();

        // Il prezzo della lista e quello della cassa: quello che il cliente vede.
        long quote = Market.quote(server, Items.EMERALD, 16, true);
        TerminalTrade.Result r = TerminalTrade.handle(player,
            new Payloads.TradePayload(0, Items.EMERALD, 16));
        MockClient.check(r != null && r.ok(), "purchase failed: "
            + (r == null ? "no answer" : r.message().getString()));
        // Both the amount reported by the trade and the real drop in the balance must equal the
        // quote taken before the trade. The trade must charge the price it quoted, not a price
        // recomputed after it moved.
        MockClient.check(r.cents() == quote && before - MoneyAPI.balance(player) == quote,
            "charged " + (before - MoneyAPI.balance(player)) + ", quoted " + quote);
        // The total must exceed 16 times the base price. For example, with a base of 100 cents the
        // 16 emeralds must cost more than 1600.
        MockClient.check(quote > 16L * Market.snapshot(server, Items.EMERALD).entry().base(),
            "16 bought cost no more than 16 x base");
        MockClient.check(count(player, Items.EMERALD) == 16,
            "got " + count(player, Items.EMERALD) + " emeralds");
        MockClient.check(Market.snapshot(server, Items.EMERALD).factor() > priceBefore,
            "price did not rise");

        // Una richiesta oltre una pila viene ridotta a 64.
        TerminalTrade.Result big = TerminalTrade.handle(player, new Payloads.TradePayload(0, Items.EMERALD, 5000));
        // The request for 5000 succeeds but reports a count of 64.
        MockClient.check(big != null && big.ok() && big.count() == 64,
            "a request for 5000 was not cut to 64");
        } finally { client.leave(); }
        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void starterTerminalOnFirstJoin(GameTestHelper helper) {
        // Al primo ingresso il giocatore riceve esattamente un terminale.
        boolean before = Config.GIVE_TERMINAL.get();
        // The previous value is saved and the setting is forced on before the player joins,
        // because the starter item is handed out on join.
        Config.GIVE_TERMINAL.set(true);
        MockClient client = MockClient.join(helper);
        try { ServerPlayer player = client.player();
        // Exactly one terminal is expected: not zero, and no duplicate.
        MockClient.check(count(player, ModBlocks.MARKET_TERMINAL_ITEM.get()) == 1,
            "starter terminals: " + count(player, ModBlocks.MARKET_TERMINAL_ITEM.get()));
        } finally { client.leave(); Config.GIVE_TERMINAL.set(before); }
        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void terminalIsVanillaOnly(GameTestHelper helper) {
        // Il terminale elenca e vende solo oggetti vanilla, anche se un oggetto moddato ha un prezzo.
        MinecraftServer server = helper.getLevel().getServer();
        net.minecraft.world.item.Item modded = ModBlocks.MARKET_TERMINAL_ITEM.get();

        // This is a precondition, not the behaviour under test. The modded item must have a price,
        // or the later refusal would prove nothing about the vanilla-only rule.
        MockClient.check(Market.table(server).get(modded) != null,
            "the terminal item has no price - test needs another modded item");
        // Every row the terminal network lists must have an item whose registry namespace is
        // minecraft.
        MockClient.check(MarketNetwork.all(server).rows().stream().allMatch(row ->
                net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(row.item())
                    .getNamespace().equals("minecraft")),
            "the terminal lists items of other mods");

        MockClient client = atTerminal(helper);
        try {
            ServerPlayer player = client.player();
            MoneyAPI.deposit(server, MoneyAPI.accountOf(player), MoneyAPI.dollars(1000));

            // Anche una richiesta diretta per un oggetto moddato viene rifiutata.
            TerminalTrade.Result r = TerminalTrade.handle(player,
                new Payloads.TradePayload(0, modded, 1));
            // The direct request must come back as a refusal (a result with ok false), not as a
            // silent sale. No modded item may reach the inventory.
            MockClient.check(r != null && !r.ok() && count(player, modded) == 0,
                "a modded item was sold at the terminal");
        } finally { client.leave(); }
        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void dirtSellsForACent(GameTestHelper helper) {
        // La terra si vende per almeno un centesimo l'una, e comprarla costa di piu.
        MinecraftServer server = helper.getLevel().getServer();
        Market.data(server).reset("minecraft:dirt");

        // Quotes use false for selling and true for buying, and amounts are in cents.
        long sell = Market.quote(server, Items.DIRT, 64, false);
        long buy = Market.quote(server, Items.DIRT, 64, true);
        // 64 cents for 64 dirt means at least one cent each.
        MockClient.check(sell >= 64,
            "64 dirt sell for " + sell + " c");
        // Buying must cost strictly more than selling the same 64, so there is a spread.
        MockClient.check(buy > sell,
            "64 dirt cost " + buy + " c, sell for " + sell + " c");
        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void sellPlainStacksOnly(GameTestHelper helper) {
        MinecraftServer server = helper.getLevel().getServer();
        MockClient client = atTerminal(helper);
        try {
            ServerPlayer player = client.player();
            Market.data(server).reset("minecraft:lapis_lazuli");
            // Ten plain lapis and five named lapis are carried. Only the plain ten are expected to
            // sell.
            player.getInventory().add(new ItemStack(Items.LAPIS_LAZULI, 10));
            // Un lapislazzuli con un nome non si vende.
            ItemStack named = new ItemStack(Items.LAPIS_LAZULI, 5);
            named.set(DataComponents.CUSTOM_NAME, Component.literal("Lucky stone"));
            player.getInventory().add(named);

            long before = MoneyAPI.balance(player);
            double priceBefore = Market.snapshot(server, Items.LAPIS_LAZULI).factor();
            // The quote is taken for 10, the plain count, before the sale moves the price.
            long quote = Market.quote(server, Items.LAPIS_LAZULI, 10, false);

            // The request asks for 2, but the test expects the result to report 10, every plain
            // lapis carried.
            TerminalTrade.Result r = TerminalTrade.handle(player,
                new Payloads.TradePayload(1, Items.LAPIS_LAZULI, 2));
            MockClient.check(r != null && r.ok() && r.count() == 10,
                "sale failed or wrong count: " + (r == null ? "-" : r.count()));
            MockClient.check(MoneyAPI.balance(player) - before == quote && r.cents() == quote,
                "paid " + (MoneyAPI.balance(player) - before) + ", quoted " + quote);
            // The five that remain are the named stack.
            MockClient.check(count(player, Items.LAPIS_LAZULI) == 5,
                "the named lapis was sold too (left " + count(player, Items.LAPIS_LAZULI) + ")");
            MockClient.check(Market.snapshot(server, Items.LAPIS_LAZULI).factor() < priceBefore,
                "price did not fall");

            // Un oggetto danneggiato non si vende.
            ItemStack sword = new ItemStack(Items.IRON_SWORD);
            // A damage value of 10 makes the sword worn. With a request count of 0, the sale must
            // be refused and the sword kept.
            sword.setDamageValue(10);
            player.getInventory().add(sword);
            TerminalTrade.Result worn = TerminalTrade.handle(player,
                new Payloads.TradePayload(1, Items.IRON_SWORD, 0));
            MockClient.check(worn != null && !worn.ok() && count(player, Items.IRON_SWORD) == 1,
                "a damaged sword was bought");
        } finally { client.leave(); }
        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void roundTripLosesMoney(GameTestHelper helper) {
        MinecraftServer server = helper.getLevel().getServer();
        MockClient client = atTerminal(helper);
        try {
            ServerPlayer player = client.player();
            Market.data(server).reset("minecraft:quartz");
            MoneyAPI.deposit(server, MoneyAPI.accountOf(player), MoneyAPI.dollars(1000));

            long before = MoneyAPI.balance(player);
            // The purchase result is not checked here. The sale of 64 below confirms the bought
            // stack arrived.
            TerminalTrade.handle(player, new Payloads.TradePayload(0, Items.QUARTZ, 64));
            TerminalTrade.Result sold = TerminalTrade.handle(player,
                new Payloads.TradePayload(1, Items.QUARTZ, 2));
            MockClient.check(sold != null && sold.ok() && sold.count() == 64, "sale failed");
            // Comprare e rivendere subito costa denaro.
            MockClient.check(MoneyAPI.balance(player) < before,
                "a round trip made money: " + (MoneyAPI.balance(player) - before));
        } finally { client.leave(); }
        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void cashPaysTheRest(GameTestHelper helper) {
        // Con il conto vuoto si paga con i contanti che il giocatore porta.
        MinecraftServer server = helper.getLevel().getServer();
        MockClient client = atTerminal(helper);
        try {
            ServerPlayer player = client.player();
            Market.data(server).reset("minecraft:amethyst_shard");
            long balance = MoneyAPI.balance(player);
            // Empties the account by withdrawing the whole balance, only when there is something
            // to withdraw.
            if (balance > 0) MoneyAPI.withdraw(server, MoneyAPI.accountOf(player), balance);

            // Conto vuoto e niente contanti: l'acquisto viene rifiutato.
            long quote = Market.quote(server, Items.AMETHYST_SHARD, 64, true);
            TerminalTrade.Result broke = TerminalTrade.handle(player,
                new Payloads.TradePayload(0, Items.AMETHYST_SHARD, 64));
            // With no balance and no cash, the purchase is refused and no shards arrive.
            MockClient.check(broke != null && !broke.ok()
                    && count(player, Items.AMETHYST_SHARD) == 0, "bought without money");

            // Con i contanti in tasca si paga esattamente il preventivo.
            for (ItemStack cash : MoneyAPI.cash(quote + 500)) player.getInventory().add(cash);
            long cashBefore = MoneyAPI.cashCarried(player);
            // The quote is read again right before the purchase it is compared with.
            quote = Market.quote(server, Items.AMETHYST_SHARD, 64, true);
            TerminalTrade.Result r = TerminalTrade.handle(player,
                new Payloads.TradePayload(0, Items.AMETHYST_SHARD, 64));
            MockClient.check(r != null && r.ok(),
                "cash purchase failed: " + (r == null ? "-" : r.message().getString()));
            // Carried cash must fall by exactly the quote even though quote + 500 was carried. Any
            // change must therefore return as carried cash, since the account must still read 0
            // below.
            MockClient.check(cashBefore - MoneyAPI.cashCarried(player) == quote,
                "cash taken " + (cashBefore - MoneyAPI.cashCarried(player)) + ", quoted " + quote);
            // The account stays at 0 and the full stack of 64 shards arrives.
            MockClient.check(MoneyAPI.balance(player) == 0
                    && count(player, Items.AMETHYST_SHARD) == 64, "account or goods wrong");
        } finally { client.leave(); }
        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void dirtyCashIsNotTaken(GameTestHelper helper) {
        // I contanti sporchi non si spendono al terminale.
        MinecraftServer server = helper.getLevel().getServer();
        MockClient client = atTerminal(helper);
        try {
            ServerPlayer player = client.player();
            Market.data(server).reset("minecraft:prismarine_shard");
            long balance = MoneyAPI.balance(player);
            // Empties the account first, so only carried cash could pay.
            if (balance > 0) MoneyAPI.withdraw(server, MoneyAPI.accountOf(player), balance);
            long quote = Market.quote(server, Items.PRISMARINE_SHARD, 16, true);

            // Solo sporchi, carrello oltre il conto: rifiuto, niente prelievo a meta.
            for (ItemStack dirty : MoneyAPI.dirtyCash(quote + 500)) player.getInventory().add(dirty);
            // Dirty cash worth quote + 500 would cover the price, so a refusal here comes from its
            // kind, not its amount.
            long dirtyBefore = MoneyAPI.dirtyCashCarried(player);
            TerminalTrade.Result refused = TerminalTrade.handle(player,
                new Payloads.TradePayload(0, Items.PRISMARINE_SHARD, 16));
            MockClient.check(refused != null && !refused.ok()
                    && count(player, Items.PRISMARINE_SHARD) == 0, "bought with dirty cash");
            // A refused purchase must leave the dirty cash untouched. None of it may be taken and
            // left unspent.
            MockClient.check(MoneyAPI.dirtyCashCarried(player) == dirtyBefore,
                "dirty cash taken on a refused purchase");

            // Sporchi accanto a puliti: si spende solo il pulito.
            for (ItemStack clean : MoneyAPI.cash(quote + 300)) player.getInventory().add(clean);
            // The quote is read again after the clean cash is added, just before the purchase.
            quote = Market.quote(server, Items.PRISMARINE_SHARD, 16, true);
            TerminalTrade.Result r = TerminalTrade.handle(player,
                new Payloads.TradePayload(0, Items.PRISMARINE_SHARD, 16));
            MockClient.check(r != null && r.ok(),
                "clean cash purchase failed: " + (r == null ? "-" : r.message().getString()));
            // With clean cash worth quote + 300 beside the dirty cash, only the clean cash may be
            // spent.
            MockClient.check(MoneyAPI.dirtyCashCarried(player) == dirtyBefore,
                "dirty cash spent beside clean: " + (dirtyBefore - MoneyAPI.dirtyCashCarried(player)));
            MockClient.check(count(player, Items.PRISMARINE_SHARD) == 16, "goods missing");
        } finally { client.leave(); }
        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void nothingWithoutTerminal(GameTestHelper helper) {
        MinecraftServer server = helper.getLevel().getServer();
        MockClient client = atTerminal(helper);
        try { ServerPlayer player = client.player();
        MoneyAPI.deposit(server, MoneyAPI.accountOf(player), MoneyAPI.dollars(100));
        long before = MoneyAPI.balance(player);

        // Lontano dal terminale, o senza menu aperto, non si commercia.
        player.teleportTo(helper.getLevel(), player.getX() + 30, player.getY(), player.getZ(), 0f, 0f);
        // Far from the terminal, handle is expected to return null, not a refused result.
        MockClient.check(TerminalTrade.handle(player,
            new Payloads.TradePayload(0, Items.FLINT, 1)) == null, "traded from afar");

        // Closing the container clears the open TerminalMenu, and the next request must also
        // return null.
        player.closeContainer();
        MockClient.check(TerminalTrade.handle(player,
            new Payloads.TradePayload(0, Items.FLINT, 1)) == null, "traded without menu");
        // After both attempts, neither the balance nor the flint count may have changed.
        MockClient.check(MoneyAPI.balance(player) == before && count(player, Items.FLINT) == 0,
            "something moved");
        } finally { client.leave(); }
        helper.succeed();
    }
}
