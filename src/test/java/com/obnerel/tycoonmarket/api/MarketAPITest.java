/*
 * Starts a Host on a world in a temporary directory and calls MarketAPI with that server's
 * overworld and player, the way another mod would. It checks which stacks count as tradable and
 * that client-side calls get -1. It also checks that PriceInfo agrees with the single-value
 * getters and quotes, and that recorded trades move the price and today's volume. A sale through a
 * placed terminal is checked against turnover, and moving the clock on a day is checked against
 * the price history. The host is stopped after the test.
 */
package com.obnerel.tycoonmarket.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnerel.money.api.MoneyAPI;
import com.obnerel.tycoonmarket.network.Payloads;
import com.obnerel.tycoonmarket.registry.ModBlocks;

import java.nio.file.Path;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.neoforged.host.Host;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** MarketAPI as another mod calls it on a running server. */
class MarketAPITest {
    @TempDir
    Path tmp;

    private Host host;

    @AfterEach
    void stop() {
        // The field stays null if Host.start threw, so only a started host is stopped.
        if (host != null) host.stop();
    }

    /** Tradability, price info, quotes, recorded trades, turnover, volume today, history. */
    @Test
    void apiForOtherMods() {
        host = Host.start(tmp.resolve("world"), "Dev", Set.of());
        ServerPlayer player = host.player();
        Level level = host.server().overworld();
        ItemStack diamond = new ItemStack(Items.DIAMOND);
        ItemStack named = diamond.copy();
        named.set(DataComponents.CUSTOM_NAME, Component.literal("Shiny"));

        // Plain priced items only; the client side gets neutral answers.
        assertTrue(MarketAPI.isTradable(level, diamond));
        // The custom name alone makes the diamond untradable; the plain copy above passes.
        assertFalse(MarketAPI.isTradable(level, named));
        assertFalse(MarketAPI.isTradable(level, new ItemStack(Items.BEDROCK)));
        assertEquals(-1, MarketAPI.price(level, new ItemStack(Items.BEDROCK)));
        // The client's level and player get -1 here, the neutral answer, not a price.
        assertEquals(-1, MarketAPI.price(Minecraft.getInstance().level, diamond));
        assertEquals(-1, MarketAPI.turnover(Minecraft.getInstance().player));

        PriceInfo info = MarketAPI.info(level, diamond).orElseThrow();
        assertEquals(2500, info.base());
        assertEquals("minerals", info.category());
        assertEquals(info.base(), MarketAPI.basePrice(level, diamond));
        assertEquals(info.price(), MarketAPI.price(level, diamond));
        assertEquals(info.buy(), MarketAPI.buyPrice(level, diamond));
        assertEquals(info.sell(), MarketAPI.sellPrice(level, diamond));
        // The buy price sits above the price and the sell price below it, so a one-unit buy quote
        // equals buy().
        assertTrue(info.buy() > info.price() && info.price() > info.sell());
        assertEquals(info.buy(), MarketAPI.quote(level, diamond, 1, true));
        assertTrue(MarketAPI.quote(level, diamond, 10, true) > 10 * info.buy(), "the price climbs within an order");
        // A quote for zero units is refused with -1.
        assertEquals(-1, MarketAPI.quote(level, diamond, 0, true));

        // A trade another mod records moves the price; a sale counts toward today's volume.
        MarketAPI.recordTrade(level, diamond, 10, false);
        // Recording 10 units with false lowers the price and adds 10 to today's volume.
        assertTrue(MarketAPI.price(level, diamond) < info.price());
        assertEquals(10, MarketAPI.volumeToday(level, diamond));
        // Recording 5 more with true leaves the volume at 10, so only sales count toward
        // volumeToday.
        MarketAPI.recordTrade(level, diamond, 5, true);
        assertEquals(10, MarketAPI.volumeToday(level, diamond));

        // Turnover from a sale at the terminal, by player and by account.
        assertEquals(0, MarketAPI.turnover(player));
        BlockPos pos = new BlockPos(2, 64, 0);
        // Placing and then using the terminal opens its menu for the player before the sell
        // payload is sent.
        level.getServer().overworld().placeBlock(player, pos, new ItemStack(ModBlocks.MARKET_TERMINAL_ITEM.get()));
        level.getServer().overworld().useBlock(player, pos);
        player.getInventory().add(new ItemStack(Items.DIAMOND, 5));
        long before = MoneyAPI.balance(player);
        PacketDistributor.sendToServer(new Payloads.TradePayload(Payloads.TradePayload.SELL, Items.DIAMOND,
                Payloads.TradePayload.SELL_ALL, 0));
        // The proceeds are the balance change, and turnover must match them both by player and by
        // account.
        long proceeds = MoneyAPI.balance(player) - before;
        assertTrue(proceeds > 0);
        assertEquals(proceeds, MarketAPI.turnover(player));
        assertEquals(proceeds, MarketAPI.turnover(host.server(), MoneyAPI.accountOf(player)));
        // A null player gets -1, as the client player does.
        assertEquals(-1, MarketAPI.turnover((Player) null));

        // History: one price per day, today's last; a day later yesterday's price is kept.
        long today = MarketAPI.price(level, diamond);
        long[] week = MarketAPI.history(level, Items.DIAMOND, 7);
        assertEquals(7, week.length);
        assertEquals(today, week[6]);
        // Day time 24000 is the start of the next day, and the ticks let the market notice the
        // change.
        host.server().overworld().setDayTime(24000);
        host.tick(20);
        week = MarketAPI.history(level, Items.DIAMOND, 7);
        // Yesterday's price has moved to the second-to-last slot, and the last slot holds today's
        // current price.
        assertEquals(today, week[5]);
        assertEquals(MarketAPI.price(level, diamond), week[6]);
        // Asking for zero days or for an untradable item gives an empty array.
        assertEquals(0, MarketAPI.history(level, Items.DIAMOND, 0).length);
        assertEquals(0, MarketAPI.history(level, Items.BEDROCK, 7).length);
    }
}
