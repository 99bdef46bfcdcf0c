// Stand-in for Minecraft 1.21.1 (net.minecraft.commands): plain replacement with only the members this project calls.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.server.level.ServerPlayer;

/** One player: a player name, @s (the source) or @p (the nearest: the source player, else the first one). */
public class EntityArgument implements ArgumentType<EntitySelector> {
    public static EntityArgument player() {
        return new EntityArgument();
    }

    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        return context.getArgument(name, EntitySelector.class).findSinglePlayer(context.getSource());
    }

    @Override
    public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        if (!reader.canRead() || reader.peek() != '@') {
            return new EntitySelector(reader.readUnquotedString(), false);
        }
        reader.skip();
        String type = reader.canRead() ? String.valueOf(reader.read()) : "";
        // @r, which the real argument accepts as one random player, is reported here as unknown,
        // and no [options] are read after @s or @p.
        if (type.equals("s") || type.equals("p")) return new EntitySelector(type, true);
        reader.setCursor(start);
        throw new SimpleCommandExceptionType(new LiteralMessage(type.equals("a") || type.equals("e")
                ? "Only one player is allowed, but the provided selector allows more than one"
                : "Unknown selector type '@" + type + "'")).createWithContext(reader);
    }
}
