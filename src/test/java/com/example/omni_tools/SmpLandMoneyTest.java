/*
 * Drives the shared test server with typed lines to check teleport requests, random teleport, land
 * claims and the coin economy, along with the refusal each one gives. Every test goes through run.
 * On its first call, run has the operator Op join, install the player commands and raise
 * safety.stepsPerSecond, then passes the lines to TestServer.run and returns what they printed.
 * TestServer starts one server for the whole JVM, so positions, claims and balances made by one
 * test stay for the next. at reads a player's position, dimension and health back through /omni
 * admin inspect, and several tests also read the JSON files saved under config/omnitools.
 */
package com.example.omni_tools;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** J12 /tpa, J13 /rtp, J14 /landclaim, J15 money, J16 money admin, and the refusals they rest on. */
class SmpLandMoneyTest {
    /**
     * Relative path, so it resolves against the working directory, which TestServer refuses to use
     * unless it is named test-run.
     */
    static final Path DIR = Path.of("config/omnitools");
    /**
     * Static like TestServer's own started flag, so the setup lines run once per JVM and not once
     * per test.
     */
    static boolean ready;

    /** An operator who installed the player commands; players may type fast. */
    static String run(String... lines) throws Exception {
        // The flag is set before the setup runs, so a failing setup is not retried by later tests.
        if (!ready) {
            ready = true;
            // These lines go to TestServer.run directly, so their output is returned and dropped,
            // and the caller sees only its own lines.
            TestServer.run("join Op op", "Op /omni admin install", "Op /omni admin settings set safety.stepsPerSecond 100");
        }
        // TestServer.run flushes earlier output first, so the result holds only what these lines
        // printed.
        return TestServer.run(lines);
    }

    /**
     * Gives the text after "At", the dimension id and the health, joined by spaces: a reply with
     * "10 64 -20", "minecraft:overworld" and "20" becomes "10 64 -20 minecraft:overworld 20". If
     * the reply does not match, it gives "?", which fails the callers' startsWith checks.
     */
    static String at(String who) throws Exception {
        // The lazy (.*?) stops at the first "§7 in", so the position never takes in the dimension,
        // and health is matched as digits only.
        Matcher m = Pattern.compile("§7At §f(.*?)§7 in (\\S+), health (\\d+)").matcher(run("Op /omni admin inspect " + who));
        return m.find() ? m.group(1) + " " + m.group(2) + " " + m.group(3) : "?";
    }

    @Test
    void j12TeleportRequestsAreAcceptedDeniedAndCancelled() throws Exception {
        // The two players start far apart, so landing on Alex's exact coordinates proves that the
        // teleport happened.
        run("join Steve", "join Alex", "Steve move 100 64 100", "Alex move 10 64 -20");
        // The wait lets whatever the accept schedules finish before the output is collected. This
        // line uses the /tpaccept spelling, and the end of the test uses /tpa accept.
        String out = run("Steve /tpa Alex", "Alex /tpaccept", "wait 4");
        assertTrue(out.contains("[Alex] §8[§bOmni§8] §7§eSteve§7 wants to teleport to you. Type §a/tpa accept§7 or §c/tpa deny§7 (expires in 60s)."), out);
        assertTrue(out.contains("[Steve] §8[§bOmni§8] §7§eAlex§7 accepted your teleport request."), out);
        assertTrue(out.contains("[Steve] §8[§bOmni§8] §7§aTeleported to §eAlex§a."), out);
        // Steve's position and dimension must now equal Alex's.
        assertTrue(at("Steve").startsWith("10 64 -20 minecraft:overworld"), at("Steve"));
        // A here-request is denied, then a fresh request is cancelled, so Alex's accept at the end
        // finds nothing pending.
        out = run("Steve /tpa here Alex", "Alex /tpdeny", "Steve /tpa Alex", "Steve /tpa cancel", "Alex /tpa accept");
        assertTrue(out.contains("[Alex] §8[§bOmni§8] §7§eSteve§7 asks you to teleport to them."), out);
        assertTrue(out.contains("[Steve] §8[§bOmni§8] §7§eAlex§7 denied your teleport request."), out);
        assertTrue(out.contains("[Alex] §8[§bOmni§8] §7§eSteve§7 cancelled their teleport request."), out);
        assertTrue(out.contains("[Alex] §cYou have no pending teleport request."), out);
    }

    @Test
    void teleportRequestRefusals() throws Exception {
        run("join Tom", "join Uma", "Tom move 200 64 0", "Uma move 210 64 0");
        // The four refusals come first. Tom then sends a here-request and hits Uma, so Uma is both
        // the one who would move and the one in combat when she accepts.
        String out = run("Tom /tpa Tom", "Tom /tpa Nobody", "Tom /tpa cancel", "Tom /tpdeny",
                "Tom /tpa here Uma", "Tom attack Uma 1", "Uma /tpaccept");
        assertTrue(out.contains("[Tom] §cYou cannot send a request to yourself."), out);
        assertTrue(out.contains("[Tom] §cNo player named Nobody is online."), out);
        assertTrue(out.contains("[Tom] §cYou have no teleport request to cancel."), out);
        assertTrue(out.contains("[Tom] §cYou have no pending teleport request."), out);
        // The accepted request still meets the teleport engine's combat check, told to the traveller.
        assertTrue(out.contains("[Uma] §8[§bOmni§8] §7§cYou are in combat for 15s. You cannot teleport."), out);
        // The combat refusal left Uma where she was placed.
        assertTrue(at("Uma").startsWith("210 64 0 "), at("Uma"));
    }

    @Test
    void j13RandomTeleportLandsOnGroundInsideTheRing() throws Exception {
        run("join Rex");
        // The same ring, 100 to 200 blocks from the origin, is tried in two dimensions.
        for (String world : new String[] {"overworld", "the_nether"}) {
            String out = run("Rex /rtp " + world + " 100 200", "wait 4");
            assertTrue(out.contains("[Rex] §8[§bOmni§8] §7§aTeleported to §ea random spot ("), out);
            String[] p = at("Rex").split(" ");
            // Only x and z count: a landing at 120, 64, 160 gives hypot 200.
            double d = Math.hypot(Double.parseDouble(p[0]), Double.parseDouble(p[2]));
            // The ring bounds are widened by two blocks on each side, so a landing at distance
            // 99.5 still passes. The y coordinate must be exactly 64, and the dimension must be
            // the one asked for.
            assertTrue(d > 98 && d < 202 && p[1].equals("64") && p[3].equals("minecraft:" + world), at("Rex"));
        }
    }

    @Test
    void randomTeleportRefusals() throws Exception {
        // The -1 is refused by the argument parser itself, so its message has no § prefix. With a
        // ring of 0 to 0 every try lands on 0,0, where lava now sits at y 63, so all 10 tries
        // fail.
        String out = run("join Sid", "Sid /rtp overworld 300 200", "Sid /rtp nowhere", "Sid /rtp overworld -1 5",
                "console setblock 0 63 0 minecraft:lava", "Sid /rtp overworld 0 0");
        assertTrue(out.contains("[Sid] §cThe minimum distance (300) is above the maximum (200)."), out);
        assertTrue(out.contains("[Sid] §cUnknown world: nowhere"), out);
        assertTrue(out.contains("[Sid] Integer must not be less than 0, found -1"), out);
        assertTrue(out.contains("[Sid] §cNo safe spot was found after 10 tries. Try again."), out);
        // None of the refusals starts a teleport.
        assertFalse(out.contains("[Sid] §8[§bOmni§8] §7Teleporting"), out);
    }

    @Test
    void j14ClaimProtectsBuildsContainersAndPvpAndSurvivesARestart() throws Exception {
        // The chest and the stone both lie inside the square Kim is about to claim.
        run("join Kim", "join Lou", "console setblock 1005 64 5 minecraft:chest", "console setblock 1006 64 6 minecraft:stone");
        // One corner is set by command and the other by using a block with a golden shovel. The
        // claim spans x 1000..1010 and z 0..10, which is 11 by 11 = 121 blocks, and the block's y
        // does not matter.
        String out = run("Kim move 1000 64 0", "Kim /landclaim pos1", "Kim hold golden_shovel", "Kim use 1010 63 10",
                "Kim /landclaim create", "Lou move 1005 64 5", "Lou use 1005 64 5", "Lou break 1006 64 6", "Kim use 1005 64 5");
        assertTrue(out.contains("[Kim] §8[§bOmni§8] §7Corner §f2§7 set at §e1010, 10§7. Area §f121§7 blocks. Type §a/landclaim create§7."), out);
        assertTrue(out.contains("[Kim] §8[§bOmni§8] §7Claim §e#"), out);
        assertTrue(out.contains("created (1000,0 .. 1010,10, 11x11 = 121 blocks)."), out);
        // Lou's chest use and stone break each give the refusal once on Lou's bar line, while
        // Kim's own use of the chest passes with nothing printed.
        assertTrue(out.contains("[Lou bar] §cThis land belongs to Kim.\n[Lou bar] §cThis land belongs to Kim."), out);
        assertFalse(out.contains("[Kim bar]"), out);
        // One attack happens before Kim turns pvp on and one after. Trusting Lou then lets the
        // same stone break go through without a refusal.
        out = run("Lou attack Kim 2", "Kim /landclaim flag pvp true", "Lou attack Kim 2", "Kim /landclaim trust Lou",
                "Lou break 1006 64 6");
        assertTrue(at("Lou").endsWith(" 18"), at("Lou"));
        assertTrue(out.contains("[Kim] §8[§bOmni§8] §7§eLou§7 may now build in claim"), out);
        assertFalse(out.contains("[Lou bar]"), out);
        // The claim is saved with the owner's name and its flags.
        String file = Files.readString(DIR.resolve("smp/claims.json"));
        assertTrue(file.contains("\"ownerName\": \"Kim\"") && file.contains("\"pvp\": true"), file);
        // Read back as at a start: the file (here edited by hand) is what counts.
        Files.writeString(DIR.resolve("smp/claims.json"), file.replace("\"pvp\": true", "\"pvp\": false"));
        out = run("Op /omni admin reload", "Lou /landclaim info", "Lou break 1005 64 5");
        assertTrue(out.contains("of §eKim§7 in minecraft:overworld: 1000,0 .. 1010,10, 11x11 = 121 blocks") && out.contains("pvp: §aoff"), out);
        // After the reload Lou is still trusted, so breaking a block in the claim gives no
        // refusal.
        assertFalse(out.contains("[Lou bar]"), out);
    }

    @Test
    void claimRefusals() throws Exception {
        run("join Max", "join Ned");
        // Max's first create has no corners. The second covers 2000..2200 on both axes, 201x201 =
        // 40401 blocks, above 10000. The third is typed in the nether with overworld corners.
        // Resetting pos2 at 2000,0 back in the overworld then gives a one-block claim, which Ned's
        // claim on the same spot overlaps. Ned's flag change and delete are then refused.
        String out = run("Max /landclaim create", "Max move 2000 64 0", "Max /landclaim pos1", "Max move 2200 64 200",
                "Max /landclaim pos2", "Max /landclaim create", "Max move 2000 64 0 minecraft:the_nether", "Max /landclaim create",
                "Max move 2000 64 0 minecraft:overworld", "Max /landclaim pos2", "Max /landclaim create", "Ned move 2000 64 0",
                "Ned /landclaim pos1", "Ned /landclaim pos2", "Ned /landclaim create", "Ned /landclaim flag pvp true",
                "Ned /landclaim delete 999999");
        assertTrue(out.contains("[Max] §cMark both corners first: /landclaim pos1 and pos2, or a golden shovel."), out);
        assertTrue(out.contains("[Max] §cThat area is 40401 blocks; your limit is 10000."), out);
        assertTrue(out.contains("[Max] §cBoth corners must be in the world you are in."), out);
        assertTrue(out.contains("[Ned] §cThat area overlaps a claim of Max."), out);
        assertTrue(out.contains("[Ned] §cThis claim belongs to Max."), out);
        assertTrue(out.contains("[Ned] §cNo claim with id 999999."), out);
        // Claims are turned off for the end through the per-dimension setting before Ned tries
        // there.
        out = run("Op /omni admin dim set the_end claims false", "Ned move 0 64 0 minecraft:the_end", "Ned /landclaim pos1",
                "Ned /landclaim pos2", "Ned /landclaim create");
        assertTrue(out.contains("[Ned] §cClaims are not allowed in this dimension."), out);
        // Ned's earlier creates all failed, so of these four one-block claims at x 3010..3040 the
        // first three succeed and the fourth hits the limit of 3. Only the last run's output is
        // kept.
        for (int i = 1; i <= 4; i++)
            out = run("Ned move " + (3000 + 10 * i) + " 64 0 minecraft:overworld", "Ned /landclaim pos1", "Ned /landclaim pos2", "Ned /landclaim create");
        assertTrue(out.contains("[Ned] §cYou can only have 3 claim(s). Delete one first."), out);
    }

    @Test
    void j15BalancePayAndBaltop() throws Exception {
        // New players start with 100 coins, so after the payment Mia has 70 and Ola 130.
        String out = run("join Mia", "join Ola", "Mia /balance", "Mia /pay Ola 30", "Mia /balance Ola", "Mia /baltop");
        assertTrue(out.contains("[Mia] §8[§bOmni§8] §7Balance: §6100 coins"), out);
        assertTrue(out.contains("[Mia] §8[§bOmni§8] §7You paid §eOla §630 coins§7."), out);
        assertTrue(out.contains("[Ola] §8[§bOmni§8] §7§eMia§7 paid you §630 coins§7."), out);
        assertTrue(out.contains("[Mia] §8[§bOmni§8] §7§eOla§7 has §6130 coins"), out);
        // baltop lists the higher balance first.
        int first = out.indexOf("§fOla §6130 coins");
        assertTrue(first >= 0 && first < out.indexOf("§fMia §670 coins"), out);
        String file = Files.readString(DIR.resolve("economy.json"));
        // Either order of the two entries is accepted, and (?s) lets .* span line breaks in the
        // pretty-printed file.
        assertTrue(file.matches("(?s).*\"name\": \"Mia\",\\s*\"balance\": 70.*\"name\": \"Ola\",\\s*\"balance\": 130.*")
                || file.matches("(?s).*\"name\": \"Ola\",\\s*\"balance\": 130.*\"name\": \"Mia\",\\s*\"balance\": 70.*"), file);
    }

    @Test
    void j16AdminEcoChangesABalance() throws Exception {
        // From the starting 100, give 50 makes 150, take 20 makes 130, and set makes 777.
        String out = run("join Pia", "Op /omni admin eco give Pia 50", "Op /omni admin eco take Pia 20",
                "Op /omni admin eco set Pia 777");
        assertTrue(out.contains("[Op] §8[§bOmni§8] §7§ePia§7 now has §6150 coins§7."), out);
        assertTrue(out.contains("[Op] §8[§bOmni§8] §7§ePia§7 now has §6130 coins§7."), out);
        assertTrue(out.contains("[Op] §8[§bOmni§8] §7§ePia§7 now has §6777 coins§7."), out);
        // The set balance is already in economy.json when the command returns.
        assertTrue(Files.readString(DIR.resolve("economy.json")).contains("\"balance\": 777"));
        // reset with an amount sets that amount, and reset without one goes back to the starting
        // 100.
        out = run("Op /omni admin eco reset Pia 40", "Op /omni admin eco reset Pia");
        assertTrue(out.contains("[Op] §8[§bOmni§8] §7§ePia§7 now has §640 coins§7."), out);
        assertTrue(out.contains("[Op] §8[§bOmni§8] §7§ePia§7 now has §6100 coins§7."), out);
    }

    @Test
    void moneyRefusals() throws Exception {
        // Quin holds 100, so paying 1000 is refused. The 0 is refused by the argument parser,
        // whose minimum is 1. Quin is not an operator, so the admin command is unknown to him. The
        // cap is put back to a large value at the end, because the server keeps its settings for
        // later tests.
        String out = run("join Quin", "Quin /pay Quin 5", "Quin /pay Nobody 5", "Quin /pay Op 1000", "Quin /pay Op 0",
                "Quin /balance Nobody", "Quin /omni admin eco give Quin 5", "Op /omni admin eco take Quin 9999",
                "Op /omni admin eco give Nobody 5", "Op /omni admin settings set economy.maxBalance 150",
                "Op /omni admin eco give Quin 80", "Op /omni admin settings set economy.maxBalance 1000000000000");
        assertTrue(out.contains("[Quin] §cYou cannot pay yourself."), out);
        // The newline makes the match stop right after the message, so a longer message starting
        // with the same words does not count.
        assertTrue(out.contains("[Quin] §cUnknown player.\n"), out);
        assertTrue(out.contains("[Quin] §cYou only have 100 coins."), out);
        assertTrue(out.contains("[Quin] Long must not be less than 1, found 0"), out);
        assertTrue(out.contains("[Quin] Unknown or incomplete command"), out);
        assertTrue(out.contains("[Op] §cQuin only has 100 coins."), out);
        assertTrue(out.contains("[Op] §cUnknown player."), out);
        // The cap of 150 minus Quin's 100 leaves room for 50 of the 80. The warning is printed on
        // the line just before the new balance.
        assertTrue(out.contains("[Op] §eOnly 50 coins fit under the balance cap.\n[Op] §8[§bOmni§8] §7§eQuin§7 now has §6150 coins§7."), out);
    }
}
