package net.lorletix.games.core.util;

import java.util.Map;

/**
 * Old Bukkit constant names (lower-cased, as config writers still use them) mapped to the
 * registry keys that replaced them. Names that did not change are not listed.
 */
public final class LegacyNames {

    private static final Map<String, String> EFFECTS = Map.of(
            "slow", "slowness",
            "fast_digging", "haste",
            "slow_digging", "mining_fatigue",
            "increase_damage", "strength",
            "heal", "instant_health",
            "harm", "instant_damage",
            "jump", "jump_boost",
            "confusion", "nausea",
            "damage_resistance", "resistance");

    private static final Map<String, String> ENCHANTMENTS = Map.ofEntries(
            Map.entry("protection_environmental", "protection"),
            Map.entry("protection_fire", "fire_protection"),
            Map.entry("protection_fall", "feather_falling"),
            Map.entry("protection_explosions", "blast_protection"),
            Map.entry("protection_projectile", "projectile_protection"),
            Map.entry("oxygen", "respiration"),
            Map.entry("water_worker", "aqua_affinity"),
            Map.entry("damage_all", "sharpness"),
            Map.entry("damage_undead", "smite"),
            Map.entry("damage_arthropods", "bane_of_arthropods"),
            Map.entry("loot_bonus_mobs", "looting"),
            Map.entry("sweeping", "sweeping_edge"),
            Map.entry("dig_speed", "efficiency"),
            Map.entry("durability", "unbreaking"),
            Map.entry("loot_bonus_blocks", "fortune"),
            Map.entry("arrow_damage", "power"),
            Map.entry("arrow_knockback", "punch"),
            Map.entry("arrow_fire", "flame"),
            Map.entry("arrow_infinite", "infinity"),
            Map.entry("luck", "luck_of_the_sea"));

    private LegacyNames() {
    }

    /** The modern key for a legacy potion effect name, or null. */
    public static String effect(String name) {
        return name == null ? null : EFFECTS.get(name);
    }

    /** The modern key for a legacy enchantment name, or null. */
    public static String enchantment(String name) {
        return name == null ? null : ENCHANTMENTS.get(name);
    }
}
