/* Stand-in of the Paper server API (Paper cannot be had here): written from the plug-in's callers. */
package org.bukkit.inventory;

public interface InventoryHolder {

    Inventory getInventory();
}
