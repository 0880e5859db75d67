// Stand-in for Mojang's brigadier (not served here): registers literal trees and runs a typed command against them.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    /**
     * Keeps and returns the builder itself, unlike brigadier, which builds and returns a
     * LiteralCommandNode.
     */
    public LiteralArgumentBuilder<S> register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
        return command;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        Integer result = walk(roots, new StringReader(input, 0), source, new LinkedHashMap<>());
        if (result == null) throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        return result;
    }

    /** Literals are tried before arguments, as brigadier does; null when no branch takes the input. */
    private Integer walk(List<ArgumentBuilder<S, ?>> nodes, StringReader reader, S source,
                         Map<String, Object> arguments) throws CommandSyntaxException {
        int start = reader.getCursor();
        CommandSyntaxException failure = null;
        for (boolean literals : new boolean[] {true, false}) {
            for (ArgumentBuilder<S, ?> node : nodes) {
                if ((node instanceof LiteralArgumentBuilder<?>) != literals || !node.getRequirement().test(source)) continue;
                reader.setCursor(start);
                Map<String, Object> next = new LinkedHashMap<>(arguments);
                if (node instanceof LiteralArgumentBuilder<?> literal) {
                    if (!reader.readUnquotedString().equals(literal.getLiteral())) continue;
                } else {
                    RequiredArgumentBuilder<S, ?> argument = (RequiredArgumentBuilder<S, ?>) node;
                    try {
                        next.put(argument.getName(), argument.getType().parse(reader));
                    } catch (CommandSyntaxException invalid) {
                        failure = invalid;
                        continue;
                    }
                }
                if (!reader.canRead()) {
                    if (node.getCommand() == null) continue;
                    return node.getCommand().run(new CommandContext<>(source, next));
                }
                if (reader.getString().charAt(reader.getCursor()) != ' ') continue;
                reader.setCursor(reader.getCursor() + 1);
                Integer result = walk(node.getArguments(), reader, source, next);
                if (result != null) return result;
            }
        }
        if (failure != null) throw failure;
        return null;
    }
}
