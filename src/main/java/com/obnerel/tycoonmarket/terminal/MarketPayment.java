package com.obnerel.tycoonmarket.terminal;

import com.obnerel.money.api.MoneyAPI;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * What the market takes from a player: the account first, then clean cash carried --- and how much
 * came from each.
 */
public final class MarketPayment {
    /// What a payment really took, so a refund returns exactly as much.
    /// @param account off the account, in cents
    /// @param cash out of pocket, in cents
    public record Paid(long account, long cash) {
        /// Both parts together.
        public long total() {
            return account + cash;
        }
    }

    private MarketPayment() {}

    /// The most the player could put down: their account and their clean cash together.
    public static long available(ServerPlayer player) {
        // A negative balance counts as zero, so debt does not lower the cash that can be spent.
        return Math.max(0L, MoneyAPI.balance(player)) + MoneyAPI.cleanCashCarried(player);
    }

    /// Take {@code cents}, the account first. When the account does not cover it all, the rest is
    /// paid in cash and the account is then charged its part; if that charge fails, the cash is
    /// handed back and nothing is paid.
    /// @return what was taken, or {@code null} when nothing was
    public static Paid take(ServerPlayer player, long cents) {
        // A zero or negative amount takes nothing, and callers see it as a failed payment.
        if (cents <= 0) {
            return null;
        }
        long account = Math.max(0L, MoneyAPI.balance(player));
        if (account >= cents) {
            return MoneyAPI.charge(player, cents).success() ? new Paid(cents, 0) : null;
        }
        long cash = cents - account;
        // Carried cash is checked first, so payCash is never tried for more than is carried. The
        // cash goes before the account is charged.
        if (MoneyAPI.cleanCashCarried(player) < cash || !MoneyAPI.payCash(player, cash, true)) {
            return null;
        }
        if (account > 0 && !MoneyAPI.charge(player, account).success()) {
            // The cash is gone but the account did not pay: give the cash back
            for (ItemStack back : MoneyAPI.cash(cash)) {
                if (!player.getInventory().add(back)) {
                    player.drop(back, false);
                }
            }
            return null;
        }
        return new Paid(account, cash);
    }
}
