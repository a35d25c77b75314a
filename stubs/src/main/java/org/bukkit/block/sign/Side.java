/* Stand-in of the Paper server API (Paper cannot be had here): written from the plug-in's callers. */
package org.bukkit.block.sign;

public enum Side {
    FRONT, BACK
}
