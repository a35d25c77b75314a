/* Stand-in of the Paper server API (Paper cannot be had here): written from the plug-in's callers. */
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.Entity;

/** Slot 0 saddle, slot 1 armour. */
public class HorseInventory extends Inventory {

    public HorseInventory(Entity owner) {
        super(owner instanceof InventoryHolder holder ? holder : null, 2, Component.text("Horse"));
    }

    public void setSaddle(ItemStack item) {
        setItem(0, item);
    }
}
