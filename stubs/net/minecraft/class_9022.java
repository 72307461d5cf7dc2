// Stand-in for Minecraft's number format of scores.
package net.minecraft;

public interface class_9022 {
}
