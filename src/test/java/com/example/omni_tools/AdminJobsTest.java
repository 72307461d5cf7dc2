/*
 * Covers the admin commands for performance, entity clearing, moderation, settings, backups,
 * announcements, maintenance and audit by running scripted lines through TestServer.run and
 * matching the returned text, then reading the files written under DIR. Because one server serves
 * the class, counts are kept loose where other tests may add to them, such as backups, and exact
 * where a test sets up its own entities or players. The last test also writes the settings and
 * audit files by hand to check how bad stored values are read back.
 */
package com.example.omni_tools;

import static com.example.omni_tools.TestServer.run;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * J38-J45: performance, clean-up, moderation, settings, backups, announcements, maintenance and audit, and the
 * rules and error paths they rest on. Every test joins its own players: one server serves the whole class.
 */
class AdminJobsTest {
    /**
     * Relative to the working directory, where the test server keeps the mod's config files.
     */
    static final Path DIR = Path.of("config/omnitools");

    /**
     * Counts non-overlapping matches: each find resumes after the previous match, so count("aaa",
     * "aa") is 1.
     */
    static int count(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        int n = 0;
        while (m.find()) n++;
        return n;
    }

    @Test
    void j38PerformanceShowsHealthChunksAndEntitiesPerWorld() throws Exception {
        // The villager goes into the end so the per-world entity listing has exactly one entity to
        // report; wait 1 lets ticks pass before perf reads its timings.
        String out = run("join Alice op", "console execute in minecraft:the_end run summon villager 3 64 3",
                "wait 1", "Alice /omni admin perf", "Alice /omni admin chunks", "Alice /omni admin entities the_end");
        assertTrue(out.contains("[Alice] §8[§bOmni§8] §7§6Server health"), out);
        // TPS must be exactly 20.0, while the tick times only need one decimal since they vary
        // from run to run.
        assertTrue(out.matches("(?s).*\\[Alice] §7TPS §a20\\.0§7, tick \\d+\\.\\d ms avg, \\d+\\.\\d ms worst of the last 100.*"), out);
        assertTrue(out.contains("[Alice] §7minecraft:overworld: chunks §f441§7, entities §f"), out);
        // The end lists no loaded chunks even though the entity listing below still finds the
        // villager there.
        assertTrue(out.contains("[Alice] §7minecraft:the_end: §f0§7 loaded chunks"), out);
        assertTrue(out.contains("Total loaded chunks: §f"), out);
        assertTrue(out.contains("[Alice] §8[§bOmni§8] §7Entities: §f1§7 (top 12)\n[Alice] §f1 §7villager"), out);
    }

    /** Also: a world argument clears that world only. */
    @Test
    void j39ClearRemovesEntitiesOfOneWorldOrAllAndAutoClearIsSaved() throws Exception {
        // Two items go to the overworld and an item plus an arrow to the nether, so clearing items
        // in the nether must remove one entity and leave both overworld items and the arrow.
        String one = run("join Alice op", "console summon item 1 64 1", "console summon item 2 64 1",
                "console execute in minecraft:the_nether run summon item 0 64 0",
                "console execute in minecraft:the_nether run summon arrow 0 64 0",
                "Alice /omni admin clear items the_nether", "Alice /omni admin entities overworld",
                "Alice /omni admin entities the_nether");
        // The kill runs through execute in the chosen world, and distance=0.. restricts @e to that
        // dimension, which is how one world is cleared alone.
        assertTrue(one.contains("[server] /execute in minecraft:the_nether run kill @e[type=minecraft:item,distance=0..]"), one);
        assertTrue(one.contains("Removed §f1§7 entities (items)."), one);
        assertTrue(one.contains("[Alice] §f2 §7item"), one);
        assertTrue(one.contains("[Alice] §8[§bOmni§8] §7Entities: §f1§7 (top 12)\n[Alice] §f1 §7arrow"), one);
        // The count of 3 is the two overworld items plus the nether arrow left by the step before.
        String all = run("Alice /omni admin clear all", "Alice /omni admin entities the_nether");
        assertTrue(all.contains("Removed §f3§7 entities (all)."), all);
        assertTrue(all.contains("[Alice] §cNo entities (or no such world)."), all);
        // Turning auto clear off after setting 15 minutes keeps the minutes in the file, as the
        // file check below shows.
        String auto = run("Alice /omni admin autoclear 15", "Alice /omni admin autoclear off", "Alice /omni admin gc");
        assertTrue(auto.contains("Auto clear: every 15 min (items, xp orbs, arrows), with warnings."), auto);
        assertTrue(auto.contains("[Alice] §8[§bOmni§8] §7Auto clear: off"), auto);
        // Only the end of the gc reply is matched, since the megabyte figure changes each run.
        assertTrue(auto.contains("MB. (Java frees memory by itself; use this only to measure.)"), auto);
        String file = Files.readString(DIR.resolve("settings.json"));
        assertTrue(file.contains("\"admin.autoClear\": false") && file.contains("\"admin.autoClearMinutes\": 15"), file);
    }

    @Test
    void j40ModerationInspectFreezeBroadcastAndMute() throws Exception {
        // The target tries to walk while frozen; the inspect after the wait must still place him
        // at 0 64 0.
        String frozen = run("join Mia op", "join Ned", "Mia /omni admin freeze Ned", "Ned move 6 64 6", "wait 0.5",
                "Mia /omni admin inspect Ned");
        assertTrue(frozen.contains("[Ned] §8[§bOmni§8] §7§bYou were frozen by staff. Do not log out."), frozen);
        // The target is a fresh player, so inspect shows the starting values: default rank, 100
        // coins, no homes or claims.
        assertTrue(frozen.contains("[Mia] §7Rank §fdefault§7, power 0, balance §f100 coins§7, homes §f0§7, claims §f0"), frozen);
        assertTrue(frozen.contains("[Mia] §7At §f0 64 0§7 in minecraft:overworld, health 20, §bfrozen"), frozen);
        String free = run("Mia /omni admin unfreeze Ned", "Ned move 6 64 6", "wait 0.5", "Mia /omni admin inspect Ned",
                "Mia /omni admin broadcast &cRestart soon");
        assertTrue(free.contains("[Ned] §8[§bOmni§8] §7§aYou can move again."), free);
        // The line must end right after health 20, so the frozen marker is gone, and the position
        // shows the move now went through.
        assertTrue(free.contains("[Mia] §7At §f6 64 6§7 in minecraft:overworld, health 20\n"), free);
        // The &c in the broadcast is turned into §c after the white prefix.
        assertTrue(free.contains("[Ned] §6[Broadcast] §f§cRestart soon"), free);
        String muted = run("Mia /omni admin mute Ned 10 spam", "Ned say hello", "Mia /omni admin mutes");
        assertTrue(muted.contains("[Mia] §8[§bOmni§8] §7Ned is muted for 10 min."), muted);
        assertTrue(muted.contains("[Ned] §8[§bOmni§8] §7§cYou are muted: spam"), muted);
        // hello must not appear anywhere in this batch, so the muted message reached no one, not
        // even as an echo.
        assertFalse(muted.contains("hello"), muted);
        assertTrue(muted.contains("§7 until 10 min spam"), muted);
        // The mute reason is saved in the social file, not only held in memory.
        assertTrue(Files.readString(DIR.resolve("smp/social.json")).contains("\"muteReason\": \"spam\""));
        String back = run("Mia /omni admin unmute Ned", "Ned say hello again");
        assertTrue(back.contains("[Mia] §8[§bOmni§8] §7Ned can talk again."), back);
        // Once unmuted, chat arrives in the normal format.
        assertTrue(back.contains("[Mia] §f<Ned>§f hello again"), back);
    }

    @Test
    void j41SettingsListGetSetSurviveAReload() throws Exception {
        String list = run("join Alice op", "Alice /omni admin settings list");
        // Exactly 36 lines of the form group.key = value must be listed; the regex takes a
        // lowercase group and a camelCase key.
        assertEquals(36, count(list, "\\[Alice] §e[a-z]+\\.[A-Za-z]+§7 = §f"), list);
        assertTrue(list.contains("[Alice] §esmp.teleportWarmup§7 = §f3"), list);
        String set = run("Alice /omni admin settings set smp.teleportWarmup 7", "Alice /omni admin settings set pvp.tiers Iron:0,Gold:1100");
        assertTrue(set.contains("[Alice] §8[§bOmni§8] §7smp.teleportWarmup: 3 -> §f7"), set);
        // The old tiers value is printed before the arrow; only its start is checked.
        assertTrue(set.contains("pvp.tiers: Bronze:0,"), set);
        String file = Files.readString(DIR.resolve("settings.json"));
        // Numbers are saved bare and text quoted, which the reload below reads back.
        assertTrue(file.contains("\"smp.teleportWarmup\": 7") && file.contains("\"pvp.tiers\": \"Iron:0,Gold:1100\""), file);
        String after = run("Alice /omni admin reload", "Alice /omni admin settings get smp.teleportWarmup",
                "Alice /omni admin settings get pvp.tiers");
        // After the reload, get also shows the type and allowed range of each key.
        assertTrue(after.contains("[Alice] §8[§bOmni§8] §7smp.teleportWarmup = §f7§7 (number 0..30)"), after);
        assertTrue(after.contains("[Alice] §8[§bOmni§8] §7pvp.tiers = §fIron:0,Gold:1100§7 (text Name:elo,Name:elo)"), after);
    }

    @Test
    void j42BackupsAreScheduledMadeListedAndPruned() throws Exception {
        // Nothing but the schedule has made a backup after the first tick (backupHours 24, no backup yet).
        String first = run("join Alice op", "wait 1.5", "Alice /omni admin backup list");
        // At least one rather than exactly one, since other tests on the same server may also have
        // made backups.
        assertTrue(count(first, "\\[Alice] §fomnitools-\\d{8}-\\d{6}\\.zip §7\\d+ KB") >= 1, first);
        String now = run("wait 1", "Alice /omni admin backup now", "Alice /omni admin backup list");
        assertTrue(now.contains("[Alice] §8[§bOmni§8] §7Backup saved in config/omnitools/backups (keeping the newest 5)."), now);
        // The manual backup adds to the earlier one, so two or more names show.
        assertTrue(count(now, "omnitools-\\d{8}-\\d{6}\\.zip") >= 2, now);
        // Lowering backupKeep to 1 and backing up again prunes the folder down to one file.
        String pruned = run("Alice /omni admin settings set admin.backupKeep 1", "Alice /omni admin backup now",
                "Alice /omni admin backup list");
        assertEquals(1, count(pruned, "omnitools-\\d{8}-\\d{6}\\.zip"), pruned);
        // With one zip left, findFirst is the backup just made; it is opened as a zip file system
        // to read the settings.json inside, which must already carry the new keep value.
        try (var zips = Files.list(DIR.resolve("backups"))) {
            Path zip = zips.findFirst().orElseThrow();
            try (var fs = java.nio.file.FileSystems.newFileSystem(zip)) {
                assertTrue(Files.readString(fs.getPath("settings.json")).contains("\"admin.backupKeep\": 1"));
            }
        }
    }

    @Test
    void j43AnnouncementsAreAddedSentInTurnAndSaved() throws Exception {
        // Two messages are added and announce now runs twice, so each message is sent once, in the
        // order they were added.
        String out = run("join Ann op", "join Ben", "Ann /omni admin announce add &aVote for us!",
                "Ann /omni admin announce add Join the event", "Ann /omni admin announce list",
                "Ann /omni admin announce now", "Ann /omni admin announce now", "Ann /omni admin announce interval 5",
                "Ann /omni admin announce on");
        assertTrue(out.contains("[Ann] §8[§bOmni§8] §7Message 2 added."), out);
        // §r after the number resets formatting before each message's own colours.
        assertTrue(out.contains("[Ann] §e1. §r§aVote for us!\n[Ann] §e2. §rJoin the event"), out);
        int first = out.indexOf("[Ben] §6[Info] §f§aVote for us!");
        // The first message must reach the other player, and before the second.
        assertTrue(first >= 0 && first < out.indexOf("[Ben] §6[Info] §fJoin the event"), out);
        assertTrue(out.contains("[Ann] §8[§bOmni§8] §7Announcements on (every 5 min)."), out);
        // Removing message 1 renumbers the rest, so the former second message becomes 1.
        String removed = run("Ann /omni admin announce remove 1", "Ann /omni admin announce list", "Ann /omni admin announce off");
        assertTrue(removed.contains("[Ann] §e1. §rJoin the event"), removed);
        String file = Files.readString(DIR.resolve("admin.json"));
        // The file keeps the 5-minute interval and only the remaining message, written with
        // two-space indentation.
        assertTrue(file.contains("\"announceMinutes\": 5") && file.contains("\"messages\": [\n    \"Join the event\"\n  ]"), file);
    }

    @Test
    void j44MaintenanceKicksAndBlocksPlayersButNotStaff() throws Exception {
        // One player is online when maintenance turns on and is kicked; another joins afterward
        // and is refused at once; the operator stays.
        String on = run("join Max op", "join Pat", "Max /omni admin maintenance on Back at five", "join Quin",
                "Max /omni admin maintenance status");
        // The kick goes through a /kick command the mod runs, carrying the maintenance reason.
        assertTrue(on.contains("[server] /kick Pat Back at five\n[Pat] Disconnected: Back at five"), on);
        assertTrue(on.contains("[Quin] Disconnected: Back at five"), on);
        assertTrue(on.contains("player(s) kicked; moderators and operators can still join."), on);
        assertFalse(on.contains("[Max] Disconnected"), on);
        assertTrue(on.contains("[Max] §8[§bOmni§8] §7Maintenance: ON - Back at five"), on);
        assertTrue(Files.readString(DIR.resolve("admin.json")).contains("\"maintenance\": true"));
        // With maintenance off the refused player must join with no disconnect anywhere in the
        // output.
        String off = run("Max /omni admin maintenance off", "join Quin", "Max /omni admin maintenance status");
        assertFalse(off.contains("Disconnected"), off);
        assertTrue(off.contains("[Max] §8[§bOmni§8] §7Maintenance: off"), off);
    }

    @Test
    void j45AuditTailAndSearchReadTheLog() throws Exception {
        // The setting change and the xp clear write two audit entries; tail 2 must list them
        // newest first and the search must find the setting entry again.
        String out = run("join Alice op", "Alice /omni admin settings set smp.localChatRange 50",
                "Alice /omni admin clear xp", "Alice /omni admin audit tail 2",
                "Alice /omni admin audit search localChatRange");
        // Timestamps are matched by shape only; the setting entry carries its key and the values
        // before and after as JSON.
        assertTrue(out.matches("(?s).*§7Audit \\(newest first\\):\n\\[Alice] §8\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d §eadmin_clear §f- §7\n"
                + "\\[Alice] §8[0-9 :-]+ §eadmin_setting §f- §7\\{\"key\":\"smp.localChatRange\",\"before\":\"100\",\"after\":\"50\"}\n.*"), out);
        // Two matches: once in the tail, once in the search result.
        assertEquals(2, count(out, "§eadmin_setting"), out);
        assertTrue(Files.readString(DIR.resolve("audit.jsonl")).contains("\"type\":\"admin_setting\""));
    }

    @Test
    void wrongNamesAndValuesAreRefusedAndChangeNothing() throws Exception {
        // The second player joins without op, so his perf command at the end must not reach the
        // admin branch.
        String out = run("join Alice op", "join Zed",
                "Alice /omni admin settings set smp.maxClaims 5000", "Alice /omni admin settings set smp.maxClaims lots",
                "Alice /omni admin settings set smp.chatFormat maybe", "Alice /omni admin settings set nope 1",
                "Alice /omni admin settings get nope", "Alice /omni admin settings get smp.maxClaims",
                "Alice /omni admin clear stuff", "Alice /omni admin entities nowhere", "Alice /omni admin autoclear 0",
                "Alice /omni admin inspect Nobody", "Alice /omni admin freeze Nobody", "Alice /omni admin mute Nobody",
                "Alice /omni admin unmute Zed", "Alice /omni admin announce remove 60", "Alice /omni admin audit search zzqq",
                "Zed /omni admin perf");
        // The autoclear 0 refusal comes from the command parser's integer range check rather than
        // from the mod, and the unknown-command reply shows the admin commands are hidden from a
        // player without op.
        for (String s : new String[] {"§cThe value must be 0 to 1000.", "§cA whole number is required.", "§cUse true or false.",
                "§cUse: items, xp, arrows, all.", "§cNo entities (or no such world).",
                "Integer must not be less than 1, found 0", "§cUnknown player.", "§cThat player is not online.",
                "§cThat player is not muted.", "§cNo such message.", "§cNothing found.",
                "[Zed] Unknown or incomplete command"}) {
            assertTrue(out.contains(s), s + "\n" + out);
        }
        // Both set nope and get nope give the unknown key reply.
        assertEquals(2, count(out, "§cUnknown key\\. /omni admin settings list"), out);
        // None of the refused set commands changed maxClaims, which still holds 3.
        assertTrue(out.contains("[Alice] §8[§bOmni§8] §7smp.maxClaims = §f3§7 (number 0..1000)"), out);
        // A value out of range in the file keeps the default; a line that is not JSON stops the audit listing.
        Files.writeString(DIR.resolve("settings.json"), "{\"layoutVersion\": 2, \"safety.stepsPerSecond\": 500, \"smp.maxClaims\": 4}");
        // A line that is not JSON is appended as the newest audit entry.
        Files.writeString(DIR.resolve("audit.jsonl"), "not json\n", StandardOpenOption.APPEND);
        // The audit tail runs before the reload and reads the bad line first.
        String file = run("Alice /omni admin audit tail 1", "Alice /omni admin reload",
                "Alice /omni admin settings get safety.stepsPerSecond", "Alice /omni admin settings get smp.maxClaims");
        // 500 is outside the allowed range, so the default 10 is kept.
        assertTrue(file.contains("§7safety.stepsPerSecond = §f10§7"), file);
        assertTrue(file.contains("§7smp.maxClaims = §f4§7"), file);
        assertTrue(file.contains("[Alice] §cThe audit log could not be read: "), file);
    }
}
