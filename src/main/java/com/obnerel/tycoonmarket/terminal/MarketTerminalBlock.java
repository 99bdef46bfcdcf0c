package com.obnerel.tycoonmarket.terminal;

import com.obnerel.tycoonmarket.network.MarketNetwork;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The Market Terminal: right-clicking it opens the market for that player. The terminal is also a
 * point of interest ({@code ModPoi}), so auto-buy can ask whether one stands nearby.
 */
public class MarketTerminalBlock extends Block {
    public MarketTerminalBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected InteractionResult useWithoutItem(
            BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (player instanceof ServerPlayer serverPlayer && level instanceof ServerLevel serverLevel) {
            open(serverPlayer, serverLevel, pos);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /// Opens a terminal menu for the player and sends what the terminal shows: the rows with the
    /// active events, today's contracts and the player's turnover.
    public static void open(ServerPlayer player, ServerLevel level, BlockPos pos) {
        BlockPos at = pos.immutable();
        player.openMenu(new SimpleMenuProvider(
                (id, inventory, p) -> new TerminalMenu(id, inventory, level, at),
                Component.translatable("block.tycoonmarket.market_terminal")));
        MarketNetwork.sendAll(player);
    }
}
