/* Stand-in of the Paper server API (Paper cannot be had here): written from the plug-in's callers. */
package org.bukkit.entity;

public class Boat extends Entity {
    public Boat() {
        super(EntityType.OAK_BOAT);
    }
}
