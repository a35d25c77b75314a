package net.lorletix.games.core.config;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.lorletix.games.core.util.Cuboid;
import net.lorletix.games.core.util.Effects;
import net.lorletix.games.core.util.TimeUtil;
import net.lorletix.games.core.util.Vec3i;

import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Wrapper su YamlConfiguration con accesso tipizzato e tollerante.
 *
 * <p>Un valore non valido usa il default e viene riportato in {@link #problems()}.
 */
public final class ConfigFile {

    private final String id;
    private final File file;
    private YamlConfiguration yaml;
    private final List<String> problems = new ArrayList<>();

    public ConfigFile(String id, File file) {
        this.id = id;
        this.file = file;
        // Loading in the constructor guarantees that yaml is never null.
        reload();
    }

    private ConfigFile(String id, YamlConfiguration yaml) {
        this.id = id;
        this.file = null;
        // This instance has no file: save() does nothing, and reload() would replace the copied
        // values with an empty configuration.
        this.yaml = yaml;
    }

    /**
     * Accede a una sezione come se fosse un file: ne copia i valori foglia,
     * per chiave piena con punto, in una configurazione senza file.
     */
    public static ConfigFile wrap(String id, ConfigurationSection section) {
        YamlConfiguration copy = new YamlConfiguration();
        if (section != null) {
            for (String key : section.getKeys(true)) {
                // Only leaf values are copied. Their full dotted keys let set() rebuild the
                // nesting.
                if (!section.isConfigurationSection(key)) {
                    copy.set(key, section.get(key));
                }
            }
        }
        return new ConfigFile(id, copy);
    }

    public void reload() {
        // Problems are cleared only here. Reading the same invalid path twice before a reload adds
        // the entry twice.
        problems.clear();
        // A missing file gives an empty configuration, not an error.
        yaml = file != null && file.exists()
                ? YamlConfiguration.loadConfiguration(file)
                : new YamlConfiguration();
    }

    public String id() {
        return id;
    }

    public File file() {
        return file;
    }

    public YamlConfiguration raw() {
        return yaml;
    }

    /** Voci invalide ed errori di salvataggio dall'ultimo reload. */
    public List<String> problems() {
        return problems;
    }

    public boolean exists() {
        return file != null && file.exists();
    }

    private void problem(String path, Object found, String expected) {
        problems.add(id + " -> " + path + ": '" + found + "' non e' valido, serve " + expected + ".");
    }

    // --- lettura tipizzata ---

    public boolean getBool(String path, boolean def) {
        // These plain getters never add to problems().
        return yaml.getBoolean(path, def);
    }

    public int getInt(String path, int def) {
        return yaml.getInt(path, def);
    }

    /** Intero con limiti: fuori range riporta il problema e usa il valore piu' vicino. */
    public int getInt(String path, int def, int min, int max) {
        int value = yaml.getInt(path, def);
        if (value < min || value > max) {
            problem(path, value, "a number between " + min + " e " + max);
            // Clamped to the nearest bound: with range 1..10 a value of 25 gives 10 and is
            // reported. A default outside the range is clamped and reported as well.
            return Math.max(min, Math.min(max, value));
        }
        return value;
    }

    public long getLong(String path, long def) {
        return yaml.getLong(path, def);
    }

    public double getDouble(String path, double def) {
        return yaml.getDouble(path, def);
    }

    public String getString(String path, String def) {
        String value = yaml.getString(path);
        return value == null ? def : value;
    }

    public List<String> getStringList(String path) {
        return yaml.getStringList(path);
    }

    public List<Integer> getIntList(String path) {
        return yaml.getIntegerList(path);
    }

    /**
     * Durata leggibile (30s, 5m, 1h30m). Un valore che non e' una durata
     * riporta il problema e restituisce {@code def}.
     */
    public Duration getDuration(String path, Duration def) {
        // Absence is checked first so that a missing key is not reported as a problem.
        if (!yaml.contains(path)) return def;
        Object raw = yaml.get(path);
        // String.valueOf lets a bare number such as 30 reach TimeUtil as "30".
        Duration parsed = TimeUtil.parse(String.valueOf(raw));
        if (parsed == null) {
            problem(path, raw, "a duration such as 30s, 5m, 1h30m");
            return def;
        }
        return parsed;
    }

    /** Durata convertita in tick con TimeUtil.ticksInt; assente o non valida dà {@code def}. */
    public int getTicks(String path, int def) {
        // A null default separates "missing" from a real value. An invalid value is still reported
        // by getDuration.
        Duration duration = getDuration(path, null);
        return duration == null ? def : TimeUtil.ticksInt(duration);
    }

    /**
     * Nome di un materiale, letto con Effects.material. Vuoto o assente dà il
     * fallback silenzioso; un nome non trovato riporta il problema e dà il fallback.
     */
    public Material getMaterial(String path, Material def) {
        String raw = yaml.getString(path);
        if (raw == null || raw.isBlank()) return def;
        Material material = Effects.material(raw);
        if (material == null) {
            problem(path, raw, "the name of a material");
            return def;
        }
        return material;
    }

    /** Nome di un suono, letto con Effects.sound. Stesse regole di {@link #getMaterial}. */
    public Sound getSound(String path, Sound def) {
        String raw = yaml.getString(path);
        if (raw == null || raw.isBlank()) return def;
        Sound sound = Effects.sound(raw);
        if (sound == null) {
            problem(path, raw, "the name of a sound");
            return def;
        }
        return sound;
    }

    /** Nome di enum case-insensitive con i trattini trattati come underscore. */
    public <E extends Enum<E>> E getEnum(String path, Class<E> type, E def) {
        String raw = yaml.getString(path);
        if (raw == null || raw.isBlank()) return def;
        try {
            // For example, "light-blue" and "Light_Blue" both read as LIGHT_BLUE.
            return Enum.valueOf(type, raw.trim().toUpperCase(Locale.ROOT).replace('-', '_'));
        } catch (IllegalArgumentException e) {
            StringBuilder expected = new StringBuilder("one of ");
            E[] values = type.getEnumConstants();
            for (int i = 0; i < values.length; i++) {
                if (i > 0) expected.append(", ");
                expected.append(values[i].name());
            }
            problem(path, raw, expected.toString());
            return def;
        }
    }

    /** Posizione: lista [x,y,z] oppure stringa "x,y,z". Assente dà {@code def}; presente ma non letta riporta il problema. */
    public Vec3i getVec(String path, Vec3i def) {
        if (!yaml.contains(path)) return def;
        Object raw = yaml.get(path);
        // Elements after the third are ignored. Each coordinate is floored, so 10.7 gives 10 and
        // -0.5 gives -1. A list with fewer than three entries falls through to string parsing of
        // its text.
        if (raw instanceof List<?> list && list.size() >= 3) {
            try {
                return new Vec3i(
                        (int) Math.floor(Double.parseDouble(String.valueOf(list.get(0)))),
                        (int) Math.floor(Double.parseDouble(String.valueOf(list.get(1)))),
                        (int) Math.floor(Double.parseDouble(String.valueOf(list.get(2)))));
            } catch (NumberFormatException e) {
                problem(path, raw, "tre numeri");
                return def;
            }
        }
        Vec3i parsed = Vec3i.parse(String.valueOf(raw));
        if (parsed == null) {
            problem(path, raw, "a location such as 0,100,0 or [0, 100, 0]");
            return def;
        }
        return parsed;
    }

    /** Cubo definito da due punti min e max: se ne manca uno dà {@code def}. */
    public Cuboid getCuboid(String path, Cuboid def) {
        // A missing point returns null without a report, so a half-defined cuboid silently gives
        // def.
        Vec3i min = getVec(path + ".min", null);
        Vec3i max = getVec(path + ".max", null);
        return min == null || max == null ? def : new Cuboid(min, max);
    }

    // --- struttura ---

    public boolean contains(String path) {
        return yaml.contains(path);
    }

    /** Sezione esistente, oppure null. */
    public ConfigurationSection section(String path) {
        return yaml.getConfigurationSection(path);
    }

    /** Sezione, mai null: se manca si usa una sezione fittizia vuota. */
    public ConfigurationSection sectionOrEmpty(String path) {
        ConfigurationSection section = yaml.getConfigurationSection(path);
        // This writes into the configuration: it creates path and a "__empty" child under it, and
        // a later save() will store them.
        return section == null ? yaml.createSection(path + ".__empty") : section;
    }

    public List<String> keys(String path) {
        ConfigurationSection section = yaml.getConfigurationSection(path);
        // Only direct children are listed, returned as a new mutable list.
        return section == null ? List.of() : new ArrayList<>(section.getKeys(false));
    }

    public List<?> getMapList(String path) {
        // A missing key or a non-list value gives an immutable empty list.
        return yaml.getList(path, List.of());
    }

    // --- scrittura ---

    public void set(String path, Object value) {
        yaml.set(path, value);
    }

    public void save() {
        if (file == null) return;
        try {
            File parent = file.getParentFile();
            // A failure to create the folder, like an IOException, is never thrown. It is recorded
            // in problems() until the next reload.
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                problems.add("cannot create the folder " + parent.getPath());
                return;
            }
            yaml.save(file);
        } catch (IOException e) {
            problems.add("cannot save " + file.getName() + ": " + e.getMessage());
        }
    }
}
