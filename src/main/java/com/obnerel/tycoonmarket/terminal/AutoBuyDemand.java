package com.obnerel.tycoonmarket.terminal;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.FarmBlock;
import net.minecraft.world.level.block.FlowerPotBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.SeaPickleBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.piston.MovingPistonBlock;
import net.minecraft.world.level.block.piston.PistonHeadBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.SlabType;

/**
 * What a blueprint needs to buy, compared against the blocks already standing in the world.
 *
 * <h2>What it leaves alone</h2>
 *
 * <p>Air, liquids, and the {@linkplain #secondPart(BlockState) piston head, bed head, and the
 * upper half of a two tall block}: those come with their first part, so asking to buy them would
 * count the block twice.
 */
public final class AutoBuyDemand {
    /// One item and how many.
    public record Need(Item item, int count) {}

    private AutoBuyDemand() {}

    /// The piston head, the bed head, and the upper half of a two tall block: the part that is
    /// placed together with another part.
    public static boolean secondPart(BlockState state) {
        // A piston mid-move counts as a second part too, so a moving piston is never bought on its
        // own.
        if (state.getBlock() instanceof PistonHeadBlock || state.getBlock() instanceof MovingPistonBlock) {
            return true;
        }
        if (state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
                && state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.UPPER) {
            return true;
        }
        return state.hasProperty(BlockStateProperties.BED_PART)
                && state.getValue(BlockStateProperties.BED_PART) == BedPart.HEAD;
    }
    /// How many items this block state takes: a double slab is two, candles, sea pickles and snow
    /// layers count their own amount, and anything else is one.
    public static int units(BlockState state) {
        Block block = state.getBlock();
        // The hasProperty guard lets a slab subclass without TYPE fall through to the later checks
        // and end at 1.
        if (block instanceof SlabBlock && state.hasProperty(SlabBlock.TYPE)) {
            return state.getValue(SlabBlock.TYPE) == SlabType.DOUBLE ? 2 : 1;
        }
        if (block instanceof CandleBlock && state.hasProperty(CandleBlock.CANDLES)) {
            return state.getValue(CandleBlock.CANDLES);
        }
        if (block instanceof SeaPickleBlock && state.hasProperty(SeaPickleBlock.PICKLES)) {
            return state.getValue(SeaPickleBlock.PICKLES);
        }
        if (block instanceof SnowLayerBlock && state.hasProperty(SnowLayerBlock.LAYERS)) {
            return state.getValue(SnowLayerBlock.LAYERS);
        }
        return 1;
    }

    /// The item behind this block, or {@link Items#AIR} when it has none. Farmland is bought as dirt;
    /// a block without its own item falls back to its clone stack at this position when a world is
    /// given.
    public static Item itemOf(BlockState target, LevelReader world, BlockPos pos) {
        if (target.getBlock() instanceof FarmBlock) {
            return Items.DIRT;
        }
        Item item = target.getBlock().asItem();
        // A null world skips the clone-stack lookup, so a block without its own item gives AIR,
        // and missing() then asks for nothing.
        if (item == Items.AIR && world != null) {
            ItemStack clone = target.getBlock().getCloneItemStack(world, pos, target);
            item = clone.isEmpty() ? Items.AIR : clone.getItem();
        }
        return item;
    }

    /// The buys this one position still wants. Air, second parts and liquids are free; a potted
    /// plant asks for its pot and plant, a replaceable block asks for the item behind it, and the
    /// same block with fewer units than planned asks for the difference.
    public static List<Need> missing(
            BlockState target, BlockState real, LevelReader world, BlockPos pos, boolean replaceSources) {
        // These checks come before the pot and same-block checks, so a planned liquid or upper
        // half never asks for anything, whatever stands there.
        if (target.isAir() || secondPart(target) || target.getBlock() instanceof LiquidBlock) {
            return List.of();
        }
        // A potted plant is a pot and a plant bought separately
        if (target.getBlock() instanceof FlowerPotBlock pot) {
            return pot(pot, real, replaceSources);
        }
        // The same block already set only asks for the units it lacks
        if (real.is(target.getBlock())) {
            // For example, a planned double slab over a bottom slab gives 2 - 1 = 1 slab to buy.
            int more = units(target) - units(real);
            // If the real block already has as many units or more, nothing is asked for, so the
            // count is never negative. For example, 2 candles planned with 4 standing asks for
            // nothing.
            if (more <= 0 || units(target) == 1) {
                return List.of();
            }
            Item item = itemOf(target, world, pos);
            return item == Items.AIR ? List.of() : List.of(new Need(item, more));
        }
        // A block that would not be replaced asks for nothing
        if (!replaceable(real, replaceSources)) {
            return List.of();
        }
        Item item = itemOf(target, world, pos);
        // For example, three candles planned over air ask for Need(candle, 3).
        return item == Items.AIR ? List.of() : List.of(new Need(item, units(target)));
    }

    /// Would the placer throw {@code real} away to set its own block here: the block can be replaced,
    /// and a liquid source only when the player said sources are replaced.
    private static boolean replaceable(BlockState real, boolean replaceSources) {
        if (!real.canBeReplaced()) {
            return false;
        }
        // A flowing liquid is always replaceable. A liquid source is replaceable only when
        // replaceSources is set.
        return replaceSources || !(real.getBlock() instanceof LiquidBlock) || !real.getFluidState().isSource();
    }

    /// What a planned flower pot needs: an existing empty pot only asks for the plant, otherwise the
    /// pot and, when there is one, the plant.
    private static List<Need> pot(FlowerPotBlock target, BlockState real, boolean replaceSources) {
        Block plant = target.getPotted();
        // A pot whose potted block is AIR is the empty pot, so only the pot itself is bought.
        Item plantItem = plant == Blocks.AIR ? Items.AIR : plant.asItem();
        if (real.getBlock() instanceof FlowerPotBlock have) {
            // An existing pot keeps whatever is in it
            if (have.getPotted() == Blocks.AIR && plantItem != Items.AIR) {
                return List.of(new Need(plantItem, 1));
            }
            return List.of();
        }
        if (!replaceable(real, replaceSources)) {
            return List.of();
        }
        return plantItem == Items.AIR
                ? List.of(new Need(Items.FLOWER_POT, 1))
                : List.of(new Need(Items.FLOWER_POT, 1), new Need(plantItem, 1));
    }

    /// What to buy for these positions in this order, spent against a running stock of what is held.
    /// Each position's shortfall counts toward {@code budget}; a position that would go past the
    /// budget stops the plan unless nothing is bought yet, and the plan also stops once the budget is
    /// reached.
    public static Map<Item, Integer> plan(List<List<Need>> inOrder, Map<Item, Integer> held, int budget) {
        // Works on a copy so the caller's held map is left unchanged.
        Map<Item, Integer> stock = new LinkedHashMap<>(held);
        Map<Item, Integer> want = new LinkedHashMap<>();
        int toBuy = 0;
        for (List<Need> position : inOrder) {
            int shortHere = 0;
            for (Need n : position) {
                int have = stock.getOrDefault(n.item(), 0);
                // Only what the running stock doesn't cover counts as a shortfall. For example, a
                // need of 10 with 4 held is short 6.
                shortHere += Math.max(0, n.count() - have);
            }
            // The first position with a shortfall is always taken, even if it alone goes past the
            // budget. Because of max(1, budget), a budget of 0 or less still lets that first
            // position in.
            if (shortHere > 0 && toBuy + shortHere > Math.max(1, budget) && toBuy > 0) {
                break;
            }
            for (Need n : position) {
                int have = stock.getOrDefault(n.item(), 0);
                // Stock never goes below zero, and want gets the full count, held items included.
                // For example, with 4 stone held and two positions of 3: the first is short 0 and
                // leaves 1; the second is short 2. The result is want 6 and toBuy 2.
                stock.put(n.item(), Math.max(0, have - n.count()));
                want.merge(n.item(), n.count(), Integer::sum);
            }
            toBuy += shortHere;
            // With a budget of 0 or less, this always stops after the first position.
            if (toBuy >= budget) {
                break;
            }
        }
        return want;
    }

    /// How many of one item to buy to reach {@code wanted} with {@code carried} already held: at most
    /// one stack at a time, and never below zero.
    public static int toBuy(int wanted, int carried, int stack) {
        // For example, toBuy(100, 30, 64) gives min(64, 70) = 64. A negative carried amount counts
        // as 0, and a stack size of 0 or less counts as 1.
        return Math.max(0, Math.min(Math.max(1, stack), wanted - Math.max(0, carried)));
    }
}
