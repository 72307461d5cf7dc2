/*
 * Tests of the ranked queue, PvP stats and seasons on one shared server state. @BeforeAll builds
 * two ready duel arenas and writes ratings for Finn, Sky and Low straight into pvp/stats.json,
 * which an operator reload then loads. OrderAnnotation fixes the run order, because J29 rewrites
 * the ratings that J22 and J23 read.
 */
package com.example.omni_tools;

import static com.example.omni_tools.TestServer.has;
import static com.example.omni_tools.TestServer.run;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** J22 ranked queue, J23 stats and J29 season, on ratings an operator's reload reads from pvp/stats.json. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PvpQueueTest {
    static final Path STATS = Path.of("config/omnitools/pvp/stats.json");

    /**
     * Builds one stats.json entry holding duel-mode numbers only. Draws are always written as 0.
     */
    static String stat(String name, int elo, int wins, int losses, int kills, int deaths, int streak, int best) {
        // The key is the offline-mode player id derived from the name, so the record matches the
        // player who later joins with that name.
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        return "\"" + id + "\":{\"name\":\"" + name + "\",\"modes\":{\"duel\":{\"elo\":" + elo + ",\"wins\":" + wins
                + ",\"losses\":" + losses + ",\"draws\":0,\"kills\":" + kills + ",\"deaths\":" + deaths + ",\"streak\":"
                + streak + ",\"best\":" + best + "}}}";
    }

    /** Two ready duel arenas; ratings written to stats.json and read back with /omni admin reload. */
    @BeforeAll
    static void arenasAndRatings() throws Exception {
        String a = "Qop /omni pvp arena ";
        // Each arena gets two spawn points, which makes it ready. Two arenas let the close pair
        // and the far pair in J22 play at the same time.
        run("join Qop op", "Qop /omni admin install", a + "create q1 duel", "Qop move 10 64 10", a + "spawn q1 add",
                "Qop move 20 64 10", a + "spawn q1 add", a + "create q2 duel", "Qop move 10 64 40", a + "spawn q2 add",
                "Qop move 20 64 40", a + "spawn q2 add");
        // The pvp folder is created first so the write cannot fail for a missing parent.
        Files.createDirectories(STATS.getParent());
        // Finn is 60 above the default 1000, Sky sits in Gold with a record, and Low is below
        // 1000.
        Files.writeString(STATS, "{" + stat("Finn", 1060, 0, 0, 0, 0, 0, 0) + ","
                + stat("Sky", 1250, 4, 1, 7, 2, 2, 3) + "," + stat("Low", 980, 0, 2, 0, 1, 0, 0) + "}");
        // The reload makes the server read the hand-written file.
        run("Qop /omni admin reload");
    }

    /** J22: close ratings are matched at once in a free arena; far ones only once the window has widened. */
    @Order(1)
    @Test
    void j22RankedQueue() throws Exception {
        // chess is not a mode, tdm has no ready arena, and nope is not a duel arena. Leave and
        // status are tried without being in a queue. The last pair joins a named arena and then
        // leaves.
        String errors = run("join Gus", "Gus /pvp queue join chess", "Gus /pvp queue join tdm",
                "Gus /pvp queue join duel nope", "Gus /pvp queue leave", "Gus /pvp queue status",
                "Gus /pvp queue join duel q2", "Gus /pvp queue leave");
        has(errors, "[Gus] §cModes: duel, ffa, tdm, koth, lms, practice.", "[Gus] §cThere is no ready tdm arena.",
                "[Gus] §cNo such duel arena.", "[Gus] §cYou are not in a queue.", "[Gus] §8[§bOmni§8] §7You left the queue.");
        // Cal and Cody both start at 1000, so their ratings are 0 apart and they are matched on q1
        // within the 3-second wait.
        String close = run("join Cal", "join Cody", "Cal /pvp queue join duel", "Cody /pvp queue join duel", "wait 3");
        has(close, "[Cal] §8[§bOmni§8] §7You are in the §eduel§7 queue (Elo 1000). Leave with /pvp queue leave.",
                "[Cal] §8[§bOmni§8] §7§aMatch found on §eq1§a!", "[Cody] §8[§bOmni§8] §7§aMatch found on §eq1§a!");
        // Fay (1000) and Finn (1060) are 60 apart, wider than the starting ±50 window. Their
        // status lines show the window unchanged while each waits.
        String far = run("join Fay", "join Finn", "Fay /pvp queue join duel", "Finn /pvp queue join duel",
                "Fay /pvp queue status", "wait 3", "Finn /pvp queue status");
        has(far, "[Finn] §8[§bOmni§8] §7You are in the §eduel§7 queue (Elo 1060).",
                "[Fay] §8[§bOmni§8] §7Queue duel, waiting 0s, Elo window ±50, 2 in queue.",
                "[Finn] §8[§bOmni§8] §7Queue duel, waiting 3s, Elo window ±50, 2 in queue.");
        assertFalse(far.contains("Match found"), far);
        // The queue is saved to queue.json with Finn's 1060 rating.
        has(Files.readString(Path.of("config/omnitools/pvp/queue.json")), "\"elo\": 1060");
        // After 3 + 5 = 8 seconds the window has widened enough to cover 60. q1 is still held by
        // Cal and Cody's match, so the pair gets q2.
        has(run("wait 5"), "[Fay] §8[§bOmni§8] §7§aMatch found on §eq2§a!", "[Finn] §8[§bOmni§8] §7§aMatch found on §eq2§a!");
    }

    /** J23: a player's stats by mode with the league, the top list, the league ladder and the ready arenas. */
    @Order(2)
    @Test
    void j23Stats() throws Exception {
        String out = run("join Sky", "Sky /pvp stats", "Sky /pvp stats Low", "Sky /pvp top", "Sky /pvp tier",
                "Sky /pvp tier ffa", "Sky /pvp arenas");
        // "150 to Platinum" from 1250 puts Platinum at 1400. ffa has no record for Sky, so it
        // reads the default 1000 in Silver, and "200 to Gold" puts Gold at 1200.
        has(out, "[Sky] §8[§bOmni§8] §7Stats of §eSky",
                "[Sky] §fduel§7: Elo 1250 (Gold), W/L/D 4/1/0, K/D 7/2, streak 2 (best 3)",
                "[Sky] §fduel§7: Elo 980 (Bronze), W/L/D 0/2/0, K/D 0/1, streak 0 (best 0)",
                "[Sky] §8[§bOmni§8] §7Top duel", "[Sky] §e#1 §fSky §7Elo 1250 (4W)", "§fLow §7Elo 980 (0W)",
                "[Sky] §8[§bOmni§8] §7duel: §eGold§7, Elo §f1250§7, 150 to Platinum",
                "[Sky] §8[§bOmni§8] §7ffa: §eSilver§7, Elo §f1000§7, 200 to Gold", "[Sky] §eq1§7 duel ",
                "[Sky] §eq2§7 duel ");
        // Nia joined but has no record, Nobody never joined, and koth has never been played.
        String errors = run("join Nia", "Nia /pvp stats", "Nia /pvp stats Nobody", "Nia /pvp top koth");
        has(errors, "[Nia] §cNia has no PvP stats yet.", "[Nia] §cUnknown player.", "[Nia] §cNobody has played koth yet.");
    }

    /** J29: a new season pulls every rating toward 1000 by the kept share and clears the records, after a backup. */
    @Order(3)
    @Test
    void j29Season() throws Exception {
        // Without a backup the ratings stay as they are.
        Path backups = Path.of("config/omnitools/backups");
        // An existing backups folder is moved aside, and a plain file takes its path, so the
        // backup cannot be written there.
        if (Files.exists(backups)) Files.move(backups, backups.resolveSibling("backups.aside"));
        Files.writeString(backups, "not a folder");
        // With the backup failing, the season command stops before changing any rating.
        has(run("Qop /omni admin season new 50"), "[Qop] §cBackup failed, the season was not changed: ");
        // Removing the file lets the next season's backup succeed.
        Files.delete(backups);
        // Pat is no operator, so the admin command is unknown to Pat, and 101 is refused by the
        // argument parser. With 50 kept, Sky becomes 1000 + (1250 − 1000) × 0.5 = 1125, now below
        // Gold's 1200 and so Silver, and Low becomes 1000 + (980 − 1000) × 0.5 = 990. All win,
        // loss and kill counts are zeroed.
        String out = run("join Pat", "Pat /omni admin season new", "Qop /omni admin season new 101",
                "Qop /omni admin season new 50", "Qop /omni pvp stats Sky", "Qop /omni pvp stats Low");
        has(out, "[Pat] Unknown or incomplete command", "[Qop] Integer must not be more than 100, found 101",
                "[Pat] §8[§bOmni§8] §7§6A new PvP season started! Ratings were pulled toward 1000 (kept 50%).",
                "player(s) reset (a backup was made first).",
                "[Qop] §fduel§7: Elo 1125 (Silver), W/L/D 0/0/0, K/D 0/0, streak 0 (best 0)",
                "[Qop] §fduel§7: Elo 990 (Bronze), W/L/D 0/0/0");
        // The backup taken before the successful season is a zip in the backups folder.
        try (var zips = Files.list(Path.of("config/omnitools/backups"))) {
            assertTrue(zips.anyMatch(f -> f.toString().endsWith(".zip")));
        }
        // Keeping 0% sets every rating to exactly 1000, with no trace of Sky's 1125 left.
        run("Qop /omni admin season new 0");
        has(Files.readString(STATS), "\"elo\": 1000", "\"wins\": 0");
        assertFalse(Files.readString(STATS).contains("\"elo\": 1125"));
    }
}
