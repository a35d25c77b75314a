/* Stand-in of the Paper server API (Paper cannot be had here): written from the plug-in's callers. */
package org.bukkit.entity;

import org.bukkit.Location;

/** Lit TNT: the fuse counts down each tick, then it explodes (power 4) and is gone. */
public class TNTPrimed extends Entity {
    private int fuseTicks = 80;

    public TNTPrimed() {
        super(EntityType.TNT);
    }

    public int getFuseTicks() { return fuseTicks; }

    public void setFuseTicks(int fuseTicks) { this.fuseTicks = fuseTicks; }

    @Override
    public void tick() {
        super.tick();
        if (!isValid() || --fuseTicks > 0) return;
        Location at = getLocation();
        remove();
        at.getWorld().createExplosion(at, 4f, false, true);
    }
}
