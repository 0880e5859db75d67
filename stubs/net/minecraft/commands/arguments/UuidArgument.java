// Stand-in for Minecraft's UUID command argument (not served here).
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.UUID;
import net.minecraft.commands.CommandSourceStack;

public final class UuidArgument implements ArgumentType<UUID> {
    private UuidArgument() {}

    public static UuidArgument uuid() { return new UuidArgument(); }

    public static UUID getUuid(CommandContext<CommandSourceStack> context, String name) { return context.getArgument(name, UUID.class); }

    @Override
    public UUID parse(StringReader reader) throws CommandSyntaxException {
        // Reads a whole unquoted word, while Minecraft's reads only hex digits and hyphens and
        // stops at any other character.
        String word = reader.readUnquotedString();
        try {
            return UUID.fromString(word);
        } catch (IllegalArgumentException invalid) {
            throw new CommandSyntaxException("Invalid UUID '" + word + "'");
        }
    }
}
