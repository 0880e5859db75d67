// Stand-in for Mojang's brigadier (not served here): a bounded integer argument.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class IntegerArgumentType implements ArgumentType<Integer> {
    private final int minimum;

    private IntegerArgumentType(int minimum) { this.minimum = minimum; }

    public static IntegerArgumentType integer(int minimum) { return new IntegerArgumentType(minimum); }

    public static int getInteger(CommandContext<?> context, String name) { return context.getArgument(name, Integer.class); }

    @Override
    public Integer parse(StringReader reader) throws CommandSyntaxException {
        // Takes the whole word up to a space and leaves the cursor past it when it throws, unlike
        // brigadier, which reads only number characters and rewinds on failure.
        String word = reader.readUnquotedString();
        int value;
        try {
            value = Integer.parseInt(word);
        } catch (NumberFormatException invalid) {
            throw new CommandSyntaxException("Invalid integer '" + word + "'");
        }
        if (value < minimum) throw new CommandSyntaxException("Integer must not be less than " + minimum + ", found " + value);
        return value;
    }
}
