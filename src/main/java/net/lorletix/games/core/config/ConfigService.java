/*
 * Prepares the plugin data folder, copies bundled YAML defaults out of the jar when a file is
 * missing, and fills existing files with keys that the bundled copy has and they lack. load() must
 * run first: it creates the folders, merges config.yml and each listed game file, and keeps one
 * ConfigFile per game, so main() and game() return null until then. The resolve methods read a key
 * from the arena section, then the game file, then "defaults." in config.yml. Every method that
 * fails appends a message to one shared problems list.
 */
package net.lorletix.games.core.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.lorletix.games.core.util.TimeUtil;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Load, merge and serve the settings files: the main settings
 * file, one file per game and every subfolder, created on first run and
 * completed with missing keys from the bundled defaults (non-destructive).
 */
public final class ConfigService {

    private final Plugin plugin;
    private ConfigFile main;
    /**
     * Keyed by game id exactly as passed to load(), in the order the ids were given.
     */
    private final Map<String, ConfigFile> games = new LinkedHashMap<>();
    /**
     * Messages from every step are appended here; only load() clears it, so reloads add to what is
     * already there.
     */
    private final List<String> problems = new ArrayList<>();

    public ConfigService(Plugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Clears earlier state first, so calling it again rebuilds the service from scratch.
     */
    public void load(List<String> gameIds) {
        problems.clear();
        games.clear();

        ensureFolder("games");
        ensureFolder("arenas");
        ensureFolder("schematics");
        ensureFolder("kits");
        ensureFolder("shops");
        ensureFolder("lang");
        ensureFolder("data");
        ensureFolder("logs");

        // The copy comes before the merge, so the merge only adds keys to files that existed
        // before this run.
        saveDefault("config.yml");
        merge("config.yml");
        // Built after the merge so that it reads the file with any added keys.
        main = new ConfigFile("config.yml", new File(plugin.getDataFolder(), "config.yml"));
        problems.addAll(main.problems());

        for (String id : gameIds) {
            // An id of "spleef" maps to both the bundled resource and the target file
            // games/spleef.yml.
            String path = "games/" + id + ".yml";
            saveDefault(path);
            merge(path);
            ConfigFile file = new ConfigFile(path, new File(plugin.getDataFolder(), path));
            games.put(id, file);
            problems.addAll(file.problems());
        }
    }


    /**
     * Adds only what is absent: existing values, even ones that differ from the bundled defaults,
     * are never overwritten. Nothing happens if the target or the bundled copy is missing.
     */
    public void merge(String path) {
        File target = new File(plugin.getDataFolder(), path);
        if (!target.exists()) return;
        YamlConfiguration bundled = bundled(path);
        if (bundled == null) return;

        YamlConfiguration current = new YamlConfiguration();
        try {
            current.load(target);
        } catch (IOException | InvalidConfigurationException e) {
            // An unreadable file is left untouched; the problem is recorded and loading goes on.
            problems.add("cannot read " + path + ": " + e.getMessage());
            return;
        }
        List<String> added = new ArrayList<>();
        for (String key : bundled.getKeys(true)) {
            // Sections are skipped because set() on a leaf key creates its parent sections anyway,
            // and copying a whole section would bring in its children wholesale.
            if (bundled.isConfigurationSection(key)) continue;
            if (!current.contains(key)) {
                current.set(key, bundled.get(key));
                added.add(key);
            }
        }
        // With nothing added the file is not rewritten and no backup is made.
        if (added.isEmpty()) return;

        // Keep the comments the bundled defaults carry next to the new keys
        for (String key : added) {
            copyComments(bundled, current, key);
            // Each parent path gets the bundled comments too: for "a.b.c" the loop copies comments
            // for "a.b.c", then "a" (first dot at 1), then "a.b" (next dot at 3), and stops when
            // indexOf returns -1.
            int dot = key.indexOf('.');
            while (dot > 0) {
                copyComments(bundled, current, key.substring(0, dot));
                dot = key.indexOf('.', dot + 1);
            }
        }

        try {
            // At most one backup per day: a second merge on the same day keeps that day's first
            // copy and leaves the existing backup in place.
            File backup = new File(target.getParentFile(), target.getName() + ".bak-" + LocalDate.now());
            if (!backup.exists()) {
                Files.copy(target.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            current.save(target);
            // The message lists at most six key names, with ", ..." after them when more were
            // added.
            plugin.getLogger().info(path + ": added " + added.size() + " new keys ("
                    + String.join(", ", added.subList(0, Math.min(6, added.size()))) + (added.size() > 6 ? ", ..." : "")
                    + "). Previous file copied to " + target.getName() + ".bak-" + LocalDate.now() + ".");
        } catch (IOException e) {
            problems.add("cannot update " + path + ": " + e.getMessage());
        }
    }

    /** Copy the comments of {@code key} from the bundled defaults into the merged file. */
    private void copyComments(YamlConfiguration from, YamlConfiguration to, String key) {
        List<String> comments = from.getComments(key);
        // Comments already present in the user's file are never replaced.
        if (!comments.isEmpty() && to.getComments(key).isEmpty()) {
            to.setComments(key, comments);
        }
    }

    /** The bundled defaults from the jar, used as the reference for the merge. */
    private YamlConfiguration bundled(String path) {
        try (InputStream in = plugin.getResource(path)) {
            // A null result makes merge() skip the file; a read or close failure is treated the
            // same way.
            if (in == null) return null;
            return YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            return null;
        }
    }

    public void reloadMain() {
        if (main != null) {
            main.reload();
            problems.addAll(main.problems());
        }
    }

    public void reloadGames() {
        for (ConfigFile file : games.values()) {
            file.reload();
            problems.addAll(file.problems());
        }
    }

    public ConfigFile main() {
        return main;
    }

    public ConfigFile game(String id) {
        // The id is lowercased with the root locale, so it matches only entries stored under
        // lowercase ids.
        return games.get(id.toLowerCase(Locale.ROOT));
    }

    public Map<String, ConfigFile> allGames() {
        // Returns the live map, not a copy.
        return games;
    }

    public List<String> problems() {
        return problems;
    }

    /** A folder inside the plugin data folder. */
    public File folder(String name) {
        return new File(plugin.getDataFolder(), name);
    }

    public File dataFolder() {
        return plugin.getDataFolder();
    }

    // ---- The three-tier lookup --------------------------------------------

    /**
     * A value is read from, in order: the arena, its game file
     * and the "defaults:" section of config.yml.
     */
    public String resolveString(ConfigurationSection arena, String gameId, String key, String def) {
        // Only the tier that contains the key is used: with no arena value and max-players: 12 in
        // the game file, 12 is returned and config.yml is not read.
        if (arena != null && arena.contains(key)) return arena.getString(key, def);
        ConfigFile game = game(gameId);
        if (game != null && game.contains(key)) return game.getString(key, def);
        // Reading the third tier prefixes the key, so "lives" is read as "defaults.lives".
        return main == null ? def : main.getString("defaults." + key, def);
    }

    public int resolveInt(ConfigurationSection arena, String gameId, String key, int def) {
        if (arena != null && arena.contains(key)) return arena.getInt(key, def);
        ConfigFile game = game(gameId);
        if (game != null && game.contains(key)) return game.getInt(key, def);
        return main == null ? def : main.getInt("defaults." + key, def);
    }

    public boolean resolveBool(ConfigurationSection arena, String gameId, String key, boolean def) {
        if (arena != null && arena.contains(key)) return arena.getBoolean(key, def);
        ConfigFile game = game(gameId);
        if (game != null && game.contains(key)) return game.getBool(key, def);
        return main == null ? def : main.getBool("defaults." + key, def);
    }

    public Duration resolveDuration(ConfigurationSection arena, String gameId, String key, Duration def) {
        if (arena != null && arena.contains(key)) {
            // The arena value is turned into text and parsed; if the parse gives null, the lookup
            // falls through to the game file and then config.yml.
            Duration d = TimeUtil.parse(String.valueOf(arena.get(key)));
            if (d != null) return d;
        }
        ConfigFile game = game(gameId);
        if (game != null && game.contains(key)) {
            Duration d = game.getDuration(key, null);
            if (d != null) return d;
        }
        return main == null ? def : main.getDuration("defaults." + key, def);
    }

    /** Where a value comes from, as a readable description. */
    public String origin(ConfigurationSection arena, String gameId, String key) {
        // Checks the same tiers in the same order as the resolve methods, so it names the tier a
        // resolve call would read from.
        if (arena != null && arena.contains(key)) return "the arena file";
        ConfigFile game = game(gameId);
        if (game != null && game.contains(key)) return "games/" + gameId + ".yml";
        if (main != null && main.contains("defaults." + key)) return "config.yml -> defaults." + key;
        return "the built-in default";
    }

    // ---- Files and folders ------------------------------------------------

    public void ensureFolder(String name) {
        File folder = new File(plugin.getDataFolder(), name);
        // A folder that already exists is left alone; only a failed creation is recorded.
        if (!folder.exists() && !folder.mkdirs()) {
            problems.add("cannot create the folder " + name);
        }
    }

    /** Write out a bundled file if it does not exist yet. Returns true if it was created. */
    public boolean saveDefault(String path) {
        File target = new File(plugin.getDataFolder(), path);
        // Returns false for an existing file, a parent that cannot be created or a path with no
        // bundled resource; only I/O errors are recorded as problems.
        if (target.exists()) return false;
        File parent = target.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) return false;
        try (InputStream in = plugin.getResource(path)) {
            if (in == null) return false;
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            problems.add("cannot write " + path + ": " + e.getMessage());
            return false;
        }
    }

    /** Write out several bundled files at once. */
    public void saveDefaults(String... paths) {
        for (String path : paths) saveDefault(path);
    }

    /** Open any file inside the plugin data folder. */
    public ConfigFile open(String path) {
        return new ConfigFile(path, new File(plugin.getDataFolder(), path));
    }

    /** The YAML files of one folder. */
    public List<File> listYaml(String folderName) {
        File folder = new File(plugin.getDataFolder(), folderName);
        // The extension test ignores case, so "Arena.YML" is found but ".yaml" files are not.
        File[] found = folder.listFiles((dir, name) -> name.toLowerCase(Locale.ROOT).endsWith(".yml"));
        // A missing folder, or a path that is not a directory, yields an empty immutable list.
        if (found == null) return List.of();
        List<File> files = new ArrayList<>(List.of(found));
        files.sort(Comparator.comparing(File::getName));
        return files;
    }

    /** Every YAML file under a folder, including its subfolders. */
    public List<File> listYamlDeep(String folderName) {
        File folder = new File(plugin.getDataFolder(), folderName);
        List<File> out = new ArrayList<>();
        collect(folder, out);
        // Sorted by full path, so files in one subfolder end up next to each other.
        out.sort(Comparator.comparing(File::getPath));
        return out;
    }

    private void collect(File folder, List<File> out) {
        File[] children = folder.listFiles();
        // Null covers unreadable folders and plain files, which ends that branch of the recursion.
        if (children == null) return;
        for (File child : children) {
            if (child.isDirectory()) collect(child, out);
            else if (child.getName().toLowerCase(Locale.ROOT).endsWith(".yml")) out.add(child);
        }
    }
}
