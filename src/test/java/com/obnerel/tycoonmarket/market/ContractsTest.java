/*
 * Hosts a world and checks daily contracts. Opening a terminal sends today's contracts to
 * ClientMarket, and a DeliverPayload naming a day and an index takes the ordered goods and pays
 * the reward. Contracts.forDay draws one contract per tier from the data pool, and draws the same
 * one each time for a day. A contract is paid once, even after the account changes, and a new day
 * opens a new list. stop() clears MoneyAPI's owner resolver, which is static and which one test
 * points at a team account.
 */
package com.obnerel.tycoonmarket.market;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnerel.money.api.AccountId;
import com.obnerel.money.api.MoneyAPI;
import com.obnerel.tycoonmarket.client.ClientMarket;
import com.obnerel.tycoonmarket.network.Payloads;
import com.obnerel.tycoonmarket.registry.ModBlocks;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.host.Host;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Daily contracts: one per tier and day from the data, delivered at the terminal once per
 * account.
 */
class ContractsTest {
    @TempDir
    Path tmp;

    private Host host;

    @AfterEach
    void stop() {
        MoneyAPI.setOwnerResolver(null);
        if (host != null) {
            host.stop();
        }
    }

    private Host start() {
        host = Host.start(tmp.resolve("world"), "Dev", Set.of());
        return host;
    }

    /** Places a terminal next to the player and right-clicks it. */
    private static void openTerminal(ServerPlayer player) {
        // Two blocks along x from the player; placement must succeed for the right-click to open
        // it.
        var pos = player.blockPosition().offset(2, 0, 0);
        assertTrue(player.serverLevel().placeBlock(player, pos, new ItemStack(ModBlocks.MARKET_TERMINAL_ITEM.get())));
        player.serverLevel().useBlock(player, pos);
    }

    private static void give(ServerPlayer player, Item item, int count) {
        // Splits the count into stacks of at most 64, for example 150 becomes 64, 64 and 22.
        for (; count > 0; count -= 64) {
            player.getInventory().add(new ItemStack(item, Math.min(64, count)));
        }
    }

    private static void deliver(long day, int index) {
        // Sent from the client, as the terminal's deliver action would be.
        PacketDistributor.sendToServer(new Payloads.DeliverPayload(day, index));
    }

    /** The terminal shows today's contracts; delivering one pays its reward, takes only the ordered goods, and is paid once. */
    @Test
    void contractDeliveredAtTheTerminalPaysOnce() {
        start();
        ServerPlayer player = host.player();
        openTerminal(player);
        Payloads.ContractsPayload shown = ClientMarket.contracts();
        assertEquals(Market.today(host.server()), shown.day());
        // The default pool must give three contracts, one per tier.
        assertEquals(3, shown.contracts().size(), "one contract per tier of the default pool");
        Payloads.ContractInfo contract = shown.contracts().get(0);

        // Three extra items show that delivery takes only the ordered count: exactly three must
        // remain.
        give(player, contract.icon(), contract.count() + 3);
        long before = MoneyAPI.balance(player);
        deliver(shown.day(), 0);
        assertEquals(before + contract.reward(), MoneyAPI.balance(player));
        assertEquals(3, player.getInventory().countItem(contract.icon()));
        assertTrue(ClientMarket.contracts().contracts().get(0).done(), "the terminal does not show it done");

        give(player, contract.icon(), contract.count());
        // A second delivery of the same contract must pay nothing and take nothing, so the count
        // stays at count plus three.
        deliver(shown.day(), 0);
        assertEquals(before + contract.reward(), MoneyAPI.balance(player), "paid twice");
        assertEquals(contract.count() + 3, player.getInventory().countItem(contract.icon()));
    }

    /** The draw: tiers come from the data, one contract each, unpriced and zero-weight entries never drawn, counts in range, rewards above the market, stable per day. */
    @Test
    void oneContractPerTierFromTheData() throws IOException {
        // A data pack in the world folder; replace true makes these the only entries.
        Path pool = tmp.resolve("world/datapacks/test/data/tycoontest/tycoonmarket/contracts/pool.json");
        Files.createDirectories(pool.getParent());
        // Tier 1 has two priced entries, tier 2 only unpriced bedrock, tier 5 a zero-weight iron
        // and a gold entry, and tier 9 a tag with a diamond icon, so the draw must give tiers 1, 5
        // and 9 with gold for tier 5.
        Files.writeString(pool, """
                {"replace": true, "entries": [
                  {"item": "minecraft:coal", "tier": 1, "min": 8, "max": 24},
                  {"item": "minecraft:flint", "tier": 1, "min": 3, "max": 5},
                  {"item": "minecraft:bedrock", "tier": 2, "min": 1, "max": 2},
                  {"item": "minecraft:iron_ingot", "tier": 5, "min": 4, "max": 4, "weight": 0},
                  {"item": "minecraft:gold_ingot", "tier": 5, "min": 2, "max": 2, "weight": 1},
                  {"tag": "#tycoontest:gems", "icon": "minecraft:diamond", "tier": 9, "min": 2, "max": 2}
                ]}""");
        Path tag = tmp.resolve("world/datapacks/test/data/tycoontest/tags/item/gems.json");
        Files.createDirectories(tag.getParent());
        Files.writeString(tag, "{\"values\": [\"minecraft:diamond\", \"minecraft:emerald\"]}");
        start();
        MinecraftServer server = host.server();
        long today = Market.today(server);

        boolean coal = false;
        boolean flint = false;
        // Thirty days in a row, so both tier-1 entries get a chance to be drawn.
        for (long day = today; day < today + 30; day++) {
            List<Contracts.Contract> contracts = Contracts.forDay(server, day);
            assertEquals(3, contracts.size(), "day " + day);
            assertEquals(List.of(1, 5, 9), contracts.stream().map(c -> c.entry().tier()).toList());
            assertEquals(Items.GOLD_INGOT, contracts.get(1).entry().icon(), "a zero-weight entry was drawn");
            for (Contracts.Contract c : contracts) {
                assertTrue(c.count() >= c.entry().min() && c.count() <= c.entry().max(), "count " + c.count());
                assertTrue(c.reward() > Market.quote(server, c.entry().icon(), c.count(), false), "reward below market");
                // Rewards must be multiples of 100, which the test calls whole dollars.
                assertEquals(0, c.reward() % 100, "reward not in whole dollars");
            }
            Contracts.Contract first = contracts.get(0);
            if (first.entry().icon() == Items.COAL) {
                coal = true;
                // The test expects a coal count in 8..24 that is also a multiple of 4.
                assertEquals(0, first.count() % 4, "coal count not a multiple of 4: " + first.count());
            } else {
                flint = true;
            }
            // A second draw for the same day must give the same count.
            assertEquals(first.count(), Contracts.forDay(server, day).get(0).count(), "a day's contracts changed");
        }
        assertTrue(coal && flint, "thirty days of the same tier-1 contract");

        // Any item of a tag contract counts
        ServerPlayer player = host.player();
        openTerminal(player);
        // Two emeralds satisfy the gems contract at index 2 even though its icon is a diamond, and
        // both are taken.
        give(player, Items.EMERALD, 2);
        long before = MoneyAPI.balance(player);
        deliver(today, 2);
        assertEquals(before + Contracts.forDay(server, today).get(2).reward(), MoneyAPI.balance(player));
        assertEquals(0, player.getInventory().countItem(Items.EMERALD));
    }

    /** Paid once: not with goods short, not again after the account changed, not for yesterday's list; a new day opens it again. */
    @Test
    void deliveredOncePerAccountAndDay() {
        start();
        ServerPlayer player = host.player();
        MinecraftServer server = host.server();
        openTerminal(player);
        long day = Market.today(server);
        Contracts.Contract c = Contracts.forDay(server, day).get(1);
        Item item = c.entry().icon();

        // Delivered for the player's team
        AccountId team = AccountId.ofTeam(UUID.randomUUID());
        // Every player now resolves to a new team account, so payouts go there and not to the
        // player.
        MoneyAPI.setOwnerResolver(p -> team);
        // One item short: nothing is paid and the goods stay.
        give(player, item, c.count() - 1);
        deliver(day, 1);
        assertEquals(0, MoneyAPI.balance(server, team), "paid with goods short");
        assertEquals(c.count() - 1, player.getInventory().countItem(item));
        give(player, item, 1);
        deliver(day, 1);
        assertEquals(c.reward(), MoneyAPI.balance(server, team));

        // Back on the player's own account: still done
        MoneyAPI.setOwnerResolver(null);
        // Back on the player's own account, the same contract must not pay again.
        give(player, item, c.count());
        deliver(day, 1);
        assertEquals(0, MoneyAPI.balance(player), "another account delivered the same contract again");

        Contracts.Contract open = Contracts.forDay(server, day).get(2);
        give(player, open.entry().icon(), open.count());
        // Yesterday's day number is refused even with the goods for today's index 2 in hand.
        deliver(day - 1, 2);
        assertEquals(0, MoneyAPI.balance(player), "yesterday's contract was paid");

        // Next day: a new list, open again
        host.tick(24_000);
        long next = Market.today(server);
        assertNotEquals(day, next);
        Contracts.Contract tomorrow = Contracts.forDay(server, next).get(1);
        give(player, tomorrow.entry().icon(), tomorrow.count());
        deliver(next, 1);
        assertEquals(tomorrow.reward(), MoneyAPI.balance(player));
    }
}
