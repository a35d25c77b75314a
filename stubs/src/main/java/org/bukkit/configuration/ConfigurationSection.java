/* Stand-in of the Paper server API (Paper cannot be had here): written from the plug-in's callers. */
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A tree of values addressed by dotted paths ("a.b.c"); child sections are ConfigurationSections. */
public class ConfigurationSection {

    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final ConfigurationSection parent;
    private final String name;

    /** Root section (a configuration). */
    protected ConfigurationSection() {
        this.parent = null;
        this.name = "";
    }

    protected ConfigurationSection(ConfigurationSection parent, String name) {
        this.parent = parent;
        this.name = name;
    }

    private ConfigurationSection getRoot() {
        ConfigurationSection root = this;
        while (root.parent != null) root = root.parent;
        return root;
    }

    /** Full path of this section from the root ("" for the root). */
    private String getCurrentPath() {
        if (parent == null) return "";
        String above = parent.getCurrentPath();
        return above.isEmpty() ? name : above + "." + name;
    }

    // ---- structure ----

    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        collectKeys(keys, "", deep);
        return keys;
    }

    private void collectKeys(Set<String> into, String prefix, boolean deep) {
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            String path = prefix + entry.getKey();
            into.add(path);
            if (deep && entry.getValue() instanceof ConfigurationSection child) {
                child.collectKeys(into, path + ".", true);
            }
        }
    }

    public boolean contains(String path) {
        return get(path) != null;
    }

    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    /** Creates (or replaces) an empty section at the path, creating parents as needed. */
    public ConfigurationSection createSection(String path) {
        int dot = path.lastIndexOf('.');
        ConfigurationSection owner = dot < 0 ? this : sectionFor(path.substring(0, dot), true);
        String key = dot < 0 ? path : path.substring(dot + 1);
        ConfigurationSection created = new ConfigurationSection(owner, key);
        owner.map.put(key, created);
        return created;
    }

    public ConfigurationSection createSection(String path, Map<?, ?> values) {
        ConfigurationSection section = createSection(path);
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            section.set(String.valueOf(entry.getKey()), entry.getValue());
        }
        return section;
    }

    // ---- reading ----

    public Object get(String path) {
        return get(path, null);
    }

    /**
     * A missing value always yields def here; unlike Bukkit's MemorySection, there is no defaults
     * section to fall back on first.
     */
    public Object get(String path, Object def) {
        if (path == null) return def;
        if (path.isEmpty()) return this;
        int dot = path.lastIndexOf('.');
        ConfigurationSection owner = dot < 0 ? this : sectionFor(path.substring(0, dot), false);
        if (owner == null) return def;
        Object value = owner.map.get(dot < 0 ? path : path.substring(dot + 1));
        return value == null ? def : value;
    }

    public String getString(String path) {
        return getString(path, null);
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value == null ? def : value.toString();
    }

    public int getInt(String path) {
        return getInt(path, 0);
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number n ? n.intValue() : def;
    }

    public long getLong(String path) {
        return getLong(path, 0L);
    }

    public long getLong(String path, long def) {
        return get(path) instanceof Number n ? n.longValue() : def;
    }

    public double getDouble(String path) {
        return getDouble(path, 0D);
    }

    public double getDouble(String path, double def) {
        return get(path) instanceof Number n ? n.doubleValue() : def;
    }

    public boolean getBoolean(String path) {
        return getBoolean(path, false);
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean b ? b : def;
    }

    public List<?> getList(String path) {
        return getList(path, null);
    }

    public List<?> getList(String path, List<?> def) {
        return get(path) instanceof List<?> list ? list : def;
    }

    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        List<?> list = getList(path);
        if (list == null) return out;
        for (Object value : list) {
            if (value instanceof String || value instanceof Number || value instanceof Boolean
                    || value instanceof Character) {
                out.add(String.valueOf(value));
            }
        }
        return out;
    }

    public List<Integer> getIntegerList(String path) {
        List<Integer> out = new ArrayList<>();
        List<?> list = getList(path);
        if (list == null) return out;
        for (Object value : list) {
            if (value instanceof Number n) {
                out.add(n.intValue());
            } else if (value instanceof String s) {
                try {
                    // Spaces around the number are trimmed before parsing, so " 7 " gives 7;
                    // Bukkit's MemorySection parses the raw string and skips such an entry.
                    out.add(Integer.valueOf(s.trim()));
                } catch (NumberFormatException ignored) {
                }
            } else if (value instanceof Character c) {
                out.add((int) c);
            }
        }
        return out;
    }

    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> out = new ArrayList<>();
        List<?> list = getList(path);
        if (list == null) return out;
        for (Object value : list) {
            if (value instanceof Map<?, ?> m) out.add(m);
        }
        return out;
    }

    // ---- writing ----

    /** Stores a value; null removes the entry. A Map becomes a child section. */
    public void set(String path, Object value) {
        // An empty path is not rejected: the value is stored under the key "", whereas Bukkit's
        // MemorySection throws IllegalArgumentException for an empty path.
        int dot = path.lastIndexOf('.');
        String key = dot < 0 ? path : path.substring(dot + 1);
        ConfigurationSection owner = dot < 0 ? this : sectionFor(path.substring(0, dot), value != null);
        if (owner == null) return;
        if (value == null) {
            owner.map.remove(key);
        } else if (value instanceof Map<?, ?> values) {
            owner.createSection(key, values);
        } else if (value instanceof ConfigurationSection section) {
            owner.createSection(key, section.toMap());
        } else {
            owner.map.put(key, value);
        }
    }

    // ---- comments (kept by the root, per full path) ----

    public List<String> getComments(String path) {
        // A blank comment line comes back as "" here; Bukkit's own getComments uses a null entry
        // for a blank line.
        List<String> lines = getRoot().comments().get(fullPath(path));
        return lines == null ? Collections.emptyList() : Collections.unmodifiableList(lines);
    }

    public void setComments(String path, List<String> comments) {
        Map<String, List<String>> all = getRoot().comments();
        if (comments == null || comments.isEmpty()) all.remove(fullPath(path));
        else all.put(fullPath(path), new ArrayList<>(comments));
    }

    private Map<String, List<String>> rootComments;

    /** The root's comment lines per full path ("" stands for a blank line). */
    protected Map<String, List<String>> comments() {
        if (rootComments == null) rootComments = new LinkedHashMap<>();
        return rootComments;
    }

    private String fullPath(String path) {
        String here = getCurrentPath();
        return here.isEmpty() ? path : here + "." + path;
    }

    // ---- helpers ----

    /** The section at a dotted path, optionally creating missing sections (a non-section value is replaced). */
    private ConfigurationSection sectionFor(String path, boolean create) {
        ConfigurationSection current = this;
        for (String part : path.split("\\.", -1)) {
            Object next = current.map.get(part);
            if (next instanceof ConfigurationSection section) {
                current = section;
            } else if (create) {
                ConfigurationSection section = new ConfigurationSection(current, part);
                current.map.put(part, section);
                current = section;
            } else {
                return null;
            }
        }
        return current;
    }

    /** Plain nested maps and lists of this section (for dumping and copying). */
    protected Map<String, Object> toMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) out.put(entry.getKey(), plain(entry.getValue()));
        return out;
    }

    static Object plain(Object value) {
        if (value instanceof ConfigurationSection section) return section.toMap();
        if (value instanceof Map<?, ?> m) {
            Map<Object, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : m.entrySet()) out.put(plain(entry.getKey()), plain(entry.getValue()));
            return out;
        }
        if (value instanceof List<?> list) {
            List<Object> out = new ArrayList<>(list.size());
            for (Object element : list) out.add(plain(element));
            return out;
        }
        if (value instanceof Enum<?> e) return e.name();
        if (value instanceof java.util.UUID uuid) return uuid.toString();
        return value;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[path='" + getCurrentPath() + "', values=" + toMap() + "]";
    }
}
