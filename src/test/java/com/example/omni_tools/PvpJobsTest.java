/*
 * End-to-end checks of the PvP commands. Each test passes player, operator and console steps to
 * TestServer.run, checks the returned text for expected chat and server lines with has, and reads
 * back the JSON that commands save under config/omnitools. Steps within one run call happen in
 * order. Later run calls in the same test continue with the players and state the earlier calls
 * left, so the calls must keep their order. In a step such as "Kay attack Kim 20", the first
 * player takes the damage and the second deals it, as the kill and duel messages show.
 */
package com.example.omni_tools;

import static com.example.omni_tools.TestServer.has;
import static com.example.omni_tools.TestServer.run;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** J24-J28: bounties, leaving and watching a match, duels, arena admin and open-world combat, as players type them. */
class PvpJobsTest {
    /**
     * Operator prefix for the arena admin tree; the trailing space lets a test append the
     * subcommand straight after it.
     */
    static final String A = "/omni pvp arena ";

    /**
     * Reads a saved file relative to the working directory; a missing file throws and fails the
     * test.
     */
    static String file(String name) throws Exception {
        return Files.readString(Path.of("config/omnitools/" + name));
    }

    /** J24: bounties are paid from the setter's balance, add up per target, are announced and listed. */
    @Test
    void j24Bounties() throws Exception {
        // Bia ends on 60 coins after paying 40, which fits a 100-coin start. Bev's 20-coin bounty
        // on Bia is charged to Bev, not to Bia.
        String out = run("join Op24 op", "Op24 /omni admin install", "join Bia", "join Bert", "join Bev",
                "Bia /pvp bounty set Bert 40", "Bev /pvp bounty set Bert 15", "Bev /pvp bounty set Bia 20",
                "Bia /pvp bounty list", "Bia /balance");
        // Bert's line shows 40 + 15 = 55, so bounties are summed per target rather than listed per
        // setter.
        has(out, "[Bert] §8[§bOmni§8] §7§6Bia§7 put a §a40 coins§7 bounty on §eBert§7!",
                "[Bia] §8[§bOmni§8] §7§6Bev§7 put a §a15 coins§7 bounty on §eBert§7!", "[Bia] §8[§bOmni§8] §7Bounties:",
                "[Bia] §eBert §a55 coins\n[Bia] §eBia §a20 coins", "[Bia] §8[§bOmni§8] §7Balance: §660 coins");
        // The stored total for Bert is 55, and at least one stored bounty names Bev as its setter.
        has(file("pvp/bounties.json"), "\"amount\": 55", "\"byName\": \"Bev\"");
        // Read back from the files, the list still names a target who has no PvP stats.
        has(run("Op24 /omni admin reload", "Bia /pvp bounty list"), "[Bia] §eBert §a55 coins");
        // Each step trips one refusal. 5 is below the minimum, Bia is herself, Nobody never
        // joined, and 500 is more than Bia's 60 coins. The 0 is refused by the argument parser
        // before the handler runs, which is why that line has no Omni prefix.
        String errors = run("wait 1", "Bia /pvp bounty set Bert 5", "Bia /pvp bounty set Bia 20",
                "Bia /pvp bounty set Nobody 20", "Bia /pvp bounty set Bert 0", "Bia /pvp bounty set Bert 500");
        has(errors, "[Bia] §cThe minimum bounty is 10 coins.", "[Bia] §cYou cannot put a bounty on yourself.",
                "[Bia] §cUnknown player.", "[Bia] Long must not be less than 1, found 0",
                "[Bia] §cYou do not have 500 coins.");
    }

    /** J25: a spectator watches a queued match; the player who leaves loses, the one left wins. */
    @Test
    void j25LeaveAndWatch() throws Exception {
        // Builds duel arena w1 with two spawn points 10 blocks apart and a spectator point between
        // them, 6 blocks higher.
        run("join Op25 op", "Op25 /omni admin install", "Op25 " + A + "create w1 duel", "Op25 move 300 64 0",
                "Op25 " + A + "spawn w1 add", "Op25 move 310 64 0", "Op25 " + A + "spawn w1 add", "Op25 move 305 70 0",
                "Op25 " + A + "spec w1");
        // Before anyone has queued: an unknown arena, an arena with no match running, and a leave
        // by a player who is in no match.
        String idle = run("join Lea", "join Lou", "join Sid", "Sid /pvp spectate nope", "Sid /pvp spectate w1",
                "Sid /pvp leave");
        has(idle, "[Sid] §cNo such arena.", "[Sid] §cNobody is playing there right now.", "[Sid] §cYou are not in a match.");
        // Lea and Lou both start at the default rating, so they are matched. After wait 3, Sid can
        // watch and is switched to spectator mode, while Lea is refused because she is playing.
        // wait 6 runs on until the GO! line.
        String watch = run("Lea /pvp queue join duel", "Lou /pvp queue join duel", "wait 3", "Sid /pvp spectate w1",
                "Lea /pvp spectate w1", "wait 6");
        has(watch, "[Lea] §8[§bOmni§8] §7§aMatch found on §ew1§a!", "[server] /gamemode spectator Sid",
                "[Sid] §8[§bOmni§8] §7You are watching. Leave with /pvp leave.",
                "[Lea] §cYou are already in a match or game (/pvp leave or /mg leave).", "[Lou] §8[§bOmni§8] §7§a§lGO!");
        // When Lou leaves, the match ends with Lea as winner, and wait 1.5 lets that end finish.
        // Sid's own leave puts him back in survival. Lou's duel record then shows one loss while
        // his Elo still reads 1000.
        String end = run("Lou /pvp leave", "wait 1.5", "Sid /pvp leave", "Sid /pvp stats Lou");
        has(end, "[Lou] §8[§bOmni§8] §7You left the match.", "[Lea] §8[§bOmni§8] §7§eLou§7 left.",
                "[Lea] §8[§bOmni§8] §7§a§lYou won! §7Winner: §fLea", "[Sid] §8[§bOmni§8] §7You left the match.",
                "[server] /gamemode survival Sid", "[Sid] §fduel§7: Elo 1000 (Silver), W/L/D 0/1/0");
        has(file("pvp/stats.json"), "\"name\": \"Lea\"", "\"wins\": 1");
    }

    /** J26: an operator sets a duel arena; players challenge, accept, deny, fight to the death and forfeit. */
    @Test
    void j26Duels() throws Exception {
        // Prefix for the duel-arena admin commands; it carries the operator's name.
        String D = "Op26 /omni pvp duel arena ";
        // Point numbers take only 1 or 2, so "set pit 3" is refused by the argument parser. Point
        // 2 in the nether is refused because point 1 is in the overworld. Point 2 at 510 completes
        // pit. ring gets only point 1, so it lists as incomplete. Removing ring twice shows the
        // second removal refused.
        String arenas = run("join Op26 op", "Op26 /omni admin install", "Op26 move 500 64 0", D + "set pit 1",
                D + "set pit 3", "Op26 move 0 64 0 minecraft:the_nether", D + "set pit 2", "Op26 move 510 64 0 minecraft:overworld",
                D + "set pit 2", D + "set ring 1", D + "list", D + "remove ring", D + "remove ring");
        has(arenas, "Arena §epit§7 point §f1§7 set. Set the other point too.", "[Op26] Integer must not be more than 2",
                "[Op26] §cBoth points must be in the same world (minecraft:overworld).",
                "Arena §epit§7 point §f2§7 set. §aArena is ready.", "[Op26] §epit §7(minecraft:overworld) §aready",
                "[Op26] §ering §7(minecraft:overworld) §cincomplete", "[Op26] §8[§bOmni§8] §7Arena removed.",
                "[Op26] §cNo such arena.");
        // pit's second corner was saved with x 510, and no trace of the removed ring arena is left
        // in the file.
        has(file("arenas.json"), "\"x2\": 510.0");
        assertFalse(file("arenas.json").contains("ring"));
        // Dan challenges himself, then names a missing arena, then Dot accepts with nothing
        // pending. Next comes a real challenge and accept. Dex is then refused because Dot is
        // busy, and Dot cannot join a queue. The inspect shows Dot at pit's point 2 (510 64 0).
        // Finally Dan deals Dot 20 damage, and wait 1.5 lets the duel end.
        String fight = run("join Dan", "join Dot", "join Dex", "Dan /duel request Dan pit", "Dan /duel request Dot nope",
                "Dot /duel accept", "Dan /duel request Dot pit", "Dot /duel accept", "Dex /duel request Dot pit",
                "Dot /pvp queue join duel", "Op26 /omni admin inspect Dot", "Dot attack Dan 20", "wait 1.5");
        has(fight, "[Dan] §cYou cannot duel yourself.", "[Dan] §cThat arena does not exist or is not ready.",
                "[Dot] §cYou have no pending duel request.", "[Dot] §8[§bOmni§8] §7§eDan§7 challenges you to a duel in §fpit",
                "[Dan] §8[§bOmni§8] §7§aDuel started against §eDot§a!", "[Dex] §cDot is already in a duel.",
                "[Dot] §cYou are in a duel.", "At §f510 64 0§7", "[Dan] §8[§bOmni§8] §7§aYou won the duel!",
                "[Dot] §8[§bOmni§8] §7§cYou lost the duel.");
        // Dex challenges Dan and is denied. A second deny finds nothing pending. Dex challenges
        // again, Dan accepts, and Dex forfeits. The second forfeit is refused because the duel is
        // over.
        String other = run("Dex /duel request Dan pit", "Dan /duel deny", "Dan /duel deny", "Dex /duel request Dan pit",
                "Dan /duel accept", "Dex /duel forfeit", "Dex /duel forfeit");
        has(other, "[Dex] §8[§bOmni§8] §7§eDan§7 denied your duel request.", "[Dan] §cYou have no pending duel request.",
                "[Dex] §8[§bOmni§8] §7You forfeited the duel.", "[Dan] §8[§bOmni§8] §7§eDex§7 forfeited. §aYou win!",
                "[Dex] §cYou are not in a duel.");
    }

    /** J27: the GameAdmin tree under /omni pvp arena builds, checks, moves, snapshots, restores and deletes arenas. */
    @Test
    void j27ArenaAdmin() throws Exception {
        String O = "Op27 " + A;
        // g1 is created and then refused as a duplicate. chess is not a type, and nowhere is not a
        // dimension, so g3 is only made in the nether. The steps set g1's spawn, lobby, spectator
        // point and region corners (595,60,-5)..(605,70,5). countdown 999 and abc are refused,
        // colour is not a key, and max 4 and build on are accepted. purple is not a team, and red
        // gets a bed.
        String build = run("join Op27 op", O + "create g1 ffa", O + "create g1 ffa", O + "create g2 chess",
                O + "create g3 koth nowhere", O + "create g3 koth nether", O + "info nope", "Op27 move 600 64 0",
                O + "spawn g1 add", O + "lobby g1", O + "spec g1", "Op27 move 595 60 -5", O + "region g1 pos1",
                "Op27 move 605 70 5", O + "region g1 pos2", O + "set g1 countdown 999", O + "set g1 countdown abc",
                O + "set g1 colour 1", O + "set g1 max 4", O + "set g1 build on", O + "bed g1 purple", O + "bed g1 red",
                O + "info g1");
        // The info line reads "players 2-4" because max was set to 4, and it shows the region
        // exactly as the two corners were set.
        has(build, "Created §eg1§7 (ffa). Next: spawn add, region, spec, set ...", "[Op27] §cThat name is used.",
                "[Op27] §cTypes: bedwars, duel, ffa,", "[Op27] §cUnknown dimension. See /omni admin dim list",
                "Created §eg3§7 (koth).", "[Op27] §cNo such arena.", "Corner 1 set (595, 60, -5).",
                "[Op27] §cThe value must be 1 to 300.", "[Op27] §cA number is required.", "[Op27] §cKeys: min max",
                "[Op27] §8[§bOmni§8] §7max = 4", "[Op27] §cTeams: red, blue, green, yellow",
                "Bed of team red set here (stand on the bed).",
                "§eg1§7 ffa, players 2-4, spawns 1, teams 0, countdown 10s, limit 600s, lives 1, winScore 20",
                "[Op27] §7region: 595,60,-5 .. 605,70,5, snapshot: no, loadout: none, pvp true, build true, elo true",
                "[Op27] §aReady.");
        assertFalse(build.contains("countdown = "), build); // a refused value is not confirmed
        // The operator teleports to g3 in the nether and adds a spawn there. g3 stays "not ready"
        // until both koth zone corners exist. Moving g3 to the_end is refused while its nether
        // spawn points remain, and allowed once they are cleared. The final spawn add is refused
        // because the operator is still in the nether.
        String world = run(O + "tp g3", O + "spawn g3 add", O + "zone g3 pos1", O + "list",
                "Op27 move 3 64 3 minecraft:the_nether", O + "zone g3 pos2", O + "list", O + "world g3 the_end",
                O + "spawn g3 clear", O + "world g3 the_end", O + "world g3 nowhere", O + "spawn g3 add");
        // Changing an arena's world clears its region, zone and finish corners, as the message
        // states.
        has(world, "Teleported to g3 (minecraft:the_nether).", "[Op27] §eg3§7 koth §cnot ready: no koth zone",
                "[Op27] §eg3§7 koth §aready", "[Op27] §cThis arena already has spawn points in minecraft:the_nether.",
                "Arena g3 now belongs to §eminecraft:the_end§7. Region, zone and finish corners were cleared.",
                "[Op27] §cThis arena belongs to minecraft:the_end. Go there with /omni pvp arena tp g3");
        // g3 lost its region corners in the world change, so it cannot be snapshotted or reset. g1
        // is snapshotted, a block at 600 63 0 inside its region is broken, and the reset puts
        // stone back through a setblock. Starting g1 with nobody joined is refused. g3 is deleted
        // twice.
        String snap = run(O + "snapshot g3", O + "reset g3", O + "snapshot g1", "wait 1", "Op27 move 600 64 0 minecraft:overworld", "Op27 break 600 63 0",
                O + "reset g1", "wait 1", O + "start g1", O + "stop g1", O + "delete g3", O + "delete g3");
        has(snap, "[Op27] §cSet both region corners first.", "[Op27] §cThere is no snapshot. Use snapshot first.",
                "Snapshot of g1 saved.", "[server] /execute in minecraft:overworld run setblock 600 63 0 minecraft:stone",
                "Arena g1 restored.", "[Op27] §cNobody has joined yet.", "[Op27] §8[§bOmni§8] §7Stopped.",
                "[Op27] §8[§bOmni§8] §7Deleted.");
        // The snapshot is written to its own file, and games.json keeps g1's build and max
        // settings but no g3 entry.
        assertTrue(Files.exists(Path.of("config/omnitools/snapshots/g1.snap")));
        has(file("games.json"), "\"g1\"", "\"build\": true", "\"max\": 4");
        assertFalse(file("games.json").contains("\"g3\""));
    }

    /** J28: combat tag, kill reward, death penalty, assists, bounty claim, streak bonus, repeat kills and combat logging. */
    @Test
    void j28OpenWorldCombat() throws Exception {
        // Kurt puts 30 coins on Kay. Kim's 3 damage to Kay tags Kay for 15 seconds, which blocks
        // /spawn, and the inspect shows the tag.
        String tag = run("join Op28 op", "Op28 /omni admin install", "Op28 /omni admin setspawn", "join Kay", "join Kim",
                "join Kit", "join Kurt", "Kurt /pvp bounty set Kay 30", "Kay attack Kim 3", "Kay /spawn",
                "Op28 /omni admin inspect Kay");
        has(tag, "[Kay] §cYou are in combat for 15s. You cannot teleport.", "§cin combat 15s");
        // Kurt kills Kay (+10). Kit hits Kay for 5, then Kim kills Kay: +10 and the bounty for
        // Kim, +5 assist for Kit. Kim then kills Kit (+10) and Kurt (third streak kill, +15). The
        // second kill of Kay is unpaid. Balances: Kim 100+10+27+10+15 = 162, Kay 100−5−5 = 90,
        // Kurt 100−30+10−5 = 75, Kit 100+5−5 = 100, which fits a 5-coin loss per death.
        String kills = run("Kay attack Kurt 20", "Kay attack Kit 5", "Kay attack Kim 20", "Kit attack Kim 20",
                "Kurt attack Kim 20", "Kay attack Kim 20", "wait 1", "Kim /balance", "Kay /balance", "Kurt /balance",
                "Kit /balance");
        // The bounty Kim collects is 27 coins, though Kurt put up 30.
        has(kills, "[Kurt] §8[§bOmni§8] §7§a+10 coins§7 for killing Kay", "[Kim] §8[§bOmni§8] §7§a+10 coins§7 for killing Kay",
                "[Kit] §8[§bOmni§8] §7§a+5 coins§7 for helping to kill Kay",
                "[Kay] §8[§bOmni§8] §7§6Kim§7 collected the §a27 coins§7 bounty on §eKay§7!",
                "[Kay] §8[§bOmni§8] §7§6Kim§7 is on a §c3 kill streak§7!",
                "[Kim] §8[§bOmni§8] §7§a+15 coins§7 for killing Kurt (streak bonus 5 coins)",
                "[Kim] §8[§bOmni§8] §7§7No reward: you killed the same player again too quickly.",
                "[Kim] §8[§bOmni§8] §7Balance: §6162 coins", "[Kay] §8[§bOmni§8] §7Balance: §690 coins",
                "[Kurt] §8[§bOmni§8] §7Balance: §675 coins", "[Kit] §8[§bOmni§8] §7Balance: §6100 coins");
        // Kim's earlier 3 damage to Kay brings no assist line for Kim, because Kim is the killer.
        assertFalse(kills.contains("[Kim] §8[§bOmni§8] §7§a+5 coins§7 for helping"), kills);
        // Kim's 2 damage tags Kit, and Kit leaving while tagged makes the server run /kill on Kit.
        // Kim's wild record of 5 kills is Kay twice, Kit, Kurt and this logged-out Kit.
        String log = run("Kit attack Kim 2", "leave Kit", "Op28 /omni pvp stats Kim");
        has(log, "[Kim] §8[§bOmni§8] §7§cKit logged out during combat!", "[server] /kill Kit",
                "[Op28] §fwild§7: Elo 1000 (Silver), W/L/D 0/0/0, K/D 5/0");
    }
}
