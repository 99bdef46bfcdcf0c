package com.obnerel.tycoonmarket.depot;

import com.obnerel.tycoonmarket.Config;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The Market Depot block: carries a {@link MarketDepotBlockEntity}, belongs to whoever placed it,
 * takes the stack a player right-clicks it with, and sells its goods one scheduled tick after they
 * arrive. Breaking it drops what it still holds.
 */
public class MarketDepotBlock extends Block implements EntityBlock {
    public MarketDepotBlock(Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new MarketDepotBlockEntity(pos, state);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        if (!level.isClientSide && placer instanceof Player player
                && level.getBlockEntity(pos) instanceof MarketDepotBlockEntity depot) {
            depot.setOwner(player);
        }
    }

    /**
     * Arranges the next sale {@code depot.intervalTicks} from now, unless one is already pending:
     * a stream of inserts leads to one sale per interval, not one per insert.
     */
    public void schedule(ServerLevel level, BlockPos pos) {
        if (!level.getBlockTicks().hasScheduledTick(pos, this)) {
            level.scheduleTick(pos, this, Config.DEPOT_INTERVAL_TICKS.get());
        }
    }

    /** The scheduled sale; goods that did not sell are tried again after the next interval. */
    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        if (level.getBlockEntity(pos) instanceof MarketDepotBlockEntity depot) {
            depot.sell(level.getServer());
            if (!depot.isEmpty()) {
                schedule(level, pos);
            }
        }
    }

    /** A right-click with a stack feeds as much of it in as the depot takes. */
    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hit) {
        if (stack.isEmpty() || !(level.getBlockEntity(pos) instanceof MarketDepotBlockEntity depot)) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        if (level.isClientSide) {
            return ItemInteractionResult.SUCCESS;
        }
        ItemStack rest = depot.insertAll(stack);
        if (rest.getCount() == stack.getCount()) {
            return ItemInteractionResult.FAIL;
        }
        player.setItemInHand(hand, rest);
        return ItemInteractionResult.SUCCESS;
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        if (!level.isClientSide && !state.is(newState.getBlock())
                && level.getBlockEntity(pos) instanceof MarketDepotBlockEntity depot) {
            depot.dropContents(level, pos);
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
