// Stand-in for Mojang brigadier: plain replacement with only the members this project calls.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

public class DoubleArgumentType implements ArgumentType<Double> {
    private final double minimum;
    private final double maximum;

    private DoubleArgumentType(double minimum, double maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public static DoubleArgumentType doubleArg() {
        return doubleArg(-Double.MAX_VALUE);
    }

    public static DoubleArgumentType doubleArg(double min) {
        return new DoubleArgumentType(min, Double.MAX_VALUE);
    }

    public static double getDouble(CommandContext<?> context, String name) {
        return context.getArgument(name, Double.class);
    }

    @Override
    public Double parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        double result = reader.readDouble();
        String wrong = result < minimum ? "less than " + minimum : result > maximum ? "more than " + maximum : null;
        if (wrong != null) {
            reader.setCursor(start);
            // The message text matches brigadier, but the exception type here is new each time
            // rather than brigadier's shared built-in one.
            throw new SimpleCommandExceptionType(new LiteralMessage("Double must not be " + wrong + ", found " + result))
                    .createWithContext(reader);
        }
        return result;
    }
}
