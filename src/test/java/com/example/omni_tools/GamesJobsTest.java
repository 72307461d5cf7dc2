/*
 * Drives a scripted test server through text lines with TestServer.run, which returns the
 * transcript that has then searches for expected lines. Each test sets up an arena as an operator
 * with the shared prefix G. Players then join and play with /mg, and the test checks the chat,
 * bar, screen and inventory lines and the issued server commands. games() reads the saved games
 * file so settings can be checked on disk. Each test uses its own player names and its own x range
 * (100, 200, 300, 400, 500).
 */
package com.example.omni_tools;

import static com.example.omni_tools.TestServer.has;
import static com.example.omni_tools.TestServer.run;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** J30-J34: minigames played through the installed /mg command and set up with /omni games game. */
class GamesJobsTest {
    /**
     * Ends in a space so a subcommand can be appended directly; GamesRulesTest imports it too.
     */
    static final String G = "/omni games game ";

    /**
     * Reads the file fresh on each call, so it shows whatever the last setting command wrote; a
     * missing file makes the test fail with an IOException.
     */
    static String games() throws Exception {
        return Files.readString(Path.of("config/omnitools/games.json"));
    }

    /** J30: lobby with team choice, countdown, play, a kill ends it, rewards, reset; a spectator watches. */
    @Test
    void j30AMatchRunsFromLobbyToReset() throws Exception {
        // Two spawns ten blocks apart, a one-second countdown, and a win score of 1 so that one
        // kill ends the match. Kit gear (iron sword) and kit prize (3 diamonds) are saved from
        // held items and then attached as loadout and reward. min 3 holds the lobby with only two
        // players.
        run("join Op30 op", "join Ann", "join Ben", "join Cid", "Op30 /omni admin install", "Op30 move 100.5 64 0.5",
                "Op30 " + G + "create war tdm", "Op30 " + G + "spawn war add", "Op30 move 110.5 64 0.5",
                "Op30 " + G + "spawn war add", "Op30 " + G + "set war countdown 1", "Op30 " + G + "set war winscore 1",
                "Op30 " + G + "set war rewardwin 30", "Op30 " + G + "set war reset 1", "Op30 " + G + "set war min 3",
                "Op30 hold minecraft:iron_sword", "Op30 /omni tools kit save gear", "Op30 hold minecraft:diamond 3",
                "Op30 /omni tools kit save prize", "Op30 " + G + "set war loadout gear", "Op30 " + G + "set war rewardkit prize");
        // Ann holds 5 dirt before joining so the reset can be checked to return her own items.
        // Ben's purple is refused before he takes red. Lowering min to 2 lets the one-second
        // countdown run inside the 3-second wait. Cid joins as a spectator.
        String lobby = run("Ann hold minecraft:dirt 5", "Ann /mg join war", "Ann /mg team blue", "Ben /mg join war", "Ben /mg team purple",
                "Ben /mg team red", "Op30 " + G + "set war min 2", "wait 3", "Cid /mg spectate war");
        has(lobby, "[Ann] §8[§bOmni§8] §7You joined §ewar§7. Leave with /mg leave.", "You are in team §9blue§r§7.",
                "[Ben] §cThis game has no such team.", "[Ben] §8[§bOmni§8] §7You are in team §cred§r§7.",
                "[Ben] §8[§bOmni§8] §7§a§lGO!", "[Cid] §8[§bOmni§8] §7You are watching.");
        // The list shows 3 players, Ann, Ben and the spectator Cid. The expected lines credit Ann
        // with the kill and Ben with the loss.
        String end = run("Ben /mg list", "Ben attack Ann 30", "wait 1.5");
        has(end, "§ewar§7 tdm 2-16 players, RUNNING, 3 player(s)",
                "[Ann] §8[§bOmni§8] §7§a§lYou won! §7Winner: §fteam blue §7Kills §f1 §7Deaths §f0 §a+30 coins",
                "[Ben] §8[§bOmni§8] §7§cYou lost.");
        // After the reset the winner has the own inventory back with the reward kit; hits in the match are not combat.
        String after = run("wait 2", "Ann /mg list", "Ann /balance", "Ann inv", "leave Ann");
        // The balance is 130: the usual 100 starting coins plus rewardwin 30. Slot 0 holds the
        // dirt from before the match and the prize kit adds 3 diamonds.
        has(after, "[Ann] §ewar§7 tdm 2-16 players, open", "Balance: §6130 coins", "[Ann inv] 0: 5 minecraft:dirt",
                " 3 minecraft:diamond");
        assertFalse(after.contains("logged out during combat"), after);
        // A spectator does not keep a countdown going: one player left goes back to the lobby.
        String back = run("join Ann", "Op30 " + G + "set war countdown 5", "Ann /mg join war", "Ben /mg join war", "wait 1.5",
                "Cid /mg spectate war", "Ben /mg leave", "wait 6", "Ann /mg list");
        has(back, "[Cid] §8[§bOmni§8] §7You are watching.", "[Ann] §8[§bOmni§8] §7§cNot enough players, the countdown was cancelled.",
                "[Ann] §ewar§7 tdm 2-16 players, LOBBY, 1 player(s)");
    }

    /** J31: checkpoints set by an admin; a non-op comes back with /mg checkpoint and /mg restart, then finishes. */
    @Test
    void j31ParkourCheckpointsAndRestart() throws Exception {
        // Spawn at x 200 and checkpoints at 210 and 220. remove 5 is refused because only 2 exist.
        // The finish box runs from (230,64,-2) to (232,66,2).
        String admin = run("join Op31 op", "join Pia", "Op31 /omni admin install", "Op31 move 200.5 64 0.5",
                "Op31 " + G + "create pk parkour", "Op31 " + G + "spawn pk add", "Op31 move 210.5 64 0.5",
                "Op31 " + G + "checkpoint pk add", "Op31 move 220.5 64 0.5", "Op31 " + G + "checkpoint pk add",
                "Op31 " + G + "checkpoint pk list", "Op31 " + G + "checkpoint pk remove 5", "Op31 move 230 64 -2",
                "Op31 " + G + "finish pk pos1", "Op31 move 232 66 2", "Op31 " + G + "finish pk pos2",
                "Op31 " + G + "set pk countdown 1", "Op31 " + G + "set pk rewardwin 40");
        // Listed positions are block coordinates, so 210.5 shows as 210.
        has(admin, "Checkpoint 2 set here", "[Op31] §71: 210 64 0", "[Op31] §72: 220 64 0",
                "[Op31] §cThere are only 2 checkpoints.");
        has(games(), "\"checkpoints\": [");
        // /mg checkpoint before the start is refused. At 210.5 Pia reaches checkpoint 1. From 215
        // she is sent back to 210, and /mg restart sends her to the spawn at 200; each inspect
        // confirms the position.
        String play = run("Pia /mg join pk", "Pia /mg checkpoint", "wait 3", "Pia move 210.5 64 0.5", "wait 0.5",
                "Pia move 215 64 0.5", "Pia /mg checkpoint", "Op31 /omni admin inspect Pia", "Pia /mg restart",
                "Op31 /omni admin inspect Pia");
        has(play, "[Pia] §cThe game has not started yet.", "[Pia bar] §aCheckpoint 1/2",
                "[Pia] §8[§bOmni§8] §7Back at your checkpoint.", "At §f210 64 0§7",
                "[Pia] §8[§bOmni§8] §7Back at the start.", "At §f200 64 0§7");
        // (231,64,0) lies inside the finish box on every axis, so Pia wins and gets rewardwin 40.
        has(run("Pia move 231 64 0", "wait 1.5"), "[Pia] §8[§bOmni§8] §7§a§lYou won! §7Winner: §fPia (", "§a+40 coins");
    }

    /** J32: chests picked by right-click with tiers (a chest clicked again changes tier), listed, test-filled, refilled in a game, removed, cleared. */
    @Test
    void j32SkywarsChests() throws Exception {
        // The first chest add starts picking in the default island tier. add mid switches the
        // tier, so 300 is added as island, 302 as mid, and clicking 300 again moves it to mid. add
        // gold is refused with the valid tiers.
        String pick = run("join Op32 op", "join Sam", "join Sue", "Op32 /omni admin install",
                "console setblock 300 64 5 minecraft:chest", "console setblock 302 64 5 minecraft:chest",
                "Op32 move 300.5 64 0.5", "Op32 " + G + "create sw skywars", "Op32 " + G + "spawn sw add",
                "Op32 move 310.5 64 0.5", "Op32 " + G + "spawn sw add", "Op32 " + G + "chest sw add",
                "Op32 use 300 64 5", "Op32 " + G + "chest sw add mid", "Op32 use 302 64 5", "Op32 use 300 64 5",
                "Op32 " + G + "chest sw add gold", "Op32 " + G + "chest sw done", "Op32 " + G + "chest sw list",
                "Op32 " + G + "chest sw fill", "wait 0.5");
        has(pick, "Right-click the chests (tier island). Finish with /omni games game chest sw done",
                "§aChest 1 added (island).", "§aChest 2 added (mid).", "§eChest updated to tier mid.", "[Op32] §cTiers: island, mid",
                "[Op32] §71: 300 64 5 (mid)", "[Op32] §72: 302 64 5 (mid)", "Filling 2 chest(s) as a test",
                "[server] /execute in minecraft:overworld run item replace block 302 64 5 container.");
        // Only the tier of the second click on 300 is kept, so mid is stored.
        has(games(), "\"tier\": \"mid\"");
        // refill 1 makes a refill happen within the 4.5 seconds after the one-second countdown.
        // The chest emptying shows in the transcript as a data modify command.
        String game = run("Op32 " + G + "set sw refill 1", "Op32 " + G + "set sw countdown 1", "Sam /mg join sw",
                "Sue /mg join sw", "wait 4.5", "Op32 " + G + "stop sw", "wait 0.5");
        has(game, "[Sam] §8[§bOmni§8] §7§eThe chests were refilled!",
                "[server] /execute in minecraft:overworld run data modify block 300 64 5 Items set value []");
        // Remove mode drops 300 (1 left) and clear empties the rest. The list then reports 0
        // chests with the default loot set and the 1s refill.
        has(run("Op32 " + G + "chest sw remove", "Op32 use 300 64 5", "Op32 " + G + "chest sw done",
                "Op32 " + G + "chest sw clear", "Op32 " + G + "chest sw list"), "§eChest removed (1 left).",
                "All chests removed from the list.", "[Op32] §8[§bOmni§8] §70 chest(s), loot set §eskywars§7, refill 1s");
    }

    /** J33: generators and a shop placed; in the game the villager stands, items drop, the shop screen sells. */
    @Test
    void j33BedwarsGeneratorsAndShop() throws Exception {
        // Beds are assigned from the operator's position on each bed block. The iron generator
        // belongs to team red, copper is refused, and the shop spot is at 403.5 64 3.5.
        String admin = run("join Op33 op", "join Bea", "join Bo", "Op33 /omni admin install",
                "console setblock 400 64 0 minecraft:red_bed", "console setblock 420 64 0 minecraft:blue_bed",
                "Op33 move 400.5 64 2.5", "Op33 " + G + "create bw bedwars", "Op33 " + G + "spawn bw add",
                "Op33 move 420.5 64 2.5", "Op33 " + G + "spawn bw add", "Op33 move 400.5 64 0.5",
                "Op33 " + G + "bed bw red", "Op33 move 420.5 64 0.5", "Op33 " + G + "bed bw blue",
                "Op33 move 402.5 64 2.5", "Op33 " + G + "gen bw add iron red", "Op33 " + G + "gen bw add copper",
                "Op33 move 403.5 64 3.5", "Op33 " + G + "shop bw add", "Op33 " + G + "gen bw list",
                "Op33 " + G + "shop bw list", "Op33 " + G + "set bw countdown 1");
        has(admin, "Generator 1 (iron, team red) placed here.", "[Op33] §cGenerator types: iron, gold, diamond, emerald",
                "Shop villager 1 will stand here", "[Op33] §71: iron (red) at 402 64 2", "[Op33] §71: 403 64 3");
        // Bea holds 10 iron. Slot 10 costs 4 iron and gives 16 red wool, leaving 6. Slot 28 needs
        // 40 and is refused with the count she has.
        String game = run("Bea /mg join bw", "Bea /mg team red", "Bo /mg join bw", "Bea hold minecraft:iron_ingot 10",
                "wait 3.5", "Bea move 403.5 64 2.5", "Bea useentity omni_shop", "Bea screen", "Bea click 10",
                "Bea click 28", "Bea inv");
        // The villager is summoned at the exact shop position. Generator items drop 0.3 above the
        // generator spot.
        has(game, "run summon minecraft:villager 403.50 64.00 3.50",
                "run summon minecraft:item 402.50 64.30 2.50 {Item:{id:\"minecraft:iron_ingot\",count:1}",
                "[Bea screen] 10: 16 minecraft:red_wool", "{\"text\":\"Price: 4 iron\"",
                "[Bea] §8[§bOmni§8] §7§cYou need 40 iron (you have 6).", "[Bea inv] 0: 6 minecraft:iron_ingot",
                "[Bea inv] 1: 16 minecraft:red_wool");
        // Stopping kills only villagers tagged with the game name.
        has(run("Op33 " + G + "stop bw", "wait 0.5"), "run kill @e[type=minecraft:villager,tag=omni_gs_bw]");
    }

    /** J34: the floor blocks and their delay are set; the floor under the runners gives way, TnT below too. */
    @Test
    void j34TntRunFloor() throws Exception {
        // A 7 by 7 sandstone floor at y 63 is centred on 500,0, with TNT under its centre.
        // floordelay 0 is outside 1 to 100, so the stored value stays 3.
        String admin = run("join Op34 op", "join Tia", "join Tom", "Op34 /omni admin install",
                "console fill 497 63 -3 503 63 3 minecraft:sandstone", "console setblock 500 62 0 minecraft:tnt",
                "Op34 move 500.5 64 0.5", "Op34 " + G + "create tr tnt_run", "Op34 " + G + "spawn tr add",
                "Op34 move 502.5 64 2.5", "Op34 " + G + "spawn tr add", "Op34 " + G + "set tr floor sandstone",
                "Op34 " + G + "set tr floordelay 3", "Op34 " + G + "set tr floordelay 0",
                "Op34 " + G + "set tr countdown 1");
        has(admin, "floor = sandstone", "floordelay = 3", "[Op34] §cThe value must be 1 to 100.");
        assertFalse(admin.contains("floordelay = 0"), admin);
        has(games(), "\"floor\": \"sandstone\"", "\"floorDelay\": 3");
        String game = run("Tia /mg join tr", "Tom /mg join tr", "wait 3.5");
        // Blocks under both spawns turn to air (500 63 0 and 502 63 2), and so does the TNT at 500
        // 62 0 below the first.
        has(game, "run setblock 500 63 0 minecraft:air", "run setblock 500 62 0 minecraft:air",
                "run setblock 502 63 2 minecraft:air");
        // y 30 is below the floor, so Tom is out and Tia, the last player, wins.
        has(run("Tom move 500.5 30 0.5", "wait 1.5"), "§eTom§7 fell out.", "[Tia] §8[§bOmni§8] §7§a§lYou won!");
    }
}
