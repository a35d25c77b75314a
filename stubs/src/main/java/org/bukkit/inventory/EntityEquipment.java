/* Stand-in of the Paper server API (Paper cannot be had here): written from the plug-in's callers. */
package org.bukkit.inventory;

import java.util.EnumMap;
import java.util.Map;

/** What a (non-player) living entity wears and holds, with the chance each piece drops. */
public class EntityEquipment {

    private final Map<EquipmentSlot, ItemStack> items = new EnumMap<>(EquipmentSlot.class);
    private final Map<EquipmentSlot, Float> dropChances = new EnumMap<>(EquipmentSlot.class);

    private void setItem(EquipmentSlot slot, ItemStack item) {
        if (Inventory.empty(item)) items.remove(slot);
        else items.put(slot, item.clone());
    }

    public void setHelmet(ItemStack item) {
        setItem(EquipmentSlot.HEAD, item);
    }

    public void setItemInMainHandDropChance(float chance) {
        dropChances.put(EquipmentSlot.HAND, chance);
    }

    public void setItemInOffHandDropChance(float chance) {
        dropChances.put(EquipmentSlot.OFF_HAND, chance);
    }

    public void setHelmetDropChance(float chance) {
        dropChances.put(EquipmentSlot.HEAD, chance);
    }

    public void setChestplateDropChance(float chance) {
        dropChances.put(EquipmentSlot.CHEST, chance);
    }

    public void setLeggingsDropChance(float chance) {
        dropChances.put(EquipmentSlot.LEGS, chance);
    }

    public void setBootsDropChance(float chance) {
        dropChances.put(EquipmentSlot.FEET, chance);
    }
}
