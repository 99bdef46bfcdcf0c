/*
 * Runs a world with the retail and skills companions loaded and checks how the market mod ties
 * into them. Traded items become retail goods priced at the market price, and store sales raise
 * that price as demand. Items locked by a skill node cannot be bought at the terminal, while
 * selling them still works. Each test starts its own Host, and stop() also empties SkillTree,
 * because a tree set by one test is static and would stay for the next.
 */
package com.obnerel.tycoonmarket.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnerel.money.api.MoneyAPI;
import com.obnerel.tycoonmarket.api.MarketAPI;
import com.obnerel.tycoonmarket.network.Payloads;
import com.obnerel.tycoonmarket.registry.ModBlocks;
import com.obnerel.tycoonretail.api.RetailAPI;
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
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.neoforged.host.Host;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** With the companions Tycoon Retail and Tycoon Skills loaded. */
class CompanionsTest {
    @TempDir
    Path tmp;

    private Host host;

    @AfterEach
    void stop() {
        if (host != null) host.stop();
        SkillTree.set(List.of());
    }

    private Host start() {
        host = Host.start(tmp.resolve("world"), "Dev", Set.of("skills", "retail"));
        return host;
    }

    /** Traded items are store goods at the market price; customers buying them is demand. */
    @Test
    void tradedItemsAreRetailGoods() {
        start();
        Level level = host.server().overworld();
        ItemStack emeralds = new ItemStack(Items.EMERALD, 3);
        RetailAPI.Goods goods = RetailAPI.goods(emeralds);
        // Goods are keyed under the market's provider by namespace and path, and their retail
        // price must equal the market price for the same stack of three.
        assertEquals(new RetailAPI.Goods(RetailBridge.ITEMS, "minecraft/emerald"), goods);
        long value = MarketAPI.price(level, emeralds);
        assertEquals(value, RetailAPI.price(level, goods));
        assertEquals("Emerald", RetailAPI.provider(RetailBridge.ITEMS).name(goods.key()).getString());

        // Stacks with components and untraded items are not goods.
        ItemStack named = emeralds.copy();
        named.set(DataComponents.CUSTOM_NAME, Component.literal("Shiny"));
        assertNull(RetailAPI.goods(named));
        assertNull(RetailAPI.goods(new ItemStack(Items.BEDROCK)));

        // A store sale pays nothing out but raises the market price.
        assertEquals(0, RetailAPI.sold(host.server(), MoneyAPI.accountOf(host.player()), emeralds, value * 3));
        assertTrue(MarketAPI.price(level, emeralds) > value);
    }

    /** The terminal does not sell an item a skill still locks, by use or by buy lock; selling stays open. */
    @Test
    void skillLockedItemsAreNotSold() {
        start();
        ServerPlayer player = host.player();
        host.command("/money give @s 1000");
        BlockPos pos = new BlockPos(2, 64, 0);
        // Places a terminal and opens it before any trade payload is sent.
        player.serverLevel().placeBlock(player, pos, new ItemStack(ModBlocks.MARKET_TERMINAL_ITEM.get()));
        player.serverLevel().useBlock(player, pos);

        // Copper names the ingot in the first item list, iron in the extra trailing list: these
        // are the two lock kinds the test checks, by use and by buy lock.
        SkillNode copper = new SkillNode("copper", "Copper", Optional.empty(), Items.COPPER_INGOT, 0, 0L,
                List.of("minecraft:copper_ingot"), List.of(), List.of(), List.of(), Texts.EMPTY, Texts.EMPTY);
        SkillNode iron = new SkillNode("iron", "Iron", Optional.empty(), Items.IRON_INGOT, 0, 0L,
                List.of(), List.of(), List.of(), List.of(), Texts.EMPTY, Texts.EMPTY, List.of("minecraft:iron_ingot"));
        SkillTree.set(List.of(new SkillBranch("metals", Items.IRON_INGOT, 0, 0, 0L, List.of(), List.of(),
                List.of(copper, iron), Texts.EMPTY, Texts.EMPTY, List.of())));

        // While both nodes are locked, the two buys must leave no ingots and the balance
        // unchanged.
        long balance = MoneyAPI.balance(player);
        buy(Items.COPPER_INGOT);
        buy(Items.IRON_INGOT);
        assertEquals(0, player.getInventory().countItem(Items.COPPER_INGOT));
        assertEquals(0, player.getInventory().countItem(Items.IRON_INGOT));
        assertEquals(balance, MoneyAPI.balance(player));

        player.getInventory().add(new ItemStack(Items.COPPER_INGOT, 3));
        // SELL_ALL of locked copper still succeeds, so the three ingots leave the inventory.
        PacketDistributor.sendToServer(new Payloads.TradePayload(Payloads.TradePayload.SELL, Items.COPPER_INGOT,
                Payloads.TradePayload.SELL_ALL, 0));
        assertEquals(0, player.getInventory().countItem(Items.COPPER_INGOT));

        // An empty result means the unlock went through; after it, both buys of four succeed.
        assertTrue(SkillManager.unlock(player, "copper").isEmpty());
        assertTrue(SkillManager.unlock(player, "iron").isEmpty());
        buy(Items.COPPER_INGOT);
        buy(Items.IRON_INGOT);
        assertEquals(4, player.getInventory().countItem(Items.COPPER_INGOT));
        assertEquals(4, player.getInventory().countItem(Items.IRON_INGOT));
    }

    private static void buy(Item item) {
        // Every buy asks for four of the item.
        PacketDistributor.sendToServer(new Payloads.TradePayload(Payloads.TradePayload.BUY, item, 4, 0));
    }
}
