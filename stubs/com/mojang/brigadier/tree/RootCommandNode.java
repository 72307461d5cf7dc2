// Stand-in for Brigadier's RootCommandNode: the nameless top of the command tree (stubs/).
package com.mojang.brigadier.tree;

public class RootCommandNode<S> extends CommandNode<S> {
    public RootCommandNode() { super(null, null); }

    @Override
    public String getName() { return ""; }
}
