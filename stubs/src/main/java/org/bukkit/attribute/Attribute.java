/* Stand-in of the Paper server API (Paper cannot be had here): written from the plug-in's callers. */
package org.bukkit.attribute;

import java.util.Locale;

import org.bukkit.NamespacedKey;

/** Entity attributes with their vanilla default values; key = minecraft:<lower-case name>. */
public enum Attribute {
    MAX_HEALTH(20),
    MOVEMENT_SPEED(0.1),
    ATTACK_DAMAGE(1),
    ATTACK_SPEED(4),
    ATTACK_KNOCKBACK(0),
    ARMOR(0),
    ARMOR_TOUGHNESS(0),
    KNOCKBACK_RESISTANCE(0),
    FOLLOW_RANGE(32),
    FLYING_SPEED(0.4),
    JUMP_STRENGTH(0.42),
    GRAVITY(0.08),
    SAFE_FALL_DISTANCE(3),
    FALL_DAMAGE_MULTIPLIER(1),
    SCALE(1),
    STEP_HEIGHT(0.6),
    LUCK(0),
    MAX_ABSORPTION(0),
    BLOCK_INTERACTION_RANGE(4.5),
    ENTITY_INTERACTION_RANGE(3),
    BLOCK_BREAK_SPEED(1);

    private final double defaultValue;

    Attribute(double defaultValue) {
        this.defaultValue = defaultValue;
    }

    public double getDefaultValue() {
        return defaultValue;
    }

    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }
}
