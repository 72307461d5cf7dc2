/*
 * Builds the help catalogue once: init() sends each entry through p or a into HelpIndex.add, which
 * appends it to the shared HelpIndex.LINES list, and entries sent through a are marked
 * operator-only. The done flag, checked under the class lock, keeps a second init() from appending
 * every entry again. HelpIndex.section calls init() before it reads, so the first section lookup
 * fills the list. Entries keep their registration order, and that order becomes the listing order
 * inside each section.
 */
package com.example.omni_tools;

/**
 * The help text for every command, registered once.
 */
final class HelpData {
    private HelpData() {}

    /**
     * Registers an entry that players may see; HelpIndex.section and HelpIndex.search return it
     * even when operator lines are hidden.
     */
    private static void p(String section, String usage, String text) {
        HelpIndex.add(section, usage, text, false);
    }

    /**
     * Registers an operator-only entry; both lookups skip it unless their showAdmin argument is
     * true.
     */
    private static void a(String section, String usage, String text) {
        HelpIndex.add(section, usage, text, true);
    }

    /**
     * Once init() has begun, this stays true for the rest of the process, so the list is filled at
     * most once.
     */
    private static boolean done;

    /** Register all entries exactly once. */
    static synchronized void init() {
        // Later calls return here without touching the list, and synchronized means two threads
        // calling at the same moment still register only one copy.
        if (done) {
            return;
        }
        // Set before any entry is added, so the flag marks that registration started, not that it
        // finished.
        done = true;

        // These strings are the section keys: HelpIndex.section matches them case-insensitively,
        // and a search query equal to one of them matches it whole. The SMP block is filed under
        // "smp".
        final String COMMUNITY = "smp";
        final String COMBAT = "pvp";
        final String GAMES = "games";
        final String BOARD = "board";
        final String TOOLS = "tools";
        final String ADMIN = "admin";

        // ---------- SMP ----------
        p(COMMUNITY, "/sethome [name] | /home [name] | /delhome <name> | /homes", "Homes (the limit comes from your rank)");
        p(COMMUNITY, "/warp <name> | /warps | /spawn | /back", "Warps, spawn and your last place (death or teleport)");
        p(COMMUNITY, "/tpa <player> | here <player> | accept | deny | cancel", "Teleport requests");
        p(COMMUNITY, "/rtp [world] [min] [max]", "Random teleport");
        p(COMMUNITY, "/landclaim pos1|pos2|create|delete|list|info", "Protect land (golden shovel selects corners)");
        p(COMMUNITY, "/landclaim trust|untrust <player> | flag pvp <true|false>", "Share your claim, allow PvP in it");
        p(COMMUNITY, "/balance [player] | /pay <player> <amount> | /baltop", "Money");
        p(COMMUNITY, "/market | /sell <price> [amount] | /mylistings | /claim", "Player market and your claim box");
        p(COMMUNITY, "/chat <global|local|staff|trade> | /nick <name|off>", "Chat channel, nickname (chat only)");
        p(COMMUNITY, "/rank", "Your rank and its limits");
        // This is the only operator line in the smp section, so section("smp", false) returns the
        // ten entries above and section("smp", true) returns eleven.
        a(COMMUNITY, "/omni admin setwarp|delwarp <name> | setspawn | install", "Warps, spawn, create the player commands");

        // ---------- Combat (PvP) ----------
        p(COMBAT, "/pvp queue join <mode> [arena] | leave | status", "Ranked queue (modes: duel ffa tdm koth lms practice)");
        p(COMBAT, "/pvp stats [player] | top [mode] | tier [mode] | arenas", "Elo, league, wins, kills, leaderboard");
        p(COMBAT, "/pvp bounty set <player> <amount> | list", "Put money on a player's head");
        p(COMBAT, "/pvp leave | spectate <arena>", "Leave a match or watch");
        p(COMBAT, "/duel request <player> <arena> | accept | deny | forfeit", "Classic duel");
        // The two create entries share a prefix, so searching "arena create" returns both; the
        // second one only adds the optional [dimension] argument.
        a(COMBAT, "/omni pvp arena create <name> <type>", "Create an arena");
        a(COMBAT, "/omni pvp arena create <name> <type> [dimension]", "Arena in any loaded dimension");
        a(COMBAT, "/omni pvp arena world|newdim|tp <name> ...", "Bind an arena to a dimension, make a dimension just for it, visit it");
        a(COMBAT, "/omni pvp arena spawn|lobby|spec|region|zone|set|snapshot|reset|start|stop <name> ...", "Configure and reset arenas");
        // Filed under pvp although its command sits under /omni admin, so it appears in the pvp
        // listing, not the admin one.
        a(COMBAT, "/omni admin season new [keep%]", "New PvP season (soft rating reset, backup first)");

        // ---------- Minigames ----------
        p(GAMES, "/mg list | join <game> | leave | spectate <game> | team <color>", "Minigames");
        a(GAMES, "/omni games game create <name> <type>", "Create a game (spleef tnt_run parkour bedwars skywars koth tdm ffa lms)");
        a(GAMES, "/omni games game create <name> <type> [dimension] | world|newdim|tp <name> ...", "Games in any dimension, or in a dimension of their own");
        a(GAMES, "/omni games game spawn|lobby|spec|region|zone|finish|bed|set|snapshot|reset|start|stop <name> ...", "Configure games");
        p(GAMES, "/mg checkpoint | /mg restart", "Parkour: go back to your last checkpoint, or to the start");
        a(GAMES, "/omni games game checkpoint <name> add|list|remove <n>|clear", "Parkour checkpoints (stand there, add them in course order)");
        a(GAMES, "/omni games game chest <name> add [island|mid] | remove | done | list | clear | fill", "Skywars loot chests (right-click the chests); set refill <seconds>, lootset <name>");
        a(GAMES, "/omni games game gen <name> add <iron|gold|diamond|emerald> [team] | list | clear", "Bedwars item generators (stand there)");
        a(GAMES, "/omni games game shop <name> add | list | clear", "Bedwars shop villagers (stand there); items and prices: config/omnitools/gamex.json");
        // The text counts the delay in tenths of a second, so the range 1-100 spans 0.1 s to 10 s.
        a(GAMES, "/omni games game set <name> floor <block+block> | floordelay <1-100>", "tnt_run: blocks that vanish under the players, delay in 0.1 s");

        // ---------- Scoreboard ----------
        p(BOARD, "/board toggle | on | off", "Your scoreboard");
        a(BOARD, "/omni board list | placeholders | status | reload | preview <profile>", "Look at profiles and placeholders");
        a(BOARD, "/omni board create <name> [copy] | delete <profile>", "Profiles");
        // The Java escape puts a backslash followed by n into the help text, which is what players
        // are told to type; it is not a line break.
        a(BOARD, "/omni board title|tabheader|tabfooter|actionbar <profile> <text>", "Texts (& color codes, %placeholders%, \\n in tab texts)");
        a(BOARD, "/omni board line add|set|insert|remove|clear <profile> ...", "Up to 15 lines");
        a(BOARD, "/omni board scope|trigger|priority|numbers <profile> <value>", "player or global, when it shows, which wins, score numbers");

        // ---------- Tools ----------
        a(TOOLS, "/omni tools kit save|saveplayer|remove|rename|copy|give|add|giveall|randomall|clear|list|info", "Kits");
        a(TOOLS, "/omni tools chest editchest|open|run|fromkit|list|info|delete|copy|rename|cmd|price", "Chest menus and shops");
        a(TOOLS, "/omni tools alias add|addconsole|addslot|delete|list|info|run|settime|cooldown|permission|flag", "Player commands");
        a(TOOLS, "/omni tools alias usage <alias> <text>", "Show players what to type, e.g. <player>;here <player>;accept");
        // Registered in the tools block but filed under the admin section, so section("tools",
        // ...) returns four entries and this one is listed with the admin lines.
        a(ADMIN, "/omni admin sign menu <size> <chest> | market [name] | cmd <command> | console <command> | remove | list", "Shop signs: place a sign, run the command, right-click the sign");

        // ---------- Admin ----------
        a(ADMIN, "/omni admin perf | chunks | entities [world]", "TPS, memory, chunks, entities per type");
        a(ADMIN, "/omni admin clear items|xp|arrows|all [world] | autoclear on|off|<min> | gc", "Clean up drops; scheduled clean-up with warnings");
        a(ADMIN, "/omni admin inspect <player> | freeze|unfreeze <player> | broadcast <text>", "Look at a player, freeze, announce");
        a(ADMIN, "/omni admin mute <player> [min] [reason] | unmute | mutes", "Mute");
        // A search for any single keyword listed here, such as "vanillaop", finds this entry
        // through its usage text.
        a(ADMIN, "/omni admin rank create|delete|clone|list|info|prefix|suffix|color|power|weight|parent|perm|attr|vanillaop|set|player|sync", "Ranks you design yourself");
        a(ADMIN, "/omni admin settings list | get <key> | set <key> <value>", "Change settings in game");
        a(ADMIN, "/omni admin backup now | list", "Backup of the OmniTools data");
        a(ADMIN, "/omni admin announce on|off|list|now|interval|add|remove", "Automatic announcements");
        a(ADMIN, "/omni admin maintenance on [message] | off | status", "Close the server for non-staff");
        a(ADMIN, "/omni admin audit tail [n] | search <word>", "Read the audit log");
        a(ADMIN, "/omni admin eco give|take|set|reset <player> <amount>", "Money");
        a(ADMIN, "/omni admin market list|remove|log|create|delete|blacklist|set|settings|limit|sweep", "Market tools");
        // ---------- Dimensions ----------
        a(ADMIN, "/omni admin dim create <name> <template> [layers] | templates | list | info <name>", "New dimensions inside the same world (void, flat, overworld, nether, end, ...). Needs ONE restart");
        a(ADMIN, "/omni admin dim apply <seconds> confirm | cancel | status", "Restart countdown that loads new dimensions; check the data pack");
        a(ADMIN, "/omni admin dim tp <dimension> | set <dimension> build|pvp|claims <true|false>", "Visit a dimension; rules per dimension (also vanilla ones)");
        a(ADMIN, "/omni admin dim delete <name> [force] | purge <name> | rewrite | packmeta | folder", "Remove a dimension, delete its world files, repair");
        // This entry is the last one, so admin listings end with it because LINES keeps insertion
        // order.
        a(ADMIN, "/omni admin reload | hooks", "Reload files, show hook and scoreboard status");
    }
}
