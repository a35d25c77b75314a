/* Stand-in of the Paper server API (Paper cannot be had here): written from the plug-in's callers. */
package org.bukkit.entity;

public class ArmorStand extends LivingEntity {
    private boolean basePlate = true;
    private boolean arms;

    public ArmorStand() {
        super(EntityType.ARMOR_STAND);
    }

    public boolean hasBasePlate() { return basePlate; }

    public void setBasePlate(boolean basePlate) { this.basePlate = basePlate; }

    public boolean hasArms() { return arms; }

    public void setArms(boolean arms) { this.arms = arms; }
}
