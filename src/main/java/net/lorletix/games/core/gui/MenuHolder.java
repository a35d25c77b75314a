package net.lorletix.games.core.gui;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.jetbrains.annotations.NotNull;

/** InventoryHolder che lega un inventario al suo {@link Menu}, per riconoscerlo nei listener. */
public final class MenuHolder implements InventoryHolder {

    private final Menu menu;

    MenuHolder(Menu menu) {
        this.menu = menu;
    }

    public Menu menu() {
        return menu;
    }

    @Override
    public @NotNull Inventory getInventory() {
        // Returns null until Menu.createInventory has run for this holder's menu.
        return menu.inventory();
    }
}
