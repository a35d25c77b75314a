package net.lorletix.games.core.util;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.DyeColor;
import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

/**
 * The colour families used for coloured materials.
 *
 * <p>Config writers think in colour <em>names</em>; Minecraft thinks in Material
 * prefixes, {@link DyeColor}s, chat colour codes, text colours and RGB values. This class
 * is the one place those meet.
 */
public final class ColorPalette {

    /** Canonical, stable colour order: hashing indices into this array is deterministic. */
    public static final String[] ORDER = {
            "red", "blue", "green", "yellow", "aqua", "white", "pink", "gray",
            "light_blue", "lime", "orange", "purple", "brown", "black", "cyan", "magenta"
    };

    /**
     * Keys are the normalised "prefix_suffix" material path. A miss is stored as AIR rather than
     * null, so a failed lookup is cached and not retried.
     */
    private static final Map<String, Material> CACHE = new ConcurrentHashMap<>();

    private ColorPalette() {
    }

    /**
     * Normalises a colour name to the Material prefix used by vanilla.
     *
     * <p>{@code aqua} maps to {@code cyan} (there is no {@code aqua_wool}), and a few
     * aliases are accepted so hand-written configs do not need to be exact.
     */
    public static String prefix(String colorName) {
        // Every public method here normalises through this, so a null colour name always behaves
        // as white.
        if (colorName == null) return "white";
        // Locale.ROOT keeps the lower-casing independent of the server's default locale.
        return switch (colorName.toLowerCase(Locale.ROOT)) {
            case "aqua", "dark_aqua" -> "cyan";
            case "dark_blue" -> "blue";
            case "dark_green" -> "green";
            case "dark_red" -> "red";
            case "dark_purple" -> "purple";
            case "dark_gray" -> "gray";
            case "light_purple" -> "magenta";
            case "gold" -> "orange";
            case "grey" -> "gray";
            case "light_grey" -> "light_gray";
            // Unrecognised names pass through lower-cased. The material lookup then finds nothing,
            // and the dye lookup falls back to white.
            default -> colorName.toLowerCase(Locale.ROOT);
        };
    }

    /**
     * Never returns null: a missing variant comes back as AIR. For example, ("aqua", "wool")
     * becomes key "cyan_wool", which is matched as "minecraft:cyan_wool".
     */
    private static Material lookup(String colorName, String suffix) {
        String key = prefix(colorName) + "_" + suffix;
        // ConcurrentHashMap.computeIfAbsent stores nothing for a null result, so the AIR sentinel
        // is what makes misses cacheable.
        return CACHE.computeIfAbsent(key, k -> {
            Material found = Material.matchMaterial("minecraft:" + k);
            return found != null ? found : Material.AIR;
        });
    }

    /**
     * Finds the {@code fromColor} material of {@code material} and swaps it for the
     * {@code toColor} variant, or null when {@code material} is not part of the colour
     * system.
     *
     * <p>A material with no variant in {@code toColor} yields null rather than air.
     */
    public static Material recolor(Material material, String fromColor, String toColor) {
        if (material == null) return null;
        String from = prefix(fromColor);
        String to   = prefix(toColor);
        // The colours are compared after normalising, so "aqua" to "cyan" counts as no change and
        // returns null.
        if (from.equals(to)) return null;

        String name   = material.getKey().getKey();
        String prefix = from + "_";
        // The underscore in the prefix stops "blue" from matching "light_blue_wool".
        if (!name.startsWith(prefix)) return null;

        // For example, "red_stained_glass_pane" with from "red" gives suffix "stained_glass_pane".
        // An unlisted colour such as "light" leaves "blue_wool", which matches no entry.
        String suffix = name.substring(prefix.length());
        // Only complete family members swap; any other material sharing the prefix is left alone.
        for (String known : SUFFIXES) {
            if (!known.equals(suffix)) continue;
            Material replacement = lookup(to, suffix);
            // The AIR sentinel from lookup is turned back into null here.
            return replacement == Material.AIR ? null : replacement;
        }
        return null;
    }

    /** The colour-bearing Material suffixes that {@link #recolor(Material, String, String)} swaps. */
    private static final String[] SUFFIXES = {
            "wool", "stained_glass_pane", "stained_glass", "glazed_terracotta", "terracotta",
            "concrete_powder", "concrete", "carpet", "bed", "wall_banner", "banner",
            "shulker_box", "candle", "dye"
    };

    /**
     * As {@link #recolor(Material, String, String)} but for a full block state, so a bed
     * keeps the parts/facing/occupancy it was pasted with.
     */
    public static BlockData recolor(BlockData data, String fromColor, String toColor) {
        if (data == null) return null;
        Material replacement = recolor(data.getMaterial(), fromColor, toColor);
        if (replacement == null) return null;
        try {
            // A state string looks like "minecraft:red_bed[facing=north,part=head]". Only the
            // bracketed property block is carried over to the new material.
            String state = data.getAsString();
            int bracket = state.indexOf('[');
            String properties = bracket < 0 ? "" : state.substring(bracket);
            return Bukkit.createBlockData(replacement.getKey().toString() + properties);
        } catch (Exception e) {
            // The new material may not accept the old properties; losing orientation beats throwing.
            return replacement.createBlockData();
        }
    }

    public static Material wool(String color) {
        return lookup(color, "wool");
    }

    public static Material glass(String color) {
        return lookup(color, "stained_glass");
    }

    public static Material glassPane(String color) {
        return lookup(color, "stained_glass_pane");
    }

    public static Material terracotta(String color) {
        return lookup(color, "terracotta");
    }

    public static Material glazedTerracotta(String color) {
        return lookup(color, "glazed_terracotta");
    }

    public static Material concrete(String color) {
        return lookup(color, "concrete");
    }

    public static Material concretePowder(String color) {
        return lookup(color, "concrete_powder");
    }

    public static Material carpet(String color) {
        return lookup(color, "carpet");
    }

    public static Material bed(String color) {
        return lookup(color, "bed");
    }

    public static Material banner(String color) {
        return lookup(color, "banner");
    }

    public static Material wallBanner(String color) {
        return lookup(color, "wall_banner");
    }

    public static Material dye(String color) {
        return lookup(color, "dye");
    }

    public static Material shulkerBox(String color) {
        return lookup(color, "shulker_box");
    }

    public static Material candle(String color) {
        return lookup(color, "candle");
    }

    /** The {@link DyeColor} for a colour name, or white when unknown. Aqua becomes {@link DyeColor#CYAN}. */
    public static DyeColor dyeColor(String colorName) {
        try {
            // The upper-cased prefix gives the enum constant name: "aqua" becomes CYAN, "gold"
            // becomes ORANGE and "grey" becomes GRAY.
            return DyeColor.valueOf(prefix(colorName).toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return DyeColor.WHITE;
        }
    }

    /** The RGB of the colour's dye. */
    public static Color rgb(String colorName) {
        DyeColor dye = dyeColor(colorName);
        return dye.getColor();
    }

    /** The legacy colour code ({@code "&c"}) for a colour name, or {@code "&f"} when unknown. */
    public static String chatTag(String colorName) {
        // The input is normalised first, so "dark_gray" and "grey" both reach "gray" and get &8.
        // Only "light_gray" gets &7.
        return switch (prefix(colorName)) {
            case "red" -> "&c";
            case "blue" -> "&9";
            case "green" -> "&a";
            case "yellow" -> "&e";
            case "aqua", "cyan" -> "&b";
            case "white" -> "&f";
            case "pink", "magenta" -> "&d";
            case "gray" -> "&8";
            case "light_gray" -> "&7";
            case "light_blue" -> "&b";
            case "lime" -> "&a";
            case "orange", "brown" -> "&6";
            case "purple" -> "&5";
            case "black" -> "&0";
            default -> "&f";
        };
    }

    /** The Adventure text colour for a colour name, or white when unknown. */
    public static NamedTextColor textColor(String colorName) {
        // Plain gray maps to DARK_GRAY and light_gray to GRAY, matching the legacy codes in
        // chatTag.
        return switch (prefix(colorName)) {
            case "red" -> NamedTextColor.RED;
            case "blue" -> NamedTextColor.BLUE;
            case "green" -> NamedTextColor.GREEN;
            case "yellow" -> NamedTextColor.YELLOW;
            case "aqua", "cyan", "light_blue" -> NamedTextColor.AQUA;
            case "white" -> NamedTextColor.WHITE;
            case "pink", "magenta" -> NamedTextColor.LIGHT_PURPLE;
            case "gray" -> NamedTextColor.DARK_GRAY;
            case "light_gray" -> NamedTextColor.GRAY;
            case "lime" -> NamedTextColor.GREEN;
            case "orange", "brown" -> NamedTextColor.GOLD;
            case "purple" -> NamedTextColor.DARK_PURPLE;
            case "black" -> NamedTextColor.BLACK;
            default -> NamedTextColor.WHITE;
        };
    }

    /** The colour name at a wrapped index into {@link #ORDER}. */
    public static String byIndex(int index) {
        // floorMod keeps negative indices in range: -1 gives 15 ("magenta") and 16 wraps to 0
        // ("red").
        return ORDER[Math.floorMod(index, ORDER.length)];
    }
}
