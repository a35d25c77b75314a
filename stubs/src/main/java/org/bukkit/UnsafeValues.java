/* Stand-in of the Paper server API (Paper cannot be had here): written from the plug-in's callers. */
package org.bukkit;

public class UnsafeValues {
    /** The data version of Minecraft 1.21. */
    private static final int DATA_VERSION = 3953;

    public int getDataVersion() {
        return DATA_VERSION;
    }
}
