/*
 * Checks the rules behind kits, chest menus, shops and aliases in two ways. Some tests call the
 * static helpers of Seq, Guard, AliasUsage, Settings and Store directly, with no server. Others
 * type lines into the shared test server, where a rule shows up only as chat text, a saved file,
 * or an entry in audit.jsonl. The server tests rely on TestServer starting once and keeping the
 * files under Store.DIR between tests. step builds a Store.Step with only its name set, which is
 * all the step-list and flag helpers read here.
 */
package com.example.omni_tools;

import static com.example.omni_tools.TestServer.run;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/** The rules and error paths under kits, chest menus, shops and aliases: times, arguments, step lists, console
 * safety, alias names and usages, kit layout, the reload queue and safe mode, shop overflow and rate limits. */
class ToolsRulesTest {

    private static Store.Step step(String name) {
        Store.Step s = new Store.Step();
        s.name = name;
        return s;
    }

    @Test
    void stepTimesArgumentsAndStepListsFollowTheirRules() {
        // parseTime returns milliseconds, or -1 when it refuses. The units ms, s and min are
        // matched in any case, a bare number may only be 0, 60min (3,600,000) is accepted, and
        // 61min and 2h are refused.
        assertEquals(0, Seq.parseTime("0"));
        assertEquals(-1, Seq.parseTime("5"));                      // a bare number must be 0
        assertEquals(90_000, Seq.parseTime("90s"));
        assertEquals(120_000, Seq.parseTime("2MIN"));
        assertEquals(1_500, Seq.parseTime("1500ms"));
        assertEquals(3_600_000, Seq.parseTime("60min"));
        assertEquals(-1, Seq.parseTime("61min"));
        assertEquals(-1, Seq.parseTime("2h"));
        // fmt gives 90s for 90000 rather than a fractional minute, and 1500ms for 1500.
        assertEquals("2min", Seq.fmt(120_000));
        assertEquals("90s", Seq.fmt(90_000));
        assertEquals("1500ms", Seq.fmt(1_500));

        // sanitizeArgs trims the text and folds runs of spaces into one. A null return means
        // refused: here for a semicolon, for six words, and for one 33-character word.
        assertEquals("a b", Seq.sanitizeArgs("  a   b "));
        assertEquals("", Seq.sanitizeArgs(""));
        assertNull(Seq.sanitizeArgs("a;b"));
        assertNull(Seq.sanitizeArgs("1 2 3 4 5 6"));
        assertNull(Seq.sanitizeArgs("x".repeat(33)));

        List<Store.Step> list = new ArrayList<>();
        // addStep takes a 1-based place and returns null on success.
        assertNull(Seq.addStep(list, step("b"), 1));
        assertNull(Seq.addStep(list, step("c"), 10));             // past the end: appended
        assertNull(Seq.addStep(list, step("a"), 1));              // first
        // Traced: [b], then [b c], then [a b c].
        assertEquals("a b c", String.join(" ", list.stream().map(s -> s.name).toList()));
        // Names are compared ignoring case, so B clashes with b.
        assertEquals("A step named 'B' already exists.", Seq.addStep(list, step("B"), 1));
        // With 3 steps already in the list, adding i = 3 up to MAX_STEPS-1 fills it to exactly
        // MAX_STEPS, the 20 named in the message, so one more add is refused.
        for (int i = 3; i < Seq.MAX_STEPS; i++) assertNull(Seq.addStep(list, step("s" + i), 20));
        assertEquals("A sequence can have at most 20 steps.", Seq.addStep(list, step("z"), 1));
        // Removal also ignores case: A removes a, and the second try finds nothing and returns
        // false.
        assertTrue(Seq.removeStep(list, "A") && !Seq.removeStep(list, "a"));
        Store.Step slot = step("x");
        // The type "slot" makes this a chest-slot step, which takes no flags.
        slot.type = "slot";
        assertEquals("Flags only apply to command steps, not to chest-slot steps.", Seq.setFlag(slot, "selector", true));
    }

    @Test
    void consoleStepsAreRefusedForPlayersUnlessFlagged() {
        // A null result allows the step, and a string gives the reason for refusing it. Here op is
        // refused with all three flags false, and allowed when the fourth or fifth argument is
        // true.
        assertEquals("blocked command 'op'", Guard.refuseConsole("op {player}", "op Bob", false, false, false));
        assertNull(Guard.refuseConsole("op {player}", "op Bob", false, true, false));    // flagged dangerous
        assertNull(Guard.refuseConsole("op {player}", "op Bob", false, false, true));    // run by an operator
        // With the third argument true, op hidden behind execute ... run minecraft:op is still
        // found and refused.
        assertEquals("blocked command 'op'",
                Guard.refuseConsole("execute as @s run minecraft:op x", "execute as @s run minecraft:op x", true, false, false));
        // A step whose command position is filled by {args} is refused.
        assertEquals("{args} used as a command", Guard.refuseConsole("execute run {args}", "execute run say", false, false, false));
        // A selector next to {args} stays refused with the fourth argument set, but passes once
        // the third is set.
        assertEquals("selector in a console step that uses {args}",
                Guard.refuseConsole("kill @a {args}", "kill @a x", false, true, false));
        assertNull(Guard.refuseConsole("kill @a {args}", "kill @a x", true, false, false));
        // @alex passes with no flags, unlike the @a in kill @a {args}.
        assertNull(Guard.refuseConsole("tell @alex {args}", "tell @alex hi", false, false, false));
        assertNull(Guard.refuseConsole("give {player} diamond 1", "give Bob diamond 1", false, false, false));
        // With the second argument true, the note starts by naming the command the step runs.
        assertNull(Guard.addTimeNote("op {player}", false));     // player steps get no note
        assertTrue(Guard.addTimeNote("op {player}", true).startsWith("This step runs 'op'."));
    }

    @Test
    void aliasNamesAndUsagesFollowTheirRules() {
        // kit is one of the built-in names, pvp may be reused, and names must be lower case with
        // at most 32 characters.
        assertEquals("'kit' is a reserved name and cannot be used as an alias.",
                Guard.aliasNameProblem("kit", Settings.builtinNames()));
        assertNull(Guard.aliasNameProblem("pvp", Settings.builtinNames()));   // a built-in player command may come back
        assertEquals("Alias names may only use a-z 0-9 _ - (max 32).", Guard.aliasNameProblem("Home", Settings.builtinNames()));
        assertEquals("Alias names may only use a-z 0-9 _ - (max 32).", Guard.aliasNameProblem("h".repeat(33), Settings.builtinNames()));

        assertEquals(3, AliasUsage.parse("<player>;here <player>;accept").size());
        assertEquals(2, AliasUsage.parse("a|b <c>").size());
        assertFalse(AliasUsage.valid("[a] <b>"));                 // required after optional
        assertFalse(AliasUsage.valid("<rest...> x"));             // greedy not last
        assertFalse(AliasUsage.valid("a b c d e f g"));           // too many tokens
        assertFalse(AliasUsage.valid("a|b|c|d|e a|b|c|d"));       // too many branches
        // Each ;-separated form is shown as its own /name line, and the forms are joined with " |
        // ".
        assertEquals("/tpa <player> | /tpa accept", AliasUsage.display("tpa", "<player>;accept"));
        // On the first form, mayEndAfter is true after token 0 when the following <b> is optional
        // and false when it is required.
        assertTrue(AliasUsage.mayEndAfter(AliasUsage.parse("<a> [b]").get(0), 0));
        assertFalse(AliasUsage.mayEndAfter(AliasUsage.parse("<a> <b>").get(0), 0));
        // rest drops the slash and the alias name, leaving the arguments.
        assertEquals("here Bob", AliasUsage.rest("/tpa here Bob", "tpa"));
    }

    @Test
    void kitsLayOutAsChestsArmourFirstAndOldCommandsAreRenamed() {
        JsonElement a = new JsonObject(), h = new JsonObject(), o = new JsonObject(), r = new JsonObject();
        Map<Integer, JsonElement> inv = new TreeMap<>(Map.of(0, a, 39, h, 40, o, 9, r));
        Map<Integer, JsonElement> laid = Store.layoutFromKit(inv, 54);
        // Inventory slots 39 and 40 are placed first, then 0 and 9 in their order, so the chest
        // holds h, o, a, r in slots 0 to 3.
        assertEquals(List.of(0, 1, 2, 3), List.copyOf(laid.keySet()));
        assertTrue(laid.get(0) == h && laid.get(1) == o && laid.get(2) == a && laid.get(3) == r);
        // A chest of size 2 keeps only the first two.
        assertEquals(2, Store.layoutFromKit(inv, 2).size());
        // kitroom is changed to open, keeping the rest and the capital O. kitroomx is not matched
        // as the word kitroom, so it stays as it is.
        assertEquals("/Omni chest open x", Store.fixCmd("/Omni chest kitroom x"));
        assertEquals("omni chest kitroomx", Store.fixCmd("omni chest kitroomx"));
        // key lower-cases the name and turns 6 rows into large. rowsOf returns -1 for a size it
        // does not know.
        assertEquals("large:starter", Store.key(6, "Starter"));
        assertEquals(-1, Store.rowsOf("medium"));
    }

    @Test
    void kitAndChestCommandsRefuseBadInput() throws Exception {
        // Lee's empty inventory gives no kit, and copying onto loaf2 hits a name already in use.
        // The percentages 60 plus 50 make 110, and the lone loaf lacks a percent. loaf at 100 is
        // accepted. The chest m cannot be copied onto itself, it has no step x, and the alias wait
        // "5" is refused by parseTime.
        String out = run("join Kim op", "join Lee", "Kim /omni tools kit saveplayer none Lee", "Kim hold bread 3",
                "Kim /omni tools kit save loaf", "Kim /omni tools kit save loaf2", "Kim /omni tools kit copy loaf loaf2",
                "Kim /omni tools kit randomall loaf 60 loaf2 50", "Kim /omni tools kit randomall loaf",
                "Kim /omni tools kit randomall loaf x", "Kim /omni tools kit randomall nope 10",
                "Kim /omni tools kit randomall loaf 100", "Kim /omni tools chest fromkit medium m loaf",
                "Kim /omni tools chest fromkit small m loaf", "Kim /omni tools chest copy small m m",
                "Kim /omni tools chest cmd small m flag 1 x selector true", "Kim /omni tools alias add later x 1 5 balance",
                "leave Lee", "leave Kim");
        assertTrue(out.contains("[Kim] §cThat inventory is empty, no kit was created."), out);
        assertTrue(out.contains("[Kim] §cThat name is already used: loaf2"), out);
        assertTrue(out.contains("[Kim] §cPercentages add up to more than 100 (now 110)."), out);
        assertTrue(out.contains("[Kim] §cFormat: /omni tools kit randomall <kit> <percent> [<kit> <percent> ...]"), out);
        assertTrue(out.contains("[Kim] §cPercent must be a number: x"), out);
        assertTrue(out.contains("[Kim] §cNo such kit: nope"), out);
        // loaf at 100 leaves no share without a kit, so no "(no kit:" part appears.
        assertTrue(out.contains("[Kim] §8[§bOmni§8] §7Distribution: §eloaf§7=") && !out.contains("(no kit:"), out);
        assertTrue(out.contains("[Kim] §cSize must be \"large\" or \"small\"."), out);
        assertTrue(out.contains("[Kim] §cThat name is already used."), out);
        assertTrue(out.contains("[Kim] §cNo such step in slot 1."), out);
        assertTrue(out.contains("[Kim] §cInvalid time \"5\". Use 0, 500ms, 5sec or 2min (max 60min)."), out);
    }

    @Test
    void reloadWaitsForRunningStepsAndMovesABrokenFileAside() throws Exception {
        // slow's single step waits 2s before /balance, so the reload typed right after finds it
        // still running and is queued.
        String out = run("join Otto op", "Otto /omni tools alias add slow s 1 2s balance", "Otto /slow",
                "Otto /omni admin reload");
        assertTrue(out.contains("[Otto] §8[§bOmni§8] §7A command sequence is still running. The reload is queued"), out);
        assertFalse(out.contains("Reloaded:"), out);
        out = run("wait 3");
        int first = out.indexOf("[Otto] §8[§bOmni§8] §7Balance: ");
        // After the wait the step's balance line comes first, then the queued reload.
        assertTrue(first >= 0 && first < out.indexOf("[Otto] §8[§bOmni§8] §7Reloaded: "), out);
        // Once kits.json is no longer JSON, the next reload enters safe mode, loads 0 kits and
        // moves the file aside with a corrupt- suffix.
        Files.writeString(Store.KITS, "{broken");
        out = run("Otto /omni admin reload", "leave Otto");
        assertTrue(out.contains("[Otto] §8[§bOmni§8] §7§cSafe mode: at least one file was unreadable"), out);
        assertTrue(out.contains("[Otto] §8[§bOmni§8] §7Reloaded: §f0§7 kits"), out);
        try (Stream<java.nio.file.Path> files = Files.list(Store.DIR)) {
            assertTrue(files.anyMatch(f -> f.getFileName().toString().startsWith("kits.json.corrupt-")));
        }
    }

    @Test
    void aShopPurchaseThatDoesNotFitGoesToTheClaimBoxAndNeedsTheMoney() throws Exception {
        run("join Ada op", "join Zed", "Ada hold diamond 5", "Ada /omni tools kit save gem");
        JsonObject kits = JsonParser.parseString(Files.readString(Store.KITS)).getAsJsonObject();
        JsonObject full = new JsonObject();
        // 36 stacks of 64 stone, written by hand, so giving this kit fills all 36 of Zed's slots
        // and the diamonds bought later cannot fit.
        for (int i = 0; i < 36; i++) full.add(Integer.toString(i), JsonParser.parseString("{\"id\":\"minecraft:stone\",\"count\":64}"));
        kits.add("full", full);
        Files.writeString(Store.KITS, kits.toString());
        String out = run("Ada /omni admin reload", "Ada /omni tools kit give full Zed",
                "Ada /omni tools chest fromkit small gemshop gem", "Ada /omni tools chest price small gemshop set 1 40",
                "Ada /omni tools chest open small gemshop Zed", "Zed click 0", "Zed close",
                "Ada /omni tools chest price small gemshop set 1 500", "Ada /omni tools chest open small gemshop Zed",
                "Zed click 0", "Zed close", "leave Zed", "leave Ada");
        // Zed pays 40 of the starting 100, leaving 60, and the diamonds are sent to the claim box.
        assertTrue(out.contains("[Zed] §8[§bOmni§8] §7§aBought §fDiamond x5§a for §640 coins§a. §eYour inventory was full: "
                + "the rest is in your claim box (/claim)."), out);
        // At a price of 500, the 60 left is too little, so the second buy is refused.
        assertTrue(out.contains("[Zed] §8[§bOmni§8] §7§cYou need 500 coins but only have 60 coins."), out);
        // The diamonds that did not fit are recorded in market.json with this reason.
        assertTrue(Files.readString(Store.DIR.resolve("market.json")).contains("Shop purchase (inventory was full)"));
    }

    @Test
    void playerStepsAreRateLimitedAndBlockedConsoleStepsAreRefused() throws Exception {
        List<String> lines = new ArrayList<>(List.of("join Ivy op", "join Jon"));
        // Twelve steps with no wait, so /many asks for all twelve at once.
        for (int i = 1; i <= 12; i++) lines.add("Ivy /omni tools alias add many s" + i + " 20 0 omni smp money balance");
        lines.add("Jon /many");
        String out = run(lines.toArray(new String[0]));
        // Splitting with limit -1 keeps trailing empty pieces, so pieces minus one counts the
        // balance lines: 10 run at once.
        assertEquals(10, out.split("\\[Jon\\] §8\\[§bOmni§8\\] §7Balance: ", -1).length - 1, out);
        assertTrue(out.contains("[Jon] §8[§bOmni§8] §7§eToo many command steps per second: the rest is delayed."), out);
        out = run("wait 2");
        // The 2 delayed steps run during the wait.
        assertEquals(2, out.split("\\[Jon\\] §8\\[§bOmni§8\\] §7Balance: ", -1).length - 1, out);
        // The console step op {player} is blocked for Jon but runs for Ivy, who is an operator.
        // ghost points at slot 1 of a chest whose slot has no commands, so running it reports the
        // slot as missing.
        out = run("Ivy /omni tools alias addconsole opme o 1 0 op {player}", "Jon /opme", "Ivy /opme", "Ivy hold apple",
                "Ivy /omni tools kit save ap", "Ivy /omni tools chest fromkit small nocmd ap",
                "Ivy /omni tools alias addslot ghost g 1 0 small nocmd 1", "Jon /ghost", "leave Jon", "leave Ivy");
        assertTrue(out.contains("[Jon] §8[§bOmni§8] §7§cThis command step was blocked for safety."), out);
        assertFalse(out.contains("[server] /op Jon"), out);
        assertTrue(out.contains("[server] /op Ivy"), out);
        assertTrue(out.contains("[Jon] §8[§bOmni§8] §7§cMissing chest slot: small:nocmd #1"), out);
        // The blocked console step is written to audit.jsonl.
        assertTrue(Files.readString(Store.DIR.resolve("audit.jsonl")).contains("step_blocked"));
    }
}
