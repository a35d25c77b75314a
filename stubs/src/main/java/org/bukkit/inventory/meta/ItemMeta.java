/* Stand-in of the Paper server API (Paper cannot be had here): written from the plug-in's callers. */
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;

/** Name, lore, enchantments, flags, unbreakable and model data of an item. */
public class ItemMeta implements Cloneable {

    private Component displayName;
    private List<Component> lore;
    private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private EnumSet<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private boolean unbreakable;
    private Integer customModelData;

    /** A fresh meta of the kind the material carries. */
    public static ItemMeta forType(Material type) {
        String name = type.name();
        if (name.startsWith("LEATHER_")) return new LeatherArmorMeta();
        if (name.equals("POTION") || name.equals("SPLASH_POTION") || name.equals("LINGERING_POTION")
                || name.equals("TIPPED_ARROW")) {
            return new PotionMeta();
        }
        if (name.equals("PLAYER_HEAD") || name.equals("PLAYER_WALL_HEAD")) return new SkullMeta();
        if (name.equals("COMPASS")) return new CompassMeta();
        // Every other material, AIR included, gets a plain ItemMeta in this stub. The server's
        // item factory gives kind-specific metas for many more materials, such as BookMeta for
        // written books, and null for AIR.
        return new ItemMeta();
    }

    // ---- name and lore ----

    public Component displayName() {
        return displayName;
    }

    public void displayName(Component name) {
        this.displayName = name;
    }

    public boolean hasDisplayName() {
        return displayName != null;
    }

    /** The lore lines (a copy), or null when none is set. */
    public List<Component> lore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    public void lore(List<? extends Component> lines) {
        this.lore = lines == null || lines.isEmpty() ? null : new ArrayList<>(lines);
    }

    // ---- enchantments ----

    /** Adds the enchantment; without ignoreLevelRestriction a level above its maximum is refused. */
    public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        if (!ignoreLevelRestriction && (level < 1 || level > enchantment.getMaxLevel())) return false;
        Integer old = enchants.put(enchantment, level);
        return old == null || old != level;
    }

    public Map<Enchantment, Integer> getEnchants() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(enchants));
    }

    // ---- flags, unbreakable, model data ----

    public void addItemFlags(ItemFlag... itemFlags) {
        Collections.addAll(flags, itemFlags);
    }

    public void setUnbreakable(boolean unbreakable) {
        this.unbreakable = unbreakable;
    }

    public void setCustomModelData(Integer data) {
        this.customModelData = data;
    }

    // ---- copy and comparison ----

    @Override
    public ItemMeta clone() {
        try {
            ItemMeta copy = (ItemMeta) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            copy.enchants = new LinkedHashMap<>(enchants);
            copy.flags = EnumSet.copyOf(flags);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null || other.getClass() != getClass()) return false;
        ItemMeta meta = (ItemMeta) other;
        return unbreakable == meta.unbreakable && Objects.equals(displayName, meta.displayName)
                && Objects.equals(lore, meta.lore) && enchants.equals(meta.enchants) && flags.equals(meta.flags)
                && Objects.equals(customModelData, meta.customModelData);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass(), displayName, lore, enchants, flags, unbreakable, customModelData);
    }

    @Override
    public String toString() {
        PlainTextComponentSerializer plain = PlainTextComponentSerializer.plainText();
        return getClass().getSimpleName() + "{name=" + (displayName == null ? null : plain.serialize(displayName))
                + ", lore=" + (lore == null ? null : lore.stream().map(plain::serialize).toList()) + ", enchants=" + enchants
                + ", flags=" + flags + (unbreakable ? ", unbreakable" : "")
                + (customModelData == null ? "" : ", model=" + customModelData) + "}";
    }
}
