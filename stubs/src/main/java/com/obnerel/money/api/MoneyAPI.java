// Stand-in for the Money mod (com.obnerel.money), the maker's companion mod: a small working replacement with only the members Tycoon Market calls.
package com.obnerel.money.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import com.obnerel.money.Money;
import com.obnerel.money.MoneyData;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Accounts in cents kept per server, and cash items carried by players. */
public final class MoneyAPI {
    /** Outcome of a transaction and the account's balance after it. */
    public record Result(boolean success, long balance) {}

    private static Function<Player, AccountId> ownerResolver;

    private MoneyAPI() {}

    /** Maps a player to the account that pays for them (e.g. a team's); {@code null} restores the player's own. */
    public static void setOwnerResolver(Function<Player, AccountId> resolver) {
        ownerResolver = resolver;
    }

    public static AccountId accountOf(Player player) {
        return ownerResolver != null ? ownerResolver.apply(player) : AccountId.ofPlayer(player);
    }

    public static long balance(ServerPlayer player) {
        return balance(player.server, accountOf(player));
    }

    public static long balance(MinecraftServer server, AccountId account) {
        return MoneyData.get(server).balance(account.toString());
    }

    public static Result deposit(MinecraftServer server, AccountId account, long cents) {
        return deposit(server, account, cents, "");
    }

    public static Result deposit(MinecraftServer server, AccountId account, long cents, String reason) {
        MoneyData data = MoneyData.get(server);
        long before = data.balance(account.toString());
        if (cents < 0) {
            return new Result(false, before);
        }
        data.set(account.toString(), before + cents);
        return new Result(true, before + cents);
    }

    /** Takes {@code cents} off the account; fails and takes nothing when the balance does not cover it. */
    public static Result withdraw(MinecraftServer server, AccountId account, long cents) {
        MoneyData data = MoneyData.get(server);
        long before = data.balance(account.toString());
        if (cents < 0 || before < cents) {
            return new Result(false, before);
        }
        data.set(account.toString(), before - cents);
        return new Result(true, before - cents);
    }

    public static Result charge(ServerPlayer player, long cents) {
        return withdraw(player.server, accountOf(player), cents);
    }

    public static Result pay(ServerPlayer player, long cents) {
        return deposit(player.server, accountOf(player), cents, "pay");
    }

    public static long dollars(long dollars) {
        return dollars * 100;
    }

    public static String format(long cents) {
        long a = Math.abs(cents);
        return (cents < 0 ? "-$" : "$") + String.format(Locale.ROOT, "%,d.%02d", a / 100, a % 100);
    }

    /** Clean cash worth exactly {@code cents}, largest denominations first. */
    public static List<ItemStack> cash(long cents) {
        return stacks(Money.CLEAN, cents);
    }

    public static List<ItemStack> dirtyCash(long cents) {
        return stacks(Money.DIRTY, cents);
    }

    private static List<ItemStack> stacks(Item[] items, long cents) {
        List<ItemStack> out = new ArrayList<>();
        for (int i = 0; i < items.length; i++) {
            long n = cents / Money.DENOMINATIONS[i];
            cents -= n * Money.DENOMINATIONS[i];
            for (; n > 0; n -= 64) {
                out.add(new ItemStack(items[i], (int) Math.min(64, n)));
            }
        }
        return out;
    }

    /** What a stack of cash is worth in cents; 0 for anything else. */
    public static long cashValue(ItemStack stack) {
        return stack.isEmpty() ? 0 : Money.value(stack.getItem()) * stack.getCount();
    }

    public static long cashCarried(Player player) {
        return carried(player, true, true);
    }

    public static long cleanCashCarried(Player player) {
        return carried(player, true, false);
    }

    public static long dirtyCashCarried(Player player) {
        return carried(player, false, true);
    }

    private static long carried(Player player, boolean clean, boolean dirty) {
        Inventory inv = player.getInventory();
        long sum = 0;
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (Money.dirty(s.getItem()) ? dirty : clean) {
                sum += cashValue(s);
            }
        }
        return sum;
    }

    /**
     * Pays {@code cents} from carried cash (only clean cash when {@code clean}), smallest pieces first,
     * handing the change back as clean cash. Takes nothing and fails when the cash does not cover it.
     */
    public static boolean payCash(Player player, long cents, boolean clean) {
        if (cents < 0 || (clean ? cleanCashCarried(player) : cashCarried(player)) < cents) {
            return false;
        }
        Inventory inv = player.getInventory();
        long taken = 0;
        for (int d = Money.DENOMINATIONS.length - 1; d >= 0 && taken < cents; d--) {
            long value = Money.DENOMINATIONS[d];
            for (int i = 0; i < inv.getContainerSize() && taken < cents; i++) {
                ItemStack s = inv.getItem(i);
                if (Money.value(s.getItem()) != value || (clean && Money.dirty(s.getItem()))) {
                    continue;
                }
                int n = (int) Math.min(s.getCount(), (cents - taken + value - 1) / value);
                s.shrink(n);
                taken += n * value;
            }
        }
        for (ItemStack back : cash(taken - cents)) {
            if (!inv.add(back)) {
                player.drop(back, false);
            }
        }
        return true;
    }
}
