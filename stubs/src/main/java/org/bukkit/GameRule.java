/* Stand-in of the Paper server API (Paper cannot be had here): written from the plug-in's callers. */
package org.bukkit;

import java.util.ArrayList;
import java.util.List;

/** A world rule with its name, value type and default value. */
public final class GameRule<T> {
    /**
     * Only the rules declared below are listed, so values and getByName know fewer rules than
     * Bukkit, which also has ones such as universalAnger and forgiveDeadPlayers; those names give
     * null here.
     */
    private static final List<GameRule<?>> ALL = new ArrayList<>();

    public static final GameRule<Boolean> ANNOUNCE_ADVANCEMENTS = bool("announceAdvancements", true);
    public static final GameRule<Boolean> COMMAND_BLOCK_OUTPUT = bool("commandBlockOutput", true);
    public static final GameRule<Boolean> DISABLE_ELYTRA_MOVEMENT_CHECK = bool("disableElytraMovementCheck", false);
    public static final GameRule<Boolean> DISABLE_RAIDS = bool("disableRaids", false);
    public static final GameRule<Boolean> DO_DAYLIGHT_CYCLE = bool("doDaylightCycle", true);
    public static final GameRule<Boolean> DO_ENTITY_DROPS = bool("doEntityDrops", true);
    public static final GameRule<Boolean> DO_FIRE_TICK = bool("doFireTick", true);
    public static final GameRule<Boolean> DO_IMMEDIATE_RESPAWN = bool("doImmediateRespawn", false);
    public static final GameRule<Boolean> DO_INSOMNIA = bool("doInsomnia", true);
    public static final GameRule<Boolean> DO_LIMITED_CRAFTING = bool("doLimitedCrafting", false);
    public static final GameRule<Boolean> DO_MOB_LOOT = bool("doMobLoot", true);
    public static final GameRule<Boolean> DO_MOB_SPAWNING = bool("doMobSpawning", true);
    public static final GameRule<Boolean> DO_PATROL_SPAWNING = bool("doPatrolSpawning", true);
    public static final GameRule<Boolean> DO_TILE_DROPS = bool("doTileDrops", true);
    public static final GameRule<Boolean> DO_TRADER_SPAWNING = bool("doTraderSpawning", true);
    public static final GameRule<Boolean> DO_VINES_SPREAD = bool("doVinesSpread", true);
    public static final GameRule<Boolean> DO_WARDEN_SPAWNING = bool("doWardenSpawning", true);
    public static final GameRule<Boolean> DO_WEATHER_CYCLE = bool("doWeatherCycle", true);
    public static final GameRule<Boolean> DROWNING_DAMAGE = bool("drowningDamage", true);
    public static final GameRule<Boolean> FALL_DAMAGE = bool("fallDamage", true);
    public static final GameRule<Boolean> FIRE_DAMAGE = bool("fireDamage", true);
    public static final GameRule<Boolean> FREEZE_DAMAGE = bool("freezeDamage", true);
    public static final GameRule<Boolean> KEEP_INVENTORY = bool("keepInventory", false);
    public static final GameRule<Boolean> LOG_ADMIN_COMMANDS = bool("logAdminCommands", true);
    public static final GameRule<Boolean> MOB_GRIEFING = bool("mobGriefing", true);
    public static final GameRule<Boolean> NATURAL_REGENERATION = bool("naturalRegeneration", true);
    public static final GameRule<Boolean> REDUCED_DEBUG_INFO = bool("reducedDebugInfo", false);
    public static final GameRule<Boolean> SEND_COMMAND_FEEDBACK = bool("sendCommandFeedback", true);
    public static final GameRule<Boolean> SHOW_DEATH_MESSAGES = bool("showDeathMessages", true);
    public static final GameRule<Boolean> SPECTATORS_GENERATE_CHUNKS = bool("spectatorsGenerateChunks", true);
    public static final GameRule<Integer> MAX_COMMAND_CHAIN_LENGTH = integer("maxCommandChainLength", 65536);
    public static final GameRule<Integer> MAX_ENTITY_CRAMMING = integer("maxEntityCramming", 24);
    public static final GameRule<Integer> PLAYERS_SLEEPING_PERCENTAGE = integer("playersSleepingPercentage", 100);
    public static final GameRule<Integer> RANDOM_TICK_SPEED = integer("randomTickSpeed", 3);
    public static final GameRule<Integer> SNOW_ACCUMULATION_HEIGHT = integer("snowAccumulationHeight", 1);
    public static final GameRule<Integer> SPAWN_RADIUS = integer("spawnRadius", 10);

    private final String name;
    private final Class<T> type;
    /**
     * Bukkit's GameRule holds only a name and a type, and a world's default comes from
     * World.getGameRuleDefault; here each rule carries its own default.
     */
    private final T defaultValue;

    private GameRule(String name, Class<T> type, T defaultValue) {
        this.name = name;
        this.type = type;
        this.defaultValue = defaultValue;
        ALL.add(this);
    }

    private static GameRule<Boolean> bool(String name, boolean defaultValue) {
        return new GameRule<>(name, Boolean.class, defaultValue);
    }

    private static GameRule<Integer> integer(String name, int defaultValue) {
        return new GameRule<>(name, Integer.class, defaultValue);
    }

    public static GameRule<?>[] values() {
        return ALL.toArray(new GameRule<?>[0]);
    }

    /** The rule with exactly this name, or null. */
    public static GameRule<?> getByName(String name) {
        for (GameRule<?> rule : ALL)
            if (rule.name.equals(name)) return rule;
        return null;
    }

    public String getName() {
        return name;
    }

    public Class<T> getType() {
        return type;
    }

    /** The value a world has until the rule is set. */
    T defaultValue() {
        return defaultValue;
    }

    @Override
    public String toString() {
        return "GameRule{" + name + "}";
    }
}
