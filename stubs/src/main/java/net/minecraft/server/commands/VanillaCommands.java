// Stand-in for Minecraft 1.21.1 (net.minecraft.server.commands): the game's GameRuleCommand, TimeCommand, GameModeCommand, TeleportCommand, ClearInventoryCommands and GiveCommand, only the forms the developer tools send.
package net.minecraft.server.commands;

import java.util.Locale;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.item.ItemArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;

/**
 * {@code gamerule sendCommandFeedback <true|false>}, {@code time set noon}, {@code gamemode creative|survival},
 * {@code tp @s x y z [yaw pitch]}, {@code clear @s} and {@code give @s <item> [count]}, with the game's feedback.
 */
public final class VanillaCommands {
    private VanillaCommands() {}

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher, CommandBuildContext context) {
        dispatcher.register(Commands.literal("gamerule").requires(s -> s.hasPermission(2))
                .then(Commands.literal("sendCommandFeedback")
                        .then(Commands.literal("true").executes(c -> setFeedback(c.getSource(), true)))
                        .then(Commands.literal("false").executes(c -> setFeedback(c.getSource(), false)))));
        dispatcher.register(Commands.literal("time").requires(s -> s.hasPermission(2))
                .then(Commands.literal("set").then(Commands.literal("noon").executes(c -> setTime(c.getSource(), 6000)))));
        LiteralArgumentBuilder<CommandSourceStack> gamemode = Commands.literal("gamemode").requires(s -> s.hasPermission(2));
        for (GameType type : new GameType[] {GameType.SURVIVAL, GameType.CREATIVE}) {
            gamemode.then(Commands.literal(type.getName()).executes(c -> setMode(c.getSource(), type)));
        }
        dispatcher.register(gamemode);
        dispatcher.register(Commands.literal("tp").requires(s -> s.hasPermission(2))
                .then(Commands.argument("target", EntityArgument.player())
                        .then(Commands.argument("x", DoubleArgumentType.doubleArg())
                                .then(Commands.argument("y", DoubleArgumentType.doubleArg())
                                        .then(Commands.argument("z", DoubleArgumentType.doubleArg())
                                                .executes(c -> teleport(c, false))
                                                .then(Commands.argument("yaw", DoubleArgumentType.doubleArg())
                                                        .then(Commands.argument("pitch", DoubleArgumentType.doubleArg())
                                                                .executes(c -> teleport(c, true)))))))));
        dispatcher.register(Commands.literal("clear").requires(s -> s.hasPermission(2))
                .then(Commands.argument("target", EntityArgument.player())
                        .executes(c -> clear(c.getSource(), EntityArgument.getPlayer(c, "target")))));
        dispatcher.register(Commands.literal("give").requires(s -> s.hasPermission(2))
                .then(Commands.argument("target", EntityArgument.player())
                        .then(Commands.argument("item", ItemArgument.item(context))
                                .executes(c -> give(c, 1))
                                .then(Commands.argument("count", IntegerArgumentType.integer(1))
                                        .executes(c -> give(c, IntegerArgumentType.getInteger(c, "count")))))));
    }

    private static int setFeedback(CommandSourceStack source, boolean value) {
        source.getLevel().getGameRules().sendCommandFeedback = value;
        // This message and the others below are literal English text, while the game sends
        // translatable components.
        source.sendSuccess(() -> Component.literal("Gamerule sendCommandFeedback is now set to: " + value), true);
        return value ? 1 : 0;
    }

    private static int setTime(CommandSourceStack source, int time) {
        source.getLevel().setDayTime(time);
        source.sendSuccess(() -> Component.literal("Set the time to " + time), true);
        return (int) (source.getLevel().getDayTime() % 24000);
    }

    private static int setMode(CommandSourceStack source, GameType type) throws CommandSyntaxException {
        if (!source.getPlayerOrException().setGameMode(type)) return 0;
        String name = type.getName();
        source.sendSuccess(() -> Component.literal("Set own game mode to "
                + Character.toUpperCase(name.charAt(0)) + name.substring(1) + " Mode"), true);
        return 1;
    }

    private static int teleport(CommandContext<CommandSourceStack> c, boolean rotated) throws CommandSyntaxException {
        ServerPlayer target = EntityArgument.getPlayer(c, "target");
        double x = DoubleArgumentType.getDouble(c, "x");
        double y = DoubleArgumentType.getDouble(c, "y");
        double z = DoubleArgumentType.getDouble(c, "z");
        float yaw = rotated ? wrapDegrees(DoubleArgumentType.getDouble(c, "yaw")) : target.getYRot();
        float pitch = rotated ? Math.max(-90, Math.min(90, wrapDegrees(DoubleArgumentType.getDouble(c, "pitch"))))
                : target.getXRot();
        // There is no check that the position is within the world's bounds, which the game rejects
        // as an invalid position, and vertical motion is not reset afterward.
        target.teleportTo(c.getSource().getLevel(), x, y, z, yaw, pitch);
        c.getSource().sendSuccess(() -> Component.literal("Teleported " + target.getDisplayName().getString()
                + " to " + format(x) + ", " + format(y) + ", " + format(z)), true);
        return 1;
    }

    private static float wrapDegrees(double degrees) {
        float f = (float) degrees % 360;
        return f >= 180 ? f - 360 : f < -180 ? f + 360 : f;
    }

    private static String format(double d) {
        return String.format(Locale.ROOT, "%f", d);
    }

    private static int clear(CommandSourceStack source, ServerPlayer target) throws CommandSyntaxException {
        Inventory inventory = target.getInventory();
        int removed = 0;
        // Only the inventory is counted and cleared, while the game's clear also empties the
        // crafting grid.
        for (int i = 0; i < inventory.getContainerSize(); i++) removed += inventory.getItem(i).getCount();
        inventory.clearContent();
        if (removed == 0) {
            throw new SimpleCommandExceptionType(new LiteralMessage("No items were found on player "
                    + target.getName().getString())).create();
        }
        int n = removed;
        source.sendSuccess(() -> Component.literal("Removed " + n + " item(s) from player "
                + target.getDisplayName().getString()), true);
        return removed;
    }

    private static int give(CommandContext<CommandSourceStack> c, int count) throws CommandSyntaxException {
        ServerPlayer target = EntityArgument.getPlayer(c, "target");
        // Only the item is kept, so any components written with it in the argument are ignored,
        // unlike the game, which applies them to each stack.
        Item item = ItemArgument.getItem(c, "item").getItem();
        int stackSize = new ItemStack(item).getMaxStackSize();
        String shown = "[" + new ItemStack(item).getHoverName().getString() + "]";
        if (count > stackSize * 100) {
            c.getSource().sendFailure(Component.literal("Can't give more than " + stackSize * 100 + " of " + shown));
            return 0;
        }
        for (int left = count; left > 0; left -= stackSize) {
            ItemStack stack = new ItemStack(item, Math.min(stackSize, left));
            // Leftovers are dropped plainly, while the game also lets the target pick them up at
            // once and plays the pickup sound on a full insert.
            if (!target.getInventory().add(stack) || !stack.isEmpty()) target.drop(stack, false);
        }
        c.getSource().sendSuccess(() -> Component.literal("Gave " + count + " " + shown + " to "
                + target.getDisplayName().getString()), true);
        return 1;
    }
}
