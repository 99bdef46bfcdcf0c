/*
 * Drives a running game through Host to check the market terminal end to end. Each test starts a
 * world in a JUnit temporary folder. Most tests place and right-click a terminal, send trade
 * payloads as the client would, and read the result from the inventory, the account balance and
 * the client-side copy in ClientMarket. Expected charges come from Market.quote taken just before
 * each trade, so they follow whatever the market asks at that moment rather than fixed numbers.
 * Config values and the screen preset are static, so the after-each hook stops the host and puts
 * them back.
 */
package com.obnerel.tycoonmarket.terminal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnerel.money.api.MoneyAPI;
import com.obnerel.tycoonmarket.Config;
import com.obnerel.tycoonmarket.api.MarketAPI;
import com.obnerel.tycoonmarket.client.ClientMarket;
import com.obnerel.tycoonmarket.client.TerminalScreen;
import com.obnerel.tycoonmarket.market.Market;
import com.obnerel.tycoonmarket.network.Payloads;
import com.obnerel.tycoonmarket.registry.ModBlocks;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.host.Host;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Market Terminal, the starter terminal and turnover, with the rules
 * trading rests on: the terminal filter, slippage limits and paying with account and cash.
 */
class TerminalTest {
    /**
     * JUnit makes a new folder for each test, so every world starts fresh. Within one test the
     * folder stays, which lets starterTerminalOnlyOnFirstJoin stop and restart the same world.
     */
    @TempDir
    Path tmp;

    /**
     * Kept in a field so the after-each hook can stop it even when an assertion failed partway
     * through.
     */
    private Host host;

    @AfterEach
    void stop() {
        // A test that failed before start() leaves no host to stop.
        if (host != null) {
            host.stop();
        }
        // The first test sets the static screen preset to "#mine". Without this reset, later tests
        // would open the terminal with that search still applied.
        TerminalScreen.preset("", "NAME", false);
        // Tests change these config values in place, and they outlive the world. Restoring the
        // defaults keeps each test independent of the order tests run in.
        Config.GIVE_TERMINAL.set(Config.GIVE_TERMINAL.getDefault());
        Config.TERMINAL_NAMESPACES.set(Config.TERMINAL_NAMESPACES.getDefault());
        Config.TERMINAL_EXCLUDED_NAMESPACES.set(Config.TERMINAL_EXCLUDED_NAMESPACES.getDefault());
        Config.TERMINAL_EXCLUDED_ITEMS.set(Config.TERMINAL_EXCLUDED_ITEMS.getDefault());
    }

    private Host start() {
        // Each call overwrites the field, so after a stop and a second start the hook stops the
        // newer host.
        host = Host.start(tmp.resolve("world"), "Dev", Set.of());
        return host;
    }

    /** Places a terminal next to the player and right-clicks it. */
    private static BlockPos openTerminal(ServerPlayer player) {
        // Two blocks along x from the player at the same height, close enough that the distance
        // check in trades passes.
        BlockPos pos = player.blockPosition().offset(2, 0, 0);
        // Fails here if placement is refused, instead of later with a confusing trade result.
        assertTrue(player.serverLevel().placeBlock(player, pos, new ItemStack(ModBlocks.MARKET_TERMINAL_ITEM.get())));
        player.serverLevel().useBlock(player, pos);
        // Trades need this menu to be open on the server; tradesNeedAnOpenTerminalAndPlainGoods
        // shows that a closed terminal refuses them.
        assertInstanceOf(TerminalMenu.class, player.containerMenu);
        return pos;
    }

    private static void trade(int action, Item item, int amount, long limit) {
        // Goes through the network path, so every server-side check runs. A limit of 0 means no
        // price limit, since such trades go through. Otherwise, a buy limit is the unit price the
        // client saw, and a sell limit works the same way in the other direction.
        PacketDistributor.sendToServer(new Payloads.TradePayload(action, item, amount, limit));
    }

    private static int count(ServerPlayer player, Item item) {
        // Counts the item across the whole inventory, whatever the number of stacks.
        return player.getInventory().countItem(item);
    }

    private static void emptyAccount(ServerPlayer player) {
        // Withdraws exactly the current balance, leaving the account at zero so later payments
        // must come from cash.
        MoneyAPI.withdraw(player.server, MoneyAPI.accountOf(player), MoneyAPI.balance(player));
    }

    /** Placing and right-clicking opens the screen with rows, events, contracts and turnover; a buy sent by the client charges and delivers. */
    @Test
    void terminalOpensWithItsDataAndTradesFromTheClient() {
        start();
        ServerPlayer player = host.player();
        MinecraftServer server = host.server();
        // Started before the terminal opens, so the event is part of the data sent on opening.
        host.command("/market event start tycoonmarket:mining_boom 3");

        // Set before opening so the new screen picks up the "#mine" search.
        TerminalScreen.preset("#mine", "NAME", false);
        openTerminal(player);
        assertInstanceOf(TerminalScreen.class, Minecraft.getInstance().screen);
        // Rows are keyed by item and hold what the server sent when the terminal opened.
        Payloads.Row row = ClientMarket.rows().get(Items.DIAMOND);
        assertNotNull(row, "diamond not listed at the terminal");
        assertFalse(ClientMarket.events().isEmpty(), "the started event is not shown");
        assertEquals(3, ClientMarket.contracts().contracts().size());
        // No trade has happened yet, so the turnover starts at zero.
        assertEquals(0, ClientMarket.turnover());

        MoneyAPI.deposit(server, MoneyAPI.accountOf(player), MoneyAPI.dollars(1000));
        long before = MoneyAPI.balance(player);
        // Quoted before the trade, because a buy raises the price and a quote taken afterwards
        // would not match the charge.
        long quote = Market.quote(server, Items.DIAMOND, 2, true);
        // Passes the buy price shown in the row as the limit. Nothing traded since the row was
        // sent, so the price is still within range.
        trade(Payloads.TradePayload.BUY, Items.DIAMOND, 2, row.buy());
        assertEquals(before - quote, MoneyAPI.balance(player));
        assertEquals(2, count(player, Items.DIAMOND));
        // The client copy of the turnover must match the amount just charged, which shows the
        // server sent an update after the trade.
        assertEquals(quote, ClientMarket.turnover(), "the turnover shown was not updated");

        // The chart of the selected row: loaded on a click, asked for again after a trade of that item.
        host.tick(1);
        Screen screen = Minecraft.getInstance().screen;
        // Centers a 256 by 230 panel and clicks 10 and 38 pixels into it, where the diamond row is
        // expected. On a screen 480 wide, x is (480 - 256) / 2 + 10 = 122.
        screen.mouseClicked((screen.width - 256) / 2 + 10, (screen.height - 230) / 2 + 38, 0);
        assertNotNull(ClientMarket.history(Items.DIAMOND), "no history after a click on the row");
        // A second diamond buy, which must keep the chart loaded rather than clear it.
        trade(Payloads.TradePayload.BUY, Items.DIAMOND, 1, 0);
        host.tick(1);
        assertNotNull(ClientMarket.history(Items.DIAMOND), "the chart went blank after a trade");
    }

    /** One starter terminal on the first join, none on the second. */
    @Test
    void starterTerminalOnlyOnFirstJoin() {
        // Enabled before the world starts, because the terminal is given when the player joins.
        Config.GIVE_TERMINAL.set(true);
        start();
        Item terminal = ModBlocks.MARKET_TERMINAL_ITEM.get();
        assertEquals(1, count(host.player(), terminal));
        host.stop();
        // The same temporary folder reloads the same world, so this join is the second one for
        // that player.
        start();
        assertEquals(1, count(host.player(), terminal), "a second terminal on the second join");
    }

    /** Buys, sells and depot sales add to the account's turnover, shown at the terminal and read by the API. */
    @Test
    void turnoverSumsBuysSellsAndDepotSales() {
        start();
        ServerPlayer player = host.player();
        MinecraftServer server = host.server();
        MoneyAPI.deposit(server, MoneyAPI.accountOf(player), MoneyAPI.dollars(1000));
        BlockPos terminal = openTerminal(player);

        // The player holds no slime balls, so this sale is refused and must add nothing to the
        // turnover.
        trade(Payloads.TradePayload.SELL, Items.SLIME_BALL, Payloads.TradePayload.SELL_ALL, 0);
        assertEquals(0, MarketAPI.turnover(player), "a refused sale counted");

        long bought = Market.quote(server, Items.SLIME_BALL, 16, true);
        trade(Payloads.TradePayload.BUY, Items.SLIME_BALL, 16, 0);
        // Quoted after the buy, since the buy moved the price. All 16 bought are then sold.
        long sold = Market.quote(server, Items.SLIME_BALL, 16, false);
        trade(Payloads.TradePayload.SELL, Items.SLIME_BALL, Payloads.TradePayload.SELL_ALL, 0);
        assertEquals(0, count(player, Items.SLIME_BALL));
        // Buys and sells both add their full amount, so the turnover is the sum of both, read once
        // by player and once by account.
        assertEquals(bought + sold, MarketAPI.turnover(player));
        assertEquals(bought + sold, MarketAPI.turnover(server, MoneyAPI.accountOf(player)));

        // A depot sale counts at the terminal price
        player.closeContainer();
        // Two blocks along z from the terminal.
        BlockPos depot = terminal.offset(0, 0, 2);
        assertTrue(player.serverLevel().placeBlock(player, depot, new ItemStack(ModBlocks.MARKET_DEPOT_ITEM.get())));
        var handler = player.serverLevel().getCapability(Capabilities.ItemHandler.BLOCK, depot, null);
        // Quoted before the coal goes in, so the price has not yet been changed by the depot sale.
        long depotSale = Market.quote(server, Items.COAL, 10, false);
        // With simulate false, insertItem returns what did not fit; an empty stack means all 10
        // coal were taken.
        assertTrue(handler.insertItem(0, new ItemStack(Items.COAL, 10), false).isEmpty());
        // Waits one full depot interval plus a tick so that the depot sells at least once.
        host.tick(Config.DEPOT_INTERVAL_TICKS.get() + 1);
        long total = bought + sold + depotSale;
        assertEquals(total, MarketAPI.turnover(player));

        // Opening the terminal again sends a fresh turnover to the client, which must now include
        // the depot sale.
        player.serverLevel().useBlock(player, terminal);
        assertEquals(total, ClientMarket.turnover());
    }

    /** The filter: namespaces allowed and excluded, single items and whole tags excluded, read anew from the config. */
    @Test
    void filterFollowsTheConfig() throws IOException {
        // The datapack sits inside the world folder and is written before start, so the tag
        // tycoontest:shiny, holding diamond and emerald, loads with the world.
        Path tag = tmp.resolve("world/datapacks/test/data/tycoontest/tags/item/shiny.json");
        Files.createDirectories(tag.getParent());
        Files.writeString(tag, "{\"values\": [\"minecraft:diamond\", \"minecraft:emerald\"]}");
        start();
        ServerPlayer player = host.player();
        Item modded = ModBlocks.MARKET_TERMINAL_ITEM.get();
        // The item of the first stack that MoneyAPI.cash returns for 100, used as the money item.
        Item cash = MoneyAPI.cash(100).get(0).getItem();

        assertTrue(TerminalFilter.current().allows(Items.DIAMOND));
        // With the default config only the minecraft namespace is allowed, so the mod's own
        // terminal item is filtered out.
        assertFalse(TerminalFilter.current().allows(modded), "only minecraft by default");

        // The list takes plain item ids and "#"-prefixed tags; the tag entry removes both diamond
        // and emerald.
        Config.TERMINAL_EXCLUDED_ITEMS.set(List.of("minecraft:coal", "#tycoontest:shiny"));
        // current() reads the config again on each call, so the new list applies without a
        // restart.
        TerminalFilter filter = TerminalFilter.current();
        assertFalse(filter.allows(Items.COAL));
        assertFalse(filter.allows(Items.DIAMOND));
        assertFalse(filter.allows(Items.EMERALD));
        assertTrue(filter.allows(Items.STONE));

        // Neither listed nor sold
        MoneyAPI.deposit(host.server(), MoneyAPI.accountOf(player), MoneyAPI.dollars(1000));
        openTerminal(player);
        // Excluded items are not sent to the client as rows.
        assertFalse(ClientMarket.rows().containsKey(Items.EMERALD));
        assertTrue(ClientMarket.rows().containsKey(Items.STONE));
        // The client can still send a buy for an excluded item, but the server refuses it and
        // delivers nothing.
        trade(Payloads.TradePayload.BUY, Items.EMERALD, 1, 0);
        assertEquals(0, count(player, Items.EMERALD));

        // An empty namespace list allows all, exclusions still apply
        Config.TERMINAL_NAMESPACES.set(List.of());
        // An empty namespace list allows every namespace, so the terminal item now passes.
        assertTrue(TerminalFilter.current().allows(modded));
        // Even with every namespace allowed, the default exclusions still remove the money item.
        assertFalse(TerminalFilter.current().allows(cash), "money is excluded by default");
        Config.TERMINAL_EXCLUDED_NAMESPACES.set(List.of("tycoonmarket"));
        assertFalse(TerminalFilter.current().allows(modded));
    }

    /** Trading: at most 64 per buy, only plain stacks sold, nothing once the player walked off or closed the terminal. */
    @Test
    void tradesNeedAnOpenTerminalAndPlainGoods() {
        start();
        ServerPlayer player = host.player();
        MoneyAPI.deposit(host.server(), MoneyAPI.accountOf(player), MoneyAPI.dollars(10_000));
        openTerminal(player);

        // The requested 5000 are cut to 64, and the 10,000 dollar deposit is enough to pay for
        // them.
        trade(Payloads.TradePayload.BUY, Items.QUARTZ, 5000, 0);
        assertEquals(64, count(player, Items.QUARTZ), "a buy of 5000 was not cut to 64");

        ItemStack named = new ItemStack(Items.LAPIS_LAZULI, 5);
        named.set(DataComponents.CUSTOM_NAME, Component.literal("Lucky stone"));
        player.getInventory().add(named);
        // The inventory now holds 15 lapis: 5 named and 10 plain. Selling all must take only the
        // 10 plain ones.
        player.getInventory().add(new ItemStack(Items.LAPIS_LAZULI, 10));
        ItemStack sword = new ItemStack(Items.IRON_SWORD);
        sword.setDamageValue(10);
        player.getInventory().add(sword);
        // SELL_ALL must skip stacks that carry extra data, such as a custom name.
        trade(Payloads.TradePayload.SELL, Items.LAPIS_LAZULI, Payloads.TradePayload.SELL_ALL, 0);
        assertEquals(5, count(player, Items.LAPIS_LAZULI), "the named stack was sold too");
        // A damaged tool counts as not plain, so even a single sale of it is refused.
        trade(Payloads.TradePayload.SELL, Items.IRON_SWORD, Payloads.TradePayload.SELL_ONE, 0);
        assertEquals(1, count(player, Items.IRON_SWORD), "a damaged sword was sold");

        long balance = MoneyAPI.balance(player);
        // Moving 30 blocks away must stop the trade even though the menu is still open.
        player.teleportTo(player.serverLevel(), player.getX() + 30, player.getY(), player.getZ(), 0f, 0f);
        trade(Payloads.TradePayload.BUY, Items.FLINT, 1, 0);
        player.teleportTo(player.serverLevel(), player.getX() - 30, player.getY(), player.getZ(), 0f, 0f);
        // Back in range, but with the menu closed, the second buy must also be refused.
        player.closeContainer();
        trade(Payloads.TradePayload.BUY, Items.FLINT, 1, 0);
        assertEquals(0, count(player, Items.FLINT), "traded away from the terminal");
        // Both refused buys leave the balance unchanged.
        assertEquals(balance, MoneyAPI.balance(player));
    }

    /** Slippage: a buy goes through within 5% above the price seen, a sell within 5% below; further is refused. */
    @Test
    void tradesRefusedWhenThePriceMovedPastTheLimit() {
        start();
        ServerPlayer player = host.player();
        MinecraftServer server = host.server();
        MoneyAPI.deposit(server, MoneyAPI.accountOf(player), MoneyAPI.dollars(10_000));
        openTerminal(player);
        Item item = Items.DIAMOND;

        long balance = MoneyAPI.balance(player);
        long unit = Market.quote(server, item, 1, true);
        // With a unit price of 1060, the limit is 1060 * 100 / 106 = 1000. The price is 6% above
        // what the client saw, so the buy is refused.
        trade(Payloads.TradePayload.BUY, item, 1, unit * 100 / 106);
        assertEquals(0, count(player, item), "bought 6% above the price seen");
        assertEquals(balance, MoneyAPI.balance(player));
        // With a unit price of 1040, the limit is 1000 and the price is only 4% above it, so the
        // buy goes through. The quote from before still applies because the refused buy did not
        // move the price.
        trade(Payloads.TradePayload.BUY, item, 1, unit * 100 / 104);
        assertEquals(1, count(player, item), "refused 4% above the price seen");
        trade(Payloads.TradePayload.BUY, item, 1, Market.quote(server, item, 1, true));
        assertEquals(2, count(player, item), "refused at the price seen");
        // A limit of 0 skips the check entirely.
        trade(Payloads.TradePayload.BUY, item, 1, 0);
        assertEquals(3, count(player, item), "refused without a limit");

        long sell = Market.quote(server, item, 1, false);
        // With a sell price of 1000, the limit is 1060. The price is 6% below what the client saw,
        // so the sale is refused.
        trade(Payloads.TradePayload.SELL, item, Payloads.TradePayload.SELL_ONE, sell * 106 / 100);
        assertEquals(3, count(player, item), "sold 6% below the price seen");
        trade(Payloads.TradePayload.SELL, item, Payloads.TradePayload.SELL_ONE, sell * 104 / 100);
        assertEquals(2, count(player, item), "refused 4% below the price seen");

        // The price moves away after the client saw it
        long seen = Market.quote(server, item, 1, true);
        // Buys 64 at a time until the price rises past 6% above the price seen. The cap of 20
        // rounds keeps the loop finite, and the assertion below reports if the price never moved.
        for (int i = 0; i < 20 && Market.quote(server, item, 1, true) <= seen * 106 / 100; i++) {
            trade(Payloads.TradePayload.BUY, item, 64, 0);
        }
        assertTrue(Market.quote(server, item, 1, true) > seen * 106 / 100, "buying did not raise the price");
        int have = count(player, item);
        // The client offers the old price as its limit, which the current price is now more than
        // 5% above, so the buy must fail.
        trade(Payloads.TradePayload.BUY, item, 1, seen);
        assertEquals(have, count(player, item), "bought after the price ran away");
    }

    /** Paying: account first, clean cash for the rest with the change handed back, never dirty cash; what no longer fits is refunded. */
    @Test
    void accountFirstThenCleanCashWithChange() {
        start();
        ServerPlayer player = host.player();
        MinecraftServer server = host.server();
        openTerminal(player);
        // Emptied after opening, so every later payment depends only on what this test deposits
        // and carries.
        emptyAccount(player);
        Item item = Items.AMETHYST_SHARD;

        // Dirty cash is not taken, even when it would cover the price
        long quote = Market.quote(server, item, 16, true);
        // Dirty cash worth 500 more than the price, which would cover it if it were accepted.
        MoneyAPI.dirtyCash(quote + 500).forEach(player.getInventory()::add);
        long dirty = MoneyAPI.dirtyCashCarried(player);
        trade(Payloads.TradePayload.BUY, item, 16, 0);
        assertEquals(0, count(player, item));
        // None of the dirty cash was taken.
        assertEquals(dirty, MoneyAPI.dirtyCashCarried(player));

        // Account and clean cash together short of the price: nothing moves
        long part = quote / 3;
        MoneyAPI.deposit(server, MoneyAPI.accountOf(player), part);
        // Account and cash together come to one short of the price. For a quote of 300, part is
        // 100, the cash is 199, and the total is 299.
        MoneyAPI.cash(quote - part - 1).forEach(player.getInventory()::add);
        long clean = MoneyAPI.cleanCashCarried(player);
        trade(Payloads.TradePayload.BUY, item, 16, 0);
        assertEquals(0, count(player, item));
        assertEquals(part, MoneyAPI.balance(player));
        assertEquals(clean, MoneyAPI.cleanCashCarried(player));

        // With a big bill the account is emptied first, the cash pays the rest and the change comes back
        MoneyAPI.cash(10_000).forEach(player.getInventory()::add);
        // Read after adding the big bill, so the next check measures only what this purchase
        // takes.
        clean = MoneyAPI.cleanCashCarried(player);
        trade(Payloads.TradePayload.BUY, item, 16, 0);
        assertEquals(16, count(player, item));
        assertEquals(0, MoneyAPI.balance(player));
        // The account pays part and the cash pays the rest. For a quote of 300, the account gives
        // 100 and the carried clean cash drops by 200 once the change is returned.
        assertEquals(clean - (quote - part), MoneyAPI.cleanCashCarried(player));
        assertEquals(dirty, MoneyAPI.dirtyCashCarried(player));

        // Buying only what fits: the change of a bill takes the last free slots, so the price goes back to the account
        player.getInventory().clearContent();
        // The cash goes in first, then the loop fills slots 1 to 34 with full stone stacks,
        // leaving almost no room for the dirt or for change.
        MoneyAPI.cash(10_000).forEach(player.getInventory()::add);
        for (int slot = 1; slot < 35; slot++) {
            player.getInventory().setItem(slot, new ItemStack(Items.STONE, 64));
        }
        long total = Market.quote(server, Items.DIRT, 64, true);
        // Called directly instead of through a payload, so the returned Result can be checked.
        TerminalTrade.Result r = TerminalTrade.purchase(
                player, Items.DIRT, 64, Long.MAX_VALUE, Long.MAX_VALUE, true, Component.literal("dirt"));
        assertFalse(r.ok());
        assertEquals(0, count(player, Items.DIRT));
        // When the goods cannot be delivered, the whole price is put back into the account rather
        // than returned as cash.
        assertEquals(total, MoneyAPI.balance(player), "the price was not refunded to the account");
    }
}
