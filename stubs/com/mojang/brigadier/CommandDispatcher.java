// Stand-in for brigadier's com.mojang.brigadier.CommandDispatcher.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.HashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        this.root.addChild(node);
        return node;
    }

    /**
     * Parses space-separated literals and arguments along the tree, skipping nodes whose
     * requirement the source fails, and runs the command of the last node reached.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> node = this.root;
        while (reader.canRead()) {
            if (node != this.root) {
                reader.skip();
            }
            // Only the first child that parses is kept, and siblings are not retried if a later
            // word fails, while brigadier parses each candidate branch and picks the best.
            node = next(node, reader, source, arguments);
        }
        Command<S> command = node.getCommand();
        if (command == null) {
            throw new CommandSyntaxException(() -> "Unknown or incomplete command: " + input);
        }
        return command.run(new CommandContext<>(source, arguments));
    }

    private static <S> CommandNode<S> next(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments) throws CommandSyntaxException {
        int start = reader.getCursor();
        CommandSyntaxException failure = null;
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source)) {
                continue;
            }
            try {
                child.parse(reader, arguments);
                if (!reader.canRead() || reader.peek() == ' ') {
                    return child;
                }
                throw new CommandSyntaxException(() -> "Expected whitespace at position " + reader.getCursor() + ": " + reader.getString());
            } catch (CommandSyntaxException exception) {
                // A literal that does not match is not an error of its own: another child may match.
                if (!(child instanceof LiteralCommandNode)) {
                    failure = exception;
                }
            }
            reader.setCursor(start);
        }
        if (failure == null) {
            throw new CommandSyntaxException(() -> "Unknown or incomplete command at position " + start + ": " + reader.getString());
        }
        throw failure;
    }
}
