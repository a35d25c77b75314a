/* Stand-in of the Paper server API (Paper cannot be had here): written from the plug-in's callers. */
package org.bukkit.entity;

public class EnderPearl extends Projectile {
    public EnderPearl() {
        super(EntityType.ENDER_PEARL);
    }
}
