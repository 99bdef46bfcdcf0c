package com.obnerel.tycoonmarket.gametest;

import com.obnerel.money.api.MoneyAPI;
import com.obnerel.tycoonmarket.network.Payloads;
import com.obnerel.tycoonmarket.terminal.AutoBuy;
import com.obnerel.tycoonmarket.terminal.AutoBuyDemand;
import com.obnerel.tycoonmarket.terminal.TerminalTrade;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for the auto-buy demand rules and for AutoBuy purchases. With prefixing off, every
 * test uses the shared "empty" template as it is, not a class-prefixed one.
 */
@GameTestHolder("tycoonmarket")
@PrefixGameTestTemplate(false)
public final class AutoBuyDemandGameTests {
    private static final String TEMPLATE = "empty";

    private AutoBuyDemandGameTests() {}

    /**
     * Passes the test structure's origin as an absolute position, so the demand is checked at a
     * real spot in the test level.
     */
    private static List<AutoBuyDemand.Need> missing(
            GameTestHelper h, BlockState target, BlockState real, boolean replaceSources) {
        ServerLevel level = h.getLevel();
        return AutoBuyDemand.missing(target, real, level, h.absolutePos(BlockPos.ZERO), replaceSources);
    }

    /**
     * Replacing fluid sources is on unless a test passes false.
     */
    private static List<AutoBuyDemand.Need> missing(GameTestHelper h, BlockState target, BlockState real) {
        return missing(h, target, real, true);
    }

    /**
     * The lists must be equal in order, so several needs (pot, then plant) must come in that
     * order. No wanted needs means the position must demand nothing.
     */
    private static void expect(List<AutoBuyDemand.Need> got, String what, AutoBuyDemand.Need... want) {
        MockClient.check(got.equals(List.of(want)), what + ": " + got + ", expected " + List.of(want));
    }

    // Only the block matters - a block already there in another state
    // demands nothing.
    @GameTest(template = TEMPLATE)
    public static void demandIgnoresOtherState(GameTestHelper h) {
        BlockState air = Blocks.AIR.defaultBlockState();
        BlockState stairsN = Blocks.OAK_STAIRS.defaultBlockState().setValue(StairBlock.FACING, Direction.NORTH);
        BlockState stairsS = Blocks.OAK_STAIRS.defaultBlockState().setValue(StairBlock.FACING, Direction.SOUTH);

        // Stairs in air need one stairs item.
        expect(missing(h, stairsN, air), "stairs in air", new AutoBuyDemand.Need(Items.OAK_STAIRS, 1));
        // Stairs facing the other way are stairs placed - ignore direction.
        expect(missing(h, stairsN, stairsS), "stairs facing another way");
        // Waterlogging needs no extra item.
        expect(missing(h, stairsN, stairsN.setValue(BlockStateProperties.WATERLOGGED, true)),
                "waterlogged stairs");

        // Distance and persistence are not in the item - the leaves count
        // as placed.
        BlockState leaves = Blocks.OAK_LEAVES.defaultBlockState().setValue(LeavesBlock.PERSISTENT, true);
        // Distance 3 and persistence off still count as the same leaves, so nothing is bought.
        expect(missing(h, leaves, leaves.setValue(LeavesBlock.DISTANCE, 3)
                .setValue(LeavesBlock.PERSISTENT, false)), "leaves in another state");

        // A block that cannot be replaced demands nothing.
        BlockState bottom = Blocks.STONE_SLAB.defaultBlockState().setValue(SlabBlock.TYPE, SlabType.BOTTOM);
        BlockState top = Blocks.STONE_SLAB.defaultBlockState().setValue(SlabBlock.TYPE, SlabType.TOP);
        // Same block, different slab type, but a top slab cannot join a bottom one, so this
        // demands nothing.
        expect(missing(h, top, bottom), "top slab where a bottom one is");
        expect(missing(h, Blocks.STONE.defaultBlockState(), Blocks.DIRT.defaultBlockState()),
                "another block that cannot be replaced");
        h.succeed();
    }

    // Multi-part blocks need their item once, at the main part; some
    // states need more than one item.
    @GameTest(template = TEMPLATE)
    public static void demandCountsMultiBlocks(GameTestHelper h) {
        BlockState air = Blocks.AIR.defaultBlockState();

        BlockState door = Blocks.OAK_DOOR.defaultBlockState();
        expect(missing(h, door.setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER), air),
                "door lower half", new AutoBuyDemand.Need(Items.OAK_DOOR, 1));
        // The upper half demands nothing, or each door would be bought twice, once per half.
        expect(missing(h, door.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER), air),
                "door upper half");

        BlockState bed = Blocks.RED_BED.defaultBlockState();
        expect(missing(h, bed.setValue(BedBlock.PART, BedPart.FOOT), air),
                "bed foot", new AutoBuyDemand.Need(Items.RED_BED, 1));
        // Only the foot carries the bed item; the head counts as part of it.
        expect(missing(h, bed.setValue(BedBlock.PART, BedPart.HEAD), air), "bed head");

        BlockState rose = Blocks.ROSE_BUSH.defaultBlockState();
        // Only the upper half is checked here: it must demand nothing, like the door's upper half.
        expect(missing(h, rose.setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.UPPER), air),
                "tall plant top");

        // Double slabs need two slabs, one if a single one is there.
        BlockState slab = Blocks.STONE_SLAB.defaultBlockState();
        BlockState dbl = slab.setValue(SlabBlock.TYPE, SlabType.DOUBLE);
        expect(missing(h, dbl, air), "double slab in air", new AutoBuyDemand.Need(Items.STONE_SLAB, 2));
        // A bottom slab already there supplies one of the two, so 2 - 1 = 1.
        expect(missing(h, dbl, slab.setValue(SlabBlock.TYPE, SlabType.BOTTOM)),
                "double slab over a single one", new AutoBuyDemand.Need(Items.STONE_SLAB, 1));
        expect(missing(h, dbl, dbl), "double slab done");

        // Candles count per candle - 3 candles cost 3.
        BlockState candles = Blocks.CANDLE.defaultBlockState();
        // The demand is the difference in candle count: 3 wanted, 1 there, 2 to buy.
        expect(missing(h, candles.setValue(CandleBlock.CANDLES, 3), candles),
                "three candles over one", new AutoBuyDemand.Need(Items.CANDLE, 2));

        // Potted plants need the pot first, then the plant; a pot with
        // another plant demands nothing.
        expect(missing(h, Blocks.POTTED_POPPY.defaultBlockState(), air),
                "potted poppy", new AutoBuyDemand.Need(Items.FLOWER_POT, 1),
                new AutoBuyDemand.Need(Items.POPPY, 1));
        expect(missing(h, Blocks.POTTED_POPPY.defaultBlockState(), Blocks.FLOWER_POT.defaultBlockState()),
                "poppy into an empty pot", new AutoBuyDemand.Need(Items.POPPY, 1));
        // A pot with another plant counts as a block in the way, not as an empty pot.
        expect(missing(h, Blocks.POTTED_POPPY.defaultBlockState(), Blocks.POTTED_DANDELION.defaultBlockState()),
                "pot with another plant");

        // Farmland is bought as dirt.
        expect(missing(h, Blocks.FARMLAND.defaultBlockState(), air),
                "farmland", new AutoBuyDemand.Need(Items.DIRT, 1));
        h.succeed();
    }

    // Fluids, fire and portals have no item; water in the way depends on
    // the replace setting.
    @GameTest(template = TEMPLATE)
    public static void demandFluidsAndNoItem(GameTestHelper h) {
        BlockState air = Blocks.AIR.defaultBlockState();
        BlockState source = Blocks.WATER.defaultBlockState();
        BlockState flowing = source.setValue(LiquidBlock.LEVEL, 3);
        BlockState stone = Blocks.STONE.defaultBlockState();

        // A target with no item demands nothing, not an empty or null item.
        expect(missing(h, source, air), "water target");
        expect(missing(h, Blocks.FIRE.defaultBlockState(), air), "fire target");
        expect(missing(h, Blocks.NETHER_PORTAL.defaultBlockState(), air), "portal target");

        // With replacement on, a source counts as free space; with it off,
        // sources are left alone.
        expect(missing(h, stone, source, true), "stone into a source (replace on)",
                new AutoBuyDemand.Need(Items.STONE, 1));
        // With replacement off, a water source blocks the position, so nothing is bought for it.
        expect(missing(h, stone, source, false), "stone into a source (replace off)");
        // Flowing water is always replaced.
        expect(missing(h, stone, flowing, false), "stone into flowing water",
                new AutoBuyDemand.Need(Items.STONE, 1));
        h.succeed();
    }

    // The budget goes by cost: positions complete, the rest waits; the
    // first counts regardless; nearest first.
    @GameTest(template = TEMPLATE)
    public static void demandPlanStopsAtBudget(GameTestHelper h) {
        // Each list is one position's needs; far is ten positions needing one stone each.
        var one = List.of(new AutoBuyDemand.Need(Items.STONE, 1));
        var two = List.of(new AutoBuyDemand.Need(Items.STONE_SLAB, 2));
        var far = Collections.nCopies(10, one);

        // 3 carried do not use up the budget of 4.
        Map<Item, Integer> plan = AutoBuyDemand.plan(far, Map.of(Items.STONE, 3), 4);
        MockClient.check(plan.equals(Map.of(Items.STONE, 7)), "3 carried + 4 to buy: " + plan);

        // Enough carried - the plan covers all positions.
        Map<Item, Integer> covered = AutoBuyDemand.plan(far, Map.of(Items.STONE, 64), 4);
        MockClient.check(covered.equals(Map.of(Items.STONE, 10)), "all carried: " + covered);

        // First position complete even when it alone blows the budget.
        Map<Item, Integer> first = AutoBuyDemand.plan(List.of(two, one), Map.of(), 1);
        MockClient.check(first.equals(Map.of(Items.STONE_SLAB, 2)),
                "the first position even above the budget: " + first);

        // Nearest first, interleaved - complete positions count in full.
        Map<Item, Integer> order = AutoBuyDemand.plan(List.of(one, two, one, one), Map.of(), 3);
        MockClient.check(order.equals(Map.of(Items.STONE, 1, Items.STONE_SLAB, 2)),
                "nearest first, then stop: " + order);

        // toBuy: what is missing beyond the carried amount, capped at the
        // stack size.
        MockClient.check(AutoBuyDemand.toBuy(10, 4, 64) == 6 && AutoBuyDemand.toBuy(10, 12, 64) == 0
                && AutoBuyDemand.toBuy(200, 0, 64) == 64 && AutoBuyDemand.toBuy(5, 0, 1) == 1, "toBuy");
        h.succeed();
    }

    // Items already carried are not bought again.
    @GameTest(template = TEMPLATE)
    public static void autoBuySubtractsCarried(GameTestHelper h) {
        MinecraftServer server = h.getLevel().getServer();
        // Any tradable full block.
        Item item = Items.MOSSY_COBBLESTONE;
        // The test only means something if the item can be bought at the terminal.
        MockClient.check(TerminalTrade.buyable(server, item), item + " is not on the terminal");

        MockClient client = MockClient.join(h);
        try {
            ServerPlayer player = client.player();
            player.setGameMode(GameType.SURVIVAL);
            // Enough money that no purchase fails for lack of funds, so a refusal can only come
            // from the carried count.
            MoneyAPI.deposit(server, MoneyAPI.accountOf(player), MoneyAPI.dollars(1_000L));
            AutoBuy.setOn(player, true);
            // clearRate is called before every handle call, so each request starts from a cleared
            // rate.
            AutoBuy.clearRate(player);

            // First request: has nothing, gets the full 10.
            AutoBuy.Result first = AutoBuy.handle(player,
                    List.of(new Payloads.AutoBuyEntry(item, 10)));
            MockClient.check(first.ok() && TerminalGameTests.count(player, item) == 10,
                    "first request: " + first.count());

            // The exact same request again: already carried, buys nothing.
            long balance = MoneyAPI.balance(player);
            AutoBuy.clearRate(player);
            AutoBuy.Result again = AutoBuy.handle(player,
                    List.of(new Payloads.AutoBuyEntry(item, 10)));
            // Nothing to buy counts as not ok, with the count and balance unchanged.
            MockClient.check(!again.ok() && again.count() == 0 && TerminalGameTests.count(player, item) == 10
                    && MoneyAPI.balance(player) == balance,
                    "the same request bought again: " + TerminalGameTests.count(player, item));
            // Carried items must not show up as refused items.
            MockClient.check(again.refused().isEmpty(), "carried counted as refused: " + again.refused());

            // Two entries for the same item: only the difference to the
            // larger one is bought.
            AutoBuy.clearRate(player);
            // Entries for one item are not added together: the larger one (14) minus the 10
            // carried gives 4, not 26 - 10 = 16.
            AutoBuy.Result more = AutoBuy.handle(player,
                    List.of(new Payloads.AutoBuyEntry(item, 14),
                            new Payloads.AutoBuyEntry(item, 12)));
            MockClient.check(more.ok() && more.count() == 4 && TerminalGameTests.count(player, item) == 14,
                    "not the difference: " + more.count());

            // The offhand is in the inventory, counts too.
            player.getInventory().offhand.set(0, new ItemStack(item, 20));
            AutoBuy.clearRate(player);
            AutoBuy.Result off = AutoBuy.handle(player,
                    List.of(new Payloads.AutoBuyEntry(item, 16)));
            MockClient.check(!off.ok() && off.count() == 0, "offhand not counted: " + off.count());
        }
        finally
        {
            // Leave even when a check throws, so the mock player doesn't stay in the level for
            // other tests.
            client.leave();
        }
        h.succeed();
    }
}
