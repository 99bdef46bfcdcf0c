/*
 * Drives the terminal's trade handler with a mock client to check that Tycoon Skills locks refuse
 * buying but leave selling open, and that every completed order adds to a per-account turnover.
 * Each terminal test gets a player from TerminalGameTests.atTerminal, funds the account through
 * MoneyAPI, and calls client.leave in a finally block so a failing check still removes the player.
 * The lock tests install a test skill tree from SkillsFixture and restore the returned tree
 * afterwards, so later tests see the tree that was there before. The last test writes the turnover
 * through the world's data storage and then reads the file back from disk.
 */
package com.obnerel.tycoonmarket.gametest;

import com.obnerel.money.api.MoneyAPI;
import com.obnerel.tycoonmarket.TycoonMarket;
import com.obnerel.tycoonmarket.api.MarketAPI;
import com.obnerel.tycoonmarket.compat.SkillLocks;
import com.obnerel.tycoonmarket.market.Market;
import com.obnerel.tycoonmarket.market.TurnoverData;
import com.obnerel.tycoonmarket.network.Payloads;
import com.obnerel.tycoonmarket.terminal.TerminalTrade;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Tycoon Skills locks at the terminal, and the account turnover that every
 * completed order adds to, which must survive a save and be readable through
 * the API.
 */
@GameTestHolder("tycoonmarket")
@PrefixGameTestTemplate(false)
public final class LockTurnoverGameTests {
  private static final String TEMPLATE = "empty";

  private LockTurnoverGameTests() {}

  /**
   * Sends a trade payload whose first field is 0, the buy order in these tests; callers read ok,
   * cents and count from the result.
   */
  private static TerminalTrade.Result buy(ServerPlayer player, Item item, int count) {
    return TerminalTrade.handle(player, new Payloads.TradePayload(0, item, count));
  }

  /**
   * Sends order 1 with a count of 2; the turnover test expects sold.count() to be 16 after buying
   * 16, so with this order the count field is not the number of items sold.
   */
  private static TerminalTrade.Result sellAll(ServerPlayer player, Item item) {
    return TerminalTrade.handle(player, new Payloads.TradePayload(1, item, 2));
  }

  /**
   * The whole skills path: a locked purchase is refused while selling stays open, an entry is
   * named, and learning it opens buying. With Tycoon Skills loaded the test registers its own
   * tree; otherwise it checks that nothing locks.
   */
  @GameTest(template = TEMPLATE)
  public static void skillLockBlocksBuying(GameTestHelper helper) {
    MinecraftServer server = helper.getLevel().getServer();
    Item item = Items.COPPER_INGOT;
    // Guards the premise: without a price and a place on the terminal, later refused purchases
    // would say nothing about locks.
    MockClient.check(Market.table(server).get(item) != null && TerminalTrade.onTerminal(item), "copper not on the terminal");
    MockClient client = TerminalGameTests.atTerminal(helper);

    // Holds the previous tree returned by the fixture, or null when Tycoon Skills is absent, so
    // the finally block knows whether to restore.
    Object tree = SkillLocks.active() ? SkillsFixture.lock(item) : null;
    try {
      ServerPlayer player = client.player();
      player.setGameMode(GameType.SURVIVAL);
      MoneyAPI.deposit(server, MoneyAPI.accountOf(player), MoneyAPI.dollars(1000));
      // Read after the deposit, so any later difference is exactly what the trades charged.
      long balance = MoneyAPI.balance(player);

      if (!SkillLocks.active()) {
        TycoonMarket.LOGGER.info("[tycoonmarket test] Tycoon Skills not loaded - everything must be for sale");
        MockClient.check(!SkillLocks.locked(player, item), "locked without Tycoon Skills");
        TerminalTrade.Result r = buy(player, item, 4);
        MockClient.check(r != null && r.ok() && TerminalGameTests.count(player, item) == 4, "not bought without Tycoon Skills");
        MockClient.check(balance - MoneyAPI.balance(player) == r.cents(), "charged wrong without Tycoon Skills");
      } else {
        TycoonMarket.LOGGER.info("[tycoonmarket test] Tycoon Skills loaded - testing the lock");
        MockClient.check(SkillLocks.locked(player, item), "copper not locked by the test tree");
        MockClient.check(SkillLocks.unlockedBy(item).isPresent(), "no entry named for the lock");

        // Refused outright: nothing arrives, nothing is charged, no turnover is counted.
        TerminalTrade.Result refused = buy(player, item, 4);
        // A lock must show up as a non-null result that is not ok, rather than a null result.
        MockClient.check(refused != null && !refused.ok(), "a locked item was sold");
        MockClient.check(TerminalGameTests.count(player, item) == 0, "the locked item arrived anyway");
        MockClient.check(MoneyAPI.balance(player) == balance, "money went for a refused purchase");
        MockClient.check(MarketAPI.turnover(player) == 0, "a refused purchase counted as turnover");

        // The locked item cannot be bought, so the 3 stacks are put straight into the inventory to
        // test that selling stays open.
        player.getInventory().add(new ItemStack(item, 3));
        TerminalTrade.Result sold = sellAll(player, item);
        MockClient.check(sold != null && sold.ok() && TerminalGameTests.count(player, item) == 0, "selling a locked item was refused");
        // New baseline: the sale just paid out, so the charge after learning is measured from
        // here, not from the first balance.
        long afterSale = MoneyAPI.balance(player);

        MockClient.check(SkillsFixture.learn(player), "learning the test entry failed");
        MockClient.check(!SkillLocks.locked(player, item), "still locked after learning");
        TerminalTrade.Result bought = buy(player, item, 4);
        MockClient.check(bought != null && bought.ok() && TerminalGameTests.count(player, item) == 4, "not bought after learning");
        MockClient.check(afterSale - MoneyAPI.balance(player) == bought.cents(), "charged wrong after learning");
      }
    } finally {
      // Restores only when a test tree was installed; with Tycoon Skills absent nothing was
      // swapped.
      if (tree != null) {
        SkillsFixture.restore(tree);
      }
      client.leave();
    }
    helper.succeed();
  }

  /** A buys line locks the purchase and leaves the sale open. */
  @GameTest(template = TEMPLATE)
  public static void skillBuysLockBlocksOnlyBuying(GameTestHelper helper) {
    // The test still succeeds so the suite passes on installs without Tycoon Skills.
    if (!SkillLocks.active()) {
      helper.succeed(); // the rule it tests lives in the bridge, which is only there with Tycoon Skills
      return;
    }
    MinecraftServer server = helper.getLevel().getServer();
    Item item = Items.COPPER_INGOT;
    MockClient.check(Market.table(server).get(item) != null && TerminalTrade.onTerminal(item), "copper not on the terminal");
    MockClient client = TerminalGameTests.atTerminal(helper);
    // Unlike lock, this installs a lock on buying only; Tycoon Skills is active here, so the tree
    // is restored without a null check.
    Object tree = SkillsFixture.lockBuying(item);
    try {
      ServerPlayer player = client.player();
      player.setGameMode(GameType.SURVIVAL);
      MoneyAPI.deposit(server, MoneyAPI.accountOf(player), MoneyAPI.dollars(1000));
      long balance = MoneyAPI.balance(player);

      MockClient.check(SkillLocks.locked(player, item), "buys line did not lock buying");
      MockClient.check(SkillLocks.unlockedBy(item).isPresent(), "no entry named for the buy lock");
      TerminalTrade.Result refused = buy(player, item, 4);
      MockClient.check(refused != null && !refused.ok(), "a buy-locked item was sold");
      MockClient.check(TerminalGameTests.count(player, item) == 0 && MoneyAPI.balance(player) == balance, "refused purchase moved goods or money");
      MockClient.check(MarketAPI.turnover(player) == 0, "a refused purchase counted as turnover");
      // Iron is named by no buys line, so its purchase must go through; this shows the lock is per
      // item and not a blanket refusal.
      TerminalTrade.Result other = buy(player, Items.IRON_INGOT, 2);
      MockClient.check(other != null && other.ok(), "an item no buys line names was refused");

      player.getInventory().add(new ItemStack(item, 3));
      TerminalTrade.Result sold = sellAll(player, item);
      MockClient.check(sold != null && sold.ok() && TerminalGameTests.count(player, item) == 0, "selling a buy-locked item was refused");

      MockClient.check(SkillsFixture.learn(player), "learning the test entry failed");
      MockClient.check(!SkillLocks.locked(player, item), "still buy-locked after learning");
      TerminalTrade.Result bought = buy(player, item, 4);
      MockClient.check(bought != null && bought.ok() && TerminalGameTests.count(player, item) == 4, "not bought after learning");
    } finally {
      SkillsFixture.restore(tree);
      client.leave();
    }
    helper.succeed();
  }

  /** Buying and selling both add to the buyer's account, a refused order does not. */
  @GameTest(template = TEMPLATE)
  public static void turnoverCountsBuysAndSells(GameTestHelper helper) {
    MinecraftServer server = helper.getLevel().getServer();
    Item item = Items.SLIME_BALL;
    MockClient.check(Market.table(server).get(item) != null && TerminalTrade.onTerminal(item), "slime not on the terminal");
    MockClient client = TerminalGameTests.atTerminal(helper);
    try {
      ServerPlayer player = client.player();
      player.setGameMode(GameType.SURVIVAL);
      // Each atTerminal call gives a fresh player whose account must start at zero turnover.
      MockClient.check(MarketAPI.turnover(player) == 0, "a new account has turnover " + MarketAPI.turnover(player));

      // Selling what you do not have is refused and counts nothing.
      TerminalTrade.Result nothing = sellAll(player, item);
      MockClient.check(nothing != null && !nothing.ok(), "sold without goods");
      MockClient.check(MarketAPI.turnover(player) == 0, "a refused sale counted");

      // Buying counts what it cost.
      MoneyAPI.deposit(server, MoneyAPI.accountOf(player), MoneyAPI.dollars(1000));
      TerminalTrade.Result bought = buy(player, item, 16);
      MockClient.check(bought != null && bought.ok(), "purchase failed");
      MockClient.check(MarketAPI.turnover(player) == bought.cents(), "turnover " + MarketAPI.turnover(player) + " after buying for " + bought.cents());

      // Selling adds its proceeds on top.
      TerminalTrade.Result sold = sellAll(player, item);
      MockClient.check(sold != null && sold.ok() && sold.count() == 16, "sale failed");
      // Turnover is the sum of both amounts, not the net: a buy and a sell of equal value still
      // add twice.
      long both = bought.cents() + sold.cents();
      MockClient.check(MarketAPI.turnover(player) == both, "turnover " + MarketAPI.turnover(player) + ", expected " + both);

      // The API gives the same turnover by account; no player gives -1.
      MockClient.check(MarketAPI.turnover(server, MoneyAPI.accountOf(player)) == both, "turnover by account differs");
      // The cast picks the Player overload; for a null player the API answers -1 rather than 0.
      MockClient.check(MarketAPI.turnover((Player) null) == -1, "no player gave a turnover");
    } finally {
      client.leave();
    }
    helper.succeed();
  }

  /** The account turnover sums exactly, stops at the maximum and is read back after the save. */
  @GameTest(template = TEMPLATE, timeoutTicks = 200)
  public static void turnoverSurvivesRestart(GameTestHelper helper) {
    MinecraftServer server = helper.getLevel().getServer();
    TurnoverData data = TurnoverData.get(server);
    // A random account id keeps totals from earlier runs in the same world out of this test's
    // sums.
    String account = "test:restart-" + UUID.randomUUID();

    // Sums exactly - and a negative order never reduces what was earned.
    data.add(account, 123_456_789_012L);
    data.add(account, 1);
    // Worked example: 123456789012 plus 1 gives 123456789013, and adding -5 must leave that value
    // unchanged.
    data.add(account, -5);
    MockClient.check(data.of(account) == 123_456_789_013L, "sum " + data.of(account));

    // It ends where it ends instead of running over.
    String full = "test:full-" + UUID.randomUUID();
    // Adding 10 to Long.MAX_VALUE - 1 would wrap to a negative number in plain long arithmetic;
    // the total must stop at Long.MAX_VALUE instead.
    data.add(full, Long.MAX_VALUE - 1);
    data.add(full, 10);
    MockClient.check(data.of(full) == Long.MAX_VALUE, "turnover ran over: " + data.of(full));

    // Saved data that is not marked dirty is skipped by the save below, so the file check would
    // never pass.
    MockClient.check(data.isDirty(), "not marked for saving");
    server.overworld().getDataStorage().save();
    // The saved data file lives in the world's data folder under this file name.
    Path file = server.getWorldPath(LevelResource.ROOT)
        .resolve("data").resolve("tycoonmarket_turnover.dat");
    // Only check once the file has been written.
    helper.succeedWhen(() -> {
      MockClient.check(Files.exists(file), "not written: " + file);
      CompoundTag onDisk;
      try {
        onDisk = NbtIo.readCompressed(file,
            NbtAccounter.unlimitedHeap());
      } catch (IOException e) {
        // Wrapping the IOException as an assertion failure lets succeedWhen treat a half-written
        // file as a retry instead of an error.
        throw new GameTestAssertException("unreadable: " + e);
      }
      // The saved file keeps the turnover payload under the "data" key; loading it into a new
      // instance checks the disk copy, not the live one.
      TurnoverData loaded = TurnoverData.load(onDisk.getCompound("data"), server.registryAccess());
      MockClient.check(loaded.of(account) == 123_456_789_013L, "read back " + loaded.of(account));
      MockClient.check(loaded.of(full) == Long.MAX_VALUE, "full account read back " + loaded.of(full));
      // An account that was never added to must read back as zero.
      MockClient.check(loaded.of("test:nobody") == 0, "an unknown account has turnover");
    });
  }
}
