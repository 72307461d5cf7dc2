/*
 * Checks the scoreboard boards through scripted server runs and direct calls: a player's own board
 * and its toggle, an admin editing a profile that a trigger shows to matching players, line limits
 * and refusals, the shared global board, and the pure logic of trigger matching and legacy colour
 * text. Packet lines in the output are what the client was sent, and boards.json is read to
 * confirm what was saved. Tests that create profiles delete them at the end, since the server and
 * its file are shared.
 */
package com.example.omni_tools;

import static com.example.omni_tools.TestServer.run;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** J35 own board, J36 board admin (boards.json), and the rules they rest on: triggers, line limits, LegacyText. */
class BoardJobsTest {
    /**
     * Where board profiles and the list of players who turned their board off are saved.
     */
    static final Path FILE = Path.of("config/omnitools/boards.json");

    @Test
    void j35OwnBoardIsSentEverySecondAndTurnsOff() throws Exception {
        run("join Alice op", "Alice /omni admin install");
        // Waiting 1.5 seconds lets at least one per-second send reach the new player.
        String on = run("join Carl", "wait 1.5", "Carl /board");
        assertTrue(on.contains("[Carl packet] objective add omni_sb dummy \"§6§lOmniTools\" blank"), on);
        // Line ids run l0, l1 and so on, and the score sets their order in the sidebar.
        assertTrue(on.contains("[Carl packet] score omni_sb l2 4 \"§fMoney §a100\" blank"), on);
        assertTrue(on.contains("[Carl packet] tab \"§6§lWelcome §fCarl\""), on);
        assertTrue(on.contains("[Carl] §8[§bOmni§8] §7Your board: §edefault§7. Switch with /board toggle."), on);
        String off = run("Carl /board toggle", "wait 1.5", "Carl /board");
        assertTrue(off.contains("[Carl] §8[§bOmni§8] §7Your board is off."), off);
        assertTrue(off.contains("[Carl packet] objective remove omni_sb"), off);
        // Turning the board off also clears the tab header and footer.
        assertTrue(off.contains("[Carl packet] tab \"\" \"\""), off);
        assertTrue(off.contains("Your board: §eoff§7."), off);
        // The disabled list holds exactly the player's UUID, 36 characters of hex and dashes.
        assertTrue(Files.readString(FILE).matches("(?s).*\"disabled\": \\[\\s*\"[0-9a-f-]{36}\"\\s*].*"));
        String back = run("Carl /board toggle", "wait 1.5", "Carl /board off", "Carl /board on");
        assertTrue(back.contains("[Carl] §8[§bOmni§8] §7Your board is on."), back);
        assertTrue(back.contains("[Carl packet] objective add omni_sb"), back);
        int first = back.indexOf("Your board is off.");
        // The off message from /board off must come before the last on message.
        assertTrue(first >= 0 && first < back.lastIndexOf("Your board is on."), back);
        assertTrue(Files.readString(FILE).contains("\"disabled\": []"));
    }

    @Test
    void j36AdminEditsAProfileThatReachesItsPlayers() throws Exception {
        // Priority 200 lets lobby outrank the shipped default whenever its nether trigger matches.
        String edit = run("join Alice op", "join Dan",
                "Alice /omni board create lobby",
                "Alice /omni board title lobby &b&lLobby %player%",
                "Alice /omni board line set lobby 1 &aHi %player%",
                "Alice /omni board line add lobby &7Second",
                "Alice /omni board tabheader lobby &aTop\\n&7%player%",
                "Alice /omni board actionbar lobby &eCoins %balance%",
                "Alice /omni board trigger lobby world:minecraft:the_nether",
                "Alice /omni board priority lobby 200",
                "Alice /omni board numbers lobby true",
                "Alice /omni board list");
        assertTrue(edit.contains("Profile lobby created (trigger 'never': set one with /omni board trigger lobby <expr>)."), edit);
        assertTrue(edit.contains("[Alice] §elobby§7 player, priority 200, trigger §fworld:minecraft:the_nether§7, 2 lines"), edit);
        String saved = Files.readString(FILE);
        assertTrue(saved.contains("\"trigger\": \"world:minecraft:the_nether\""), saved);
        assertTrue(saved.contains("\"\\u0026aHi %player%\""), saved);
        // Only the second player goes to the nether, so only he matches the lobby trigger.
        String shown = run("Dan move 0 64 0 minecraft:the_nether", "wait 1.5");
        assertTrue(shown.contains("[Dan packet] objective add omni_sb dummy \"§b§lLobby Dan\"\n"), shown);
        // With two lines, l0 scores 2 and l1 scores 1, so the first line sorts on top.
        assertTrue(shown.contains("[Dan packet] score omni_sb l0 2 \"§aHi Dan\"\n"), shown);
        assertTrue(shown.contains("[Dan packet] score omni_sb l1 1 \"§7Second\"\n"), shown);
        // The \n typed in tabheader becomes a real line break.
        assertTrue(shown.contains("[Dan packet] tab \"§aTop\n§7Dan\""), shown);
        assertTrue(shown.contains("[Dan bar] §eCoins 100"), shown);
        assertFalse(shown.contains("[Alice packet] objective add omni_sb dummy \"§b§lLobby"), shown);
        // A numbers change and a reload rebuild the board: the old objective goes before the new one comes.
        String rebuilt = run("Alice /omni board numbers lobby false", "wait 1.5", "Alice /omni board reload", "wait 1.5");
        // The regex needs remove-then-add twice, and splitting on the add line into 3 parts pins
        // exactly two adds.
        assertTrue(rebuilt.matches("(?s)(.*\\[Dan packet] objective remove omni_sb.*\\[Dan packet] objective add omni_sb){2}.*")
                && rebuilt.split("\\[Dan packet] objective add", -1).length == 3, rebuilt);
        String gone = run("Alice /omni board delete lobby", "wait 1.5");
        assertTrue(gone.contains("[Alice] §8[§bOmni§8] §7Profile deleted."), gone);
        assertTrue(gone.contains("[Dan packet] objective remove omni_sb"), gone);
        // With lobby gone the player falls back to the default board.
        assertTrue(gone.contains("[Dan packet] objective add omni_sb dummy \"§6§lOmniTools\" blank"), gone);
        assertFalse(Files.readString(FILE).contains("\"lobby\""));
    }

    @Test
    void adminMistakesAreRefusedAndLineLimitsHold() throws Exception {
        String out = run("join Alice op",
                "Alice /omni board create abcdefghijklmnopq",
                "Alice /omni board create big",
                "Alice /omni board create big",
                "Alice /omni board create copy nope",
                "Alice /omni board title nope x",
                "Alice /omni board line set big 9 x",
                "Alice /omni board line remove big 2",
                "Alice /omni board trigger big a b",
                "Alice /omni board scope big sideways",
                "Alice /omni board line insert big 9 &dEnd",
                "Alice /omni board line insert big 1 &eTop",
                "Alice /omni board preview big");
        for (String msg : List.of("Names use a-z 0-9 _ - (max 16).", "That profile exists.", "No such profile to copy.",
                "No such profile.", "The profile has only 1 lines.", "Not a valid trigger.", "Scope is player or global.")) {
            assertTrue(out.contains("[Alice] §c" + msg), msg + "\n" + out);
        }
        // Inserting past the end appends; the edit-me line stays second.
        assertTrue(out.contains("Preview of big: §6§lOmniTools\n[Alice]   §eTop\n[Alice]   §7Edit me: /omni board line add big <text>\n[Alice]   §dEnd"), out);
        // Three lines exist after the inserts, so 12 more reach the limit of 15.
        List<String> add = new ArrayList<>();
        for (int i = 0; i < 12; i++) add.add("Alice /omni board line add big l" + i);
        String full = run(add.toArray(new String[0]));
        assertTrue(full.endsWith("[Alice] §8[§bOmni§8] §7Lines: 15"), full);
        // Both add and insert are refused at 15 lines.
        assertTrue(run("Alice /omni board line add big more").contains("[Alice] §cAt most 15 lines."));
        assertTrue(run("Alice /omni board line insert big 1 more").contains("[Alice] §cAt most 15 lines."));
        assertTrue(run("Alice /omni board line remove big 15").contains("Lines: 14"));
        // Deleting big keeps other tests' profile counts down to the shipped boards.
        run("Alice /omni board delete big");
    }

    @Test
    void globalScopeGoesThroughTheServerScoreboardAndReloadReadsTheFile() throws Exception {
        // shared starts as a copy of default and is then made global.
        String out = run("join Alice op", "Alice /omni board create shared default",
                "Alice /omni board scope shared global", "Alice /omni board title shared &6&lAll &r\"in\"", "wait 2.5");
        assertTrue(out.contains("Scope: global (one shared sidebar for everybody, player placeholders stay empty)."), out);
        // The title becomes JSON text: &6&l gives gold bold, &r ends both, and the quotes are
        // escaped.
        assertTrue(out.contains("[server] /scoreboard objectives add omni_global dummy "
                + "{\"text\":\"\",\"extra\":[{\"text\":\"All \",\"color\":\"gold\",\"bold\":true},{\"text\":\"\\\"in\\\"\"}]}"), out);
        assertTrue(out.contains("[server] /scoreboard objectives setdisplay sidebar omni_global"), out);
        // Player placeholders stay empty on the shared board.
        assertTrue(out.contains("[server] /scoreboard players set §fMoney\u00a0§a omni_global 4"), out);
        // The file is edited directly to switch shared back to player scope, so only a reload can
        // notice the change.
        Files.writeString(FILE, Files.readString(FILE).replace("\"scope\": \"global\"", "\"scope\": \"player\""));
        String re = run("Alice /omni board reload", "wait 2.5");
        // The five shipped boards (default, queue, pvp, minigame, combat) and shared.
        assertTrue(re.contains("[Alice] §8[§bOmni§8] §7Boards reloaded (6 profiles)."), re);
        // Leaving global scope removes the shared server objective.
        assertTrue(re.contains("[server] /scoreboard objectives remove omni_global"), re);
        run("Alice /omni board delete shared");
    }

    @Test
    void triggersPickTheHighestMatchingProfile() {
        // The facts a trigger is matched against.
        java.util.Map<String, String> f = java.util.Map.of("kind", "pvp", "queue", "false", "world", "minecraft:the_nether");
        // Terms joined by commas must all hold; values match without regard to case, and * matches
        // any rest of the value.
        assertTrue(BoardLogic.matches("kind:PVP,world:minecraft:the*", f));
        // A bare key is false when its value is the string false; ! negates a term, which is why
        // the next check holds.
        assertFalse(BoardLogic.matches("queue", f));
        assertTrue(BoardLogic.matches("!queue,!kind:mg", f));
        // never matches no set of facts.
        assertFalse(BoardLogic.matches("never", f));
        assertTrue(BoardLogic.validTrigger("!kind:pvp,combat"));
        // A space where the colon belongs makes the trigger invalid.
        assertFalse(BoardLogic.validTrigger("kind pvp"));
        // z has the top priority but does not match; a and b tie at 5 and a is the one chosen.
        List<BoardLogic.Prof> ps = List.of(new BoardLogic.Prof("b", "always", 5), new BoardLogic.Prof("a", "kind:pvp", 5),
                new BoardLogic.Prof("z", "kind:mg", 99), new BoardLogic.Prof("low", "always", 0));
        assertEquals("a", BoardLogic.choose(ps, f).name);
    }

    @Test
    void legacyTextRules() {
        // & becomes § only before a lowercase valid code; &z stays, and so does &C.
        assertEquals("§6§lA &zB §c\n&C", LegacyText.normalize("&6&lA &zB §c\n&C"));
        assertEquals("{\"text\":\"plain text\"}", LegacyText.toJson("plain text"));
        // Empty input still gives a text object.
        assertEquals("{\"text\":\"\"}", LegacyText.toJson(""));
        // A colour clears the formats, r resets all, § and & both read, quotes and backslashes escaped.
        assertEquals("{\"text\":\"\",\"extra\":[{\"text\":\"B\",\"bold\":true},{\"text\":\"R\",\"color\":\"red\"},"
                        + "{\"text\":\"U\",\"color\":\"red\",\"underlined\":true},{\"text\":\"\\\"q\\\\\"}]}",
                LegacyText.toJson("&lB§cR&nU&r\"q\\"));
        assertFalse(LegacyText.toJson("§kx§zy§").contains("§"));
        // teamColor takes a code letter in either case or a colour name in any case, returns names
        // unchanged, and gives white for anything else.
        assertEquals("gold", LegacyText.teamColor("6"));
        assertEquals("red", LegacyText.teamColor("C"));
        assertEquals("dark_red", LegacyText.teamColor("Dark_Red"));
        assertEquals("light_purple", LegacyText.teamColor(LegacyText.teamColor("d")));
        assertEquals("white", LegacyText.teamColor("purple"));
        // Colour codes take no width: [VIP] counts 5, and &x counts as two characters because x is
        // not a code.
        assertEquals(5, LegacyText.visibleLength("&6&l[VIP]"));
        assertEquals(4, LegacyText.visibleLength("§aab&x"));
    }
}
