/* Stand-in of the Paper server API (Paper cannot be had here): written from the plug-in's callers. */
package org.bukkit.block;

/** A hanging sign snapshot: a sign whose block is a hanging one. */
public class HangingSign extends Sign {
    public HangingSign(Block block) {
        super(block);
    }
}
