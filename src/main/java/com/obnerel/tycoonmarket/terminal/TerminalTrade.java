package com.obnerel.tycoonmarket.terminal;

import com.obnerel.money.api.AccountId;
import com.obnerel.money.api.MoneyAPI;
import com.obnerel.tycoonmarket.compat.SkillLocks;
import com.obnerel.tycoonmarket.market.ContractData;
import com.obnerel.tycoonmarket.market.Contracts;
import com.obnerel.tycoonmarket.market.Market;
import com.obnerel.tycoonmarket.market.PriceTable;
import com.obnerel.tycoonmarket.market.TurnoverData;
import com.obnerel.tycoonmarket.network.Payloads;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * The terminal's trades: look up the live price, validate, move items and money, record the trade.
 * Money goes through the Money API; both buys and sells add to the account's turnover in
 * {@link TurnoverData}. Also handles {@linkplain Contracts contract} deliveries.
 */
public final class TerminalTrade {
    /// The most units one buy request may ask for.
    public static final int MAX_BUY = 64;
    /// How far the price may move between what the player saw and the trade before the trade is
    /// refused as repriced.
    public static final double SLIPPAGE = 0.05;

    /// What came of a trade attempt.
    public record Result(boolean ok, Component message, long cents, int count) {
        static Result fail(Component message) {
            return new Result(false, message, 0, 0);
        }
    }

    private TerminalTrade() {}

    /// Whether the terminal shows this item, by the configured filter.
    public static boolean onTerminal(Item item) {
        return TerminalFilter.current().allows(item);
    }

    /// Execute a trade payload for the player who sent it. Acts only while they hold an open terminal.
    /// @return the outcome, or {@code null} when no terminal is open or the action is unknown
    public static Result handle(ServerPlayer player, Payloads.TradePayload request) {
        // A stale or closed terminal menu makes the request do nothing.
        if (!(player.containerMenu instanceof TerminalMenu menu) || !menu.stillValid(player)) {
            return null;
        }
        Item item = request.item();
        MinecraftServer server = player.server;
        Component name = new ItemStack(item).getHoverName();
        // The filter and price check run before the action is read. An unknown action still gets
        // this failure, not null, when the item is not traded.
        if (!buyable(server, item)) {
            return Result.fail(Component.translatable("tycoonmarket.terminal.result.not_traded", name));
        }
        // Action 0 buys, 1 sells
        Result outcome = switch (request.action()) {
            // The amount is clamped to 1..MAX_BUY, so zero or a negative amount buys one.
            case Payloads.TradePayload.BUY ->
                buy(player, item, Math.max(1, Math.min(MAX_BUY, request.amount())), request.limit(), name);
            // For a sell, the amount field carries the sell mode, not a count.
            case Payloads.TradePayload.SELL -> sell(player, item, request.amount(), request.limit(), name);
            default -> null;
        };
        if (outcome != null && outcome.ok()) {
            player.playNotifySound(SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, 0.4f, 1.3f);
        }
        return outcome;
    }

    /// The unit price a buy may not exceed: what was seen, plus {@link #SLIPPAGE}'s room (at least
    /// one cent). A non-positive limit means no protection.
    public static long maxBuyUnit(long limit) {
        // For example, a limit of 1000 allows up to 1050. A limit of 10 gives floor(0.5) = 0,
        // raised to 1, so 11.
        return limit <= 0 ? Long.MAX_VALUE : limit + Math.max(1, (long) Math.floor(limit * SLIPPAGE));
    }

    /// The unit price a sell may not fall under: what was seen, less {@link #SLIPPAGE}'s room. A
    /// non-positive limit means no protection was set and anything sells.
    public static long minSellUnit(long limit) {
        // For example, a limit of 1000 means nothing under 950. A limit of 1 gives a floor of 0.
        return limit <= 0 ? 0 : Math.max(0, limit - Math.max(1, (long) Math.floor(limit * SLIPPAGE)));
    }

    private static Result priceChanged(Component name, long unit) {
        return Result.fail(Component.translatable("tycoonmarket.terminal.result.price_changed",
                name, MoneyAPI.format(unit)));
    }

    private static Result buy(ServerPlayer player, Item item, int count, long limit, Component name) {
        return purchase(player, item, count, maxBuyUnit(limit), Long.MAX_VALUE, false, name);
    }

    /// Whether the terminal trades this item at all: it has a price in the market table and passes
    /// the terminal filter.
    public static boolean buyable(MinecraftServer server, Item item) {
        return Market.table(server).get(item) != null && onTerminal(item);
    }

    /// How many units of the item fit in the player's main inventory and offhand.
    ///
    /// <p>Empty slots count for a full stack; a slot holding the same item counts for what is left
    /// of its stack.
    public static int room(ServerPlayer player, Item item) {
        ItemStack probe = new ItemStack(item);
        int max = Math.max(1, probe.getMaxStackSize());
        int room = 0;
        for (ItemStack stack : player.getInventory().items) {
            if (stack.isEmpty()) {
                room += max;
            } else if (ItemStack.isSameItemSameComponents(stack, probe)) {
                // A slot counts up to the smaller of the item's stack size and the slot stack's
                // own maximum.
                room += Math.max(0, Math.min(max, stack.getMaxStackSize()) - stack.getCount());
            }
        }
        ItemStack off = player.getOffhandItem();
        if (!off.isEmpty() && ItemStack.isSameItemSameComponents(off, probe)) {
            room += Math.max(0, max - off.getCount());
        }
        return room;
    }

    /// Buy {@code count} of {@code item} into the player's inventory.
    ///
    /// <p>Besides the unit price ceiling {@code maxUnit}, the total may not exceed {@code budget}.
    /// With {@code mustFit}, only what fits in the inventory is bought, and when cash payment leaves
    /// less room than expected, the difference is refunded to the account.
    public static Result purchase(
            ServerPlayer player, Item item, int count, long maxUnit, long budget, boolean mustFit, Component name) {
        MinecraftServer server = player.server;
        if (SkillLocks.locked(player, item)) {
            return Result.fail(SkillLocks.unlockedBy(item)
                    .<Component>map(entry -> Component.translatable(
                            "tycoonmarket.terminal.result.locked", name, entry))
                    .orElseGet(() -> Component.translatable("tycoonmarket.terminal.result.locked_plain", name)));
        }
        if (mustFit) {
            // Room is measured before payment. Cash payment can change it, which is rechecked
            // below.
            count = Math.min(count, room(player, item));
            if (count <= 0) {
                return Result.fail(Component.translatable("tycoonmarket.autobuy.result.full", name));
            }
        }
        // The single-unit quote is checked against maxUnit before any quantity is priced. A quote
        // of 0 or less means the item is not traded.
        long first = Market.quote(server, item, 1, true);
        if (first <= 0) {
            return Result.fail(Component.translatable("tycoonmarket.terminal.result.not_traded", name));
        }
        if (first > maxUnit) {
            return priceChanged(name, first);
        }
        // Step the count down one at a time until the total fits the budget and, with mustFit, the
        // scaled unit ceiling
        long total = Market.quote(server, item, count, true);
        // The total is quoted again at each count rather than scaled. The loop stops at 1 even if
        // still over budget, which the check below catches.
        while (count > 1
                && (total > budget || mustFit && total > capFor(maxUnit, count))) {
            count--;
            total = Market.quote(server, item, count, true);
        }
        if (total <= 0) {
            return Result.fail(Component.translatable("tycoonmarket.terminal.result.not_traded", name));
        }
        // Fails before any money moves when even one unit is over budget.
        if (total > budget) {
            return Result.fail(Component.translatable("tycoonmarket.autobuy.result.limit", name));
        }

        // The account first, carried cash second
        MarketPayment.Paid paid = MarketPayment.take(player, total);
        if (paid == null) {
            return Result.fail(Component.translatable("tycoonmarket.terminal.result.no_money",
                    count,
                    name,
                    MoneyAPI.format(total),
                    MoneyAPI.format(MarketPayment.available(player))));
        }
        if (mustFit && paid.cash() > 0) {
            // Paying in cash changes the inventory, so check the room again and refund what no
            // longer fits to the account
            int fit = Math.min(count, room(player, item));
            if (fit < count) {
                long kept = fit > 0 ? Market.quote(server, item, fit, true) : 0;
                // If the reduced count prices at nothing, or above what was paid, nothing is
                // delivered and the whole amount is refunded.
                if (kept <= 0 || kept > total) {
                    fit = 0;
                    kept = 0;
                }
                // The refund goes to the account even though part was paid in cash.
                MoneyAPI.deposit(server, MoneyAPI.accountOf(player), total - kept, "tycoonmarket:refund");
                player.containerMenu.broadcastChanges();
                // The refund is already made, so nothing is delivered and nothing is recorded.
                if (fit <= 0) {
                    return Result.fail(
                            Component.translatable("tycoonmarket.autobuy.result.full", name));
                }
                count = fit;
                total = kept;
            }
        }

        // Deliver in stacks of the item's size; whatever does not fit is dropped
        int max = Math.max(1, new ItemStack(item).getMaxStackSize());
        for (int left = count; left > 0; ) {
            int n = Math.min(max, left);
            ItemStack stack = new ItemStack(item, n);
            // Whatever part of the stack add could not place is dropped at the player's feet.
            if (!player.getInventory().add(stack) && !stack.isEmpty()) {
                player.drop(stack, false);
            }
            left -= n;
        }
        player.containerMenu.broadcastChanges();
        // The trade is recorded with the final count and total, after any refund has lowered them.
        Market.recordTrade(server, item, count, true);
        TurnoverData.get(server).add(accountKey(player), total);

        Component message = paid.cash() > 0
                ? Component.translatable(
                        "tycoonmarket.terminal.result.bought_cash",
                        count,
                        name,
                        MoneyAPI.format(total),
                        MoneyAPI.format(paid.cash()))
                : Component.translatable(
                        "tycoonmarket.terminal.result.bought", count, name, MoneyAPI.format(total));
        return new Result(true, message, total, count);
    }

    /// The most {@code count} units at most {@code maxUnit} each may cost, saturating at
    /// {@link Long#MAX_VALUE} instead of overflowing.
    private static long capFor(long maxUnit, int count) {
        // For example, maxUnit 1050 with count 64 gives 67200. A product past Long.MAX_VALUE gives
        // Long.MAX_VALUE.
        return count <= 0 ? 0 : maxUnit > Long.MAX_VALUE / count ? Long.MAX_VALUE : maxUnit * count;
    }

    private static Result sell(ServerPlayer player, Item item, int mode, long limit, Component name) {
        MinecraftServer server = player.server;
        // Only stacks the price table counts as plain can be sold.
        List<ItemStack> plain = plainStacks(player, item);
        int have = 0;
        for (ItemStack stack : plain) {
            have += stack.getCount();
        }
        if (have <= 0) {
            return Result.fail(Component.translatable("tycoonmarket.terminal.result.none_to_sell", name));
        }
        // Mode 0 sells one, 1 a stack, 2 everything
        int count =
                switch (mode) {
                    case Payloads.TradePayload.SELL_ONE -> 1;
                    // Selling a stack takes at most one full stack, even when more is held.
                    case Payloads.TradePayload.SELL_STACK -> Math.min(have, new ItemStack(item).getMaxStackSize());
                    case Payloads.TradePayload.SELL_ALL -> have;
                    default -> 0;
                };
        // An unknown mode returns null, as an unknown action does.
        if (count <= 0) {
            return null;
        }
        long total = Market.quote(server, item, count, false);
        if (total <= 0) {
            // A sale for nothing must not take the items
            return Result.fail(Component.translatable("tycoonmarket.terminal.result.worthless", name));
        }
        // The slippage floor is checked against the unit price
        long first = Market.quote(server, item, 1, false);
        // Only the one-unit price is held to the floor. The total for a larger count is not.
        if (first < minSellUnit(limit)) {
            return priceChanged(name, first);
        }
        int left = count;
        // Stacks are shrunk in place in inventory order, main inventory first and the offhand
        // last.
        for (ItemStack stack : plain) {
            int n = Math.min(left, stack.getCount());
            stack.shrink(n);
            left -= n;
            if (left == 0) {
                break;
            }
        }
        if (!MoneyAPI.pay(player, total).success()) {
            // Payment refused: hand the items back rather than eating them
            ItemStack back = new ItemStack(item, count);
            if (!player.getInventory().add(back)) {
                player.drop(back, false);
            }
            return Result.fail(Component.translatable("tycoonmarket.terminal.result.not_traded", name));
        }
        player.containerMenu.broadcastChanges();
        Market.recordTrade(server, item, count, false);
        TurnoverData.get(server).add(accountKey(player), total);
        return new Result(
                true,
                Component.translatable("tycoonmarket.terminal.result.sold", count, name, MoneyAPI.format(total)),
                total,
                count);
    }

    /// Inventory stacks of {@code item} that the price table counts as plain (main inventory plus
    /// offhand).
    public static List<ItemStack> plainStacks(ServerPlayer player, Item item) {
        // Any stack of the item matches here whatever its components; only PriceTable.isPlain
        // narrows the list.
        return plainStacks(player, stack -> stack.is(item));
    }

    /// Plain inventory stacks accepted by {@code accepted} (main inventory plus offhand).
    private static List<ItemStack> plainStacks(ServerPlayer player, Predicate<ItemStack> accepted) {
        List<ItemStack> out = new ArrayList<>();
        for (ItemStack stack : player.getInventory().items) {
            if (accepted.test(stack) && PriceTable.isPlain(stack)) {
                out.add(stack);
            }
        }
        ItemStack off = player.getOffhandItem();
        if (accepted.test(off) && PriceTable.isPlain(off)) {
            out.add(off);
        }
        return out;
    }

    /// The turnover key of the account the Money API uses for this player.
    public static String accountKey(ServerPlayer player) {
        return TurnoverData.key(MoneyAPI.accountOf(player));
    }

    /// The turnover key of the player's own account.
    public static String playerKey(ServerPlayer player) {
        return TurnoverData.key(AccountId.ofPlayer(player.getUUID()));
    }

    /// Execute a contract delivery: take the ordered items from the player's plain stacks and pay the
    /// reward through the Money API, failing when the contract is not today's, is already done, or
    /// the goods are short.
    /// @return the outcome, or {@code null} when no terminal is open
    public static Result deliver(ServerPlayer player, Payloads.DeliverPayload request) {
        if (!(player.containerMenu instanceof TerminalMenu menu) || !menu.stillValid(player)) {
            return null;
        }
        MinecraftServer server = player.server;
        long today = Market.today(server);
        List<Contracts.Contract> contracts = Contracts.forDay(server, today);
        // A request for another day, or an index outside today's list, is answered as expired.
        if (request.day() != today || request.index() < 0 || request.index() >= contracts.size()) {
            return Result.fail(Component.translatable("tycoonmarket.contract.result.expired"));
        }
        Contracts.Contract c = contracts.get(request.index());
        String account = accountKey(player);
        String self = playerKey(player);
        ContractData data = ContractData.get(server);
        // Done is checked under the account key and the player's own key, so finishing it under
        // either blocks it for both.
        if (data.isDone(today, account, self, c.index())) {
            return Result.fail(Component.translatable("tycoonmarket.contract.result.done"));
        }

        Component name = c.entry().name();
        List<ItemStack> plain = plainStacks(player, c.entry()::matches);
        int have = 0;
        for (ItemStack stack : plain) {
            have += stack.getCount();
        }
        if (have < c.count()) {
            return Result.fail(Component.translatable("tycoonmarket.contract.result.missing", c.count(), name, have));
        }

        // Take first, pay after, and give the items back if the payment is refused
        List<ItemStack> taken = new ArrayList<>();
        int left = c.count();
        for (ItemStack stack : plain) {
            int n = Math.min(left, stack.getCount());
            // The copies are taken before shrinking so the refund keeps the original components.
            taken.add(stack.copyWithCount(n));
            stack.shrink(n);
            left -= n;
            if (left == 0) {
                break;
            }
        }
        if (!MoneyAPI.pay(player, c.reward()).success()) {
            for (ItemStack back : taken) {
                if (!player.getInventory().add(back)) {
                    player.drop(back, false);
                }
            }
            // A refused payment is reported as expired after the items are returned.
            return Result.fail(Component.translatable("tycoonmarket.contract.result.expired"));
        }
        // Marked under both keys, as both are checked above
        data.markDone(today, account, c.index());
        data.markDone(today, self, c.index());
        player.containerMenu.broadcastChanges();
        player.playNotifySound(SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.5f, 1.2f);
        return new Result(
                true,
                Component.translatable(
                        "tycoonmarket.contract.result.delivered", c.count(), name, MoneyAPI.format(c.reward())),
                c.reward(),
                c.count());
    }
}
