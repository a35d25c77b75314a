/*
 * Builds one cosmetic from a parsed config file. load reads the id, the type, the display fields
 * and the unlock terms. It then fills the effect model that the type selects: a particle and count
 * for trails, an optional block for cages, or an Ability compiled from the effect list for the
 * four remaining types. A null return tells the caller to skip the file. Fields outside the chosen
 * model keep their defaults: null ability, particle and block, and a count of 4.
 */
package net.lorletix.games.game.cosmetic;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.lorletix.games.core.config.ConfigFile;
import net.lorletix.games.core.util.Effects;
import net.lorletix.games.game.kit.Ability;
import net.lorletix.games.game.kit.Kit;

import org.bukkit.Material;
import org.bukkit.Particle;

/**
 * One cosmetic, loaded from a YAML file inside cosmetics/&lt;type&gt;/. No code, only
 * a list of effects parsed by Ability.parse.
 * Every cosmetic is itself the ability AND the unlockable.
 */
public final class Cosmetic {

    /** Cosmetic types = folder = setting key = message key. */
    public enum Type {
        KILL_EFFECT(Material.DIAMOND_SWORD),
        DEATH_EFFECT(Material.SKELETON_SKULL),
        WIN_EFFECT(Material.GOLDEN_APPLE),
        VICTORY_DANCE(Material.NOTE_BLOCK),
        TRAIL(Material.FEATHER),
        PROJECTILE_TRAIL(Material.ARROW),
        CAGE(Material.GLASS);

        private final Material defaultIcon;

        Type(Material defaultIcon) {
            this.defaultIcon = defaultIcon;
        }

        public Material defaultIcon() {
            return defaultIcon;
        }

        /** Folder name: KILL_EFFECT -> "kill-effect". */
        public String folder() {
            // Example: PROJECTILE_TRAIL lowercases to "projectile_trail", and then the underscores
            // become hyphens, giving "projectile-trail".
            return name().toLowerCase(Locale.ROOT).replace('_', '-');
        }
    }

    private final String id;
    private final Type type;
    private String displayName;
    private List<String> description = List.of();
    private Material icon;
    /**
     * Stays -1 unless load finds a "slot" key, since -1 is also the fallback passed to getInt.
     */
    private int slot = -1;
    private Kit.Unlock unlock;

    // effect models
    private Ability ability;       // kill/death/win/dance -> compiled by Ability.parse
    private Particle particle;     // trail / projectile-trail
    private int particleCount = 4;
    private Material block;        // cage

    /**
     * Presets the display name to the id, the icon to the type's default and an unlock with null
     * or zero values, so a cosmetic is complete before load overwrites each field.
     */
    private Cosmetic(String id, Type type) {
        this.id = id;
        this.type = type;
        this.displayName = id;
        this.icon = type.defaultIcon();
        this.unlock = new Kit.Unlock(null, 0, 0, 0, null, 0, false);
    }

    /** Loads one YAML file. Null when type or effect is invalid. */
    public static Cosmetic load(ConfigFile file, Type folderType) {
        // Without an "id" key the id is file.id() with its last extension removed, so
        // "lightning.yml" gives "lightning".
        String id = file.getString("id", stripExtension(file.id()));
        Type type = folderType;
        String declared = file.getString("type", null);
        if (declared != null) {
            try {
                // A declared type overrides the folder's type, so "win-effect" normalizes to
                // WIN_EFFECT. An unknown name rejects the whole file instead of falling back to
                // the folder type.
                type = Type.valueOf(declared.toUpperCase(Locale.ROOT).replace('-', '_'));
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        // Reached with null only when no type was declared and the caller passed a null folder
        // type.
        if (type == null) return null;
        Cosmetic c = new Cosmetic(id, type);
        c.displayName = file.getString("display-name", id);
        c.description = file.getStringList("description");
        c.icon = file.getMaterial("icon", type.defaultIcon());
        c.slot = file.getInt("slot", -1);
        c.unlock = new Kit.Unlock(file.getString("unlock.permission", null),
                file.getLong("unlock.cost", 0), file.getDouble("unlock.economy-cost", 0),
                file.getInt("unlock.level", 0), file.getString("unlock.stat.key", null),
                file.getLong("unlock.stat.min", 0), file.getBool("unlock.default", false));

        switch (type) {
            case TRAIL, PROJECTILE_TRAIL -> {
                c.particle = Effects.particle(file.getString("particle", "FLAME"));
                c.particleCount = file.getInt("count", 4, 1, 32);
                // This check runs after the count is read, so an unresolvable particle name
                // rejects the file whatever its count.
                if (c.particle == null) return null;
            }
            case CAGE -> {
                String blockName = file.getString("block", null);
                c.block = blockName == null ? null : Effects.material(blockName);
                // Valid without a block: a glass cage is the default.
            }
            default -> {
                // Kill, death, win and dance cosmetics all need a compiled ability, and without
                // one the file is rejected.
                c.ability = buildAbility(id, file);
                if (c.ability == null) return null;
            }
        }
        return c;
    }

    /**
     * Compiles effect/sound/message into an ability via Ability.parse. Accepts both
     * the "effect:" and "effects:" keys.
     */
    private static Ability buildAbility(String id, ConfigFile file) {
        List<?> effects = file.getMapList("effect");
        // "effect" takes priority, and "effects" is read only when the first list is empty. If
        // both are empty, the cosmetic has no effect to build.
        if (effects.isEmpty()) effects = file.getMapList("effects");
        if (effects.isEmpty()) return null;
        // The shell mimics an ability definition, so Ability.parse can compile cosmetic effects
        // with the same parser that kits use.
        Map<String, Object> shell = new LinkedHashMap<>();
        shell.put("id", id);
        shell.put("trigger", "ON_KILL"); // irrelevant: effects run directly
        shell.put("cooldown", "0s");
        shell.put("effects", new ArrayList<>(effects));
        // Sound and message are added only when their keys exist, so absent keys never reach the
        // parser as null entries.
        if (file.contains("sound")) shell.put("sound", file.getString("sound", null));
        if (file.contains("message")) shell.put("message", file.getString("message", null));
        return Ability.parse(shell);
    }

    private static String stripExtension(String name) {
        int dot = name.lastIndexOf('.');
        // A name without a dot stays whole, and only the last extension is cut, so "a.b.yml"
        // becomes "a.b".
        return dot < 0 ? name : name.substring(0, dot);
    }

    public String id() {
        return id;
    }

    public Type type() {
        return type;
    }

    public String displayName() {
        return displayName;
    }

    public List<String> description() {
        return description;
    }

    public Material icon() {
        return icon;
    }

    public int slot() {
        return slot;
    }

    public Kit.Unlock unlock() {
        return unlock;
    }

    public Ability ability() {
        return ability;
    }

    public Particle particle() {
        return particle;
    }

    public int particleCount() {
        return particleCount;
    }

    public Material block() {
        return block;
    }
}
