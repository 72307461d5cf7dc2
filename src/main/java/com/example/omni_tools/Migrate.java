package com.example.omni_tools;

import java.util.Locale;

/**
 * Maps legacy flat /omni commands onto their current paths in the /omni namespace.
 */
final class Migrate {
	private Migrate() {}

	private static boolean in(String s, String... options) {
		for (String o : options) if (o.equals(s)) return true;
		return false;
	}

	/** market subcommands that are operator actions, not player GUIs. */
	private static final String[] ADMIN_MARKET = {
			"list", "remove", "log", "create", "delete", "blacklist", "set", "settings", "limit", "sweep"
	};

	/**
	 * Rewrites a legacy flat /omni command to its current path, preserving every
	 * argument. Non-omni input (and anything already on the new paths) is returned
	 * unchanged.
	 */
	static String command(String line) {
		if (line == null) return null;
		String lead = "";
		String body = line;
		// Leading spaces and an optional slash are stripped, then put back unchanged in the
		// output.
		while (body.startsWith(" ")) { lead += " "; body = body.substring(1); }
		String slash = body.startsWith("/") ? "/" : "";
		if (!slash.isEmpty()) body = body.substring(1);
		// The -1 limit keeps trailing empty words, so doubled and trailing spaces survive the
		// rebuild.
		String[] w = body.split(" ", -1);
		// "omni" matches in any case, but rewritten output always uses lowercase heads. A bare
		// "/omni" is returned as is.
		if (w.length < 2 || !w[0].equalsIgnoreCase("omni")) return line;
		String sub = w[1].toLowerCase(Locale.ROOT);
		String s2 = w.length > 2 ? w[2].toLowerCase(Locale.ROOT) : "";
		String head;
		int keep;
		switch (sub) {
			// keep is the first word copied after the new head: 2 drops "omni sub" and 3 also
			// drops the smp subword. Example: "/omni smp claim add x" becomes "/omni smp land add
			// x".
			case "tpa" -> { head = "omni smp tpa"; keep = 2; }
			case "rtp" -> { head = "omni smp rtp"; keep = 2; }
			case "duel" -> { head = "omni pvp duel"; keep = 2; }
			case "kit", "chest", "alias" -> { head = "omni tools " + sub; keep = 2; }
			case "mg" -> { head = "omni games"; keep = 2; }
			case "reload" -> { head = "omni admin reload"; keep = 2; }
			case "smp" -> {
				if (s2.equals("claim")) { head = "omni smp land"; keep = 3; }
				else if (in(s2, "setwarp", "delwarp", "setspawn", "install",
						"mute", "unmute", "mutes", "rank"))
					{ head = "omni admin " + s2; keep = 3; }
				else return line; // other smp subcommands keep their path
			}
			case "eco" -> {
				if (in(s2, "give", "take", "set", "reset"))
					{ head = "omni admin eco"; keep = 2; }
				else { head = "omni smp money"; keep = 2; }
			}
			case "market" -> {
				if (in(s2, ADMIN_MARKET)) { head = "omni admin market"; keep = 2; }
				else { head = "omni smp market"; keep = 2; }
			}
			default -> { return line; } // unknown sub is left unchanged
		}
		StringBuilder out = new StringBuilder(lead).append(slash).append(head);
		for (int i = keep; i < w.length; i++) out.append(' ').append(w[i]);
		return out.toString();
	}
}
