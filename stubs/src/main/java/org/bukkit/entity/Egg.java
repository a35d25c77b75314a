/* Stand-in of the Paper server API (Paper cannot be had here): written from the plug-in's callers. */
package org.bukkit.entity;

public class Egg extends Projectile {
    public Egg() {
        super(EntityType.EGG);
    }
}
