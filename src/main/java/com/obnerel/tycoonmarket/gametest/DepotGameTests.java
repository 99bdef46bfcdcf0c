package com.obnerel.tycoonmarket.gametest;

import com.obnerel.money.api.AccountId;
import com.obnerel.money.api.MoneyAPI;
import com.obnerel.tycoonmarket.Config;
import com.obnerel.tycoonmarket.api.MarketAPI;
import com.obnerel.tycoonmarket.depot.MarketDepotBlock;
import com.obnerel.tycoonmarket.depot.MarketDepotBlockEntity;
import com.obnerel.tycoonmarket.market.Market;
import com.obnerel.tycoonmarket.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * Game tests for the market depot: the entity is used, sold and saved as a real part of a world.
 */
@GameTestHolder("tycoonmarket")
@PrefixGameTestTemplate(false)
public final class DepotGameTests {

    /** The template every test runs in. */
    private static final String TEMPLATE = "empty";

    private DepotGameTests() {}

    /** Stands a depot on relative (1,1,1), owned by the client's player. */
    private static MarketDepotBlockEntity depot(final GameTestHelper helper, final MockClient client) {
        // This position must match the one handler() queries.
        BlockPos rel = new BlockPos(1, 1, 1);
        helper.setBlock(rel, ModBlocks.MARKET_DEPOT.get());
        BlockEntity be = helper.getBlockEntity(rel);
        // Checked first so a wrong block entity fails with a message instead of a
        // ClassCastException on the cast below.
        MockClient.check(be instanceof MarketDepotBlockEntity, "no depot block entity");

        MarketDepotBlockEntity depot = (MarketDepotBlockEntity) be;
        depot.setOwner(client.player());
        return depot;
    }

    /** The handler a pipe found against the given side would see. */
    private static IItemHandler handler(final GameTestHelper helper, final Direction side) {
        IItemHandler h = helper.getLevel().getCapability(
            Capabilities.ItemHandler.BLOCK, helper.absolutePos(new BlockPos(1, 1, 1)), side);
        MockClient.check(h != null, "no item handler on " + side);
        return h;
    }

    /**
     * Pushes a stack into the depot slot by slot, the way a hopper or a pipe would.
     * Returns what does not fit.
     */
    private static ItemStack pump(final IItemHandler handler, final ItemStack stack) {
        ItemStack rest = stack;
        // Stops after the last slot or as soon as everything is in; insertItem with simulate false
        // really inserts.
        for (int slot = 0; slot < handler.getSlots() && !rest.isEmpty(); slot++) {
            rest = handler.insertItem(slot, rest, false);
        }
        return rest;
    }

    /** Goods inserted through the handler are sold for the owner at the terminal's price. */
    @GameTest(template = TEMPLATE)
    public static void insertedGoodsAreSold(final GameTestHelper helper) {
        MinecraftServer server = helper.getLevel().getServer();
        MockClient client = MockClient.join(helper);
        try {
            ServerPlayer player = client.player();
            MarketDepotBlockEntity depot = depot(helper, client);

            Item item = Items.COAL;
            String id = "minecraft:coal";
            // Resetting the price first keeps the quote independent of earlier coal sales.
            Market.data(server).reset(id);

            // The depot offers its goods to every side of itself.
            for (Direction side : Direction.values()) {
                MockClient.check(handler(helper, side) != null, "no handler");
            }

            MockClient.check(pump(handler(helper, Direction.NORTH), new ItemStack(item, 40)).isEmpty(), "40 coal did not fit");
            MockClient.check(depot.itemCount() == 40, "buffer holds " + depot.itemCount());

            // The terminal pays this much for exactly these forty items, before they are moved.
            double factor = Market.snapshot(server, item).factor();
            long quote = Market.quote(server, item, 40, false);
            MockClient.check(quote > 0L, "coal is worth nothing");

            long before = MoneyAPI.balance(player);
            long turnover = MarketAPI.turnover(player);

            long paid = depot.sell(server);

            // exactly the terminal's price, not more and not less
            MockClient.check(paid == quote, "paid " + paid + ", the terminal would pay " + quote);
            MockClient.check(MoneyAPI.balance(player) - before == quote, "balance rose by " + (MoneyAPI.balance(player) - before));

            // the purchase takes its toll on the price, exactly like a menu sale
            MockClient.check(Market.snapshot(server, item).factor() < factor, "price did not fall");
            MockClient.check(MarketAPI.turnover(player) - turnover == quote, "turnover rose by " + (MarketAPI.turnover(player) - turnover));

            MockClient.check(depot.isEmpty(), "buffer not empty after the sale");
            // Both the lifetime and today's earnings equal this single sale.
            MockClient.check(depot.earnedTotal() == quote && depot.earnedToday(Market.today(server)) == quote, "statistics wrong");

            // The reset brings the price back to the state the first quote was taken in, so the
            // same 40 coal must quote the same again.
            Market.data(server).reset(id);
            MockClient.check(Market.quote(server, item, 40, false) == quote, "price after reset differs");
        } finally {
            client.leave();
        }
        // Reached only if no check threw.
        helper.succeed();
    }

    /** The depot sells on its own once its interval has run. */
    @GameTest(template = TEMPLATE, timeoutTicks = 100)
    public static void sellsOnItsOwn(final GameTestHelper helper) {
        MinecraftServer server = helper.getLevel().getServer();
        MockClient client = MockClient.join(helper);
        try {
            ServerPlayer player = client.player();
            MarketDepotBlockEntity depot = depot(helper, client);

            Market.data(server).reset("minecraft:clay_ball");
            MockClient.check(pump(handler(helper, Direction.UP), new ItemStack(Items.CLAY_BALL, 30)).isEmpty(), "clay did not fit");

            long before = MoneyAPI.balance(player);
            // Quoted now, while the buffer is still full and before the depot sells.
            long quote = Market.quote(server, Items.CLAY_BALL, 30, false);

            // one interval and a few ticks later
            helper.runAfterDelay(Config.DEPOT_INTERVAL_TICKS.get() + 5, () -> {
                try {
                    MockClient.check(depot.isEmpty(), "the depot did not sell by itself");
                    MockClient.check(MoneyAPI.balance(player) - before == quote, "paid " + (MoneyAPI.balance(player) - before) + " instead of " + quote);
                } finally {
                    client.leave();
                }
                helper.succeed();
            });
        } catch (RuntimeException e) {
            client.leave();
            throw e;
        }
    }

    /** The owner may have logged off: the sale is still paid into their account. */
    @GameTest(template = TEMPLATE)
    public static void paysOfflineOwner(final GameTestHelper helper) {
        MinecraftServer server = helper.getLevel().getServer();
        MockClient client = MockClient.join(helper);
        try {
            MarketDepotBlockEntity depot = depot(helper, client);
            // Taken while the owner is still online; this account is what the sale has to pay into
            // later.
            AccountId account = MoneyAPI.accountOf(client.player());

            Market.data(server).reset("minecraft:flint");
            MockClient.check(pump(handler(helper, Direction.EAST), new ItemStack(Items.FLINT, 20)).isEmpty(), "flint did not fit");

            // Read by account, since there is no online player to read it from once the owner has
            // left.
            long before = MoneyAPI.balance(server, account);
            long quote = Market.quote(server, Items.FLINT, 20, false);

            // The owner leaves before the sale, so the payment cannot reach them as an online
            // player.
            client.leave();
            MockClient.check(server.getPlayerList().getPlayer(client.id) == null, "owner still online");

            long paid = depot.sell(server);

            MockClient.check(paid == quote && MoneyAPI.balance(server, account) - before == quote,
                "offline owner got " + (MoneyAPI.balance(server, account) - before) + " of " + quote);
        } finally {
            client.leave();
        }
        helper.succeed();
    }

    /**
     * The pipes may not put in more than the terminal would take: renamed stacks, items the
     * terminal does not trade and items without a price stay in the pipe, and
     * {@code isItemValid} agrees.
     */
    @GameTest(template = TEMPLATE)
    public static void refusesWhatTheTerminalWouldNot(final GameTestHelper helper) {
        MockClient client = MockClient.join(helper);
        try {
            MarketDepotBlockEntity depot = depot(helper, client);
            IItemHandler h = handler(helper, Direction.DOWN);

            ItemStack named = new ItemStack(Items.COAL, 10);
            named.set(DataComponents.CUSTOM_NAME, Component.literal("Special"));
            // A remainder of 10 means not one renamed coal went in.
            MockClient.check(pump(h, named).getCount() == 10, "a renamed stack was taken");

            ItemStack modded = new ItemStack(ModBlocks.MARKET_TERMINAL_ITEM.get(), 1);
            // The refusal has to show both in isItemValid and in the actual insert.
            MockClient.check(!h.isItemValid(0, modded) && pump(h, modded).getCount() == 1, "an item the terminal does not trade was taken");

            ItemStack unpriced = new ItemStack(Items.BEDROCK, 1);
            // If the price table does list bedrock, this check passes without inserting anything;
            // only an unpriced bedrock has to be refused.
            MockClient.check(Market.table(helper.getLevel().getServer()).get(Items.BEDROCK) != null
                || pump(h, unpriced).getCount() == 1, "an unpriced item was taken");

            MockClient.check(depot.isEmpty(), "buffer not empty: " + depot.itemCount());
        } finally {
            client.leave();
        }
        helper.succeed();
    }

    /** Neither hoppers nor pipes get anything out: the depot is a sink, not a container. */
    @GameTest(template = TEMPLATE)
    public static void nothingComesOut(final GameTestHelper helper) {
        MockClient client = MockClient.join(helper);
        try {
            MarketDepotBlockEntity depot = depot(helper, client);
            MockClient.check(pump(handler(helper, Direction.WEST), new ItemStack(Items.STICK, 64)).isEmpty(), "sticks did not fit");

            for (Direction side : Direction.values()) {
                IItemHandler h = handler(helper, side);
                for (int slot = 0; slot < h.getSlots(); slot++) {
                    // neither a simulation nor the real thing may pass
                    MockClient.check(h.extractItem(slot, 64, true).isEmpty() && h.extractItem(slot, 64, false).isEmpty(),
                        "something came out of slot " + slot + " on " + side);
                }
            }
            // The extraction attempts must leave all 64 sticks in place.
            MockClient.check(depot.itemCount() == 64, "buffer changed: " + depot.itemCount());

            // eight more stacks fill the buffer up
            for (int i = 0; i < 8; i++) {
                MockClient.check(pump(handler(helper, Direction.UP), new ItemStack(Items.STICK, 64)).isEmpty(),
                    "slot " + i + " refused");
            }
            // and not one stack more
            MockClient.check(pump(handler(helper, Direction.UP), new ItemStack(Items.STICK, 64)).getCount() == 64,
                "a full depot took more");
        } finally {
            client.leave();
        }
        helper.succeed();
    }

    /** Owner, buffer and statistics survive a round trip through NBT. */
    @GameTest(template = TEMPLATE)
    public static void nbtSurvivesSaveAndLoad(final GameTestHelper helper) {
        MinecraftServer server = helper.getLevel().getServer();
        MockClient client = MockClient.join(helper);
        try {
            MarketDepotBlockEntity depot = depot(helper, client);

            Market.data(server).reset("minecraft:bone");
            MockClient.check(pump(handler(helper, Direction.UP), new ItemStack(Items.BONE, 16)).isEmpty(), "bones did not fit");
            MockClient.check(pump(handler(helper, Direction.UP), new ItemStack(Items.STRING, 7)).isEmpty(), "string did not fit");
            depot.sell(server);
            // The sale emptied the buffer, so the saved buffer holds exactly these 5 bones.
            MockClient.check(pump(handler(helper, Direction.UP), new ItemStack(Items.BONE, 5)).isEmpty(), "bones did not fit again");

            // The full metadata carries the block entity type, which loadStatic needs to build the
            // right class.
            CompoundTag tag = depot.saveWithFullMetadata(server.registryAccess());
            MockClient.check(tag.getInt("Version") == 1
                && tag.contains("Owner") && tag.contains("Items") && tag.contains("EarnedTotal"), "keys missing in " + tag);

            BlockPos pos = helper.absolutePos(new BlockPos(1, 1, 1));
            // Loaded into a fresh entity at the same position, with the depot's default block
            // state.
            BlockEntity loaded = BlockEntity.loadStatic(pos,
                ((MarketDepotBlock) ModBlocks.MARKET_DEPOT.get()).defaultBlockState(), tag, server.registryAccess());
            MockClient.check(loaded instanceof MarketDepotBlockEntity, "did not load");

            MarketDepotBlockEntity copy = (MarketDepotBlockEntity) loaded;
            MockClient.check(client.id.equals(copy.owner()), "owner lost");
            MockClient.check(copy.ownerName().equals(depot.ownerName()) && !copy.ownerName().isEmpty(), "owner name lost");
            MockClient.check(copy.itemCount() == 5, "buffer: " + copy.itemCount());
            // The earlier sale makes the total positive, so two empty statistics cannot pass as a
            // match.
            MockClient.check(copy.earnedTotal() == depot.earnedTotal() && copy.earnedTotal() > 0L, "earnings lost");
            // Both sides use the same day from Market.today, so the earnings of today must match.
            MockClient.check(copy.earnedToday(Market.today(server)) == depot.earnedToday(Market.today(server)), "earnings of today lost");
        } finally {
            client.leave();
        }
        helper.succeed();
    }
}
