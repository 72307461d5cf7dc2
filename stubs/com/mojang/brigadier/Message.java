// Stand-in for Brigadier's Message: a text with a plain string form (stubs/).
package com.mojang.brigadier;

@FunctionalInterface
public interface Message {
    String getString();
}
