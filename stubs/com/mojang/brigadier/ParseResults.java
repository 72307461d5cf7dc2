// Stand-in for Brigadier's ParseResults: a parsed command line, ready to run or to complete (stubs/).
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import java.util.Map;

public final class ParseResults<S> {
    final String input;
    final S source;
    // The command and arguments of a complete parse, or the error of a failed one.
    Command<S> command;
    Map<String, Object> arguments;
    CommandSyntaxException error;
    // The deepest node whose children start at suggestStart, and the arguments read up to there.
    CommandNode<S> suggestNode;
    int suggestStart = -1;
    Map<String, Object> suggestArguments;

    ParseResults(String input, S source) {
        this.input = input;
        this.source = source;
    }
}
