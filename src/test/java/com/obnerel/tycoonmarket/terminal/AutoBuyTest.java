package com.obnerel.tycoonmarket.terminal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnerel.money.api.MoneyAPI;
import com.obnerel.tycoonmarket.Config;
import com.obnerel.tycoonmarket.client.ClientAutoBuy;
import com.obnerel.tycoonmarket.market.Market;
import com.obnerel.tycoonmarket.network.Payloads;
import com.obnerel.tycoonmarket.registry.ModBlocks;
import com.obnerel.tycoonskills.skill.SkillBranch;
import com.obnerel.tycoonskills.skill.SkillManager;
import com.obnerel.tycoonskills.skill.SkillNode;
import com.obnerel.tycoonskills.skill.SkillTree;
import com.obnerel.tycoonskills.skill.Texts;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.host.Host;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Auto-buy on the server: the command panel and the requests a printing client sends. */
class AutoBuyTest {
    @TempDir
    Path tmp;

    private Host host;
    private ServerPlayer player;

    @AfterEach
    void stop() {
        // Config values and the skill tree are static and shared between tests, so each test's
        // changes are undone here.
        if (host != null) host.stop();
        Config.AUTOBUY_TERMINAL_RANGE.set(Config.AUTOBUY_TERMINAL_RANGE.getDefault());
        Config.AUTOBUY_MAX_UNIT_PRICE.set(Config.AUTOBUY_MAX_UNIT_PRICE.getDefault());
        Config.AUTOBUY_MIN_REQUEST_TICKS.set(Config.AUTOBUY_MIN_REQUEST_TICKS.getDefault());
        Config.TERMINAL_EXCLUDED_ITEMS.set(Config.TERMINAL_EXCLUDED_ITEMS.getDefault());
        SkillTree.set(List.of());
    }

    /** Boots with Tycoon Skills (for the lock), switches auto-buy on and gives $1000. */
    private void start() {
        // The skills mod is loaded so the lock test has a skill tree to use.
        host = Host.start(tmp.resolve("world"), "Dev", Set.of("skills"));
        player = host.player();
        host.command("/market autobuy on");
        host.command("/money give @s 1000");
        // Drains the start-up messages so the first ask sees only its own replies.
        host.messages();
    }

    /** The printing client asks to hold {@code count} of an item. */
    private static void send(Item item, int count) {
        PacketDistributor.sendToServer(new Payloads.AutoBuyPayload(List.of(new Payloads.AutoBuyEntry(item, count))));
    }

    /** Sends a request, then waits out the request spacing; returns what the player was told. */
    private String ask(Item item, int count) {
        send(item, count);
        // Messages are read before ticking, so they hold only this request's replies.
        String told = String.join("\n", host.messages());
        // Waits out the minimum spacing so the next request is not dropped as too fast.
        host.tick(Config.AUTOBUY_MIN_REQUEST_TICKS.get());
        return told;
    }

    private int count(Item item) {
        return player.getInventory().countItem(item);
    }

    private void placeTerminal(BlockPos pos) {
        host.server().overworld().placeBlock(player, pos, new ItemStack(ModBlocks.MARKET_TERMINAL_ITEM.get()));
    }

    /** /market autobuy and its settings, and a client request near a terminal buys. */
    @Test
    void autoBuyCommandsAndRequest() {
        host = Host.start(tmp.resolve("world"), "Dev", Set.of("skills"));
        player = host.player();
        // The defaults are off with a $500.00 limit.
        assertTrue(String.join("\n", host.command("/market autobuy")).startsWith("Auto-buy is off ($0.00 of $500.00"));
        assertEquals(List.of("Auto-buy is on. Daily limit: $500.00."), host.command("/market autobuy on"));
        assertTrue(ClientAutoBuy.on(), "the client was not told");
        assertEquals(List.of("Auto-buy daily limit set to $300.00."), host.command("/market autobuy limit 300"));
        assertEquals(List.of("Auto-buy request interval set to 1.5 s."), host.command("/market autobuy interval 1.5"));
        assertTrue(host.command("/market autobuy").contains("Your request interval: 1.5 s (server minimum 1 s)."));
        assertTrue(host.command("/market autobuy interval reset").get(0).startsWith("Auto-buy request interval reset"));
        // A reset interval reads back as 0.
        assertEquals(0, AutoBuy.interval(player));

        host.command("/money give @s 1000");
        // A range of 4 makes the terminal at x = 2 close enough.
        Config.AUTOBUY_TERMINAL_RANGE.set(4);
        placeTerminal(new BlockPos(2, 64, 0));
        long quote = Market.quote(host.server(), Items.COBBLESTONE, 12, true);
        long before = MoneyAPI.balance(player);
        String told = ask(Items.COBBLESTONE, 12);
        assertEquals(12, count(Items.COBBLESTONE));
        // The charge is exactly the quote taken before the purchase.
        assertEquals(quote, before - MoneyAPI.balance(player));
        assertTrue(told.startsWith("Auto-buy: 12 items for " + MoneyAPI.format(quote)), told);
        assertTrue(host.command("/market autobuy").get(0).contains(MoneyAPI.format(quote) + " of $300.00 spent today"));

        // The offhand counts as carried: 12 held and 20 there cover a request for 16.
        player.getInventory().offhand.set(0, new ItemStack(Items.COBBLESTONE, 20));
        long held = MoneyAPI.balance(player);
        ask(Items.COBBLESTONE, 16);
        assertEquals(held, MoneyAPI.balance(player), "the offhand was not counted");
    }

    /** The daily limit cuts and then stops purchases, until the next day; off, or without money, buys nothing. */
    @Test
    void dailyLimitOffAndMoney() {
        start();
        long unit = Market.quote(host.server(), Items.IRON_INGOT, 1, true);
        // The limit is set in dollars from cents. Three and a half units let exactly three ingots
        // through, and each buy raises the price further.
        host.command("/market autobuy limit " + (unit * 3 + unit / 2) / 100.0);
        long balance = MoneyAPI.balance(player);
        String told = ask(Items.IRON_INGOT, 64);
        assertEquals(3, count(Items.IRON_INGOT), told);
        long spent = AutoBuy.spentToday(player);
        assertEquals(balance - MoneyAPI.balance(player), spent);
        assertTrue(spent <= unit * 3 + unit / 2);
        told = ask(Items.IRON_INGOT, 64);
        assertTrue(told.contains("today's limit"), told);
        assertEquals(3, count(Items.IRON_INGOT));

        // A new day: the limit is there again.
        ServerLevel level = host.server().overworld();
        // One day later (24000 ticks) the spent amount starts again at zero.
        level.setDayTime(level.getDayTime() + 24000);
        host.tick(20);
        assertEquals(0, AutoBuy.spentToday(player));
        ask(Items.IRON_INGOT, 4);
        assertEquals(4, count(Items.IRON_INGOT));

        // A limit above the server's maximum is capped to it.
        assertTrue(host.command("/market autobuy limit 1000000").get(0).contains("the most this server allows"));
        assertEquals(AutoBuy.maxLimit(), AutoBuy.limit(player));

        // Without money nothing is bought, and nothing counts as spent.
        long spentNow = AutoBuy.spentToday(player);
        // Empties the account so the next request cannot be paid.
        MoneyAPI.withdraw(host.server(), MoneyAPI.accountOf(player), MoneyAPI.balance(player));
        ask(Items.COBBLESTONE, 8);
        assertEquals(0, count(Items.COBBLESTONE));
        assertEquals(spentNow, AutoBuy.spentToday(player));

        // Switched off: refused, and the client learns it is off.
        host.command("/money give @s 100");
        host.command("/market autobuy off");
        assertFalse(ClientAutoBuy.on());
        assertTrue(ask(Items.COBBLESTONE, 8).contains("Auto-buy is off."));
        assertEquals(0, count(Items.COBBLESTONE));
    }

    /** A request sooner than minRequestTicks after the last served one is dropped; the spacing follows the config. */
    @Test
    void requestsTooFastAreDropped() {
        start();
        send(Items.DIORITE, 3);
        long balance = MoneyAPI.balance(player);
        int dropped = AutoBuy.tooFastCount();
        // Sent with no ticks between: dropped, and counted as too fast.
        send(Items.DIORITE, 6);
        assertEquals(3, count(Items.DIORITE));
        assertEquals(balance, MoneyAPI.balance(player));
        assertEquals(dropped + 1, AutoBuy.tooFastCount());

        host.tick(Config.AUTOBUY_MIN_REQUEST_TICKS.get());
        send(Items.DIORITE, 6);
        assertEquals(6, count(Items.DIORITE));

        // A new minimum holds from the next request on.
        Config.AUTOBUY_MIN_REQUEST_TICKS.set(100);
        host.tick(50);
        send(Items.DIORITE, 9);
        assertEquals(6, count(Items.DIORITE));
        host.tick(50);
        send(Items.DIORITE, 9);
        assertEquals(9, count(Items.DIORITE));
    }

    /** Refused without a charge: above the price cap, no terminal in range, filtered, skill-locked; carried counts. */
    @Test
    void refusals() {
        start();
        long balance = MoneyAPI.balance(player);
        // A cap of one cent sits below any real unit price.
        Config.AUTOBUY_MAX_UNIT_PRICE.set(0.01);
        ask(Items.GRANITE, 4);
        assertEquals(0, count(Items.GRANITE));
        assertEquals(balance, MoneyAPI.balance(player));
        Config.AUTOBUY_MAX_UNIT_PRICE.set(Config.AUTOBUY_MAX_UNIT_PRICE.getDefault());

        // A terminal must stand within the range, once one is set.
        Config.AUTOBUY_TERMINAL_RANGE.set(2);
        assertEquals("Auto-buy: no Market Terminal within 2 blocks.", ask(Items.GRANITE, 4));
        assertEquals(0, count(Items.GRANITE));
        placeTerminal(new BlockPos(2, 64, 0));
        ask(Items.GRANITE, 4);
        assertEquals(4, count(Items.GRANITE));
        // What is carried already is not bought again.
        ask(Items.GRANITE, 10);
        assertEquals(10, count(Items.GRANITE));

        // The terminal's filter holds for auto-buy too; the client is told to skip the item.
        Config.TERMINAL_EXCLUDED_ITEMS.set(List.of("minecraft:sand"));
        // One request carrying an excluded item and an allowed one: only the allowed item is
        // bought.
        PacketDistributor.sendToServer(new Payloads.AutoBuyPayload(List.of(
                new Payloads.AutoBuyEntry(Items.SAND, 4), new Payloads.AutoBuyEntry(Items.SMOOTH_STONE, 5))));
        assertEquals(0, count(Items.SAND));
        assertEquals(5, count(Items.SMOOTH_STONE));
        assertTrue(ClientAutoBuy.skipped(Items.SAND, player.level().getGameTime()));
        assertFalse(ClientAutoBuy.skipped(Items.SMOOTH_STONE, player.level().getGameTime()));
        // The raw send above did not wait out the spacing, so it is done here.
        host.tick(Config.AUTOBUY_MIN_REQUEST_TICKS.get());

        // An item a skill still locks is not sold until the skill is learned.
        SkillNode node = new SkillNode("bricks", "Bricks", Optional.empty(), Items.BRICKS, 0, 0L,
                List.of("minecraft:bricks"), List.of(), List.of(), List.of(), Texts.EMPTY, Texts.EMPTY);
        SkillTree.set(List.of(new SkillBranch("bricks", Items.BRICKS, 0, 0, 0L, List.of(), List.of(),
                List.of(node), Texts.EMPTY, Texts.EMPTY, List.of())));
        long before = MoneyAPI.balance(player);
        assertTrue(ask(Items.BRICKS, 4).contains("locked"));
        assertEquals(0, count(Items.BRICKS));
        assertEquals(before, MoneyAPI.balance(player));
        // The unlock must succeed, with an empty result, before the bricks can be sold.
        assertTrue(SkillManager.unlock(player, "bricks").isEmpty());
        ask(Items.BRICKS, 4);
        assertEquals(4, count(Items.BRICKS));
    }
}
