package com.example.omni_tools;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** J0: the stand-in server loads the mod through fabric.mod.json, and its hooks and ticker run. */
class StartTest {
    @Test
    void theModStartsAndItsHooksAndTickerRun() throws Exception {
        String out = TestServer.run("join Alice", "wait 1.5", "Alice say hi");
        // No command was typed: the ticker sends the board, and the chat hook formats the line.
        assertTrue(out.contains("[Alice packet] display sidebar omni_sb"), out);
        assertTrue(out.contains("[Alice] §f<Alice>§f hi"), out);
    }
}
