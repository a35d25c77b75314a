/* Stand-in of the Paper server API (Paper cannot be had here): written from the plug-in's callers. */
package org.bukkit.entity;

import net.kyori.adventure.text.Component;

public class TextDisplay extends Display {
    private Component text = Component.empty();
    private boolean shadowed;
    private boolean seeThrough;

    public TextDisplay() {
        super(EntityType.TEXT_DISPLAY);
    }

    public Component text() { return text; }

    public void text(Component text) { this.text = text == null ? Component.empty() : text; }

    public boolean isShadowed() { return shadowed; }

    public void setShadowed(boolean shadowed) { this.shadowed = shadowed; }

    public boolean isSeeThrough() { return seeThrough; }

    public void setSeeThrough(boolean seeThrough) { this.seeThrough = seeThrough; }
}
