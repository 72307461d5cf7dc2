package com.example.omni_tools;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** J0: the stand-in server loads the mod through fabric.mod.json, and its hooks and commands answer. */
class StartTest {
    @Test
    void theModStartsWithItsHooksInstalled() throws Exception {
        TestServer.run("join Alice op");
        String hooks = TestServer.run("Alice /omni admin hooks");
        for (String hook : List.of("after-death", "block-break", "chat", "damage", "death", "join", "leave", "use-block",
                "use-entity")) {
            assertTrue(hooks.contains("[Alice] §a" + hook + "§7: installed"), hooks);
        }
        String about = TestServer.run("Alice /omni about");
        assertTrue(about.contains("[Alice] §8[§bOmni§8] §7§bOmniTools§7 v2.2.0"), about);
    }
}
