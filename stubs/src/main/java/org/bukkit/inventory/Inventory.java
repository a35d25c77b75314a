/* Stand-in of the Paper server API (Paper cannot be had here): written from the plug-in's callers. */
package org.bukkit.inventory;

import java.util.HashMap;

import net.kyori.adventure.text.Component;
import org.bukkit.Material;

/**
 * Slots of item stacks. Empty slots hold null. setItem stores a copy; getItem and getContents
 * hand out the stored stacks themselves, so changing one changes the inventory.
 */
public class Inventory {

    private final InventoryHolder holder;
    private final Component title;
    protected final ItemStack[] slots;

    public Inventory(InventoryHolder holder, int size, Component title) {
        this.holder = holder;
        this.title = title == null ? Component.empty() : title;
        this.slots = new ItemStack[size];
    }

    public InventoryHolder getHolder() {
        return holder;
    }

    /** The title shown when the inventory is open. */
    public Component title() {
        return title;
    }

    public int getSize() {
        return slots.length;
    }

    /** Slots that addItem / removeItem / first / firstEmpty work on (all of them here). */
    protected int storageSize() {
        return slots.length;
    }

    public ItemStack getItem(int index) {
        return slots[index];
    }

    public void setItem(int index, ItemStack item) {
        slots[index] = empty(item) ? null : item.clone();
    }

    public ItemStack[] getContents() {
        return slots.clone();
    }

    public void setContents(ItemStack[] items) {
        if (items.length > slots.length) throw new IllegalArgumentException("Invalid inventory size; expected " + slots.length + " or less");
        for (int i = 0; i < slots.length; i++) setItem(i, i < items.length ? items[i] : null);
    }

    /** Adds the items, filling similar stacks first, then empty slots; returns what did not fit by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            if (empty(item)) continue;
            int remaining = item.getAmount();
            int max = item.getMaxStackSize();
            for (int slot = 0; slot < storageSize() && remaining > 0; slot++) {
                ItemStack here = slots[slot];
                if (here != null && here.isSimilar(item) && here.getAmount() < max) {
                    int moved = Math.min(remaining, max - here.getAmount());
                    here.setAmount(here.getAmount() + moved);
                    remaining -= moved;
                }
            }
            for (int slot = 0; slot < storageSize() && remaining > 0; slot++) {
                if (slots[slot] == null) {
                    ItemStack placed = item.clone();
                    placed.setAmount(Math.min(remaining, max));
                    slots[slot] = placed;
                    remaining -= placed.getAmount();
                }
            }
            if (remaining > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(remaining);
                leftover.put(i, rest);
            }
        }
        return leftover;
    }

    /** Removes up to each item's amount from similar stacks; returns what could not be removed by argument index. */
    public HashMap<Integer, ItemStack> removeItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            if (empty(item)) continue;
            int remaining = item.getAmount();
            for (int slot = 0; slot < storageSize() && remaining > 0; slot++) {
                ItemStack here = slots[slot];
                if (here == null || !here.isSimilar(item)) continue;
                int taken = Math.min(remaining, here.getAmount());
                remaining -= taken;
                if (taken == here.getAmount()) slots[slot] = null;
                else here.setAmount(here.getAmount() - taken);
            }
            if (remaining > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(remaining);
                leftover.put(i, rest);
            }
        }
        return leftover;
    }

    /** Removes every stack of the material. */
    public void remove(Material material) {
        for (int slot = 0; slot < storageSize(); slot++) {
            if (slots[slot] != null && slots[slot].getType() == material) slots[slot] = null;
        }
    }

    public boolean contains(Material material) {
        for (int slot = 0; slot < storageSize(); slot++) {
            if (slots[slot] != null && slots[slot].getType() == material) return true;
        }
        return false;
    }

    public void clear() {
        for (int i = 0; i < slots.length; i++) slots[i] = null;
    }

    static boolean empty(ItemStack item) {
        return item == null || item.getType() == Material.AIR || item.getAmount() <= 0;
    }
}
