package com.example.omni_tools;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses the usage spec of an alias into the token sequences it accepts. A spec is one or
 * more alternatives separated by {@code ;}, and each alternative is a space-separated
 * sequence of tokens:
 *
 *   {@code <name>}  a required free word ({@code <name...>} takes the rest of the input)
 *   {@code [name]}  an optional free word ({@code [name...]} takes the rest of the input)
 *   {@code word}    a fixed literal; {@code a|b} accepts any of the listed words and forks
 *                   the alternative into one branch per word
 *
 * Names and literals are 1-20 characters of {@code a-z 0-9 _ -}. Rules, enforced by
 * {@link #parse}:
 *   - once an optional token appears, only optional tokens may follow;
 *   - a greedy ({@code ...}) token must be the last one;
 *   - at most {@value #MAX_TOKENS} tokens per alternative and {@value #MAX_BRANCHES}
 *     branches in total.
 */
final class AliasUsage {
    private AliasUsage() {}

    enum Kind { LITERAL, WORD, GREEDY }

    static final class Tok {
        final Kind kind;
        final String name;
        final boolean optional;

        Tok(Kind kind, String name, boolean optional) {
            this.kind = kind;
            this.name = name;
            this.optional = optional;
        }
    }

    static final int MAX_TOKENS = 6;
    static final int MAX_BRANCHES = 16;

    private static boolean ident(String word) {
        return word.matches("[a-z0-9_-]{1,20}");
    }

    /** Expands a spec into all of its branches. A null or blank spec gives no branches;
    *  an invalid spec, or one exceeding the limits, gives null. */
    static List<List<Tok>> parse(String spec) {
        List<List<Tok>> branches = new ArrayList<>();
        if (spec == null || spec.trim().isEmpty()) return branches;
        // Alternatives expand independently and are appended in spec order. Empty pieces are
        // skipped, so "a;;b" gives the same branches as "a;b".
        for (String alternative : spec.split(";")) {
            String part = alternative.trim();
            if (part.isEmpty()) continue;
            List<List<Tok>> partial = new ArrayList<>();
            partial.add(new ArrayList<>());
            String[] words = part.split("\\s+");
            // Words are counted before forking, so "a|b|c" counts as one token toward MAX_TOKENS.
            if (words.length > MAX_TOKENS) return null;
            boolean sawOptional = false;
            boolean sawGreedy = false;
            for (String word : words) {
                if (sawGreedy) return null; // a greedy token must come last
                List<Tok> choices = new ArrayList<>();
                if (word.startsWith("<") && word.endsWith(">")) {
                    String name = word.substring(1, word.length() - 1);
                    // For "<rest...>" this leaves name "rest" with kind GREEDY. "<...>" leaves an
                    // empty name, which ident rejects.
                    boolean greedy = name.endsWith("...");
                    if (greedy) name = name.substring(0, name.length() - 3);
                    // A required word may not follow an optional one, so the whole spec is
                    // rejected rather than just this alternative.
                    if (!ident(name) || sawOptional) return null;
                    choices.add(new Tok(greedy ? Kind.GREEDY : Kind.WORD, name, false));
                    sawGreedy = greedy;
                } else if (word.startsWith("[") && word.endsWith("]")) {
                    String name = word.substring(1, word.length() - 1);
                    boolean greedy = name.endsWith("...");
                    if (greedy) name = name.substring(0, name.length() - 3);
                    if (!ident(name)) return null;
                    choices.add(new Tok(greedy ? Kind.GREEDY : Kind.WORD, name, true));
                    sawOptional = true;
                    sawGreedy = greedy;
                } else {
                    if (sawOptional) return null;
                    // Each listed word becomes its own choice. A leading or doubled bar, as in
                    // "|a" or "a||b", yields an empty piece that ident rejects.
                    for (String alt : word.split("\\|")) { // a|b literal forks the branch
                        if (!ident(alt)) return null;
                        choices.add(new Tok(Kind.LITERAL, alt, false));
                    }
                }
                // Every partial branch is extended by every choice. For example, "x|y z|w" gives 2
                // x 2 = 4 branches.
                List<List<Tok>> next = new ArrayList<>();
                for (List<Tok> b : partial) {
                    for (Tok t : choices) next.add(addTok(b, t));
                }
                partial = next;
                // Checked after each token and counts branches finished in earlier alternatives,
                // so growth past MAX_BRANCHES stops before the next product is built.
                if (partial.size() + branches.size() > MAX_BRANCHES) return null;
            }
            branches.addAll(partial);
        }
        return branches.size() > MAX_BRANCHES ? null : branches;
    }

    private static List<Tok> addTok(List<Tok> base, Tok t) {
        // Copies the base so sibling branches with a common prefix never share one list.
        List<Tok> nu = new ArrayList<>(base);
        nu.add(t);
        return nu;
    }

    /** True if the spec parses. */
    static boolean valid(String spec) { return parse(spec) != null; }

    /** A branch accepts the input ending here if every remaining token is optional. */
    static boolean mayEndAfter(List<Tok> toks, int pos) {
        // Only tokens after pos are checked. With pos at or past the last index, this always
        // returns true.
        for (int i = pos + 1; i < toks.size(); i++) {
            if (!toks.get(i).optional) return false;
        }
        return true;
    }

    static String show(Tok t) {
        if (t.kind == Kind.LITERAL) return t.name;
        // Prints the spec notation back, e.g. an optional greedy "rest" shows as "[rest...]".
        if (t.kind == Kind.GREEDY) return (t.optional ? "[" : "<") + t.name + "..." + (t.optional ? "]" : ">");
        return (t.optional ? "[" : "<") + t.name + (t.optional ? "]" : ">");
    }

    /** The usage the player sees: one branch is just {@code /cmd tokens}; multiple branches
    *  become {@code /cmd a | /cmd b | /cmd c}, each shown in full. */
    static String display(String command, String spec) {
        List<List<Tok>> br = parse(spec);
        // Invalid and empty specs both fall back to the bare command.
        if (br == null || br.isEmpty()) return "/" + command;
        StringBuilder sb = new StringBuilder();
        for (List<Tok> b : br) {
            if (sb.length() > 0) sb.append(" | ");
            sb.append('/').append(command);
            for (Tok t : b) sb.append(' ').append(show(t));
        }
        return sb.toString();
    }

    /** Words of {@code input} after the command word (strips the leading {@code /} and
     *  command name). */
    static String rest(String input, String commandWord) {
        String msg = input == null ? "" : input.trim();
        if (msg.startsWith("/")) msg = msg.substring(1);
        // This is a case-insensitive prefix match only. With command "home", "/HOMEx a" leaves "x
        // a". Input not starting with the command word comes back whole, minus a leading slash.
        if (msg.regionMatches(true, 0, commandWord, 0, commandWord.length())) {
            msg = msg.substring(commandWord.length());
        }
        return msg.trim();
    }
}
