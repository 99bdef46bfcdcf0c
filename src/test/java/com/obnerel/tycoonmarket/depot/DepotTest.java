/*
 * Hosts a world and checks the Market Depot block entity. A player places the depot, and the test
 * pushes goods in through the block's item handler capability slot by slot, as a pipe would. After
 * the configured interval the depot sells what it holds and pays the placer's account the quote
 * times the pay factor. It refuses goods the terminal would not buy, lets nothing be taken out,
 * and keeps its goods, owner and earnings across a restart. stop() resets the pay factor and
 * interval, because they are global config values.
 */
package com.obnerel.tycoonmarket.depot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.obnerel.money.api.MoneyAPI;
import com.obnerel.tycoonmarket.Config;
import com.obnerel.tycoonmarket.api.MarketAPI;
import com.obnerel.tycoonmarket.market.Market;
import com.obnerel.tycoonmarket.registry.ModBlocks;

import java.nio.file.Path;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.host.Host;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Market Depot: owned by its placer, fed through an insert-only item handler, selling
 * on its interval, and kept with the world.
 */
class DepotTest {
    @TempDir
    Path tmp;

    private Host host;

    @AfterEach
    void stop() {
        if (host != null) {
            host.stop();
        }
        Config.DEPOT_PAY_FACTOR.set(Config.DEPOT_PAY_FACTOR.getDefault());
        Config.DEPOT_INTERVAL_TICKS.set(Config.DEPOT_INTERVAL_TICKS.getDefault());
    }

    private Host start() {
        host = Host.start(tmp.resolve("world"), "Dev", Set.of());
        return host;
    }

    /** Places a depot next to the player, as that player. */
    private static BlockPos place(ServerPlayer placer, ServerPlayer near) {
        // Two blocks along x from near; the placer may be someone else, as when the offline owner
        // places beside the host player.
        BlockPos pos = near.blockPosition().offset(2, 0, 0);
        assertTrue(placer.serverLevel().placeBlock(placer, pos, new ItemStack(ModBlocks.MARKET_DEPOT_ITEM.get())));
        return pos;
    }

    /** What a hopper or pipe against the given side of the block finds. */
    private IItemHandler handler(BlockPos pos, Direction side) {
        // The handler a hopper or pipe gets on that face; the tests expect every face to refuse
        // extraction.
        return host.server().overworld().getCapability(Capabilities.ItemHandler.BLOCK, pos, side);
    }

    /** Pushes a stack in slot by slot, as a pipe does; returns what did not fit. */
    private static ItemStack pump(IItemHandler handler, ItemStack stack) {
        // Each insert returns the remainder, which goes on to the next slot; the loop stops once
        // it is empty or the slots run out.
        for (int slot = 0; slot < handler.getSlots() && !stack.isEmpty(); slot++) {
            stack = handler.insertItem(slot, stack, false);
        }
        return stack;
    }

    private MarketDepotBlockEntity depot(BlockPos pos) {
        // assertInstanceOf also returns the block entity already cast.
        return assertInstanceOf(MarketDepotBlockEntity.class, host.server().overworld().getBlockEntity(pos));
    }

    /** Goods piped in are sold after the interval at the terminal price times the pay factor, for the placer even offline. */
    @Test
    void depotSellsForItsOwnerOnItsInterval() {
        // Set before start so the new world already runs with an interval of 50 and half pay.
        Config.DEPOT_INTERVAL_TICKS.set(50);
        Config.DEPOT_PAY_FACTOR.set(0.5);
        start();
        MinecraftServer server = host.server();
        // A second player joins only to place the depot, and is removed again so the sale happens
        // while the owner is offline; her account is taken first.
        ServerPlayer alice = server.getPlayerList().join(new GameProfile(UUID.randomUUID(), "Alice"));
        BlockPos pos = place(alice, host.player());
        var account = MoneyAPI.accountOf(alice);
        server.getPlayerList().remove(alice);

        assertTrue(pump(handler(pos, Direction.UP), new ItemStack(Items.COAL, 40)).isEmpty());
        // Quote and price factor are read before the sale, to compare with what is paid and with
        // the price afterwards.
        long quote = Market.quote(server, Items.COAL, 40, false);
        double factor = Market.snapshot(server, Items.COAL).factor();
        // After 49 ticks all 40 coal must still be there, and tick 50 must sell it: the payout is
        // floor(quote × 0.5), so a quote of 125 would pay 62.
        host.tick(49);
        assertEquals(40, depot(pos).itemCount(), "sold before the interval");
        host.tick(1);
        assertTrue(depot(pos).isEmpty(), "not sold after the interval");
        assertEquals((long) Math.floor(quote * 0.5), MoneyAPI.balance(server, account));
        // The host player, standing beside the depot, must receive nothing.
        assertEquals(0, MoneyAPI.balance(host.player()), "paid someone other than the placer");
        assertTrue(Market.snapshot(server, Items.COAL).factor() < factor, "the sale did not move the price");
    }

    /** Refused: renamed stacks, items the terminal does not trade, untradable items, a tenth stack; nothing comes out. A right-click feeds the held stack. */
    @Test
    void depotTakesOnlyWhatTheTerminalBuysAndGivesNothingBack() {
        start();
        ServerPlayer player = host.player();
        BlockPos pos = place(player, player);
        IItemHandler h = handler(pos, Direction.DOWN);

        ItemStack named = new ItemStack(Items.COAL, 10);
        named.set(DataComponents.CUSTOM_NAME, Component.literal("Special"));
        // All ten renamed coal come back, so a custom name alone is enough to refuse a stack.
        assertEquals(10, pump(h, named).getCount(), "a renamed stack was taken");
        ItemStack modded = new ItemStack(ModBlocks.MARKET_TERMINAL_ITEM.get());
        // The terminal's own block item is already refused by isItemValid, before any insert.
        assertFalse(h.isItemValid(0, modded));
        assertEquals(1, pump(h, modded).getCount(), "an item the terminal does not trade was taken");
        assertEquals(1, pump(h, new ItemStack(Items.BEDROCK)).getCount(), "an untradable item was taken");
        assertTrue(depot(pos).isEmpty());

        // A right-click with a stack feeds it in
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.STICK, 64));
        player.serverLevel().useBlock(player, pos);
        assertTrue(player.getMainHandItem().isEmpty());
        for (Direction side : Direction.values()) {
            IItemHandler any = handler(pos, side);
            for (int slot = 0; slot < any.getSlots(); slot++) {
                // Both a simulated and a real extraction of 64 must come back empty, on every face
                // and every slot.
                assertTrue(any.extractItem(slot, 64, true).isEmpty() && any.extractItem(slot, 64, false).isEmpty(),
                        "something came out on " + side);
            }
        }
        // Together with the right-clicked stack this makes nine, and a tenth is refused, leaving 9
        // × 64 = 576 items.
        for (int i = 0; i < 8; i++) {
            assertTrue(pump(h, new ItemStack(Items.STICK, 64)).isEmpty(), "stack " + i + " refused");
        }
        assertEquals(64, pump(h, new ItemStack(Items.STICK, 64)).getCount(), "a full depot took more");
        assertEquals(9 * 64, depot(pos).itemCount());
    }

    /** Goods, owner and figures survive a world stop and start, and the goods are sold after the reload. */
    @Test
    void depotKeepsGoodsAndFiguresAcrossARestart() {
        start();
        ServerPlayer player = host.player();
        MinecraftServer server = host.server();
        BlockPos pos = place(player, player);
        // Uses the default interval, since this test does not change it.
        int interval = Config.DEPOT_INTERVAL_TICKS.get();

        // Sixteen bones sell after one interval and pay something, which becomes the earnings the
        // reload must keep.
        assertTrue(pump(handler(pos, Direction.UP), new ItemStack(Items.BONE, 16)).isEmpty());
        host.tick(interval);
        long first = MoneyAPI.balance(player);
        assertTrue(first > 0);
        assertTrue(pump(handler(pos, Direction.UP), new ItemStack(Items.BONE, 5)).isEmpty());
        // Five bones and seven string, twelve items, are still unsold when the world stops.
        assertTrue(pump(handler(pos, Direction.UP), new ItemStack(Items.STRING, 7)).isEmpty());
        host.stop();

        // The same temp folder, so the same world loads again.
        start();
        player = host.player();
        server = host.server();
        MarketDepotBlockEntity depot = depot(pos);
        assertEquals(12, depot.itemCount());
        assertEquals(player.getUUID(), depot.owner());
        assertEquals("Dev", depot.ownerName());
        assertEquals(first, depot.earnedTotal());
        assertEquals(first, depot.earnedToday(Market.today(server)));
        // The owner, name, earnings and the player's market turnover must all match the earnings
        // from before the stop.
        assertEquals(first, MarketAPI.turnover(player), "turnover lost");

        // Quotes taken after the reload and before the sale; the test expects them to be paid in
        // full under the default pay factor.
        long second = Market.quote(server, Items.BONE, 5, false) + Market.quote(server, Items.STRING, 7, false);
        host.tick(interval);
        assertTrue(depot(pos).isEmpty(), "not sold after the reload");
        assertEquals(first + second, MoneyAPI.balance(player));
        assertEquals(first + second, depot(pos).earnedTotal());
    }
}
