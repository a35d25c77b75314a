package net.lorletix.games.arena.marker;

import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The category of a position of interest. An open type rather than an enum:
 * any id can be turned into a type, and new ones are registered on first use.
 */
public final class MarkerType {

    /**
     * This must stay above the constants below. Static fields initialise in textual order, so
     * register would otherwise find the map still null.
     */
    private static final Map<String, MarkerType> REGISTRY = new ConcurrentHashMap<>();

    private final String id;
    private final String description;

    private MarkerType(String id, String description) {
        this.id = id;
        this.description = description;
    }

    /** The type of that id: it is created if it does not exist yet. */
    public static MarkerType of(String id) {
        // A null or blank id gives null rather than a type.
        if (id == null || id.isBlank()) return null;
        // Ids are trimmed, upper-cased with Locale.ROOT and have '-' turned into '_', so
        // "team-spawn" and "TEAM_SPAWN" name the same type. Types created here have an empty
        // description.
        String key = id.trim().toUpperCase(java.util.Locale.ROOT).replace('-', '_');
        // computeIfAbsent ensures that concurrent first uses of one id get the same instance.
        return REGISTRY.computeIfAbsent(key, k -> new MarkerType(k, ""));
    }

    /** Registers a type with its description, replacing any earlier one with the same id. */
    public static MarkerType register(String id, String description) {
        // The id must not be null. It is normalised the same way as in of.
        String key = id.trim().toUpperCase(java.util.Locale.ROOT).replace('-', '_');
        MarkerType type = new MarkerType(key, description);
        // The new instance replaces the entry, but instances handed out earlier stay equal to it,
        // because equality is by id alone.
        REGISTRY.put(key, type);
        return type;
    }

    public static Collection<MarkerType> all() {
        // A live view of the registry in no particular order, which grows whenever of creates a
        // type.
        return REGISTRY.values();
    }

    public String id() {
        return id;
    }

    public String description() {
        return description;
    }

    @Override
    public String toString() {
        return id;
    }

    @Override
    public boolean equals(Object other) {
        // Equality and hash use only the id, never the description.
        return other instanceof MarkerType t && t.id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    // --- Spawns and centre ---------------------------------------------------

    /** Where a team spawns; in a solo game, one player. */
    public static final MarkerType TEAM_SPAWN = register("TEAM_SPAWN", "where a team spawns (or one player, in solo games)");
    /** A generic spawn point, for free-for-all games. */
    public static final MarkerType PLAYER_SPAWN = register("PLAYER_SPAWN", "generic spawn point, for free-for-all games");
    /** Where spectators end up. */
    public static final MarkerType SPECTATOR_SPAWN = register("SPECTATOR_SPAWN", "where spectators end up");
    /** Waiting lobby inside the arena. */
    public static final MarkerType LOBBY_SPAWN = register("LOBBY_SPAWN", "waiting lobby inside the arena");
    /** The logical centre of the map. */
    public static final MarkerType CENTER = register("CENTER", "the logical centre of the map");

    // --- Objectives and resources --------------------------------------------

    /** Chest to fill from a loot table. */
    public static final MarkerType LOOT_CHEST = register("LOOT_CHEST", "chest to fill from a loot table");
    /** Resource generator. */
    public static final MarkerType GENERATOR = register("GENERATOR", "resource generator");
    /** A team's bed. */
    public static final MarkerType BED = register("BED", "a team's bed");
    /** A team's egg. */
    public static final MarkerType EGG = register("EGG", "a team's egg");
    /** A team's flag. */
    public static final MarkerType FLAG = register("FLAG", "a team's flag");
    /** The portal or door you score in. */
    public static final MarkerType GOAL = register("GOAL", "the portal or door you score in");
    /** A point to capture. */
    public static final MarkerType CAPTURE_POINT = register("CAPTURE_POINT", "punto da conquistare");

    // --- NPCs and plots ------------------------------------------------------

    /** Where the shop villager stands. */
    public static final MarkerType SHOP_NPC = register("SHOP_NPC", "where the shop villager stands");
    /** Where the upgrade villager stands. */
    public static final MarkerType UPGRADE_NPC = register("UPGRADE_NPC", "where the upgrade villager stands");
    /** A building plot. */
    public static final MarkerType PLOT = register("PLOT", "a building plot");

    // --- Runs ----------------------------------------------------------------

    /** Numbered checkpoint. */
    public static final MarkerType CHECKPOINT = register("CHECKPOINT", "checkpoint numerato");
    /** Start line. */
    public static final MarkerType START = register("START", "linea di partenza");
    /** Finish line. */
    public static final MarkerType FINISH = register("FINISH", "traguardo");
    /** Suggested hiding place. */
    public static final MarkerType HIDE_SPOT = register("HIDE_SPOT", "punto suggerito per nascondersi");

    // --- Areas ---------------------------------------------------------------

    /** An area that kills whoever touches it. */
    public static final MarkerType KILL_ZONE = register("KILL_ZONE", "an area that kills whoever touches it");
    /** An area where nobody can build. */
    public static final MarkerType NO_BUILD = register("NO_BUILD", "an area where nobody can build");

    // --- Pickups and drops ---------------------------------------------------

    /** Where the power-ups appear. */
    public static final MarkerType POWERUP = register("POWERUP", "where the power-ups appear");
    /** Where the pickable ingots appear. */
    public static final MarkerType GOLD_SPAWN = register("GOLD_SPAWN", "where the pickable ingots appear");
    /** Where the supply drops can land. */
    public static final MarkerType DROP_ZONE = register("DROP_ZONE", "where supply drops can land");
    /** A lucky block. */
    public static final MarkerType LUCKY_BLOCK = register("LUCKY_BLOCK", "a lucky block");

    // --- Other game mechanics ------------------------------------------------

    /** A team's wool area. */
    public static final MarkerType WOOL_AREA = register("WOOL_AREA", "a team's wool area");
    /** The chequered floor. */
    public static final MarkerType PARTY_FLOOR = register("PARTY_FLOOR", "the chequered floor");
    /** Where the reference build appears. */
    public static final MarkerType PREVIEW = register("PREVIEW", "where the reference build appears");
    /** Reload station. */
    public static final MarkerType AMMO_STATION = register("AMMO_STATION", "stazione di ricarica");

    // --- Mobs ----------------------------------------------------------------

    /** A mob or a boss: the parameter is the entry in mobs.spawns. */
    public static final MarkerType MOB_SPAWN = register("MOB_SPAWN", "A mob or a boss: the parameter is the entry in mobs.spawns");

    /** Generic point the game uses for its own purposes. */
    public static final MarkerType EVENT = register("EVENT", "generic point the game uses for its own purposes");
}
