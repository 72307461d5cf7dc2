// Stand-in for Minecraft's slot action types (the kinds of click in a screen).
package net.minecraft;

public enum class_1713 {
    /** left (button 0) or right (button 1) click */
    field_7790,
    /** shift-click */
    field_7794,
    /** number key: button is the hotbar index 0-8, or 40 for the offhand */
    field_7791,
    /** drop key: button 0 drops one, button 1 the whole stack */
    field_7795,
    /** drag over several slots */
    field_7789,
    /** double-click: collects matching stacks into the cursor */
    field_7793
}
