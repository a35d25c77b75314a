/* Stand-in of the Paper server API (Paper cannot be had here): written from the plug-in's callers. */
package org.bukkit.entity;

import java.util.UUID;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** A human (the player): name, own inventory, the inventory it has open, game mode. */
public class HumanEntity extends LivingEntity {
    private final String name;
    private final PlayerInventory inventory;
    private Inventory openInventory;
    private GameMode gameMode = GameMode.SURVIVAL;

    protected HumanEntity(String name, UUID uuid) {
        super(EntityType.PLAYER, uuid);
        this.name = name;
        this.inventory = new PlayerInventory(this);
    }

    public String getName() { return name; }

    public PlayerInventory getInventory() { return inventory; }

    public GameMode getGameMode() { return gameMode; }

    public void setGameMode(GameMode mode) { this.gameMode = mode; }

    /** The inventory shown on top (a menu or container), or null when none is open. */
    public Inventory getOpenInventory() { return openInventory; }

    /** Closes what is open (InventoryCloseEvent), opens this one and prints its non-empty slots. */
    public void openInventory(Inventory inventory) {
        closeInventory();
        openInventory = inventory;
        Bukkit.getServer().print("[open " + name + "] " + PlainTextComponentSerializer.plainText().serialize(inventory.title()));
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item == null || item.getType().isAir()) continue;
            String label = item.hasItemMeta() && item.getItemMeta().hasDisplayName()
                    ? PlainTextComponentSerializer.plainText().serialize(item.getItemMeta().displayName()) : "";
            Bukkit.getServer().print("  " + slot + ": " + item.getType() + " x" + item.getAmount() + " \"" + label + "\"");
        }
    }

    /** Closes the open inventory, if any, firing InventoryCloseEvent. */
    public void closeInventory() {
        Inventory closing = openInventory;
        if (closing == null) return;
        openInventory = null;
        Bukkit.getPluginManager().callEvent(new InventoryCloseEvent(this, closing));
    }
}
