/*
 * Game tests for the daily contract system, checked against the market and the money API.
 * Contracts.forDay is checked for three contracts per day, the tier of each slot, count ranges,
 * rewards above the market sell quote, and the same result on repeated calls. The delivery tests
 * put a mock client at a terminal, fill its inventory with give, call TerminalTrade.deliver and
 * compare balance and leftover items before and after. Shared state (the MoneyAPI owner resolver,
 * Config.MULTIPLIER, the joined client) is changed inside try blocks and restored in finally, so a
 * failing check does not leak into later tests.
 */
package com.obnerel.tycoonmarket.gametest;

import com.obnerel.money.api.AccountId;
import com.obnerel.money.api.MoneyAPI;
import com.obnerel.tycoonmarket.Config;
import com.obnerel.tycoonmarket.market.ContractTable;
import com.obnerel.tycoonmarket.market.Contracts;
import com.obnerel.tycoonmarket.market.Market;
import com.obnerel.tycoonmarket.network.Payloads;
import com.obnerel.tycoonmarket.terminal.TerminalTrade;

import java.util.List;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * With prefixing off, the TEMPLATE name is used as written instead of being prefixed with the
 * class name.
 */
@GameTestHolder("tycoonmarket")
@PrefixGameTestTemplate(false)
public final class ContractGameTests {

    /**
     * The structure every test here loads; none of the tests places blocks, so the structure only
     * supplies a level and position.
     */
    private static final String TEMPLATE = "empty";

    private ContractGameTests() {}

    @GameTest(template = TEMPLATE)
    public static void oneContractPerTier(GameTestHelper helper) {
        MinecraftServer server = helper.getLevel().getServer();
        // Checked first so an unloaded table is reported as such instead of as a wrong contract
        // count below.
        MockClient.check(!ContractTable.INSTANCE.all().isEmpty(), "contract pool not loaded");
        long day = Market.today(server);
        List<Contracts.Contract> contracts = Contracts.forDay(server, day);
        MockClient.check(contracts.size() == 3, "contracts today: " + contracts.size());
        for (int i = 0; i < contracts.size(); i++) {
            Contracts.Contract ct = contracts.get(i);
            // Index is the slot, tier is the slot plus one.
            MockClient.check(ct.index() == i && ct.entry().tier() == i + 1,
                    "contract " + i + " has tier " + ct.entry().tier());
            MockClient.check(ct.count() >= ct.entry().min() && ct.count() <= ct.entry().max(),
                    "count out of range: " + ct.count());
            // Always worth more than selling on the market.
            long market = Market.quote(server, ct.entry().icon(), ct.count(), false);
            // The quote is for selling (false) the same item and count, so a contract for 16 items
            // must pay more than selling those 16 on the market.
            MockClient.check(ct.reward() > market, "contract " + ct.entry().icon() + " pays " + ct.reward()
                    + ", market " + market);
        }
        // Same day, same contracts.
        List<Contracts.Contract> again = Contracts.forDay(server, day);
        for (int i = 0; i < contracts.size(); i++) {
            // Entries are compared with ==, so the same table entry object must come back, not
            // just an equal one.
            MockClient.check(contracts.get(i).entry() == again.get(i).entry()
                    && contracts.get(i).count() == again.get(i).count(), "contracts of a day changed");
        }
        // Within the next ten days the first contract changes at least once.
        boolean differs = false;
        // Stops at the first later day whose slot 0 entry differs, trying at most days +1 to +10.
        for (int d = 1; d <= 10 && !differs; d++) {
            differs = Contracts.forDay(server, day + d).get(0).entry() != contracts.get(0).entry();
        }
        MockClient.check(differs, "ten days of the same first contract");
        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void deliverPaysOnce(GameTestHelper helper) {
        MinecraftServer server = helper.getLevel().getServer();
        MockClient client = TerminalGameTests.atTerminal(helper);
        try {
            ServerPlayer player = client.player();
            long day = Market.today(server);
            Contracts.Contract ct = Contracts.forDay(server, day).get(0);

            // No goods - nothing to turn in.
            var none = TerminalTrade.deliver(player, new Payloads.DeliverPayload(day, 0));
            // A null answer fails this check too, so deliver must answer even when the player has
            // nothing to turn in.
            MockClient.check(none != null && !none.ok(), "delivered without goods");

            // Three extra items are given so the count check below can tell that only ct.count()
            // items were taken, leaving exactly 3.
            give(player, ct.entry().icon(), ct.count() + 3);
            long before = MoneyAPI.balance(player);
            var ok = TerminalTrade.deliver(player, new Payloads.DeliverPayload(day, 0));
            MockClient.check(ok != null && ok.ok(), "delivery failed: "
                    + (ok == null ? "no answer" : ok.message().getString()));
            // The payout must match the reward exactly, with no rounding or fee.
            MockClient.check(MoneyAPI.balance(player) - before == ct.reward(), "paid "
                    + (MoneyAPI.balance(player) - before) + ", reward " + ct.reward());
            // Only the contract amount is taken - the rest stays.
            MockClient.check(TerminalGameTests.count(player, ct.entry().icon()) == 3, "left "
                    + TerminalGameTests.count(player, ct.entry().icon()) + " of 3");

            // Again the same day, the same goods - no second payout.
            give(player, ct.entry().icon(), ct.count());
            // Enough goods are given again, so a refusal here can only come from the contract
            // already being paid today.
            var twice = TerminalTrade.deliver(player, new Payloads.DeliverPayload(day, 0));
            MockClient.check(twice != null && !twice.ok(), "the same contract was paid twice");

            // Yesterday's contracts are no longer accepted.
            var old = TerminalTrade.deliver(player, new Payloads.DeliverPayload(day - 1, 1));
            // Slot 1 of the previous day is asked for, so the refusal depends on the day, not on
            // slot 0 being done.
            MockClient.check(old != null && !old.ok(), "yesterday's contract was accepted");
        }
        finally
        {
            client.leave();
        }
        helper.succeed();
    }

    // A contract delivered once is not paid again when the player's
    // account changes, e.g. to a party account.
    @GameTest(template = TEMPLATE)
    public static void newPartyNoSecondGo(GameTestHelper helper) {
        MinecraftServer server = helper.getLevel().getServer();
        MockClient client = TerminalGameTests.atTerminal(helper);
        try {
            ServerPlayer player = client.player();
            long day = Market.today(server);
            // Slot 1 is used, which the other delivery test turns in only for the previous day.
            Contracts.Contract ct = Contracts.forDay(server, day).get(1);

            give(player, ct.entry().icon(), ct.count());
            var ok = TerminalTrade.deliver(player, new Payloads.DeliverPayload(day, 1));
            MockClient.check(ok != null && ok.ok(), "delivery failed: "
                    + (ok == null ? "no answer" : ok.message().getString()));

            // Fake team: the resolver maps this player to a new team account.
            UUID party = UUID.randomUUID();
            UUID me = player.getUUID();
            // Only this player's UUID maps to the team account; every other player keeps a
            // per-player account.
            MoneyAPI.setOwnerResolver(p -> p.getUUID().equals(me) ? AccountId.ofTeam(party)
                    : AccountId.ofPlayer(p));
            try {
                // Makes sure the balance and delivery checks below really run under the team
                // account, not the player's own.
                MockClient.check(!MoneyAPI.accountOf(player).equals(AccountId.ofPlayer(player)),
                        "resolver not in place");
                give(player, ct.entry().icon(), ct.count());
                long before = MoneyAPI.balance(player);
                var again = TerminalTrade.deliver(player, new Payloads.DeliverPayload(day, 1));
                MockClient.check(again != null && !again.ok(), "a new account delivered the same contract again");
                // Balance is compared too, so a payout reported as a failure would still be
                // caught.
                MockClient.check(MoneyAPI.balance(player) == before, "paid again");
            }
            finally
            {
                // Runs in finally so the custom resolver is replaced even when a check throws.
                MoneyAPI.setOwnerResolver(null);
            }
        }
        finally
        {
            client.leave();
        }
        helper.succeed();
    }

    // Prices and rewards scale with the multiplier.
    @GameTest(template = TEMPLATE)
    public static void multiplierScalesPrices(GameTestHelper helper) {
        MinecraftServer server = helper.getLevel().getServer();
        // Saved so the finally block can put the configured value back whatever the checks do.
        double original = Config.MULTIPLIER.get();
        try {
            Config.MULTIPLIER.set(1.0);
            Market.Snapshot base = Market.snapshot(server, Items.GOLD_INGOT);
            long sellOne = Market.quote(server, Items.GOLD_INGOT, 10, false);
            // Slot 2 holds the tier 3 contract, per the tier check in oneContractPerTier.
            long rewardOne = Contracts.forDay(server, Market.today(server)).get(2).reward();

            Config.MULTIPLIER.set(3.0);
            Market.Snapshot triple = Market.snapshot(server, Items.GOLD_INGOT);
            long sellThree = Market.quote(server, Items.GOLD_INGOT, 10, false);
            long rewardThree = Contracts.forDay(server, Market.today(server)).get(2).reward();

            // Rounding noise is allowed, an order of magnitude is not.
            MockClient.check(Math.abs(triple.mid() - 3 * base.mid()) <= 3,
                    "mid " + base.mid() + " -> " + triple.mid());
            MockClient.check(Math.abs(triple.entry().base() - 3 * base.entry().base()) <= 1,
                    "base " + base.entry().base() + " -> " + triple.entry().base());
            // Ten items may round on each unit, so the allowed gap is wider: with sellOne 1000,
            // sellThree must lie between 2970 and 3030.
            MockClient.check(Math.abs(sellThree - 3 * sellOne) <= 30,
                    "sell 10 " + sellOne + " -> " + sellThree);
            // Market impact does not depend on the multiplier.
            MockClient.check(triple.impact() == base.impact(), "impact changed with the multiplier");
            // The widest margin of all, 300 either way: with rewardOne 500, rewardThree must lie
            // between 1200 and 1800.
            MockClient.check(rewardThree >= 3 * rewardOne - 300 && rewardThree <= 3 * rewardOne + 300,
                    "reward " + rewardOne + " -> " + rewardThree);
        }
        finally
        {
            // Restores the saved multiplier even when a check throws, since later tests read the
            // same config.
            Config.MULTIPLIER.set(original);
        }
        helper.succeed();
    }

    /**
     * Adds the items in pieces no larger than the item's max stack size, so amounts above one
     * stack are accepted: 70 gold ingots go in as 64, then 6.
     */
    private static void give(ServerPlayer player, Item item, int amount) {
        int stack = new ItemStack(item).getMaxStackSize();
        while (amount > 0) {
            int part = Math.min(stack, amount);
            player.getInventory().add(new ItemStack(item, part));
            amount -= part;
        }
    }
}
