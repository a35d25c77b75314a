/*
 * Converts each source arena YAML file into an arena file of this plugin, taking every source path
 * and key name from the mapping ConfigFile rather than from code. run lists the source files from
 * the mapping's source pattern, and one() reads each file and builds an ordered map through the
 * write helpers, which share one points map and one warnings list. That map is saved with enabled
 * set to false. An existing arena file is never overwritten, and each source file yields its own
 * Imported result, so one failure does not stop the rest.
 */
package net.lorletix.games.arena.importer;

import java.io.File;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.lorletix.games.GamesCore;
import net.lorletix.games.core.config.ConfigFile;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Importer driven by a map: the tables live in the YAML files of the import
 * folder, so no Java code is needed per format.
 */
public final class MappedImporter extends ArenaImporter {

    private final ConfigFile mapping;
    private final String id;

    public MappedImporter(GamesCore core, String id, ConfigFile mapping) {
        super(core);
        this.id = id;
        this.mapping = mapping;
    }

    @Override
    public String id() {
        return id;
    }

    @Override
    public String game() {
        // Lower-cased, defaulting to bedwars; it also picks the subfolder targetFile writes into.
        return mapping.getString("game", "bedwars").toLowerCase(Locale.ROOT);
    }

    @Override
    public String describe() {
        return mapping.getString("description", id);
    }

    @Override
    public boolean looksLike(File folder) {
        if (folder == null || !folder.isDirectory()) return false;
        List<String> markers = mapping.getStringList("detect");
        // An empty detect list means any directory matches.
        if (markers.isEmpty()) return true;
        for (String marker : markers) {
            if (new File(folder, marker).exists()) return true;
        }
        return false;
    }

    @Override
    public Report run(File folder) {
        List<Imported> results = new ArrayList<>();
        List<File> sources = sourceFiles(folder);
        int written = 0;

        for (File source : sources) {
            Imported result = one(source);
            results.add(result);
            // found counts every source file, written only the successes; 5 files with one arena
            // already present give found 5, written 4.
            if (result.ok()) written++;
        }
        return new Report(id, sources.size(), written, results);
    }

    // ---------- file sorgente ----------

    private List<File> sourceFiles(File folder) {
        String pattern = mapping.getString("source", "*.yml");
        int slash = pattern.lastIndexOf('/');
        File directory = slash < 0 ? folder : new File(folder, pattern.substring(0, slash));
        String glob = slash < 0 ? pattern : pattern.substring(slash + 1);

        if (!directory.isDirectory()) {
            return List.of();
        }
        // Only a leading star is understood: the glob becomes a suffix matched case-insensitively,
        // so "*.yml" accepts "Map.YML", and a glob without a star is also used as a plain suffix.
        String suffix = glob.startsWith("*") ? glob.substring(1) : glob;
        File[] found = directory.listFiles((dir, name) ->
                name.toLowerCase(Locale.ROOT).endsWith(suffix.toLowerCase(Locale.ROOT)));
        if (found == null) return List.of();

        List<File> out = new ArrayList<>(List.of(found));
        // Sorted by name so the report order does not depend on the file system.
        out.sort(Comparator.comparing(File::getName));
        return out;
    }

    // ---------- una arena ----------

    private Imported one(File source) {
        YamlConfiguration from = new YamlConfiguration();
        try {
            from.load(source);
        } catch (Exception e) {
            return Imported.failed(source.getName(), "file illeggibile: " + e.getMessage());
        }

        // The id comes from the mapped field, else from the file name; a blank value falls back to
        // the file name as well.
        String arenaId = string(from, path("id"), stripExtension(source.getName()));
        if (arenaId == null || arenaId.isBlank()) arenaId = stripExtension(source.getName());
        // Sanitised the same way targetFile names files, so "Castle 2" becomes "castle_2" and the
        // exists check, the stored id and the file name agree.
        arenaId = arenaId.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]", "_");

        // Checked before anything is built, so an existing arena is never overwritten.
        if (exists(arenaId)) {
            return Imported.failed(arenaId, "already exists: not overwriting it");
        }

        List<String> warnings = new ArrayList<>();
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("id", arenaId);
        out.put("game", game());
        out.put("display-name", string(from, path("display-name"), arenaId));
        out.put("enabled", false);
        out.put("imported-from", id);

        // ---- world ----
        writeWorld(from, out, warnings);

        // ---- players ----
        writePlayers(from, out, warnings);

        // ---- point semplici ----
        Map<String, Object> points = new LinkedHashMap<>();

        // Simple points, then team points, then loose generators all append to the same lists, so
        // team generators come before loose ones under GENERATOR.
        writeSimplePoints(from, points, warnings);

        // ---- teams ----
        int teams = writeTeams(from, out, points, warnings);

        // ---- generatori separati dai team ----
        writeGenerators(from, points, warnings);

        // The points key is left out entirely when no location parsed.
        if (!points.isEmpty()) out.put("points", points);
        if (teams == 0) warnings.add("no team found: you will have to place the spawns by hand");

        // ---- salvataggio ----
        File target = targetFile(arenaId);
        // targetFile returns null when the game's arena folder cannot be created.
        if (target == null) return Imported.failed(arenaId, "cannot create the folder");

        YamlConfiguration written = new YamlConfiguration();
        for (Map.Entry<String, Object> entry : out.entrySet()) {
            written.set(entry.getKey(), entry.getValue());
        }
        // The header sits above the id key and records the source format and the import day.
        written.setComments("id", List.of(
                "Arena imported from " + this.id + " il " + LocalDate.now(),
                "It starts DISABLED on purpose: check it with /sg check <id>,",
                "fix what is missing and then /sg enable " + arenaId + "."));
        try {
            written.save(target);
        } catch (Exception e) {
            return Imported.failed(arenaId, "scrittura fallita: " + e.getMessage());
        }
        return new Imported(arenaId, true, warnings);
    }

    // ---------- pezzi ----------

    private void writeWorld(YamlConfiguration from, Map<String, Object> out, List<String> warnings) {
        String world = string(from, path("world"), null);
        // Without a world field the world is the first part of the lobby location;
        // "arena1,10,64,5" gives "arena1".
        if (world == null) world = parseWorld(string(from, path("lobby"), null));

        Map<String, Object> section = new LinkedHashMap<>();
        if (world == null || world.isBlank()) {
            section.put("mode", "STATIC");
            warnings.add("no world name: world.mode set to STATIC, pick one by hand");
        } else {
            section.put("mode", "TEMPLATE");
            section.put("template", world);
            // The world itself is not copied: it has to be saved as a template by hand.
            warnings.add("mondo '" + world + "': save it as a template with /sg world template save "
                    + world + " " + world);
        }
        out.put("world", section);
    }

    private void writePlayers(YamlConfiguration from, Map<String, Object> out, List<String> warnings) {
        Map<String, Object> players = new LinkedHashMap<>();
        // Each count falls back to its default when unmapped or unparsable; "4.0" becomes 4.
        players.put("min", integer(from, path("min-players"), 2));
        players.put("max", integer(from, path("max-players"), 8));
        players.put("team-size", integer(from, path("team-size"), 1));
        out.put("players", players);
    }

    private void writeSimplePoints(YamlConfiguration from, Map<String, Object> points, List<String> warnings) {
        addPoint(points, "LOBBY_SPAWN", string(from, path("lobby"), null), null);
        addPoint(points, "SPECTATOR_SPAWN", string(from, path("spectator"), null), null);
        addPoint(points, "CENTER", string(from, path("center"), null), null);

        // A spectator point exists only if its string parsed, so an unparsable value also triggers
        // this warning.
        if (!points.containsKey("SPECTATOR_SPAWN")) {
            warnings.add("no spectator spawn: the centre of the arena will be used");
        }
    }

    /** Returns the number of teams imported. */
    private int writeTeams(YamlConfiguration from, Map<String, Object> out, Map<String, Object> points,
                           List<String> warnings) {
        String teamsPath = mapping.getString("teams.path", null);
        // Without a teams path no team is read and one() adds the no-team warning.
        if (teamsPath == null) return 0;
        ConfigurationSection section = from.getConfigurationSection(teamsPath);
        if (section == null) return 0;

        Map<String, Object> teams = new LinkedHashMap<>();
        int count = 0;

        for (String key : section.getKeys(false)) {
            ConfigurationSection team = section.getConfigurationSection(key);
            // Children that are not sections are skipped and not counted.
            if (team == null) continue;

            String name = key.toUpperCase(Locale.ROOT);
            // The team name is the key upper-cased, and the colour is read from the mapped key,
            // defaulting to "Color"; key "red" with no colour gives team RED, colour red.
            String colour = team.getString(mapping.getString("teams.color", "Color"), key.toLowerCase(Locale.ROOT));

            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("color", colour.toLowerCase(Locale.ROOT));
            entry.put("display-name", key);
            teams.put(name, entry);

            // Each team point carries the team name as its parameter; missing or unparsable
            // locations are dropped silently.
            addPoint(points, "TEAM_SPAWN", team.getString(mapping.getString("teams.spawn", "Spawn")), name);
            addPoint(points, "BED", team.getString(mapping.getString("teams.bed", "Bed")), name);
            addPoint(points, "SHOP_NPC", team.getString(mapping.getString("teams.shop", "Shop")), name);
            addPoint(points, "UPGRADE_NPC", team.getString(mapping.getString("teams.upgrade", "Upgrade")), name);

            // Generatori left inside the team section of their file.
            ConfigurationSection resources = mapping.section("teams.generators");
            if (resources != null) {
                for (String resource : resources.getKeys(false)) {
                    addPoint(points, "GENERATOR",
                            team.getString(resources.getString(resource, resource)),
                            resource.toUpperCase(Locale.ROOT));
                }
            }
            // Counted even when none of its points parsed.
            count++;
        }
        if (!teams.isEmpty()) out.put("teams", teams);
        return count;
    }

    private void writeGenerators(YamlConfiguration from, Map<String, Object> points, List<String> warnings) {
        String generatorsPath = mapping.getString("generators.path", null);
        if (generatorsPath == null) return;

        ConfigurationSection section = from.getConfigurationSection(generatorsPath);
        if (section == null) {
            // Alcuni formati li mettono in una lista semplice, senza tipo.
            List<?> flat = from.getList(generatorsPath);
            if (flat == null) return;
            for (Object raw : flat) {
                addPoint(points, "GENERATOR", String.valueOf(raw), "DIAMOND");
            }
            warnings.add("generators imported without a type: check the parameters");
            return;
        }
        for (String resource : section.getKeys(false)) {
            Object value = section.get(resource);
            String parameter = resource.toUpperCase(Locale.ROOT);
            // A resource holds either a list of locations or a single one; its key, upper-cased,
            // becomes the parameter.
            if (value instanceof List<?> list) {
                for (Object raw : list) {
                    addPoint(points, "GENERATOR", String.valueOf(raw), parameter);
                }
            } else if (value != null) {
                addPoint(points, "GENERATOR", String.valueOf(value), parameter);
            }
        }
    }

    // ---------- utility ----------

    @SuppressWarnings("unchecked")
    private void addPoint(Map<String, Object> points, String type, String raw, String parameter) {
        // parseLocation needs a world and three coordinates; anything shorter or non-numeric is
        // skipped without a warning.
        double[] location = parseLocation(raw);
        if (location == null) return;

        Map<String, Object> entry = new LinkedHashMap<>();
        // Floored, not truncated, so x -0.5 lands on block -1.
        entry.put("at", block(location));
        // Yaw and pitch are stored only when non-zero, so an explicit zero and a missing value
        // look the same.
        if (location[3] != 0) entry.put("yaw", location[3]);
        if (location[4] != 0) entry.put("pitch", location[4]);
        if (parameter != null) entry.put("parameter", parameter);

        ((List<Map<String, Object>>) points.computeIfAbsent(type,
                key -> new ArrayList<Map<String, Object>>())).add(entry);
    }

    private String path(String field) {
        // Source paths come from fields.<name> in the mapping; null means the field is not mapped.
        return mapping.getString("fields." + field, null);
    }

    private String string(YamlConfiguration from, String path, String fallback) {
        if (path == null) return fallback;
        Object value = from.get(path);
        // Any value type is accepted and turned into text, so numeric YAML values work too.
        return value == null ? fallback : String.valueOf(value);
    }

    private int integer(YamlConfiguration from, String path, int fallback) {
        if (path == null) return fallback;
        Object value = from.get(path);
        if (value == null) return fallback;
        try {
            // Parsed as a double and then cast, so 7.9 truncates to 7.
            return (int) Double.parseDouble(String.valueOf(value));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static String stripExtension(String name) {
        // Only the last dot counts: "a.b.yml" gives "a.b", and a name with no dot is returned
        // unchanged.
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }
}
