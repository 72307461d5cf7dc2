/*
 * Tests the player market through a local run that first joins operator Op and raises
 * safety.stepsPerSecond to 100, then passes every line to TestServer.run. find pulls listing ids
 * and screen slots out of transcripts so later commands can use them. Tests also read market.json
 * and settings.json, and one test rewrites expiry times in market.json and reloads them.
 */
package com.example.omni_tools;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** J17 player market, J18 market admin, and the market's refusals. */
class MarketJobsTest {
    static final Path FILE = Path.of("config/omnitools/market.json");
    /**
     * Set before the setup call, so the setup runs only once even though every test calls run. If
     * the setup throws, it is not retried.
     */
    static boolean ready;

    static String run(String... lines) throws Exception {
        if (!ready) {
            ready = true;
            // Op is created here and used in later tests without joining again.
            TestServer.run("join Op op", "Op /omni admin settings set safety.stepsPerSecond 100");
        }
        return TestServer.run(lines);
    }

    /** The first group of the pattern in the text, or "?". */
    static String find(String regex, String text) {
        // The regex must hold a capture group, or group(1) throws. No match gives "?", and the
        // command built from it then fails in the transcript.
        Matcher m = Pattern.compile(regex).matcher(text);
        return m.find() ? m.group(1) : "?";
    }

    @Test
    void j17SteveSellsDiamondsAndAlexBuysThemInTheMarketScreen() throws Exception {
        // Steve lists 5 of his 10 diamonds for 100, keeping 5. The 48h listing shows as 1d 23h
        // once a little time has passed.
        String out = run("join Steve", "join Alex", "Steve hold diamond 10", "Steve /sell 100 5", "Steve inv", "Steve /mylistings",
                "Alex /market", "Alex screen");
        assertTrue(out.contains("[Steve] §8[§bOmni§8] §7Listed §fDiamond x5§7 for §6100 coins§7 (48h). See /mylistings."), out);
        assertTrue(out.contains("[Steve inv] 0: 5 minecraft:diamond"), out);
        assertTrue(out.contains(" §fDiamond x5 §6100 coins §71d 23h"), out);
        // Takes the slot of the item whose lore names the price and the seller.
        String slot = find("\\[Alex screen] (\\d+): 5 minecraft:diamond \\{.*Price: 100 coins.*Seller: Steve", out);
        // The first click opens a confirm screen and click 11 confirms. With 5% tax, Steve gets
        // 100 − 5 = 95, so 100 + 95 = 195; Alex has 100 − 100 = 0.
        out = run("Alex click " + slot, "Alex screen", "Alex click 11", "Alex inv", "Alex /balance", "Steve /balance",
                "Steve /mylistings", "Alex /claim");
        assertTrue(out.contains("[Alex screen] Buy for 100 coins?"), out);
        assertTrue(out.contains("[Alex] §8[§bOmni§8] §7§aBought §fDiamond x5§a from §eSteve§a for §6100 coins§a."), out);
        assertTrue(out.contains("[Steve] §8[§bOmni§8] §7§aSold §fDiamond x5§a to §eAlex§a for §695 coins §7(tax 5 coins)"), out);
        assertTrue(out.contains("[Alex inv] 0: 5 minecraft:diamond"), out);
        assertTrue(out.contains("[Alex] §8[§bOmni§8] §7Balance: §60 coins"), out);
        assertTrue(out.contains("[Steve] §8[§bOmni§8] §7Balance: §6195 coins"), out);
        assertTrue(out.contains("[Steve] §cYou have no listings."), out);
        assertTrue(out.contains("[Alex] §cYour claim box is empty."), out);
        assertTrue(Files.readString(FILE).contains("\"buyerName\": \"Alex\""));
    }

    @Test
    void j18AdminManagesListingsMarketsAndTheBlacklist() throws Exception {
        String out = run("join Ivy", "Ivy hold iron_ingot 8", "Ivy /sell 40 4", "Ivy /sell 30 4", "Ivy /mylistings");
        // Both listings are Iron Ingot x4, so the price (40 or 30) tells them apart.
        String a = find("#(\\d+) §fIron Ingot x4 §640", out), b = find("#(\\d+) §fIron Ingot x4 §630", out);
        out = run("Op /omni admin market list", "Op /omni admin market set " + a + " 55", "Op /omni admin market remove " + b,
                "Op /omni admin market log 2", "Ivy /claim", "Op /omni admin market settings");
        assertTrue(out.contains("[Op] §8#" + a + " §7[main] §eIvy §fIron Ingot x4 §640 coins"), out);
        assertTrue(out.contains("[Op] §8[§bOmni§8] §7Listing #" + a + " now costs §655 coins§7."), out);
        assertTrue(out.contains("[Ivy] §8[§bOmni§8] §7§eYour listing of §fIron Ingot x4§e was removed by an operator."), out);
        // The last two log entries appear in order, price change first.
        assertTrue(out.contains("[Op] §7price: #" + a + " now 55\n[Op] §7cancel: #" + b + " Ivy Iron Ingot x4 (by operator)"), out);
        assertTrue(out.contains("[Ivy] §a+ §fIron Ingot x4"), out);
        assertTrue(out.contains("[Op] §emarket.salesTaxPercent §7= §f5"), out);
        // A mixed-case id is stored as lowercase and can be removed by its short form. A limit of
        // 1 refuses a new sale because listing a is still active.
        out = run("Op /omni admin market blacklist add minecraft:Iron_Ingot", "Op /omni admin market blacklist list", "Ivy /sell 5 1",
                "Op /omni admin market blacklist remove iron_ingot", "Op /omni admin market limit Ivy 1", "Ivy /sell 5 1",
                "Op /omni admin market create bazaar", "Op /omni admin market delete bazaar");
        assertTrue(out.contains("[Op] §8[§bOmni§8] §7Blacklisted: §fminecraft:iron_ingot"), out);
        assertTrue(out.contains("[Ivy] §cThat item cannot be sold on the market."), out);
        assertTrue(out.contains("[Ivy] §cYou already have 1 active listings (the limit)."), out);
        assertTrue(out.contains("[Op] §8[§bOmni§8] §7Market §ebazaar§7 deleted; §f0§7 listing(s) went to the claim boxes."), out);
        String file = Files.readString(FILE);
        assertTrue(file.contains("\"price\": 55") && !file.contains("bazaar"), file);
        assertTrue(Files.readString(Path.of("config/omnitools/settings.json")).contains("\"market.blacklist\": []"));
        // Time passes: the listing lapses, and sweep moves it to the claim box.
        Files.writeString(FILE, file.replaceAll("\"expires\": \\d+", "\"expires\": 1000"));
        out = run("Op /omni admin reload", "Op /omni admin market sweep", "Ivy /claim");
        assertTrue(out.contains("[Ivy] §8[§bOmni§8] §7§eYour listing of §fIron Ingot x4§e expired."), out);
        assertTrue(out.contains("[Ivy] §a+ §fIron Ingot x4"), out);
    }

    @Test
    void marketRefusals() throws Exception {
        // Selling with an empty hand is refused, as is asking for 9 of 3. Price 0 is stopped by
        // the argument parser. Only the 900-coin listing is created.
        String out = run("join Jo", "join Kai", "Jo /sell 5", "Jo hold emerald 3", "Jo /sell 5 9", "Jo /sell 0",
                "Jo /sell 900 3", "Jo /mylistings");
        assertTrue(out.contains("[Jo] §cYou are not holding anything to sell."), out);
        assertTrue(out.contains("[Jo] §cYou only have 3 of that item."), out);
        assertTrue(out.contains("[Jo] Long must not be less than 1, found 0"), out);
        String id = find("#(\\d+) §fEmerald x3", out);
        out = run("Kai /market mine cancel " + id, "Jo /market", "Jo screen");
        assertTrue(out.contains("[Kai] §cThat is not your listing."), out);
        String slot = find("\\[Jo screen] (\\d+): 3 minecraft:emerald", out);
        // Jo cannot buy her own listing, and Kai's 100 coins fall short of 900. Kai is not an
        // operator, so the admin command is unknown. The last three lines try a listing id that
        // does not exist, the main market and a missing blacklist entry.
        out = run("Jo click " + slot, "Jo click 11", "Kai /market", "Kai click " + slot, "Kai click 11", "Kai /omni admin market list",
                "Op /omni admin market remove 999999", "Op /omni admin market delete main", "Op /omni admin market blacklist remove dirt");
        assertTrue(out.contains("[Jo] §8[§bOmni§8] §7§cYou cannot buy your own listing."), out);
        assertTrue(out.contains("[Kai] §8[§bOmni§8] §7§cYou need 900 coins but only have 100 coins."), out);
        assertTrue(out.contains("[Kai] Unknown or incomplete command"), out);
        assertTrue(out.contains("[Op] §cThat listing does not exist."), out);
        assertTrue(out.contains("[Op] §cThe main market cannot be deleted."), out);
        assertTrue(out.contains("[Op] §cminecraft:dirt is not blacklisted."), out);
        assertFalse(out.contains("§aBought"), out);
    }
}
