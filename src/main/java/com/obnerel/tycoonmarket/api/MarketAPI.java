package com.obnerel.tycoonmarket.api;

import com.obnerel.money.api.AccountId;
import com.obnerel.money.api.MoneyAPI;
import com.obnerel.tycoonmarket.market.Market;
import com.obnerel.tycoonmarket.market.PriceTable;
import com.obnerel.tycoonmarket.market.TurnoverData;

import java.util.Optional;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * The Tycoon Market public API — read prices, quote trades, and feed the price engine. All calls
 * return a neutral value ({@code -1}, {@code 0}, empty) on the client side or for unpriced items.
 */
public final class MarketAPI {
    private MarketAPI() {}

    private static MinecraftServer server(Level level) {
        // A null or client-side level yields a null server. Every caller then reports the item as
        // unpriced.
        return (level == null || level.isClientSide()) ? null : level.getServer();
    }

    private static boolean priced(MinecraftServer s, ItemStack stack) {
        // A stack that fails isPlain is unpriced even when its item has a table entry. The table
        // is keyed by item alone.
        return s != null && PriceTable.isPlain(stack) && Market.table(s).get(stack.getItem()) != null;
    }

    /** Whether {@code stack} is a plain item the market prices. */
    public static boolean isTradable(Level level, ItemStack stack) {
        return priced(server(level), stack);
    }

    /** The full live quote bundle, or empty when the item isn't priced. */
    public static Optional<PriceInfo> info(Level level, ItemStack stack) {
        MinecraftServer s = server(level);
        if (!priced(s, stack)) return Optional.empty();
        Market.Snapshot n = Market.snapshot(s, stack.getItem());
        // A priced item can still have no snapshot, and that case is reported the same as an
        // unpriced item.
        if (n == null) return Optional.empty();
        return Optional.of(new PriceInfo(
                n.entry().base(), n.mid(), n.buy(), n.sell(), n.entry().category(), n.change7()));
    }

    /** Base price. {@code -1} for an unpriced item. */
    public static long basePrice(Level level, ItemStack stack) {
        return info(level, stack).map(PriceInfo::base).orElse(-1L);
    }

    /** Current mid price. {@code -1} for an unpriced item. */
    public static long price(Level level, ItemStack stack) {
        return info(level, stack).map(PriceInfo::price).orElse(-1L);
    }

    /** Per-item buy price. {@code -1} for an unpriced item. */
    public static long buyPrice(Level level, ItemStack stack) {
        return info(level, stack).map(PriceInfo::buy).orElse(-1L);
    }

    /** Per-item sell price. {@code -1} for an unpriced item. */
    public static long sellPrice(Level level, ItemStack stack) {
        return info(level, stack).map(PriceInfo::sell).orElse(-1L);
    }

    /** Quote for {@code count} items. {@code -1} for an unpriced item. */
    public static long quote(Level level, ItemStack stack, int count, boolean buy) {
        MinecraftServer s = server(level);
        return priced(s, stack) ? Market.quote(s, stack.getItem(), count, buy) : -1L;
    }

    /**
     * Records a completed trade into the market engine. A no-op for an unpriced item or a
     * non-positive count.
     */
    public static void recordTrade(Level level, ItemStack stack, int count, boolean bought) {
        MinecraftServer s = server(level);
        // A zero or negative count is ignored, so it never moves volume or price.
        if (priced(s, stack) && count > 0) Market.recordTrade(s, stack.getItem(), count, bought);
    }

    // --- Trader turnover ---

    /**
     * Total market turnover for {@code player}'s account. {@code -1} for a non-server player.
     */
    public static long turnover(Player player) {
        // A client-side player has no server or account to look up, so -1 is returned.
        return player instanceof ServerPlayer sp
                ? turnover(sp.server, MoneyAPI.accountOf(sp))
                : -1L;
    }

    /** Turnover by account id. {@code -1} when unavailable (null server/account). */
    public static long turnover(MinecraftServer server, AccountId account) {
        if (server == null || account == null) return -1L;
        // Turnover is stored under a key derived from the account, not under the player.
        return TurnoverData.get(server)
                .of(TurnoverData.key(account));
    }

    // --- Price-engine stats ---

    /** Today's sold volume for the item. {@code 0} for an unpriced item. */
    public static int volumeToday(Level level, ItemStack stack) {
        MinecraftServer s = server(level);
        return priced(s, stack) ? Market.soldToday(s, stack.getItem()) : 0;
    }

    /**
     * Price history for {@code item} over the last {@code days} engine days. Empty when there is no
     * server or {@code days} is not positive.
     */
    public static long[] history(Level level, Item item, int days) {
        MinecraftServer s = server(level);
        // Returns a new empty array rather than null. Unlike the other calls, it does not check
        // whether the item is priced.
        return (s == null || days <= 0) ? new long[0]
                : Market.history(s, item, days);
    }
}
