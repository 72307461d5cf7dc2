/*
 * Checks help, reload, kits, chest menus, shops, aliases and install by typing lines into the
 * shared server through TestServer.run, then matching the exact chat text and the JSON files saved
 * under Store.DIR. file reads a saved file as text. json parses one and returns an empty object
 * when it is missing, so a test can add entries and write the file back before a reload. The
 * server keeps kits, balances and aliases between tests, and each test ends by having its players
 * leave.
 */
package com.example.omni_tools;

import static com.example.omni_tools.TestServer.run;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** J1-J8 and J11: help, reload, kits, chest menus and shops, player aliases and install, typed as players do. */
class ToolsJobsTest {

    private static String file(String name) throws Exception {
        // Throws if the file does not exist, so only files the test expects to be written should
        // be read this way.
        return Files.readString(Store.DIR.resolve(name));
    }

    private static JsonObject json(String name) throws Exception {
        // An empty object for a missing file lets a test build the file from nothing.
        return Files.exists(Store.DIR.resolve(name)) ? JsonParser.parseString(file(name)).getAsJsonObject() : new JsonObject();
    }

    @Test
    void j1HelpListsCategoriesSectionsAndSearchHits() throws Exception {
        // /omni smp first: a section lists its lines before anyone has opened /omni help.
        String out = run("join Hana op", "Hana /omni smp", "Hana /omni", "Hana /omni help tools",
                "Hana /omni search alias", "Hana /omni about", "Hana /omni help nope", "join Ian", "Ian /omni help",
                "leave Ian", "leave Hana");
        assertTrue(out.contains("[Hana] §e/sethome [name] | /home [name] | /delhome <name> | /homes"), out);
        assertTrue(out.contains("[Hana] §e/omni tools §7kits, chest menus, player commands (aliases)"), out);
        assertTrue(out.contains("[Hana] §e/omni tools kit save|saveplayer|remove"), out);
        assertTrue(out.contains(" result(s):\n"), out);
        assertTrue(out.contains("[Hana] §e/omni tools alias usage <alias> <text>"), out);
        assertTrue(out.contains("[Hana] §8[§bOmni§8] §7§bOmniTools§7 v2.2.0"), out);
        // An unknown category answers with the list of categories.
        assertTrue(out.contains("[Hana] §cCategories: smp, pvp, games, board, tools, admin"), out);
        // Ian is not an operator: /omni is an unknown command for him, and nothing from the
        // program reaches him.
        assertTrue(out.contains("[Ian] Unknown or incomplete command"), out);
        assertFalse(out.contains("[Ian] §8[§bOmni"), out);
    }

    @Test
    void j2ReloadReadsFilesEditedByHand() throws Exception {
        run("join Rex op", "Rex /balance");
        JsonObject kits = json("kits.json");
        // Slot 0 holds three apples, which kit info later shows as "Apple x3".
        kits.add("handmade", JsonParser.parseString("{\"0\":{\"id\":\"minecraft:apple\",\"count\":3}}"));
        Files.writeString(Store.DIR.resolve("kits.json"), kits.toString());
        JsonObject eco = json("economy.json");
        // The key is the offline-mode UUID made from "OfflinePlayer:" plus the name, so after the
        // reload the entry is Rex's own account and his balance reads 777.
        eco.add(UUID.nameUUIDFromBytes("OfflinePlayer:Rex".getBytes()).toString(),
                JsonParser.parseString("{\"name\":\"Rex\",\"balance\":777}"));
        Files.writeString(Store.DIR.resolve("economy.json"), eco.toString());
        // Sid is not an operator, so Sid's reload must fail as an unknown command.
        String out = run("Rex /omni admin reload", "Rex /omni tools kit info handmade", "Rex /balance",
                "Rex /omni admin hooks", "join Sid", "Sid /omni admin reload", "leave Sid", "leave Rex");
        assertTrue(out.contains("[Rex] §8[§bOmni§8] §7Reloaded: "), out);
        assertTrue(out.contains("[Rex] §80: §fApple §7x3"), out);
        assertTrue(out.contains("[Rex] §8[§bOmni§8] §7Balance: §6777 coins"), out);
        // Every one of these hooks must be reported as installed.
        for (String hook : List.of("after-death", "block-break", "chat", "damage", "death", "join", "leave", "use-block",
                "use-entity")) {
            assertTrue(out.contains("[Rex] §a" + hook + "§7: installed"), out);
        }
        assertTrue(out.contains("[Sid] Unknown or incomplete command"), out);
    }

    @Test
    void j3KitsAreSavedCopiedRenamedAndRemoved() throws Exception {
        // The kit saved as Warrior is stored and shown as warrior. saveplayer copies Lou's
        // inventory, the 12 bread, into the kit food.
        String out = run("join Kai op", "join Lou", "Kai hold diamond_sword", "Lou hold bread 12",
                "Kai /omni tools kit save Warrior", "Kai /omni tools kit saveplayer food Lou",
                "Kai /omni tools kit info warrior", "Kai /omni tools kit copy warrior w2",
                "Kai /omni tools kit rename w2 w3", "Kai /omni tools kit remove w3", "Kai /omni tools kit list",
                "Kai /omni tools kit info w3", "leave Lou", "leave Kai");
        assertTrue(out.contains("[Kai] §8[§bOmni§8] §7Kit §ewarrior§7 saved (§f1§7 items)."), out);
        assertTrue(out.contains("[Kai] §8[§bOmni§8] §7Kit §efood§7 saved (§f1§7 items)."), out);
        assertTrue(out.contains("[Kai] §80: §fDiamond Sword §7x1"), out);
        assertTrue(out.contains("[Kai] §8[§bOmni§8] §7Kit §ew2§7 -> §ew3"), out);
        assertTrue(out.contains("[Kai] §8[§bOmni§8] §7Kit §ew3§7 removed."), out);
        // The list names food and warrior and no longer shows the removed w3.
        assertTrue(out.contains("§efood§7, ") && out.contains("§ewarrior") && !out.contains("§ew3§7,"), out);
        assertTrue(out.contains("[Kai] §cNo such kit."), out);
        String kits = file("kits.json");
        // The file keeps warrior and the bread from Lou's kit, and has no w3 entry.
        assertTrue(kits.contains("\"warrior\"") && kits.contains("minecraft:bread") && !kits.contains("\"w3\""), kits);
    }

    @Test
    void j4KitsAreGivenAndWhatDoesNotFitGoesToTheClaimBox() throws Exception {
        List<String> lines = new ArrayList<>(List.of("join Gus op", "join Max", "Gus hold diamond_sword",
                "Gus /omni tools kit save blade"));
        for (int i = 0; i <= 36; i++) lines.add("Gus /omni tools kit add blade Max");   // 36 fill, one overflows
        lines.addAll(List.of("Max /claim", "Gus /omni tools kit give blade Max", "Max /claim", "Max inv",
                "Gus /omni tools kit give nope Max"));
        String out = run(lines.toArray(new String[0]));
        // Max's /claim lists the overflowed sword with the reason it was stored.
        assertTrue(out.contains("[Max] §8#1 §fDiamond Sword §7Kit item (inventory was full)"), out);
        assertTrue(out.contains("[Max] §8[§bOmni§8] §7Took §f1§7 item(s) from your claim box."), out);
        assertTrue(out.contains("[Max inv] 1: 1 minecraft:diamond_sword") && !out.contains("[Max inv] 2:"), out);
        assertTrue(out.contains("[Gus] §cNo such kit: nope"), out);
        // Through an alias a non-op may clear only their own inventory.
        out = run("Gus /omni tools alias add wipe w 1 0 omni tools kit clear {args}", "Max /wipe Gus", "Gus inv");
        // Gus's slot 0 still appears, so the refused clear left Gus's items alone.
        assertTrue(out.contains("[Max] §cOnly operators can target other players.") && out.contains("[Gus inv] 0:"), out);
        // Done directly by an operator, the same clear works on Max, so Max's slot 0 line is gone.
        out = run("Gus /omni tools kit clear Max", "Max inv", "leave Max", "leave Gus");
        assertTrue(out.contains("[Gus] §8[§bOmni§8] §7Cleared the inventory of §f1§7 player(s)."), out);
        assertFalse(out.contains("[Max inv] 0:"), out);
    }

    @Test
    void j5ChestMenusAreEditedSavedOnCloseAndOpened() throws Exception {
        // The edited menu is saved when Ned closes it, which is why info then counts 1 item. The
        // item Oli takes from the opened menu lands in Oli's slot 0. After the copy, rename and
        // delete, opening menu5 must fail.
        String out = run("join Ned op", "join Oli", "Ned hold diamond_sword", "Ned /omni tools kit save k5",
                "Ned /omni tools chest editchest large menu5", "Ned click 81", "Ned click 0", "Ned close",
                "Ned /omni tools chest info large menu5", "Ned /omni tools chest open large menu5 Oli", "Oli click 0",
                "Oli click 81", "Oli close", "Oli inv", "Ned /omni tools chest fromkit small kitmenu5 k5",
                "Ned /omni tools chest copy large menu5 copy5", "Ned /omni tools chest rename large copy5 moved5",
                "Ned /omni tools chest delete large menu5", "Ned /omni tools chest list",
                "Ned /omni tools chest open small menu5 Oli", "leave Oli", "leave Ned");
        assertTrue(out.contains("[Ned] §8[§bOmni§8] §7New chest created."), out);
        assertTrue(out.contains("[Ned] §8[§bOmni§8] §7Chest §elarge:menu5§7: §f1§7 items"), out);
        assertTrue(out.contains("[Ned] §8[§bOmni§8] §7Chest §emenu5§7 opened for §f1§7 player(s)."), out);
        assertTrue(out.contains("[Oli inv] 0: 1 minecraft:diamond_sword"), out);
        assertTrue(out.contains("[Ned] §8[§bOmni§8] §7Chest §esmall:kitmenu5§7 built from the kit (§f1§7 items)."), out);
        // Of the large menus only moved5 is left. menu5 does not appear as a list entry.
        assertTrue(out.contains("§elarge:moved5") && !out.contains("§elarge:menu5§7,"), out);
        assertTrue(out.contains("[Ned] §cNo such chest or kit: menu5"), out);
        String chests = file("chests.json");
        // chests.json keys have the form size:name, and the item itself is stored.
        assertTrue(chests.contains("\"large:moved5\"") && !chests.contains("\"large:menu5\"")
                && chests.contains("minecraft:diamond_sword"), chests);
    }

    @Test
    void j6ChestSlotCommandsRunOnClickAndOnRun() throws Exception {
        // Slots in these commands count from 1 while clicks count from 0, so Quin's click on 0
        // runs slot 1. After a step's name come its place in the list and its wait, so give
        // becomes step #2 with wait 0. Slot 28 is refused because a small chest has 27 slots.
        String out = run("join Pam op", "join Quin", "Pam hold emerald 2", "Pam /omni tools kit save k6",
                "Pam /omni tools chest fromkit small cmds6 k6",
                "Pam /omni tools chest cmd small cmds6 add 1 bal 1 0 balance",
                "Pam /omni tools chest cmd small cmds6 addconsole 1 give 2 0 give {player} stone 2",
                "Pam /omni tools chest cmd small cmds6 settime 1 bal 500ms",
                "Pam /omni tools chest cmd small cmds6 flag 1 give selector true",
                "Pam /omni tools chest cmd small cmds6 close 1 true",
                "Pam /omni tools chest cmd small cmds6 add 28 x 1 0 balance",
                "Pam /omni tools chest cmd small cmds6 list 1",
                "Pam /omni tools chest open small cmds6 Quin", "Quin click 0", "Quin screen", "wait 1");
        // The stored console step keeps {player} unfilled.
        assertTrue(out.contains("[Pam] §8[§bOmni§8] §7Slot §f1§7 step §f#2 give§7: wait 0, then §e/give {player} stone 2§7 [console]"), out);
        assertTrue(out.contains("[Pam] §cThis chest only has 27 slots."), out);
        // settime gave bal a 500ms wait, and close marked the slot as closing the chest.
        assertTrue(out.contains("[Pam] §8Slot 1 §7[closes chest]:\n[Pam]   §81. §fbal §7(+500ms) §e/balance [player]"), out);
        // Because the slot closes the chest, Quin has no screen open after the click.
        assertTrue(out.contains("[Quin screen] no screen is open"), out);
        // The console step runs with {player} filled in with the clicker's name, and the wait 1
        // lets the 500ms step finish.
        assertTrue(out.contains("[Quin] §8[§bOmni§8] §7Balance: ") && out.contains("[server] /give Quin stone 2"), out);
        String saved = file("chests.json");
        assertTrue(saved.contains("\"allowSelector\": true") && saved.contains("\"close\": true"), saved);
        // run fires slot 1 for Quin without a click. Removing bal and then clearing the slot
        // leaves the chest with no commands at all.
        out = run("Pam /omni tools chest run small cmds6 1 Quin", "wait 1",
                "Pam /omni tools chest cmd small cmds6 remove 1 bal", "Pam /omni tools chest cmd small cmds6 clear 1",
                "Pam /omni tools chest cmd small cmds6 listall", "leave Quin", "leave Pam");
        assertTrue(out.contains("[Pam] §8[§bOmni§8] §7Ran slot §f1§7 for §f1§7 player(s)."), out);
        assertTrue(out.contains("[Quin] §8[§bOmni§8] §7Balance: "), out);
        assertTrue(out.contains("[Pam] §8[§bOmni§8] §7Slot §f1§7 cleared.\n[Pam] §cThis chest has no commands."), out);
    }

    @Test
    void j7ChestShopsSellPricedSlots() throws Exception {
        // Ray's three diamonds become slot 1 of shop7, priced at 30, and slot 28 is refused as out
        // of range.
        String out = run("join Ray op", "join Sam", "Ray hold diamond 3", "Ray /omni tools kit save k7",
                "Ray /omni tools chest fromkit small shop7 k7", "Ray /omni tools chest price small shop7 set 1 30",
                "Ray /omni tools chest price small shop7 set 28 5", "Ray /omni tools chest price small shop7 list",
                "Ray /omni tools chest open small shop7 Sam", "Sam click 0", "Sam close", "Sam /balance", "Sam inv",
                "Ray /omni tools chest price small shop7 clear 1", "Ray /omni tools chest price small shop7 list",
                "leave Sam", "leave Ray");
        assertTrue(out.contains("[Ray] §8[§bOmni§8] §7Slot §f1§7 now sells for §630 coins§7."), out);
        assertTrue(out.contains("[Ray] §cThis chest only has 27 slots."), out);
        assertTrue(out.contains("[Ray] §8Slot 1: §630 coins"), out);
        assertTrue(out.contains("[Sam] §8[§bOmni§8] §7§aBought §fDiamond x3§a for §630 coins§a."), out);
        // Sam started with 100 coins and paid 30.
        assertTrue(out.contains("[Sam] §8[§bOmni§8] §7Balance: §670 coins"), out);
        assertTrue(out.contains("[Sam inv] 0: 3 minecraft:diamond"), out);
        // Clearing the only price leaves no priced slots.
        assertTrue(out.contains("[Ray] §cThis chest has no priced slots."), out);
    }

    @Test
    void j8PlayerAliasesRunTheirStepsWithArguments() throws Exception {
        // After its name, an alias step is given a step name, a place and a wait, and {args}
        // receives what the player typed after the alias, here "snack".
        String out = run("join Tom op", "join Uma", "Tom hold apple 2", "Tom /omni tools kit save snack",
                "Uma /balance",
                "Tom /omni tools alias add kinfo show 1 0 omni tools kit info {args}", "Uma /kinfo snack",
                "Uma /omni tools kit info snack", "Tom /omni tools alias usage kinfo <kit>",
                "Tom /omni tools alias cooldown kinfo 1min", "Uma /kinfo snack", "Uma /kinfo snack",
                "Tom /omni tools alias add mybal b 1 0 balance", "Tom /omni tools alias run mybal Uma",
                "Tom /omni tools alias info kinfo", "Tom /omni tools alias add omni x 1 0 balance");
        assertTrue(out.contains("[Uma] §8[§bOmni§8] §7Balance: "), out);                  // a seeded alias
        // the new alias takes its argument at once, and runs the /omni command behind it for a non-op
        assertTrue(out.contains("[Uma] §8[§bOmni§8] §7Kit §esnack§7: §f1§7 items"), out);
        assertTrue(out.contains("[Uma] Unknown or incomplete command"), out);             // /omni itself stays closed
        assertTrue(out.contains("[Tom] §8[§bOmni§8] §7Players now see: §f/kinfo <kit>"), out);
        // The second /kinfo after the 1min cooldown was set runs and starts the cooldown, so the
        // third is refused with 60s to wait.
        assertTrue(out.contains("[Uma] §cWait 60s before using /kinfo again."), out);
        // alias run makes Uma run mybal, counted as one player.
        assertTrue(out.contains("[Tom] §8[§bOmni§8] §7Ran §e/mybal§7 for §f1§7 player(s)."), out);
        assertTrue(out.contains("[Tom] §8[§bOmni§8] §7§e/kinfo <kit>§7: everyone, cooldown 1min\n[Tom] §81. §fshow"), out);
        assertTrue(out.contains("[Tom] §cThe name \"omni\" is reserved."), out);
        // Once mybal needs op, it is an unknown command to Uma.
        assertTrue(run("Tom /omni tools alias permission mybal op", "Uma /mybal").contains("[Uma] Unknown or incomplete command"));
        String aliases = file("aliases.json");
        assertTrue(aliases.contains("omni tools kit info {args}") && aliases.contains("\"usage\": \"\\u003ckit\\u003e\""), aliases);
        // Deleting the alias removes the command at once and removes its entry from aliases.json.
        out = run("Tom /omni tools alias delete alias kinfo", "Uma /kinfo snack", "leave Uma", "leave Tom");
        assertTrue(out.contains("[Uma] Unknown or incomplete command"), out);
        assertFalse(file("aliases.json").contains("kinfo"));
    }

    @Test
    void j11InstallCreatesThePlayerCommands() throws Exception {
        assertTrue(run("join Vic op", "join Wes", "Wes /homes").contains("[Wes] Unknown or incomplete command"));
        // Install counts only the aliases it adds: 17 the first time and 0 the second.
        String out = run("Vic /omni admin install", "Wes /homes", "Wes /mg", "Vic /omni admin install");
        assertTrue(out.contains("[Vic] §8[§bOmni§8] §7Added §f17§7 alias(es)."), out);
        // Wes has no homes yet, and /mg with nothing after it prints its usage.
        assertTrue(out.contains("[Wes] §cYou have no homes. Use /sethome"), out);
        assertTrue(out.contains("[Wes] §e/mg checkpoint | /mg restart"), out);
        assertTrue(out.contains("[Vic] §8[§bOmni§8] §7Added §f0§7 alias(es)."), out);
        // Install itself stays limited to operators.
        assertTrue(run("Wes /omni admin install", "leave Wes", "leave Vic").contains("[Wes] Unknown or incomplete command"));
        // The installed homes command is stored as a step that runs omni smp homes.
        assertTrue(file("aliases.json").contains("\"cmd\": \"omni smp homes\""));
    }
}
