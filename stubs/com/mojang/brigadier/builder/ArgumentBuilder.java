// Stand-in for brigadier's com.mojang.brigadier.builder.ArgumentBuilder.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    private final List<ArgumentBuilder<S, ?>> arguments = new ArrayList<>();
    private Command<S> command;
    private Predicate<S> requirement = source -> true;

    protected abstract T getThis();

    public T then(ArgumentBuilder<S, ?> argument) {
        // The child is kept as a builder and built in build(), where Brigadier builds it during
        // then().
        this.arguments.add(argument);
        return this.getThis();
    }

    public T executes(Command<S> command) {
        this.command = command;
        return this.getThis();
    }

    public T requires(Predicate<S> requirement) {
        this.requirement = requirement;
        return this.getThis();
    }

    public Command<S> getCommand() {
        return this.command;
    }

    public Predicate<S> getRequirement() {
        return this.requirement;
    }

    /** Builds the children into the given node and returns it. */
    protected <N extends CommandNode<S>> N withChildren(N node) {
        this.arguments.forEach(argument -> node.addChild(argument.build()));
        return node;
    }

    public abstract CommandNode<S> build();
}
