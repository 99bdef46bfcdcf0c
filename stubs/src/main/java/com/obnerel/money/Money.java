// Stand-in for the Money mod (com.obnerel.money), the maker's companion mod: a small working replacement with only the members Tycoon Market calls.
package com.obnerel.money;

import java.util.HashMap;
import java.util.Map;

import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.obnerel.money.api.MoneyAPI;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/** The mod itself: cash items (clean and dirty, one item per denomination) and the {@code money} command. */
public final class Money {
    /** Denominations in cents, largest first. */
    public static final long[] DENOMINATIONS = {10000, 5000, 2000, 1000, 500, 100, 25, 10, 5, 1};
    public static final Item[] CLEAN = new Item[DENOMINATIONS.length];
    public static final Item[] DIRTY = new Item[DENOMINATIONS.length];
    /** Cents per unit of each cash item; the dirty ones are listed in {@link #DIRTY_VALUE} too. */
    static final Map<Item, Long> VALUE = new HashMap<>();
    static final Map<Item, Long> DIRTY_VALUE = new HashMap<>();
    private static boolean started;

    static {
        for (int i = 0; i < DENOMINATIONS.length; i++) {
            long c = DENOMINATIONS[i];
            String name = c >= 100 ? "bill_" + c / 100 : "coin_" + c;
            CLEAN[i] = register(name, c);
            DIRTY[i] = register("dirty_" + name, c);
            DIRTY_VALUE.put(DIRTY[i], c);
        }
    }

    private Money() {}

    private static Item register(String name, long cents) {
        Item item = new Item(new Item.Properties());
        BuiltInRegistries.ITEM.register(ResourceLocation.fromNamespaceAndPath("money", name), item);
        VALUE.put(item, cents);
        return item;
    }

    /** Stub-internal: called by the host when it loads the mod (registers the items and the command). */
    public static void init() {
        if (!started) {
            started = true;
            NeoForge.EVENT_BUS.addListener(Money::commands);
        }
    }

    /** Cents per unit of {@code item} if it is cash, else 0. */
    public static long value(Item item) {
        return VALUE.getOrDefault(item, 0L);
    }

    public static boolean dirty(Item item) {
        return DIRTY_VALUE.containsKey(item);
    }

    private static void commands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("money")
                .then(Commands.literal("give").requires(s -> s.hasPermission(2))
                        .then(Commands.argument("target", EntityArgument.player())
                                .then(Commands.argument("dollars", DoubleArgumentType.doubleArg(0))
                                        .executes(Money::give)))));
    }

    private static int give(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer target = EntityArgument.getPlayer(c, "target");
        long cents = Math.round(DoubleArgumentType.getDouble(c, "dollars") * 100);
        MoneyAPI.pay(target, cents);
        String who = target.getGameProfile().getName();
        long now = MoneyAPI.balance(target);
        c.getSource().sendSuccess(() -> Component.literal("Gave " + MoneyAPI.format(cents) + " to " + who
                + " (balance " + MoneyAPI.format(now) + ")"), true);
        return 1;
    }
}
