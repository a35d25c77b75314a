package net.lorletix.games.core.util;

import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Registry;
import org.bukkit.Sound;
import org.bukkit.entity.EntityType;
import org.bukkit.potion.PotionEffectType;

/**
 * Name-to-object resolution for registry entries addressed by a config or admin string.
 *
 * <p>Everything here tolerates {@code null}, blanks and unknown names by returning
 * {@code null} rather than throwing, so callers should always null-check.
 *
 * <p>Sounds and potion effects use the registry key format ({@code namespace:path});
 * potion effects also accept the legacy names known to {@link LegacyNames}.
 */
public final class Effects {

    private Effects() {
    }

    /**
     * Resolves a sound, or null. Accepts {@code "entity.player.levelup"} and
     * {@code "minecraft:entity.player.levelup"}, in any case.
     */
    public static Sound sound(String name) {
        if (name == null || name.isBlank()) return null;
        // Spaces become underscores before parsing, because a namespaced key cannot contain a
        // space.
        String cleaned = name.trim().toLowerCase(Locale.ROOT).replace(' ', '_');
        // Bare names get the "minecraft" namespace. fromString returns null for text that is not a
        // valid key.
        NamespacedKey key = NamespacedKey.fromString(cleaned.contains(":") ? cleaned : "minecraft:" + cleaned);
        if (key == null) return null;
        // Any failure during the registry lookup is reported as null, in line with the class
        // contract.
        try {
            return Registry.SOUNDS.get(key);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Resolves a potion effect, or null. Accepts a registry key
     * ({@code "minecraft:slow_falling"}), a bare key in any case ({@code "SLOW_FALLING"})
     * or a legacy name mapped by {@link LegacyNames}.
     */
    public static PotionEffectType effect(String name) {
        if (name == null || name.isBlank()) return null;
        String cleaned = name.trim().toLowerCase(Locale.ROOT).replace(' ', '_');
        // The legacy mapping is checked on the cleaned lower-case string. A non-null result
        // replaces it before the key is parsed.
        String legacy = LegacyNames.effect(cleaned);
        if (legacy != null) cleaned = legacy;

        NamespacedKey key = NamespacedKey.fromString(cleaned.contains(":") ? cleaned : "minecraft:" + cleaned);
        if (key == null) return null;
        try {
            return Registry.MOB_EFFECT.get(key);
        } catch (Exception e) {
            return null;
        }
    }

    /** Resolves a particle type by constant name, or null. */
    public static Particle particle(String name) {
        if (name == null || name.isBlank()) return null;
        try {
            // Only constant names are accepted, not namespaced keys. Hyphens become underscores,
            // so "dust-plume" is tried as "DUST_PLUME".
            return Particle.valueOf(name.trim().toUpperCase(Locale.ROOT).replace('-', '_'));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Resolves an entity type by constant name, or null. */
    public static EntityType entity(String name) {
        if (name == null || name.isBlank()) return null;
        try {
            return EntityType.valueOf(name.trim().toUpperCase(Locale.ROOT).replace('-', '_'));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Resolves a material by name, or null. */
    public static Material material(String name) {
        if (name == null || name.isBlank()) return null;
        // matchMaterial returns null when nothing matches, which this passes straight through.
        return Material.matchMaterial(name.trim().toLowerCase(Locale.ROOT).replace('-', '_'));
    }
}
