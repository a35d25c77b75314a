package net.lorletix.games.core.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.LeatherArmorMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Fluent construction for {@link ItemStack}s, so head, leather and potion variants can be
 * built without repeating the meta-juggling at every call site.
 */
public final class ItemBuilder {

    private final ItemStack stack;

    private ItemBuilder(Material material, int amount) {
        // A null material becomes STONE and the amount is at least 1. Unlike amount(), there is no
        // upper cap here.
        this.stack = new ItemStack(material == null ? Material.STONE : material, Math.max(1, amount));
    }

    private ItemBuilder(ItemStack existing) {
        // The stack is cloned so later builder edits never reach the caller's stack. A null stack
        // falls back to one STONE.
        this.stack = existing == null ? new ItemStack(Material.STONE) : existing.clone();
    }

    public static ItemBuilder of(Material material) {
        return new ItemBuilder(material, 1);
    }

    public static ItemBuilder of(Material material, int amount) {
        return new ItemBuilder(material, amount);
    }

    public static ItemBuilder copy(ItemStack existing) {
        return new ItemBuilder(existing);
    }

    public ItemBuilder amount(int amount) {
        // The amount is clamped to between 1 and four times the max stack size: 256 for a 64-stack
        // item, 4 for an unstackable one.
        stack.setAmount(Math.max(1, Math.min(stack.getMaxStackSize() * 4, amount)));
        return this;
    }

    /** Sets the display name from a string rendered by {@link Text#of}. */
    public ItemBuilder name(String raw) {
        if (raw == null) return this;
        return meta(m -> m.displayName(Text.of(raw)));
    }

    /** Sets the display name from a ready-built {@link Component}. */
    public ItemBuilder name(Component component) {
        if (component == null) return this;
        return meta(m -> m.displayName(component));
    }

    public ItemBuilder lore(List<String> lines) {
        if (lines == null || lines.isEmpty()) return this;
        List<Component> rendered = new ArrayList<>(lines.size());
        for (String line : lines) rendered.add(Text.of(line));
        return meta(m -> m.lore(rendered));
    }

    public ItemBuilder loreComponents(List<Component> lines) {
        if (lines == null || lines.isEmpty()) return this;
        return meta(m -> m.lore(lines));
    }

    public ItemBuilder addLore(String line) {
        return meta(m -> {
            // The existing lore is copied into a new list before appending, and a missing lore
            // starts an empty one.
            List<Component> current = m.lore() == null ? new ArrayList<>() : new ArrayList<>(m.lore());
            current.add(Text.of(line));
            m.lore(current);
        });
    }

    /** Adds an enchantment. A null enchantment or a non-positive level is a no-op. */
    public ItemBuilder enchant(Enchantment enchantment, int level) {
        if (enchantment == null || level <= 0) return this;
        // The true flag lifts the vanilla level cap, so levels above the normal maximum are kept.
        return meta(m -> m.addEnchant(enchantment, level, true));
    }

    /** Adds an enchantment by name, accepting both the namespaced key and the legacy short name. */
    public ItemBuilder enchant(String name, int level) {
        Enchantment enchantment = enchantment(name);
        return enchant(enchantment, level);
    }

    /** Resolves an enchantment, or null. Accepts {@code sharpness}, {@code minecraft:sharpness}. */
    public static Enchantment enchantment(String name) {
        if (name == null || name.isBlank()) return null;
        String cleaned = name.trim().toLowerCase(Locale.ROOT).replace(' ', '_');
        String legacy = LegacyNames.enchantment(cleaned);
        if (legacy != null) cleaned = legacy;
        NamespacedKey key = NamespacedKey.fromString(cleaned.contains(":") ? cleaned : "minecraft:" + cleaned);
        if (key == null) return null;
        try {
            return Registry.ENCHANTMENT.get(key);
        } catch (Exception e) {
            return null;
        }
    }

    public ItemBuilder unbreakable(boolean value) {
        return meta(m -> m.setUnbreakable(value));
    }

    /** Adds item flags by name; unknown names are ignored, not thrown. */
    public ItemBuilder flags(List<String> names) {
        if (names == null || names.isEmpty()) return this;
        return meta(m -> {
            for (String name : names) {
                try {
                    m.addItemFlags(ItemFlag.valueOf(name.trim().toUpperCase(Locale.ROOT)));
                } catch (IllegalArgumentException ignored) {
                    // A typo'd flag must not abort the rest of the item.
                }
            }
        });
    }

    /** Hides every meta flag. */
    public ItemBuilder hideAll() {
        return meta(m -> m.addItemFlags(ItemFlag.values()));
    }

    public ItemBuilder modelData(int value) {
        // Non-positive values are ignored, so this cannot clear existing model data.
        if (value <= 0) return this;
        return meta(m -> m.setCustomModelData(value));
    }

    /** Colours leather armour, or tints a potion, from a hex string ({@code "#RRGGBB"}). */
    public ItemBuilder color(String hex) {
        Color color = parseColor(hex);
        if (color == null) return this;
        return meta(m -> {
            // On any other meta type the colour is silently ignored.
            if (m instanceof LeatherArmorMeta leather) leather.setColor(color);
            else if (m instanceof PotionMeta potion) potion.setColor(color);
        });
    }

    /** Colours leather armour, or tints a potion, from a {@link Color}. */
    public ItemBuilder color(Color color) {
        if (color == null) return this;
        return meta(m -> {
            if (m instanceof LeatherArmorMeta leather) leather.setColor(color);
            else if (m instanceof PotionMeta potion) potion.setColor(color);
        });
    }

    public ItemBuilder potionEffect(PotionEffectType type, int durationTicks, int amplifier) {
        if (type == null) return this;
        return meta(m -> {
            if (m instanceof PotionMeta potion) {
                // With overwrite set, an existing custom effect of the same type is replaced, not
                // kept.
                potion.addCustomEffect(new PotionEffect(type, durationTicks, amplifier), true);
            }
        });
    }

    /** Sets the player skin on a player-head item. */
    public ItemBuilder headOf(String owner) {
        if (owner == null || owner.isBlank()) return this;
        return meta(m -> {
            if (m instanceof SkullMeta skull) {
                // Resolving a player by name can block while the profile is looked up. The UUID
                // overload avoids that.
                skull.setOwningPlayer(Bukkit.getOfflinePlayer(owner));
            }
        });
    }

    public ItemBuilder headOf(UUID owner) {
        if (owner == null) return this;
        return meta(m -> {
            if (m instanceof SkullMeta skull) {
                skull.setOwningPlayer(Bukkit.getOfflinePlayer(owner));
            }
        });
    }

    /** Adds the enchantment glint without a visible enchantment. */
    public ItemBuilder glow(boolean value) {
        if (!value) return this;
        return meta(m -> {
            // LURE only supplies the glint and HIDE_ENCHANTS hides its line. On a fishing rod it
            // would also take effect.
            m.addEnchant(Enchantment.LURE, 1, true);
            m.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        });
    }

    /** Applies an arbitrary meta action; escape hatch for anything not modelled above. */
    public ItemBuilder meta(Consumer<ItemMeta> action) {
        // getItemMeta hands out a copy, so changes only stick through the setItemMeta call below.
        // When it returns null (for example, for air), every builder step is a no-op.
        ItemMeta meta = stack.getItemMeta();
        if (meta != null) {
            action.accept(meta);
            stack.setItemMeta(meta);
        }
        return this;
    }

    public ItemStack build() {
        // This returns the builder's own stack, not a copy, so later builder calls still change
        // it.
        return stack;
    }

    /** Parses {@code "#RRGGBB"} / {@code "RRGGBB"}, or null when malformed. */
    public static Color parseColor(String hex) {
        if (hex == null || hex.isBlank()) return null;
        String value = hex.trim();
        if (value.startsWith("#")) value = value.substring(1);
        try {
            // Only the low 24 bits are used: "#FF8800" gives 255,136,0. Eight hex digits above
            // 7FFFFFFF overflow int and return null.
            int rgb = Integer.parseInt(value, 16);
            return Color.fromRGB((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
