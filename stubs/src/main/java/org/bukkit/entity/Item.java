/* Stand-in of the Paper server API (Paper cannot be had here): written from the plug-in's callers. */
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

/** A dropped item stack (World.dropItem). */
public class Item extends Entity {
    private ItemStack itemStack;
    private int pickupDelay = 10;

    public Item() {
        super(EntityType.ITEM);
    }

    public ItemStack getItemStack() { return itemStack; }

    public void setItemStack(ItemStack itemStack) { this.itemStack = itemStack; }

    public int getPickupDelay() { return pickupDelay; }

    public void setPickupDelay(int delay) { this.pickupDelay = delay; }

    @Override
    public void tick() {
        super.tick();
        if (pickupDelay > 0 && pickupDelay < Short.MAX_VALUE) pickupDelay--;
    }
}
