/* Stand-in of the Paper server API (Paper cannot be had here): written from the plug-in's callers. */
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.inventory.HorseInventory;

public class Horse extends LivingEntity {
    private final HorseInventory inventory = new HorseInventory(this);
    private boolean tamed;
    private UUID owner;
    private boolean adult = true;

    public Horse() {
        super(EntityType.HORSE);
    }

    public HorseInventory getInventory() { return inventory; }

    public boolean isTamed() { return tamed; }

    public void setTamed(boolean tamed) { this.tamed = tamed; }

    /** The owner's UUID, or null. */
    public UUID getOwnerUniqueId() { return owner; }

    public void setOwner(HumanEntity owner) { this.owner = owner == null ? null : owner.getUniqueId(); }

    public boolean isAdult() { return adult; }

    public void setAdult() { this.adult = true; }
}
