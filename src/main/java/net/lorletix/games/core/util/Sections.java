package net.lorletix.games.core.util;

import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.MemoryConfiguration;

/**
 * Bukkit hands maps nested in lists back as plain maps; this turns them into sections again
 * so the usual getters read them.
 */
public final class Sections {

    private Sections() {
    }

    /** A map (nested maps become child sections) as a section, a section as it is, else null. */
    public static ConfigurationSection of(Object raw) {
        if (raw instanceof ConfigurationSection section) return section;
        if (!(raw instanceof Map<?, ?> map)) return null;
        MemoryConfiguration root = new MemoryConfiguration();
        copy(root, map);
        return root;
    }

    private static void copy(ConfigurationSection into, Map<?, ?> map) {
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            String key = String.valueOf(entry.getKey());
            if (entry.getValue() instanceof Map<?, ?> child) copy(into.createSection(key), child);
            else into.set(key, entry.getValue());
        }
    }
}
