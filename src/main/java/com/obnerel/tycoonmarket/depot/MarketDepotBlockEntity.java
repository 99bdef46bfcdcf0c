package com.obnerel.tycoonmarket.depot;

import com.obnerel.money.api.AccountId;
import com.obnerel.money.api.MoneyAPI;
import com.obnerel.tycoonmarket.Config;
import com.obnerel.tycoonmarket.market.Market;
import com.obnerel.tycoonmarket.market.PriceTable;
import com.obnerel.tycoonmarket.market.TurnoverData;
import com.obnerel.tycoonmarket.registry.ModBlockEntities;
import com.obnerel.tycoonmarket.terminal.TerminalTrade;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.Containers;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * The depot's storage: nine slots whose contents are sold onto the market
 * for the owner when the depot settles.
 *
 * <p>Automation inserts through an insert-only item handler; extraction is
 * refused.
 *
 * <p><b>What sells:</b> only plain items on the price table that are listed
 * on the terminal and have a live quote. The owner is paid the quote scaled
 * by {@code depot.payFactor}; unsellable goods stay put.
 */
public class MarketDepotBlockEntity extends BlockEntity {
    public static final int SLOTS = 9;
    private static final int VERSION = 1;

    private final NonNullList<ItemStack> items = NonNullList.withSize(SLOTS, ItemStack.EMPTY);

    private UUID owner;
    private String ownerName = "";
    private AccountId account;

    /** Lifetime and per-day running totals of the depot's sales. */
    private long earnedTotal;
    /**
     * Long.MIN_VALUE means no sales yet and never equals a real day, so earnedToday() reports
     * zero.
     */
    private long earnedDay = Long.MIN_VALUE;
    private long earnedToday;

    private final IItemHandler insertOnly = new IItemHandler() {
        @Override public int getSlots() {
            return SLOTS;
        }

        @Override public ItemStack getStackInSlot(int slot) {
            return items.get(slot);
        }

        @Override public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            return insert(slot, stack, simulate);
        }

        // Extraction is always refused; nothing leaves through automation.
        @Override public ItemStack extractItem(int slot, int amount, boolean simulate) {
            return ItemStack.EMPTY;
        }

        @Override public int getSlotLimit(int slot) {
            // insert() also caps each slot at the item's own stack size, e.g. 16 for items that
            // stack to 16.
            return 64;
        }

        @Override public boolean isItemValid(int slot, ItemStack stack) {
            return accepts(stack);
        }
    };

    public MarketDepotBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.MARKET_DEPOT.get(), pos, state);
    }

    /** The item handler automation plugs into (always insert-only). */
    public IItemHandler insertOnly() {
        return insertOnly;
    }

    public void setOwner(Player player) {
        owner = player.getUUID();
        ownerName = player.getGameProfile().getName();
        account = MoneyAPI.accountOf(player);
        setChanged();
    }

    public UUID owner() {
        return owner;
    }

    public String ownerName() {
        return ownerName;
    }

    public long earnedTotal() {
        return earnedTotal;
    }

    /** Earnings for the given day — zero once a new day has begun. */
    public long earnedToday(long today) {
        // The stored daily total only counts for the day it was earned on.
        return earnedDay == today ? earnedToday : 0;
    }

    public boolean isEmpty() {
        for (ItemStack stack : items) {
            if (!stack.isEmpty()) return false;
        }
        return true;
    }

    /** Total items held across all nine slots. */
    public int itemCount() {
        int n = 0;
        for (ItemStack stack : items) n += stack.getCount();
        return n;
    }

    /** Whether this item would ever sell here (plain, on the price table, quotable). */
    public boolean accepts(ItemStack stack) {
        // Client-side or serverless levels accept nothing, so inserts there always fail.
        if (level == null || level.isClientSide || level.getServer() == null) return false;
        if (!PriceTable.isPlain(stack)) return false;
        return sellable(level.getServer(), stack.getItem());
    }

    /** Whether settlement may sell this item onto the market. */
    static boolean sellable(MinecraftServer server, Item item) {
        // The quote check is for a single unit and must be positive.
        return Market.table(server).get(item) != null
                && TerminalTrade.onTerminal(item)
                && Market.quote(server, item, 1, false) > 0;
    }

    // ---------------------------------------------------------------- Storage

    private ItemStack insert(int slot, ItemStack stack, boolean simulate) {
        // A refused insert hands back the caller's own stack unchanged.
        if (stack.isEmpty() || slot < 0 || slot >= SLOTS || !accepts(stack)) return stack;
        ItemStack here = items.get(slot);
        int max = Math.min(64, stack.getMaxStackSize());
        if (here.isEmpty()) {
            int n = Math.min(max, stack.getCount());
            if (!simulate) {
                // Stores a copy so the caller's stack is not shared with the slot.
                items.set(slot, stack.copyWithCount(n));
                filled();
            }
            // Example: 80 units into an empty slot with max 64 stores 64 and returns a stack of
            // 16.
            return n == stack.getCount() ? ItemStack.EMPTY : stack.copyWithCount(stack.getCount() - n);
        }
        if (!ItemStack.isSameItemSameComponents(here, stack)) return stack;
        int n = Math.min(max - here.getCount(), stack.getCount());
        // A full slot returns the stack unchanged.
        if (n <= 0) return stack;
        if (!simulate) {
            here.grow(n);
            filled();
        }
        return n == stack.getCount() ? ItemStack.EMPTY : stack.copyWithCount(stack.getCount() - n);
    }

    /** Inserts into every slot the stack fits into; returns the remainder. */
    public ItemStack insertAll(ItemStack stack) {
        ItemStack rest = stack;
        // Fills slots in order, topping up matching stacks and starting empty ones.
        for (int i = 0; i < SLOTS && !rest.isEmpty(); i++) {
            rest = insert(i, rest, false);
        }
        return rest;
    }

    private void filled() {
        setChanged();
        // Only server-side depots schedule settlement.
        if (level instanceof ServerLevel server
                && getBlockState().getBlock() instanceof MarketDepotBlock depot) {
            depot.schedule(server, worldPosition);
        }
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // A depot loaded with items needs to be scheduled again.
        if (level instanceof ServerLevel server && !isEmpty()
                && getBlockState().getBlock() instanceof MarketDepotBlock depot) {
            depot.schedule(server, worldPosition);
        }
    }

    // ------------------------------------------------------------- Settlement

    /**
     * Sells everything sellable and credits the owner. Returns cents paid.
     * Works with the owner offline: the money goes to their stored account,
     * or their player account if none is stored.
     */
    public long sell(MinecraftServer server) {
        // No-op returning 0 when empty or unowned; nothing is marked changed.
        if (isEmpty() || owner == null) return 0;

        ServerPlayer online = server.getPlayerList().getPlayer(owner);
        // An online owner's current account replaces a stale or missing stored one.
        if (online != null && (account == null || !account.equals(MoneyAPI.accountOf(online)))) {
            account = MoneyAPI.accountOf(online);
            setChanged();
        }
        // Offline owners with no stored account are paid to their player account.
        AccountId pay = account != null ? account : AccountId.ofPlayer(owner);

        // Aggregate per item so each item is quoted once for its full count.
        Map<Item, Integer> units = new LinkedHashMap<>();
        for (ItemStack stack : items) {
            // Non-plain stacks are never sold and stay in their slots.
            if (!stack.isEmpty() && PriceTable.isPlain(stack)) {
                units.merge(stack.getItem(), stack.getCount(), Integer::sum);
            }
        }

        long paidTotal = 0;
        double factor = Config.DEPOT_PAY_FACTOR.get();
        for (var entry : units.entrySet()) {
            Item item = entry.getKey();
            int count = entry.getValue();
            // Sellability is checked again because price table, terminal listing or quote may have
            // changed since insertion.
            if (!sellable(server, item)) continue;

            long quote = Market.quote(server, item, count, false);
            if (quote <= 0) continue;
            // Payout never exceeds the quote. Example: quote 1000 at factor 0.75 pays 750; quote 3
            // at factor 0.5 pays 1.
            long cents = factor >= 1.0 ? quote : (long) Math.floor(quote * factor);
            // A deposit the account refuses keeps the items.
            if (cents > 0 && !MoneyAPI.deposit(server, pay, cents, "tycoonmarket:depot").success()) {
                continue;
            }

            // Also reached when scaling rounds the payout to zero; the items are then removed and
            // traded with no deposit.
            remove(item, count);
            Market.recordTrade(server, item, count, false);
            // Turnover counts the unscaled quote, not the cents paid.
            TurnoverData.get(server)
                    .add(TurnoverData.key(pay), quote);
            paidTotal += cents;
        }

        if (paidTotal > 0) {
            // The first sale of a new day resets the daily total before adding to it.
            long today = Market.today(server);
            if (earnedDay != today) {
                earnedDay = today;
                earnedToday = 0;
            }
            earnedToday += paidTotal;
            // Saturates at Long.MAX_VALUE instead of wrapping negative.
            earnedTotal = earnedTotal > Long.MAX_VALUE - paidTotal
                    ? Long.MAX_VALUE : earnedTotal + paidTotal;
        }
        // Marked changed even when nothing sold, since the account may have been refreshed.
        setChanged();
        return paidTotal;
    }

    /** Removes {@code count} units of one plain item from the slots. */
    private void remove(Item item, int count) {
        // Matches only plain stacks, as the aggregation in sell() did, so the counted units are
        // exactly what is removed.
        int left = count;
        for (int i = 0; i < SLOTS && left > 0; i++) {
            ItemStack stack = items.get(i);
            if (stack.is(item) && PriceTable.isPlain(stack)) {
                int n = Math.min(left, stack.getCount());
                stack.shrink(n);
                left -= n;
                // Spent stacks become ItemStack.EMPTY so isEmpty() and insert() see a free slot.
                if (stack.isEmpty()) items.set(i, ItemStack.EMPTY);
            }
        }
    }

    /** Drops everything into the world and empties the slots. */
    public void dropContents(Level level, BlockPos pos) {
        for (ItemStack stack : items) {
            if (!stack.isEmpty()) Containers.dropItemStack(level, pos.getX() + 0.5,
                    pos.getY() + 0.5, pos.getZ() + 0.5, stack);
        }
        // Clearing after dropping keeps a later save from holding the same items again.
        items.clear();
    }

    // -------------------------------------------------------------------- NBT

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // Written with every save; loading does not read it.
        tag.putInt("Version", VERSION);
        if (owner != null) tag.put("Owner", NbtUtils.createUUID(owner));
        tag.putString("OwnerName", ownerName);
        if (account != null) tag.putString("Account", account.toString());
        ContainerHelper.saveAllItems(tag, items, registries);
        tag.putLong("EarnedTotal", earnedTotal);
        tag.putLong("EarnedDay", earnedDay);
        tag.putLong("EarnedToday", earnedToday);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // The UUID is stored as an int array; a missing or differently typed tag leaves the depot
        // unowned.
        owner = tag.contains("Owner", Tag.TAG_INT_ARRAY) ? NbtUtils.loadUUID(tag.get("Owner")) : null;
        ownerName = tag.getString("OwnerName");
        // Without a stored account, sell() pays the owner's player account.
        account = tag.contains("Account") ? AccountId.parse(tag.getString("Account")) : null;
        // loadAllItems only fills slots present in the tag, so stale stacks must be cleared first.
        items.clear();
        ContainerHelper.loadAllItems(tag, items, registries);
        earnedTotal = tag.getLong("EarnedTotal");
        // A missing day restores the sentinel; the default of 0 could match a real day.
        earnedDay = tag.contains("EarnedDay") ? tag.getLong("EarnedDay") : Long.MIN_VALUE;
        earnedToday = tag.getLong("EarnedToday");
    }
}
