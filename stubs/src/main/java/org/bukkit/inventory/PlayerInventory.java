/* Stand-in of the Paper server API (Paper cannot be had here): written from the plug-in's callers. */
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;
import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;

/**
 * A player's 41 slots: 0-8 hotbar, 9-35 main, 36 boots, 37 leggings, 38 chestplate, 39 helmet,
 * 40 off hand. addItem/removeItem/remove/contains work on slots 0-35.
 */
public class PlayerInventory extends Inventory {

    public static final int BOOTS = 36, LEGGINGS = 37, CHESTPLATE = 38, HELMET = 39, OFF_HAND = 40;

    private int heldItemSlot;

    public PlayerInventory(HumanEntity owner) {
        super(owner instanceof InventoryHolder holder ? holder : null, 41, Component.text("Inventory"));
    }

    @Override
    protected int storageSize() {
        return 36;
    }

    /** boots, leggings, chestplate, helmet. */
    public ItemStack[] getArmorContents() {
        return new ItemStack[] {slots[BOOTS], slots[LEGGINGS], slots[CHESTPLATE], slots[HELMET]};
    }

    public void setHelmet(ItemStack item) {
        setItem(HELMET, item);
    }

    /** boots, leggings, chestplate, helmet (missing entries clear the slot). */
    public void setArmorContents(ItemStack[] items) {
        for (int i = 0; i < 4; i++) setItem(BOOTS + i, items != null && i < items.length ? items[i] : null);
    }

    public ItemStack getChestplate() {
        return slots[CHESTPLATE];
    }

    public void setChestplate(ItemStack item) {
        setItem(CHESTPLATE, item);
    }

    public void setLeggings(ItemStack item) {
        setItem(LEGGINGS, item);
    }

    public void setBoots(ItemStack item) {
        setItem(BOOTS, item);
    }

    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
        this.heldItemSlot = slot;
    }

    /** The held stack, or an AIR stack when the hand is empty. */
    public ItemStack getItemInMainHand() {
        ItemStack held = slots[heldItemSlot];
        return held == null ? new ItemStack(Material.AIR) : held;
    }

    /** The off-hand stack, or an AIR stack when empty. */
    public ItemStack getItemInOffHand() {
        ItemStack held = slots[OFF_HAND];
        return held == null ? new ItemStack(Material.AIR) : held;
    }

    public void setItemInOffHand(ItemStack item) {
        setItem(OFF_HAND, item);
    }
}
