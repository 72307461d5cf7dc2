// Stand-in for Brigadier's CommandDispatcher: a small working replacement (stubs/).
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestion;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;

/**
 * Parses a line word by word down the node tree, keeps the deepest node reached for completion,
 * and runs the single command found; unlike Brigadier, it never follows redirects or forks.
 */
public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public RootCommandNode<S> getRoot() { return root; }

    /** Adds the literal under the root; a literal of the same name that is already there gets merged into. */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        // Returns the node the root holds under that name, whereas Brigadier returns the newly
        // built node even after merging it.
        return (LiteralCommandNode<S>) root.getChild(node.getName());
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    private int execute(ParseResults<S> parse) throws CommandSyntaxException {
        if (parse.error != null) throw parse.error;
        return parse.command.run(new CommandContext<>(parse.source, parse.input, parse.arguments));
    }

    public ParseResults<S> parse(String input, S source) {
        ParseResults<S> r = new ParseResults<>(input, source);
        try {
            walk(root, 0, new LinkedHashMap<>(), r);
        } catch (CommandSyntaxException e) {
            r.error = e;
        }
        return r;
    }

    /** Reads the child of node that starts at pos, then its own children, until the input ends. */
    private void walk(CommandNode<S> node, int pos, Map<String, Object> args, ParseResults<S> r)
            throws CommandSyntaxException {
        String input = r.input;
        if (pos > r.suggestStart) {
            r.suggestNode = node;
            r.suggestStart = pos;
            r.suggestArguments = args;
        }
        int end = input.indexOf(' ', pos);
        if (end < 0) end = input.length();
        // A literal that matches the word is taken alone; otherwise the arguments are tried in order.
        List<CommandNode<S>> tries = new ArrayList<>();
        CommandNode<S> literal = node.getChild(input.substring(pos, end));
        if (literal instanceof LiteralCommandNode && literal.canUse(r.source)) {
            tries.add(literal);
        } else {
            for (CommandNode<S> child : node.getChildren())
                if (child instanceof ArgumentCommandNode && child.canUse(r.source)) tries.add(child);
        }
        CommandSyntaxException best = null;
        for (CommandNode<S> child : tries) {
            try {
                Map<String, Object> a = args;
                int next = end;
                if (child instanceof ArgumentCommandNode<S, ?> argument) {
                    StringReader reader = new StringReader(input, pos);
                    Object value = argument.getType().parse(reader);
                    next = reader.getCursor();
                    if (next < input.length() && input.charAt(next) != ' ')
                        throw reader.error("Expected whitespace to end one argument, but found trailing data");
                    a = new LinkedHashMap<>(args);
                    a.put(child.getName(), value);
                }
                if (next == input.length()) {
                    if (child.getCommand() == null)
                        throw fail("Unknown or incomplete command", input, next);
                    r.command = child.getCommand();
                    r.arguments = a;
                    return;
                }
                if (child.getChildren().isEmpty())
                    throw fail("Incorrect argument for command", input, next + 1);
                walk(child, next + 1, a, r);
                return;
            } catch (CommandSyntaxException e) {
                if (best == null || e.getCursor() > best.getCursor()) best = e;
            }
        }
        if (best != null) throw best;
        throw fail(node == root ? "Unknown or incomplete command" : "Incorrect argument for command", input, pos);
    }

    private static CommandSyntaxException fail(String message, String input, int cursor) {
        return new CommandSyntaxException(() -> message, input, cursor);
    }

    /**
     * The completions of the last word: the visible literals and the argument suggestions of the
     * deepest node reached, that start with what was typed of that word.
     */
    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        String input = parse.input;
        int start = parse.suggestStart;
        CommandContext<S> context = new CommandContext<>(parse.source, input, parse.suggestArguments);
        List<String> texts = new ArrayList<>();
        for (CommandNode<S> child : parse.suggestNode.getChildren()) {
            if (!child.canUse(parse.source)) continue;
            if (child instanceof LiteralCommandNode) {
                texts.add(child.getName());
                continue;
            }
            // An argument with no provider adds nothing here, while Brigadier then asks the
            // argument type itself, so a bool argument there offers true and false.
            SuggestionProvider<S> provider = ((ArgumentCommandNode<S, ?>) child).getCustomSuggestions();
            if (provider == null) continue;
            try {
                for (Suggestion s : provider.getSuggestions(context, new SuggestionsBuilder(input, start)).join().getList())
                    texts.add(s.getText());
            } catch (CommandSyntaxException ignored) { // a provider that fails adds nothing
            }
        }
        String typed = input.substring(start).toLowerCase(Locale.ROOT);
        TreeSet<String> sorted = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        // Provider texts are also filtered by the typed prefix and merged case-insensitively here,
        // which Brigadier leaves to each provider.
        for (String t : texts) if (t.toLowerCase(Locale.ROOT).startsWith(typed)) sorted.add(t);
        SuggestionsBuilder builder = new SuggestionsBuilder(input, start);
        for (String t : sorted) builder.suggest(t);
        return builder.buildFuture();
    }
}
