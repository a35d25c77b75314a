/*
 * Loads one arena's settings from its config file into mutable fields and collections. Nothing is
 * read until parse runs, so the getters return null, zero or empty values before the first call.
 * parse reads the scalar settings first, then build components, teams, marker rules and manual
 * points, in that order. Bad input is recorded as a message in the problem list rather than
 * thrown, so loading carries on. The team helpers work out counts, ids and colours from explicit
 * teams, then from a TEAM-assigning component, then from player limits.
 */
package net.lorletix.games.arena;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.lorletix.games.arena.marker.Marker;
import net.lorletix.games.arena.marker.MarkerType;
import net.lorletix.games.core.config.ConfigFile;
import net.lorletix.games.core.util.ColorPalette;
import net.lorletix.games.core.util.Cuboid;
import net.lorletix.games.core.util.Effects;
import net.lorletix.games.core.util.Sections;
import net.lorletix.games.core.util.Vec3i;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;

/**
 * The declarative description of an arena: everything is read from
 * its config file.
 */
public final class ArenaSpec {
    /**
     * Only TEMPLATE and STATIC are checked by parse, which needs world.template for TEMPLATE and
     * both world.name and a region for STATIC; GENERATED is the default.
     */
    public enum WorldMode {GENERATED, TEMPLATE, STATIC}

    /**
     * The default depends on the world mode: ROLLBACK when the mode is STATIC, RECREATE otherwise.
     */
    public enum ResetMode {RECREATE, ROLLBACK, NONE}

    private final String id;
    private final String game;
    private final ConfigFile file;

    private String displayName;
    private String description;
    private String author;
    private boolean enabled;
    private Material icon;
    private int weight;
    private boolean requiresPermission;

    private int minPlayers;
    private int maxPlayers;
    private int teamSize;
    private boolean fillEmptyTeams;

    private WorldMode worldMode;
    private ResetMode resetMode;
    private String templateName;
    private String staticWorldName;
    private World.Environment environment;
    private String generator;
    private int spawnHeight;
    private int border;
    private long time;
    private boolean storm;
    private Cuboid region;

    /**
     * These four collections live as long as the object and are cleared at the start of their own
     * parse step, so a re-parse replaces their contents instead of appending; the getters hand out
     * these live instances.
     */
    private final List<BuildComponent> components = new ArrayList<>();
    private final Map<String, TeamSpec> teams = new LinkedHashMap<>();
    private final Map<Material, String> markerRules = new LinkedHashMap<>();
    private final List<Marker> manualPoints = new ArrayList<>();
    /**
     * Holds messages from every parse step plus the file's own problems; none of them stops
     * parsing.
     */
    private final List<String> problems = new ArrayList<>();

    /**
     * A team of the arena: id, display name, colour and size.
     */
    public record TeamSpec(String id, String displayName, String color, int size) {
    }

    public ArenaSpec(String id, String game, ConfigFile file) {
        this.id = id;
        this.game = game;
        this.file = file;
    }

    /**
     * Parses the whole file. {@code gameMarkerDefaults} are the marker rules
     * of the game, on top of which the arena rules are laid.
     */
    public void parse(Map<Material, String> gameMarkerDefaults) {
        // Without this, parsing a second time would keep the messages from the earlier run.
        problems.clear();

        displayName = file.getString("display-name", id);
        description = file.getString("description", "");
        author = file.getString("author", "");
        enabled = file.getBool("enabled", true);
        icon = file.getMaterial("icon", Material.MAP);
        weight = file.getInt("weight", 1, 0, 1000);
        requiresPermission = file.getBool("permission", false);

        minPlayers = file.getInt("players.min", 2, 1, 200);
        maxPlayers = file.getInt("players.max", 8, 1, 200);
        teamSize = file.getInt("players.team-size", 1, 1, 64);
        fillEmptyTeams = file.getBool("players.fill-empty-teams", false);
        // For example, min 10 and max 4 records a message and leaves both at 4.
        if (minPlayers > maxPlayers) {
            problems.add("players.min (" + minPlayers + ") is greater than players.max ("
                    + maxPlayers + "): uso min = max = " + maxPlayers + ".");
            minPlayers = maxPlayers;
        }

        worldMode = file.getEnum("world.mode", WorldMode.class, WorldMode.GENERATED);
        // This must come after worldMode is read, because that value picks the default.
        resetMode = file.getEnum("world.reset", ResetMode.class,
                worldMode == WorldMode.STATIC ? ResetMode.ROLLBACK : ResetMode.RECREATE);
        templateName = file.getString("world.template", "");
        staticWorldName = file.getString("world.name", "");
        environment = file.getEnum("world.environment", World.Environment.class, World.Environment.NORMAL);
        generator = file.getString("world.generator", "VOID");
        spawnHeight = file.getInt("world.spawn-height", 100, -64, 320);
        border = file.getInt("world.border", 0, 0, 60000);
        time = file.getLong("world.time", 6000);
        storm = file.getBool("world.weather-storm", false);
        // world.region wins; the top-level key is read only when this returns null.
        region = file.getCuboid("world.region", null);
        if (region == null) {
            region = file.getCuboid("region", null); // fallback key, one level up
        }
        // These checks only record messages; the values they complain about are kept as they are.
        if (worldMode == WorldMode.TEMPLATE && templateName.isBlank()) {
            problems.add("world.mode is TEMPLATE but world.template is empty.");
        }
        if (worldMode == WorldMode.STATIC && staticWorldName.isBlank()) {
            problems.add("world.mode is STATIC but world.name is empty.");
        }
        if (worldMode == WorldMode.STATIC && region == null) {
            problems.add("a STATIC arena needs world.region (min and max).");
        }

        // Components must be parsed after spawnHeight is known, since it supplies their fallback
        // centre; the file's problems are appended last so the arena's own messages come first.
        parseComponents();
        parseTeams();
        parseMarkers(gameMarkerDefaults);
        parsePoints();
        problems.addAll(file.problems());
    }

    private void parseComponents() {
        components.clear();
        // With the default spawn height of 100, components with no centre of their own fall back
        // to (0, 100, 0).
        Vec3i fallbackCentre = new Vec3i(0, spawnHeight, 0);
        List<?> raw = file.getMapList("build.components");
        for (Object entry : raw) {
            ConfigurationSection section = toSection(entry);
            // A null result means the section was missing or its layout was invalid; in the
            // invalid case the component parser has already added a message, and the entry is
            // skipped.
            BuildComponent component = BuildComponent.parse(section, fallbackCentre, problems);
            if (component != null) {
                components.add(component);
            }
        }
    }

    private void parseTeams() {
        teams.clear();
        ConfigurationSection section = file.section("teams");
        if (section == null) {
            return;
        }
        // The index advances for every key, whether or not it is a section, so the palette colour
        // follows the team's position in the file.
        int index = 0;
        for (String key : section.getKeys(false)) {
            ConfigurationSection team = section.getConfigurationSection(key);
            // A key without a section, such as a plain scalar value, takes its colour from the
            // palette by position; a section without a color uses the lower-cased key, so key Blue
            // gives blue.
            String colour = team == null ? ColorPalette.byIndex(index) : team.getString("color", key.toLowerCase(Locale.ROOT));
            String name = team == null ? key : team.getString("display-name", key);
            int size = team == null ? teamSize : team.getInt("size", teamSize);
            // Keys are upper-cased, so two keys differing only in case collapse into one entry,
            // the later one winning; the LinkedHashMap keeps the order of the file.
            teams.put(key.toUpperCase(Locale.ROOT), new TeamSpec(key.toUpperCase(Locale.ROOT), name, colour, size));
            index++;
        }
    }

    private void parseMarkers(Map<Material, String> gameDefaults) {
        markerRules.clear();
        // Game defaults go in first so that any arena entry for the same material overwrites them.
        if (gameDefaults != null) {
            markerRules.putAll(gameDefaults);
        }
        ConfigurationSection section = file.section("markers");
        if (section == null) {
            return;
        }
        for (String key : section.getKeys(false)) {
            Material material = Effects.material(key);
            if (material == null) {
                problems.add("markers: '" + key + "' is not a material.");
                continue;
            }
            String rule = section.getString(key, "");
            if (rule.isBlank()) {
                markerRules.remove(material); // the arena suppresses the game rule
            } else if (MarkerType.of(rule.split(":")[0]) == null) {
                problems.add("markers." + key + ": '" + rule + "' is not a known marker.");
            } else {
                markerRules.put(material, rule);
            }
        }
    }

    private void parsePoints() {
        manualPoints.clear();
        ConfigurationSection section = file.section("points");
        if (section == null) {
            return;
        }
        for (String typeName : section.getKeys(false)) {
            MarkerType type = MarkerType.of(typeName);
            if (type == null) {
                problems.add("points: '" + typeName + "' is not a known marker.");
                continue;
            }
            // Entries that are not maps are skipped without a message.
            for (Object entry : section.getList(typeName, List.of())) {
                if (!(entry instanceof Map<?, ?> map)) {
                    continue;
                }
                Vec3i at = parseVec(map.get("at"));
                if (at == null) {
                    problems.add("points." + typeName + ": location missing or invalid.");
                    continue;
                }
                // A missing or non-numeric yaw or pitch becomes 0.
                float yaw = number(map.get("yaw"), 0f);
                float pitch = number(map.get("pitch"), 0f);
                Object parameter = map.get("parameter");
                // Any parameter value is stored as its string form; an absent one stays null.
                manualPoints.add(new Marker(type, parameter == null ? null : String.valueOf(parameter), at, yaw, pitch));
            }
        }
    }

    /**
     * Works on any object through its string form: an Integer 90 gives 90.0, and text such as abc
     * gives the fallback.
     */
    private static float number(Object raw, float fallback) {
        if (raw == null) {
            return fallback;
        }
        try {
            return Float.parseFloat(String.valueOf(raw));
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    private static Vec3i parseVec(Object raw) {
        if (raw == null) {
            return null;
        }
        // Each of the first three values is floored, so [1.7, -0.5, 3] gives (1, -1, 3); lists
        // with fewer than three values drop through to the string parse below.
        if (raw instanceof List<?> list && list.size() >= 3) {
            try {
                return new Vec3i(
                        (int) Math.floor(Double.parseDouble(String.valueOf(list.get(0)))),
                        (int) Math.floor(Double.parseDouble(String.valueOf(list.get(1)))),
                        (int) Math.floor(Double.parseDouble(String.valueOf(list.get(2)))));
            } catch (NumberFormatException ignored) {
                return null;
            }
        }
        // Values that are not lists, such as strings, go to Vec3i.parse.
        return Vec3i.parse(String.valueOf(raw));
    }

    /**
     * Bukkit turns maps nested in lists into plain maps; they are converted
     * back to sections so the component parser reads the usual namespace.
     */
    private static ConfigurationSection toSection(Object entry) {
        return Sections.of(entry);
    }

    // ---- getters ----

    public String id() {
        return id;
    }

    public String game() {
        return game;
    }

    public ConfigFile file() {
        return file;
    }

    public String displayName() {
        return displayName;
    }

    public String description() {
        return description;
    }

    public String author() {
        return author;
    }

    public boolean enabled() {
        return enabled;
    }

    public Material icon() {
        return icon;
    }

    public int weight() {
        return weight;
    }

    public boolean requiresPermission() {
        return requiresPermission;
    }

    public String permissionNode() {
        // Built from the game and arena id, so the same arena id under two games gives two
        // distinct nodes.
        return "shadowgames.arena." + game + "." + id;
    }

    public int minPlayers() {
        return minPlayers;
    }

    public int maxPlayers() {
        return maxPlayers;
    }

    public int teamSize() {
        return teamSize;
    }

    public boolean fillEmptyTeams() {
        return fillEmptyTeams;
    }

    public WorldMode worldMode() {
        return worldMode;
    }

    public ResetMode resetMode() {
        return resetMode;
    }

    public String templateName() {
        return templateName;
    }

    public String staticWorldName() {
        return staticWorldName;
    }

    public World.Environment environment() {
        return environment;
    }

    public String generator() {
        return generator;
    }

    public int spawnHeight() {
        return spawnHeight;
    }

    public int border() {
        return border;
    }

    public long time() {
        return time;
    }

    public boolean storm() {
        return storm;
    }

    public Cuboid region() {
        return region;
    }

    public List<BuildComponent> components() {
        return components;
    }

    public Map<String, TeamSpec> teams() {
        return teams;
    }

    public Map<Material, String> markerRules() {
        return markerRules;
    }

    public List<Marker> manualPoints() {
        return manualPoints;
    }

    public List<String> problems() {
        return problems;
    }

    public void enabled(boolean value) {
        this.enabled = value;
        // Sets both the field and the config value, so a later parse of the same file reads back
        // the new state.
        file.set("enabled", value);
    }

    // ---- team helpers ----

    /**
     * How many teams the arena has (explicit blocks if present, otherwise
     * the TEAM slots of the components, otherwise max/team-size).
     */
    public int teamCount() {
        // For example, with no teams and no TEAM component, max 8 and team-size 3 give 8 / 3 = 2
        // teams; max 2 and team-size 4 give 0, which is raised to 1.
        if (!teams.isEmpty()) {
            return teams.size();
        }
        for (BuildComponent component : components) {
            if (component.assigns() == BuildComponent.Assigns.TEAM) {
                // Only the first component that assigns TEAM counts; any later ones are ignored.
                return component.layout().count();
            }
        }
        return Math.max(1, maxPlayers / Math.max(1, teamSize));
    }

    /**
     * The identifiers of the teams of the arena.
     */
    public List<String> teamIds() {
        if (!teams.isEmpty()) {
            // A new list, in the order the teams were declared.
            return new ArrayList<>(teams.keySet());
        }
        List<String> out = new ArrayList<>();
        int count = teamCount();
        for (int i = 0; i < count; i++) {
            // Generated ids are upper-cased palette names by position, so colorOf can map an id
            // back to its palette index.
            out.add(ColorPalette.byIndex(i).toUpperCase(Locale.ROOT));
        }
        return out;
    }

    /**
     * The colour of a team (palette by order if not declared).
     */
    public String colorOf(String teamId) {
        // The lookup upper-cases the id, so it matches the upper-cased keys whatever case the
        // caller uses.
        TeamSpec spec = teams.get(teamId.toUpperCase(Locale.ROOT));
        if (spec != null) {
            return spec.color();
        }
        List<String> ids = teamIds();
        // An id that is not found gives -1, which is raised to 0, so unknown teams get the first
        // palette colour.
        int index = ids.indexOf(teamId.toUpperCase(Locale.ROOT));
        return ColorPalette.byIndex(Math.max(0, index));
    }
}
