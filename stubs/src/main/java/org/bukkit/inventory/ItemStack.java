/* Stand-in of the Paper server API (Paper cannot be had here): written from the plug-in's callers. */
package org.bukkit.inventory;

import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;

/** A material, an amount and (once set) an item meta. getItemMeta hands out a copy. */
public class ItemStack implements Cloneable {

    private Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = Objects.requireNonNull(type, "type");
        this.amount = amount;
    }

    /** A copy of the stack. */
    public ItemStack(ItemStack stack) {
        this(stack.type, stack.amount);
        this.meta = stack.meta == null ? null : stack.meta.clone();
    }

    public Material getType() {
        return type;
    }

    public void setType(Material type) {
        this.type = Objects.requireNonNull(type, "type");
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getMaxStackSize() {
        return maxStackSize(type);
    }

    /** A copy of the meta (a subclass chosen by the material); null for AIR. */
    public ItemMeta getItemMeta() {
        if (type == Material.AIR) return null;
        return meta != null ? meta.clone() : ItemMeta.forType(type);
    }

    public boolean hasItemMeta() {
        return meta != null && !meta.equals(ItemMeta.forType(type));
    }

    /**
     * Always returns true and accepts any meta here; Bukkit returns false when the meta does not
     * suit the material.
     */
    public boolean setItemMeta(ItemMeta meta) {
        this.meta = meta == null ? null : meta.clone();
        return true;
    }

    public void addUnsafeEnchantment(Enchantment enchantment, int level) {
        ItemMeta edited = getItemMeta();
        if (edited == null) return;
        edited.addEnchant(enchantment, level, true);
        meta = edited;
    }

    /** Same material and meta; the amount is not compared. */
    public boolean isSimilar(ItemStack other) {
        if (other == null) return false;
        if (other == this) return true;
        return type == other.type && Objects.equals(comparableMeta(), other.comparableMeta());
    }

    private ItemMeta comparableMeta() {
        return meta != null ? meta : type == Material.AIR ? null : ItemMeta.forType(type);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemStack stack && amount == stack.amount && isSimilar(stack);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount, comparableMeta());
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : meta.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public String toString() {
        return "ItemStack{" + type + " x " + amount + (meta == null ? "" : ", " + meta) + "}";
    }

    /** Vanilla stack sizes by kind of item: tools, armour, weapons and the like 1; a few 16; the rest 64. */
    static int maxStackSize(Material type) {
        // Guessed from the material's name in this stub; Bukkit reads each material's own stack
        // size, so items not matched here may differ.
        String name = type.name();
        if (name.endsWith("_SWORD") || name.endsWith("_PICKAXE") || name.endsWith("_AXE")
                || name.endsWith("_SHOVEL") || name.endsWith("_HOE") || name.endsWith("_HELMET")
                || name.endsWith("_CHESTPLATE") || name.endsWith("_LEGGINGS") || name.endsWith("_BOOTS")
                || name.endsWith("POTION") || name.endsWith("_BED") || name.endsWith("_BOAT")
                || name.endsWith("_BUCKET") || name.endsWith("MINECART") || name.endsWith("_STEW")
                || name.endsWith("_SOUP") || name.endsWith("_HORSE_ARMOR") || name.endsWith("SHULKER_BOX")
                || name.endsWith("_ON_A_STICK") || name.startsWith("MUSIC_DISC_")) {
            return 1;
        }
        switch (name) {
            case "BOW", "CROSSBOW", "TRIDENT", "SHIELD", "ELYTRA", "FISHING_ROD", "SHEARS", "FLINT_AND_STEEL",
                 "SADDLE", "TOTEM_OF_UNDYING", "MACE", "WRITABLE_BOOK", "WRITTEN_BOOK", "ENCHANTED_BOOK",
                 "CAKE", "SPYGLASS", "BRUSH", "BUNDLE" -> {
                return 1;
            }
            case "ENDER_PEARL", "SNOWBALL", "EGG", "BUCKET", "HONEY_BOTTLE", "ARMOR_STAND" -> {
                return 16;
            }
            default -> {
                return name.endsWith("_SIGN") || name.endsWith("_BANNER") ? 16 : 64;
            }
        }
    }
}
