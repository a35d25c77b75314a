/* Stand-in of the Paper server API (Paper cannot be had here): written from the plug-in's callers. */
package org.bukkit.block.sign;

import net.kyori.adventure.text.Component;

/** The four lines of one side of a sign. */
public class SignSide {
    private final Component[] lines;

    public SignSide(Component[] lines) {
        this.lines = lines;
    }

    public Component line(int index) {
        return lines[index];
    }

    public void line(int index, Component line) {
        lines[index] = line;
    }
}
