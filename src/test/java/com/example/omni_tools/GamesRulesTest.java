package com.example.omni_tools;

import static com.example.omni_tools.GamesJobsTest.G;
import static com.example.omni_tools.GamesJobsTest.games;
import static com.example.omni_tools.TestServer.has;
import static com.example.omni_tools.TestServer.run;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

/** The rules the minigame jobs rest on: game settings, joining and the lobby, parkour, chest picking, beds. */
class GamesRulesTest {
    /** min never ends above max. */
    @Test
    void setKeepsMinAtMostMax() throws Exception {
        String out = run("join Op1 op", "Op1 " + G + "create rs ffa", "Op1 " + G + "set rs min 8",
                "Op1 " + G + "set rs max 4", "Op1 " + G + "info rs");
        has(out, "§ers§7 ffa, players 4-4, spawns 0, teams 0");
        has(games(), "\"min\": 4");
    }

    /** Join needs a ready game and a free player; a countdown falls back to the lobby when too few stay. */
    @Test
    void joiningAndTheLobby() throws Exception {
        String out = run("join Op2 op", "join Uma", "join Vic", "Op2 /omni admin install", "Op2 move 600.5 64 0.5",
                "Op2 " + G + "create lf ffa", "Uma /mg join lf", "Uma /mg join nope", "Op2 " + G + "spawn lf add",
                "Op2 " + G + "set lf countdown 5", "Uma /mg spectate lf", "Uma /mg team red", "Uma /mg join lf",
                "Uma /mg join lf", "Vic /mg join lf", "wait 1.5", "Vic /mg leave", "wait 1.5", "Vic /mg leave",
                "Uma /mg list");
        has(out, "[Uma] §cThis arena is not ready: no spawn points (use spawn add).", "[Uma] §cNo such game.",
                "[Uma] §cNobody is playing there right now.", "[Uma] §cJoin a game first.",
                "[Uma] §cYou are already in a match or game (/pvp leave or /mg leave).",
                "[Uma] §8[§bOmni§8] §7§aThe game starts in §f5s§a.", "[Uma] §8[§bOmni§8] §7§eVic§7 left.",
                "[Uma] §8[§bOmni§8] §7§cNot enough players, the countdown was cancelled.",
                "[Vic] §cYou are not in a game.", "§elf§7 ffa 2-8 players, LOBBY, 1 player(s)");
        run("Uma /mg leave");
    }

    /** A parkour player who falls 40 below the checkpoint is brought back to it; removing a checkpoint renumbers. */
    @Test
    void parkourFallsAndCheckpointEdits() throws Exception {
        String out = run("join Op3 op", "join Pat", "Op3 /omni admin install", "Pat /mg checkpoint",
                "Op3 move 700.5 64 0.5", "Op3 " + G + "create pr parkour", "Op3 " + G + "spawn pr add",
                "Op3 move 705.5 64 0.5", "Op3 " + G + "checkpoint pr add", "Op3 move 709.5 70 0.5",
                "Op3 " + G + "checkpoint pr add", "Op3 " + G + "checkpoint pr remove 1", "Op3 " + G + "checkpoint pr list",
                "Op3 move 730 64 -2", "Op3 " + G + "finish pr pos1", "Op3 move 732 66 2", "Op3 " + G + "finish pr pos2",
                "Op3 " + G + "set pr countdown 1", "Pat /mg join pr", "wait 3", "Pat move 709.5 70 0.5", "wait 0.5",
                "Pat move 709.5 20 0.5", "wait 0.5", "Op3 /omni admin inspect Pat", "Pat /mg leave");
        has(out, "[Pat] §cYou are not in a parkour game.", "Checkpoint 1 removed.", "[Op3] §71: 709 70 0",
                "[Pat bar] §aCheckpoint 1/1", "At §f709 70 0§7");
    }

    /** Picking: other blocks are refused, removal needs a listed chest, and done ends picking. */
    @Test
    void chestPicking() throws Exception {
        String out = run("join Op4 op", "console setblock 800 64 0 minecraft:chest", "console setblock 801 64 0 minecraft:stone",
                "Op4 " + G + "create cp skywars", "Op4 " + G + "chest cp add", "Op4 use 801 64 0", "Op4 " + G + "chest cp remove",
                "Op4 use 800 64 0", "Op4 " + G + "chest cp done", "Op4 use 800 64 0");
        has(out, "§cThat is not a chest or barrel (stone).", "§cThat block is not a registered chest.");
        assertFalse(out.contains("Chest 1 added"), out);
    }

    /** Bedwars: a broken bed is announced once, a player of that team is out on death, and the other team wins. */
    @Test
    void bedwarsBedLoss() throws Exception {
        String out = run("join Op5 op", "join Rex", "join Roy", "Op5 /omni admin install",
                "console setblock 900 64 0 minecraft:red_bed", "console setblock 920 64 0 minecraft:blue_bed",
                "Op5 move 900.5 64 2.5", "Op5 " + G + "create bb bedwars", "Op5 " + G + "spawn bb add",
                "Op5 move 920.5 64 2.5", "Op5 " + G + "spawn bb add", "Op5 move 900.5 64 0.5", "Op5 " + G + "bed bb red",
                "Op5 move 920.5 64 0.5", "Op5 " + G + "bed bb blue", "Op5 " + G + "set bb countdown 1",
                "Op5 " + G + "set bb reset 1", "Rex /mg join bb", "Rex /mg team red", "Roy /mg join bb", "wait 3.5",
                "Roy break 900 64 0", "wait 1.5", "Rex attack Roy 30", "wait 1.5");
        has(out, "[Rex] §8[§bOmni§8] §7§cred§r§7 team's bed was destroyed!", "§eRex§7 was eliminated.",
                "[Roy] §8[§bOmni§8] §7§a§lYou won! §7Winner: §fteam blue");
    }
}
