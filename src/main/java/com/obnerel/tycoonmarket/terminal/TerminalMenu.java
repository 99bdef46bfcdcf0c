package com.obnerel.tycoonmarket.terminal;

import com.obnerel.tycoonmarket.registry.ModBlocks;
import com.obnerel.tycoonmarket.registry.ModMenus;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * The menu of an open Market Terminal. It holds no slots: rows, contracts and trades travel as
 * payloads, and the menu only answers whether its player still stands at the terminal.
 */
public class TerminalMenu extends AbstractContainerMenu {
    /// How far the player may move from the terminal's centre before the menu closes, in blocks.
    private static final double REACH = 8.0;

    private final Level level;
    private final BlockPos pos;

    /// The client's side: it does not know the terminal and leaves every check to the server.
    public TerminalMenu(int id, Inventory inventory) {
        this(id, inventory, null, null);
    }

    /// The server's side, for the terminal at {@code pos}.
    public TerminalMenu(int id, Inventory inventory, Level level, BlockPos pos) {
        super(ModMenus.TERMINAL.get(), id);
        this.level = level;
        this.pos = pos;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }

    /// False once the block is no longer a terminal or the player has left its reach or level.
    @Override
    public boolean stillValid(Player player) {
        if (level == null) {
            return true;
        }
        return player.level() == level
                && level.getBlockState(pos).is(ModBlocks.MARKET_TERMINAL.get())
                && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= REACH * REACH;
    }
}
