/* Stand-in of the Paper server API (Paper cannot be had here): written from the plug-in's callers. */
package org.bukkit;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Locale;

import org.bukkit.attribute.Attribute;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.potion.PotionEffectType;

/**
 * Lookup by key. The registries here are the public constants of their type: the key
 * "minecraft:entity.player.levelup" names the constant ENTITY_PLAYER_LEVELUP ('.' -> '_', upper case).
 */
public interface Registry<T> {
    Registry<Sound> SOUNDS = constants(Sound.class);
    Registry<Attribute> ATTRIBUTE = constants(Attribute.class);
    Registry<Enchantment> ENCHANTMENT = constants(Enchantment.class);
    Registry<PotionEffectType> MOB_EFFECT = constants(PotionEffectType.class);

    /** The entry with this key, or null. */
    T get(NamespacedKey key);

    private static <T> Registry<T> constants(Class<T> type) {
        return key -> {
            if (key == null || !key.getNamespace().equals(NamespacedKey.MINECRAFT)) return null;
            String wanted = key.getKey().replace('.', '_').toUpperCase(Locale.ROOT);
            for (Field field : type.getFields()) {
                if (!Modifier.isStatic(field.getModifiers()) || field.getType() != type || !field.getName().equals(wanted))
                    continue;
                try {
                    return type.cast(field.get(null));
                } catch (IllegalAccessException e) {
                    return null;
                }
            }
            return null;
        };
    }
}
