// Stand-in for Brigadier's CommandNode: a node of the command tree, with its command, requirement and children (stubs/).
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

public abstract class CommandNode<S> {
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
    private Command<S> command;
    private Predicate<S> requirement;

    protected CommandNode(Command<S> command, Predicate<S> requirement) {
        this.command = command;
        this.requirement = requirement;
    }

    public abstract String getName();

    public CommandNode<S> getChild(String name) { return children.get(name); }

    public Collection<CommandNode<S>> getChildren() { return children.values(); }

    public Command<S> getCommand() { return command; }

    /** A node whose requirement fails for the source is neither matched nor suggested. */
    public boolean canUse(S source) { return requirement == null || requirement.test(source); }

    /** Adds the node; one of the same name that is already here takes its command, requirement and children. */
    public void addChild(CommandNode<S> node) {
        CommandNode<S> old = children.get(node.getName());
        if (old == null) {
            children.put(node.getName(), node);
            return;
        }
        if (node.command != null) old.command = node.command;
        if (node.requirement != null) old.requirement = node.requirement;
        for (CommandNode<S> child : node.getChildren()) old.addChild(child);
    }
}
