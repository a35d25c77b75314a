package net.lorletix.games.game.ranked;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.lorletix.games.core.config.ConfigFile;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;

/**
 * One rung of the ranked ladder: a minimum Elo plus the look it wears in menus.
 * Defined in {@code config.yml}, with built-in defaults when none is configured.
 *
 * The ladder is matched top-down: a player belongs to the highest division
 * whose minimum they have reached.
 */
public record Division(String id, String displayName, int minimum, Material icon, String color) {

    /** Divisions used until a ladder is configured. */
    public static List<Division> defaults() {
        return List.of(
            new Division("bronze", "&8Bronzo", 0, Material.COPPER_INGOT, "&8"),
            new Division("silver", "&7Argento", 900, Material.IRON_INGOT, "&7"),
            new Division("gold", "&6Oro", 1100, Material.GOLD_INGOT, "&6"),
            new Division("platinum", "&bPlatino", 1300, Material.DIAMOND, "&b"),
            new Division("diamond", "&3Diamante", 1500, Material.DIAMOND_BLOCK, "&3"),
            new Division("master", "&5Maestro", 1750, Material.NETHERITE_INGOT, "&5"),
            new Division("champion", "&cCampione", 2000, Material.NETHERITE_BLOCK, "&c"),
            new Division("legend", "&e&lLeggenda", 2300, Material.NETHER_STAR, "&e"));
    }

    /** Reads the ladder from config, falling back to the defaults when absent. */
    public static List<Division> load(ConfigFile file, String path) {
        ConfigurationSection section = file.section(path);
        if (section == null) {
            return defaults();
        }
        List<Division> out = new ArrayList<>();
        for (String key : section.getKeys(false)) {
            ConfigurationSection entry = section.getConfigurationSection(key);
            if (entry == null) {
                continue;
            }
            Material icon;
            try {
                // A missing or unknown icon name falls back to IRON_INGOT. Upper-casing lets the
                // config use lower-case names.
                icon = Material.valueOf(entry.getString("icon", "IRON_INGOT").toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException e) {
                icon = Material.IRON_INGOT;
            }
            // Ids are lower-cased, so keys that differ only in case give divisions with equal ids.
            out.add(new Division(key.toLowerCase(Locale.ROOT),
                entry.getString("display-name", key),
                entry.getInt("minimum", 0),
                icon,
                entry.getString("color", "&7")));
        }
        // A section with no usable entries falls back to the defaults, so the ladder is never
        // empty.
        if (out.isEmpty()) {
            return defaults();
        }
        // of and next rely on ascending order. The sort is stable, so equal minimums keep config
        // order.
        out.sort(Comparator.comparingInt(Division::minimum));
        // The lowest division must start at zero or a new player belongs to nothing.
        Division first = out.get(0);
        if (first.minimum() != 0) {
            out.set(0, new Division(first.id(), first.displayName(), 0, first.icon(), first.color()));
        }
        return List.copyOf(out);
    }

    /** The division a rating falls into, given a ladder sorted by minimum. */
    public static Division of(List<Division> ladder, int rating) {
        // Starting from the lowest division means a rating below every minimum still gets a
        // division. With the defaults, 1200 passes gold (1100) and stops at platinum (1300),
        // giving gold.
        Division found = ladder.get(0);
        for (Division division : ladder) {
            if (rating < division.minimum()) {
                break;
            }
            found = division;
        }
        return found;
    }

    /** The first division above the given rating, or {@code null} at the top. */
    public static Division next(List<Division> ladder, int rating) {
        // A rating exactly on a minimum already belongs to that division, so the next one is
        // strictly above it.
        for (Division division : ladder) {
            if (rating < division.minimum()) {
                return division;
            }
        }
        return null;
    }
}
