// Stand-in for Mojang brigadier: plain replacement with only the members this project calls.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

public class IntegerArgumentType implements ArgumentType<Integer> {
    private final int minimum;
    private final int maximum;

    private IntegerArgumentType(int minimum, int maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public static IntegerArgumentType integer(int min) {
        return integer(min, Integer.MAX_VALUE);
    }

    public static IntegerArgumentType integer(int min, int max) {
        return new IntegerArgumentType(min, max);
    }

    public static int getInteger(CommandContext<?> context, String name) {
        return context.getArgument(name, Integer.class);
    }

    @Override
    public Integer parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        int result = reader.readInt();
        String wrong = result < minimum ? "less than " + minimum : result > maximum ? "more than " + maximum : null;
        if (wrong != null) {
            reader.setCursor(start);
            // Same message text as brigadier, but a new exception type each time instead of
            // brigadier's shared built-in one.
            throw new SimpleCommandExceptionType(new LiteralMessage("Integer must not be " + wrong + ", found " + result))
                    .createWithContext(reader);
        }
        return result;
    }
}
