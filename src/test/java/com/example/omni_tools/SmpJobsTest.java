/*
 * Drives homes, warps, spawn and /back, chat channels and nicknames, ranks and shop signs through
 * TestServer.run as typed commands. Each test checks the returned text for player messages and
 * server commands with has, and reads the saved JSON under config/omnitools to confirm what was
 * stored or removed. Teleports are checked through the position line that /omni admin inspect
 * prints.
 */
package com.example.omni_tools;

import static com.example.omni_tools.TestServer.has;
import static com.example.omni_tools.TestServer.run;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** J9 homes, J10 warps/spawn/back, J19 chat, J20 own rank, J21 shop signs, J37 ranks admin; each test has its own players. */
class SmpJobsTest {
    /**
     * Omni message prefix prepended to expected player lines.
     */
    static final String P = "§8[§bOmni§8] §7";

    static String file(String name) throws Exception {
        return Files.readString(Path.of("config/omnitools", name));
    }

    @Test
    void j9HomesAreSetUsedListedAndDeleted() throws Exception {
        // base is saved at 30 64 30 and an unnamed home, stored as "home", at 0 64 0. /home base
        // has a 3 s warmup, so wait 4 lets it finish before the inspect. The steps then try an
        // unknown home, delete base and list again.
        String out = run("join Hoa op", "Hoa /omni admin install", "join Hugo", "Hugo move 30 64 30", "Hugo /sethome base",
                "Hugo move 0 64 0", "Hugo /sethome", "Hugo /homes", "Hugo /home base", "wait 4", "Hoa /omni admin inspect Hugo",
                "Hugo /home nope", "Hugo /delhome base", "Hugo /homes");
        has(out, "[Hugo] " + P + "Home §ebase§7 saved.", "[Hugo] " + P + "Homes (2/3): §ebase§7, §ehome",
                "[Hugo] " + P + "Teleporting to §ehome base§7 in §f3s", "[Hugo] " + P + "§aTeleported to §ehome base§a.",
                "[Hoa] §7At §f30 64 30", "[Hugo] §cYou have no home named nope. Use /sethome nope",
                "[Hugo] " + P + "Home §ebase§7 deleted.", "[Hugo] " + P + "Homes (1/3): §ehome");
        // Only the deleted home is gone from the saved file.
        String homes = file("smp/homes.json");
        assertTrue(homes.contains("\"home\"") && !homes.contains("\"base\""), homes);
    }

    @Test
    void j10WarpsSpawnAndBack() throws Exception {
        // mall is saved at 10 64 20. Bad.x is refused for its dot and capital letter. Spawn is set
        // in the nether. Wen moves to 7 64 7, warps to mall, uses /back and /spawn, inspecting
        // after each, then deletes mall twice.
        String out = run("join Wen op", "Wen /omni admin install", "join Wade", "Wen move 10 64 20", "Wen /omni admin setwarp mall",
                "Wen /omni admin setwarp Bad.x", "Wen move -30 70 5 minecraft:the_nether", "Wen /omni admin setspawn",
                "Wade /warps", "Wade /warp nope", "Wen move 7 64 7 minecraft:overworld", "Wen /warp mall", "Wen /omni admin inspect Wen",
                "Wen /back", "Wen /omni admin inspect Wen", "Wen /spawn", "Wen /omni admin inspect Wen",
                "Wen /omni admin delwarp mall", "Wen /omni admin delwarp mall", "Wade /warps");
        // /back returns to 7 64 7, where Wen stood before the warp. The final "There are no
        // warps." shows that spawn is not listed as a warp.
        has(out, "[Wen] " + P + "Warp §emall§7 saved here.", "[Wen] §cWarp names may only use a-z 0-9 _ - (max 16).",
                "[Wen] " + P + "Spawn set here.", "[Wade] " + P + "Warps: §emall", "[Wade] §cNo such warp: nope",
                "[Wen] " + P + "§aTeleported to §ewarp mall§a.", "[Wen] §7At §f10 64 20§7 in minecraft:overworld",
                "[Wen] " + P + "§aTeleported to §eyour previous location§a.", "[Wen] §7At §f7 64 7§7 in minecraft:overworld",
                "[Wen] " + P + "§aTeleported to §espawn§a.", "[Wen] §7At §f-30 70 5§7 in minecraft:the_nether",
                "[Wen] " + P + "Warp §emall§7 deleted.", "[Wen] §cNo such warp.", "[Wade] §cThere are no warps.");
        // spawn is kept in warps.json with its nether world, while mall is removed.
        String warps = file("smp/warps.json");
        assertTrue(warps.contains("\"spawn\"") && warps.contains("minecraft:the_nether") && !warps.contains("mall"), warps);
    }

    @Test
    void j19ChatChannelsAndNicks() throws Exception {
        // Cal gets the chatvip rank with its prefix. Cy moves to 500 64 500, out of reach of Cal's
        // local chat. Cy is refused the staff channel and names an unknown channel. Cal returns to
        // global and takes the nickname Callie, which Cy then cannot take.
        String out = run("join Cat op", "Cat /omni admin install", "join Cal", "join Cy", "Cat /omni admin rank create chatvip",
                "Cat /omni admin rank prefix chatvip &6[VIP]", "Cat /omni admin rank set Cal chatvip", "Cal say hello",
                "Cy move 500 64 500", "Cal /chat local", "Cal say near", "Cy /chat staff", "Cy /chat nope", "Cal /chat global",
                "Cal /nick Callie", "Cal say named", "Cy /nick Callie");
        // &6 in the prefix is turned into §6, and §r resets the style before the name.
        has(out, "[Cy] §6[VIP]§r §f<Cal>§f hello", "[Cal] " + P + "You now talk in §elocal§7.",
                "[Cat] §7[Local] §6[VIP]§r §f<Cal>§f near", "[Cy] §cYou are not allowed to use the staff channel.",
                "[Cy] §cChannels: global, local, staff, trade.", "[Cy] §6[VIP]§r §f<Callie>§f named",
                "[Cy] §cThat nickname is taken.");
        // Cy, far away, never sees Cal's local message.
        assertFalse(out.contains("[Cy] §7[Local]"), out);
        assertTrue(file("smp/social.json").contains("\"nick\": \"Callie\""));
    }

    @Test
    void j20OwnRank() throws Exception {
        // Rae gets gold with a homes limit of 5, while Ray keeps the default rank.
        String out = run("join Rex op", "Rex /omni admin install", "join Rae", "join Ray", "Rex /omni admin rank create gold",
                "Rex /omni admin rank prefix gold &e[G]", "Rex /omni admin rank attr gold homes 5",
                "Rex /omni admin rank set Rae gold", "Rae /rank", "Ray /rank");
        // Claims show 3 for gold because only homes was changed. Default homes are 3.
        has(out, "[Rae] " + P + "Your rank: §e[G]§7 (gold, power 0)", "[Rae] §7Homes §f5§7, claims §f3§7",
                "[Ray] " + P + "Your rank: default§7 (default, power 0)", "[Ray] §7Homes §f3§7");
    }

    @Test
    void j21ShopSignsOfEveryKind() throws Exception {
        // The operator picks a pending action and then uses a block to bind it. 4 64 4 is not a
        // sign. The console op command is refused, and the small menu does not exist. Sam then
        // uses each sign and tries to break one. The operator breaks 6 64 5 and runs sign remove
        // before using 7 64 5, which removes that sign.
        String out = run("join Sia op", "join Sam", "console setblock 5 64 5 minecraft:oak_sign",
                "console setblock 6 64 5 minecraft:birch_wall_sign", "console setblock 7 64 5 minecraft:spruce_sign",
                "Sia /omni admin sign cmd /omni smp homes", "Sia use 4 64 4", "Sia use 5 64 5",
                "Sia /omni admin sign console op {player}", "Sia /omni admin sign console give {player} minecraft:diamond 1",
                "Sia use 6 64 5", "Sia /omni admin sign menu small nochest", "Sia /omni admin sign market", "Sia use 7 64 5",
                "Sia /omni admin sign list", "Sam use 5 64 5", "wait 0.5", "Sam use 6 64 5", "wait 0.5", "Sam use 7 64 5",
                "Sam close", "Sam break 5 64 5", "Sia break 6 64 5", "Sia /omni admin sign remove", "Sia use 7 64 5");
        // Binding writes "[Shop]" onto the sign through a data merge. Sam's cmd sign runs /omni
        // smp homes as Sam, the console sign gives Sam the diamond, and the market sign opens a
        // 9x6 menu. Sam's break is refused, with the notice shown on the action bar.
        has(out, "[Sia] " + P + "§cThat is not a sign. Place a sign first",
                "[server] /execute in minecraft:overworld run data merge block 5 64 5 {front_text:{messages:[{text:\"[Shop]\"",
                "[Sia] " + P + "§aShop sign saved (cmd).", "[Sia] §cThe command 'op' is not allowed in a sign.",
                "[Sia] " + P + "§aShop sign saved (console).", "[Sia] §cNo such chest menu. See /omni tools chest list",
                "[Sia] " + P + "§aShop sign saved (market).", "[Sia] " + P + "3 shop sign(s)",
                "[Sam] §cYou have no homes. Use /sethome", "[server] /give Sam minecraft:diamond 1",
                "minecraft:generic_9x6 Market - All items", "[Sam bar] §cThis is a shop sign.");
        // Only the cmd sign at 5 64 5 is left in signs.json.
        String signs = file("signs.json");
        assertTrue(signs.contains("minecraft:overworld|5|64|5") && !signs.contains("|6|64|5") && !signs.contains("|7|64|5"), signs);
    }

    @Test
    void j37RanksAdminReachesTheTeams() throws Exception {
        // staffr is created with power 1 and given a prefix and weight 10. mods is cloned from it,
        // takes staffr as parent and gains omni.nick. Rob joins mods and is moved back to default,
        // and then staffr is deleted.
        String out = run("join Ria op", "join Rob", "Ria /omni admin rank create staffr 1", "Ria /omni admin rank prefix staffr &c[S]",
                "Ria /omni admin rank weight staffr 10", "Ria /omni admin rank clone staffr mods",
                "Ria /omni admin rank parent mods staffr", "Ria /omni admin rank perm mods add omni.nick",
                "Ria /omni admin rank set Rob mods", "Ria /omni admin rank info mods", "Ria /omni admin rank list",
                "Ria /omni admin rank set Rob default", "Ria /omni admin rank delete staffr");
        // The team name changes from r99_ to r89_ once the weight becomes 10. The clone carries
        // the prefix and weight onto r89_mods. &c becomes "red" in the team prefix JSON.
        has(out, "[Ria] " + P + "Rank §estaffr§7 created.",
                "[server] /team modify r99_staffr prefix {\"text\":\"[S] \",\"color\":\"red\"}",
                "[server] /team add r89_staffr", "[server] /team add r89_mods",
                "[server] /team modify r89_mods prefix {\"text\":\"[S] \",\"color\":\"red\"}", "[server] /team join r89_mods Rob",
                "[Ria] " + P + "Rob is now §emods§7.", "[Ria] " + P + "§emods§7 power 1, weight 10, parent staffr",
                "[Ria] §7permissions: §fomni.nick", "[Ria] §emods§7 power 1, weight 10, 1 player(s) §c[S]",
                "[server] /team leave Rob", "[Ria] " + P + "Rank deleted; its players are default now.",
                "[server] /team remove r89_staffr");
        // After staffr is deleted, no "staffr" is left in ranks.json, not even as mods' parent.
        String ranks = file("ranks.json");
        assertTrue(ranks.contains("\"mods\"") && !ranks.contains("\"staffr\"") && ranks.contains("omni.nick"), ranks);
    }

    @Test
    void rankAdminRefusesBadInput() throws Exception {
        // lad is created twice, bad-name has a hyphen, and power 9 is above the limit. kid → lad
        // is accepted, lad → kid would loop, and ghost does not exist. flying is no attribute.
        // Cloning from ghost fails, and cloning onto kid fails. The steps go on with an unknown
        // player, a 26-letter prefix, and deleting default.
        String out = run("join Ivo op", "Ivo /omni admin rank create lad", "Ivo /omni admin rank create lad",
                "Ivo /omni admin rank create bad-name", "Ivo /omni admin rank create big 9", "Ivo /omni admin rank create kid",
                "Ivo /omni admin rank parent kid lad", "Ivo /omni admin rank parent lad kid", "Ivo /omni admin rank parent kid ghost",
                "Ivo /omni admin rank attr lad flying 1", "Ivo /omni admin rank clone ghost copy", "Ivo /omni admin rank clone lad kid",
                "Ivo /omni admin rank info ghost", "Ivo /omni admin rank set Nobody lad", "Ivo /omni admin rank set Ivo ghost",
                "Ivo /omni admin rank prefix lad &6abcdefghijklmnopqrstuvwxyz", "Ivo /omni admin rank delete default");
        // The prefix length counts visible characters only, so the &6 code is not part of the 24.
        has(out, "[Ivo] §cThat rank exists.", "[Ivo] §cRank names use a-z 0-9 _ (max 12).",
                "[Ivo] Integer must not be more than 4, found 9", "[Ivo] " + P + "Parent: lad", "[Ivo] §cThat would make a loop.",
                "[Ivo] §cNo such parent rank.", "[Ivo] §cAttributes: homes, claims,", "[Ivo] §cInvalid or used name.",
                "[Ivo] §cUnknown player.", "[Ivo] §cAt most 24 visible characters.", "[Ivo] §cThe default rank cannot be deleted.");
        // With limit -1, split keeps a trailing empty part, so 4 parts mean exactly 3 "No such
        // rank." lines, from clone ghost, info ghost and set Ivo ghost.
        assertTrue(out.split("§cNo such rank\\.", -1).length == 4, out);
    }

    @Test
    void homeLimitsAndTeleportRulesFollowTheRank() throws Exception {
        // Tia's slow rank allows 5 homes with no warmup and a 30 s cooldown. Tom on default is
        // stopped at 3 homes and by a 20-character name, and moving during his warmup cancels the
        // teleport. The operator Tao has a limit of 100.
        String out = run("join Tao op", "Tao /omni admin install", "join Tia", "join Tom", "Tao /omni admin rank create slow",
                "Tao /omni admin rank attr slow homes 5", "Tao /omni admin rank attr slow tpwarmup 0",
                "Tao /omni admin rank attr slow tpcooldown 30", "Tao /omni admin rank set Tia slow", "Tia /sethome",
                "Tia /homes", "Tia /home", "Tia /home", "Tom /sethome a", "Tom /sethome b", "Tom /sethome c", "Tom /sethome d",
                "Tom /sethome thisnameiswaytoolong", "Tom /homes", "Tom /home a", "Tom move 9 64 9", "wait 1.5",
                "Tao /sethome x", "Tao /homes");
        // With warmup 0, Tia's first /home completes at once, and the cooldown then refuses the
        // second.
        has(out, "[Tia] " + P + "Homes (1/5): §ehome", "[Tia] " + P + "§aTeleported to §ehome home§a.",
                "[Tia] §cWait 30s before teleporting again.", "[Tom] §cYou can only have 3 home(s). Delete one first.",
                "[Tom] §cHome names may only use a-z 0-9 _ - (max 16).", "[Tom] " + P + "Homes (3/3)",
                "[Tom] " + P + "§cTeleport cancelled: you moved.", "[Tao] " + P + "Homes (1/100)");
    }

    @Test
    void backGoesToTheLatestOfDeathAndTeleport() throws Exception {
        // Dan has no history for /back. Dee saves home d at 7 64 7, teleports to it from 40 64 40,
        // then moves to 60 64 60 and dies there. /back is then used twice, with an inspect after
        // each.
        String out = run("join Dee op", "Dee /omni admin install", "join Dan", "Dan /back", "Dee move 7 64 7", "Dee /omni smp sethome d",
                "Dee move 40 64 40", "Dee /omni smp home d", "Dee move 60 64 60", "wait 1.2", "Dee attack world 30", "wait 1.5",
                "Dee /omni smp back", "Dee /omni admin inspect Dee", "Dee /omni smp back", "Dee /omni admin inspect Dee");
        has(out, "[Dan] §cThere is nowhere to go back to.", "[Dee] Dee died");
        // The first /back goes to the death spot, which is later than the teleport from 40 64 40.
        // The second /back then goes to 0 64 0.
        int first = out.indexOf("[Dee] §7At §f60 64 60§7");
        assertTrue(first >= 0 && first < out.indexOf("[Dee] §7At §f0 64 0§7"), out);
    }
}
