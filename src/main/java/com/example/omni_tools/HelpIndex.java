/*
 * Holds every help entry in one shared list, filled through add() from HelpData.init(), and
 * answers two queries over it. The first is a substring search across usage and text, plus an
 * exact match on the section name; the second lists one section. Both queries can drop
 * operator-only entries.
 */
package com.example.omni_tools;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Every help entry gathered into one searchable list.
 */
final class HelpIndex {
    private HelpIndex() {}

    static final class Line {
        final String section;
        final String usage;
        final String text;
        final boolean admin;

        Line(String section, String usage, String text, boolean admin) {
            this.section = section;
            this.usage = usage;
            this.text = text;
            this.admin = admin;
        }
    }

    /**
     * Entries are only ever appended, never removed, so the list order equals registration order
     * and both queries return their hits in that order.
     */
    static final List<Line> LINES = new ArrayList<>();

    static void add(String section, String usage, String text, boolean admin) {
        LINES.add(new Line(section, usage, text, admin));
    }

    /** Lines matching query in command, text or section. Empty query: everything. */
    static List<Line> search(String query, boolean showAdmin) {
        // An empty query is contained in every string, so every visible entry matches. A partial
        // section name such as "sm" never matches a section by its name.
        String q = query.toLowerCase(Locale.ROOT);
        List<Line> hits = new ArrayList<>();
        for (Line line : LINES) {
            if (line.admin && !showAdmin) {
                continue;
            }
            if (line.usage.toLowerCase(Locale.ROOT).contains(q)
                    || line.text.toLowerCase(Locale.ROOT).contains(q)
                    || line.section.equalsIgnoreCase(q)) {
                hits.add(line);
            }
        }
        return hits;
    }

    /** Lines of one topic, player-visible or the whole operator set. */
    static List<Line> section(String section, boolean showAdmin) {
        // Makes sure the catalogue is registered before filtering; search() reads LINES directly.
        HelpData.init();
        List<Line> hits = new ArrayList<>();
        for (Line line : LINES) {
            if (line.section.equalsIgnoreCase(section) && (showAdmin || !line.admin)) {
                hits.add(line);
            }
        }
        return hits;
    }
}
