/*
 * Spawns configured mob groups at a match's MOB_SPAWN markers and keeps them alive over the match.
 * load reads the groups from the arena file, falling back to the game config, and must run before
 * spawnAll. tick, called repeatedly, drops dead entities, schedules their group's respawn at the
 * same block and updates the single boss bar. onKilled rewards the killer only while the dead
 * entity is still in the tracked list, so it has to run before the next tick removes it; clear
 * removes every entity and pending respawn.
 */
package net.lorletix.games.game.mob;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.lorletix.games.GamesCore;
import net.lorletix.games.arena.marker.Marker;
import net.lorletix.games.arena.marker.MarkerType;
import net.lorletix.games.core.config.ConfigFile;
import net.lorletix.games.core.util.Ids;
import net.lorletix.games.core.util.Text;
import net.lorletix.games.core.util.TimeUtil;
import net.lorletix.games.game.Match;
import net.lorletix.games.game.MatchPlayer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;

/**
 * Spawns and tracks config-driven custom mobs ({@code mobs.spawns.*}) for a match.
 *
 * <p>Live references to the spawned entities are kept to notice deaths, drive the boss bar
 * and respawn each group with its own interval.
 */
public final class ArenaMobs {

    /** One configured spawn group ({@code mobs.spawns.<key>}). */
    public record Spawn(String key, String id, int amount, int level, String displayName, boolean glowing,
                        boolean bossBar, String bossBarColour, Duration respawn,
                        long coins, long xp, List<String> commands) {
    }

    /** A living tracked entity. */
    private record Alive(Entity entity, Spawn spawn, Location at) {
    }

    private final GamesCore core;
    private final Match match;
    /**
     * Groups keyed by their lowercased config key, which is also what marker parameters are
     * matched against.
     */
    private final Map<String, Spawn> spawns = new LinkedHashMap<>();
    private final List<Alive> alive = new ArrayList<>();
    /**
     * Pending respawns, keyed "group@x,y,z" by block position and valued as epoch milliseconds
     * when they are due.
     */
    private final Map<String, Long> respawnAt = new LinkedHashMap<>();

    private BossBar bossBar;
    private Entity bossEntity;
    /**
     * Starts at 1 so the health ratio never divides by zero before a boss is attached.
     */
    private double bossMaxHealth = 1D;
    private boolean enabled;

    public ArenaMobs(GamesCore core, Match match) {
        this.core = core;
        this.match = match;
    }

    public void load() {
        spawns.clear();
        enabled = core.configs().resolveBool(match.arena().spec().file().raw(),
                match.gameId(), "mobs.enabled", true);
        // When disabled, spawns stays empty, so isEnabled is false and spawnAll and tick do
        // nothing.
        if (!enabled) {
            return;
        }
        ConfigurationSection section = section("mobs.spawns");
        if (section == null) {
            return;
        }
        for (String key : section.getKeys(false)) {
            ConfigurationSection node = section.getConfigurationSection(key);
            if (node == null) {
                continue;
            }
            String id = node.getString("id", null);
            if (id == null || id.isBlank()) {
                core.log().warning("mobs.spawns." + key + ": missing 'id'.");
                continue;
            }
            // Amount and level are floored at 1; a respawn of zero means the group is never
            // scheduled again after dying.
            spawns.put(key.toLowerCase(Locale.ROOT), new Spawn(key.toLowerCase(Locale.ROOT), id,
                    Math.max(1, node.getInt("amount", 1)),
                    Math.max(1, node.getInt("level", 1)),
                    node.getString("name", null),
                    node.getBoolean("glowing", false),
                    node.getBoolean("boss-bar", false),
                    node.getString("boss-bar-color", "RED"),
                    TimeUtil.parseOr(node.getString("respawn", "0"), Duration.ZERO),
                    node.getLong("reward.coins", 0L),
                    node.getLong("reward.xp", 0L),
                    node.getStringList("reward.commands")));
        }
    }

    private ConfigurationSection section(String path) {
        // An arena section replaces the game's section as a whole; the two are not merged.
        ConfigurationSection arena = match.arena().spec().file().section(path);
        if (arena != null) {
            return arena;
        }
        ConfigFile game = core.configs().game(match.gameId());
        return game == null ? null : game.section(path);
    }

    public boolean isEnabled() {
        return enabled && !spawns.isEmpty();
    }

    public int aliveCount() {
        return alive.size();
    }

    /** Spawns every MOB_SPAWN marker whose parameter names a configured spawn. */
    public void spawnAll() {
        if (!isEnabled() || match.world() == null) {
            return;
        }
        for (Marker marker : match.world().markers().of(MarkerType.MOB_SPAWN)) {
            // A marker without a parameter is looked up under the empty key and usually just logs
            // the warning.
            String key = marker.parameter() == null ? "" : marker.parameter().toLowerCase(Locale.ROOT);
            Spawn spawn = spawns.get(key);
            if (spawn == null) {
                core.log().warning("MOB_SPAWN marker with parameter '" + key + "' but no mobs.spawns."
                        + key + " in " + match.gameId() + "/" + match.arena().id() + ".");
                continue;
            }
            spawnAt(spawn, marker.toStandLocation(match.bukkitWorld()));
        }
    }

    private void spawnAt(Spawn spawn, Location at) {
        for (int i = 0; i < spawn.amount(); i++) {
            Entity entity = core.mobs().spawn(spawn.id(), at, spawn.level());
            // The first failed spawn stops the rest of this group's amount at that marker.
            if (entity == null) {
                return;
            }
            core.mobs().prepare(entity, spawn.displayName(), spawn.glowing());
            // The location is cloned so later changes to the caller's object cannot shift the
            // block key used for respawns.
            alive.add(new Alive(entity, spawn, at.clone()));
            // Only one bar exists at a time: it follows the first boss-bar entity spawned while no
            // bar is active, and later bosses get none until it is gone.
            if (spawn.bossBar() && bossBar == null) {
                attachBossBar(entity, spawn);
            }
        }
    }

    private void attachBossBar(Entity entity, Spawn spawn) {
        // A non-living entity gets no bar and leaves bossBar null, so the next boss-bar spawn can
        // take it.
        if (!(entity instanceof LivingEntity living)) {
            return;
        }
        BarColor colour;
        try {
            colour = BarColor.valueOf(spawn.bossBarColour().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            colour = BarColor.RED;
        }
        String title = spawn.displayName() == null ? spawn.id() : spawn.displayName();
        bossBar = Bukkit.createBossBar(Text.translate(title), colour, BarStyle.SEGMENTED_10);
        bossEntity = entity;
        AttributeInstance attribute = living.getAttribute(Attribute.MAX_HEALTH);
        // Max health comes from the attribute when present, else current health; a zero or
        // negative value is replaced by 1.
        bossMaxHealth = attribute == null ? living.getHealth() : attribute.getValue();
        if (bossMaxHealth <= 0D) {
            bossMaxHealth = 1D;
        }
        for (Player player : match.players()) {
            bossBar.addPlayer(player);
        }
    }

    /** Updates the boss bar and respawn timers. */
    public void tick() {
        if (!isEnabled()) {
            return;
        }
        // Detect deaths by dropping dead/invalid tracked entities.
        alive.removeIf(entry -> {
            if (entry.entity().isValid() && !entry.entity().isDead()) {
                return false;
            }
            // Each death at the same group and block overwrites the due time, so the last one to
            // die sets when the group returns.
            if (!entry.spawn().respawn().isZero()) {
                respawnAt.put(respawnKey(entry),
                        System.currentTimeMillis() + entry.spawn().respawn().toMillis());
            }
            return true;
        });
        long now = System.currentTimeMillis();
        respawnAt.entrySet().removeIf(entry -> {
            if (entry.getValue() > now) {
                return false;
            }
            int at = entry.getKey().indexOf('@');
            // The group name is everything before the first '@'. A group missing after a reload,
            // or an unreadable location, drops the entry without a respawn, as do survivors of the
            // group at that block; the last of them to die schedules it again.
            Spawn spawn = spawns.get(entry.getKey().substring(0, at));
            Location where = unkey(entry.getKey().substring(at + 1));
            if (spawn != null && where != null && !anyAlive(entry.getKey())) {
                // A respawn brings back the group's whole amount, not just the mobs that died.
                spawnAt(spawn, where);
            }
            return true;
        });
        updateBossBar();
    }

    private void updateBossBar() {
        if (bossBar == null) {
            return;
        }
        // Once the boss is dead or unloaded the bar is hidden and dropped, letting a later boss
        // spawn attach a new one.
        if (bossEntity == null || bossEntity.isDead() || !bossEntity.isValid()) {
            bossBar.removeAll();
            bossBar = null;
            bossEntity = null;
            return;
        }
        if (bossEntity instanceof LivingEntity living) {
            // Health 15 of 20 gives progress 0.75; the clamp keeps health above the stored maximum
            // from exceeding 1.
            bossBar.setProgress(Math.max(0D, Math.min(1D, living.getHealth() / bossMaxHealth)));
        }
        // Players who joined the match after the bar was created are added here.
        for (Player player : match.players()) {
            if (!bossBar.getPlayers().contains(player)) {
                bossBar.addPlayer(player);
            }
        }
    }

    private String key(Location at) {
        // Only block coordinates are kept, so mobs spawned within the same block share one respawn
        // key.
        return at.getBlockX() + "," + at.getBlockY() + "," + at.getBlockZ();
    }

    private String respawnKey(Alive entry) {
        return entry.spawn().key() + "@" + key(entry.at());
    }

    private boolean anyAlive(String respawnKey) {
        for (Alive entry : alive) {
            if (respawnKey.equals(respawnKey(entry))) {
                return true;
            }
        }
        return false;
    }

    private Location unkey(String raw) {
        String[] parts = raw.split(",");
        if (parts.length < 3 || match.bukkitWorld() == null) {
            return null;
        }
        try {
            // The 0.5 offsets put respawns at the centre of the stored block, not at the exact
            // original position.
            return new Location(match.bukkitWorld(),
                    Double.parseDouble(parts[0]) + 0.5,
                    Double.parseDouble(parts[1]),
                    Double.parseDouble(parts[2]) + 0.5);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Awards and announces a player's kill of a tracked mob. */
    public void onKilled(Entity entity, Player killer) {
        if (!core.mobs().isOurs(entity)) {
            return;
        }
        Spawn spawn = null;
        for (Alive entry : alive) {
            if (entry.entity().equals(entity)) {
                spawn = entry.spawn();
                break;
            }
        }
        // Kills with no player killer, or of entities no longer tracked, give no rewards or
        // broadcast.
        if (spawn == null || killer == null) {
            return;
        }
        MatchPlayer participant = match.of(killer);
        if (participant == null) {
            return;
        }
        match.stat(participant, "mobs_killed", 1L);
        if (spawn.bossBar()) {
            match.stat(participant, "bosses_killed", 1L);
        }
        if (spawn.coins() > 0) {
            core.profiles().addCoins(killer.getUniqueId(), spawn.coins());
        }
        if (spawn.xp() > 0) {
            core.profiles().addXp(killer.getUniqueId(), spawn.xp());
        }
        // Each command runs from the console with the killer's name and the mob id substituted.
        for (String command : spawn.commands()) {
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command
                    .replace("%player%", Ids.commandArgument(killer.getName()))
                    .replace("%mob%", spawn.id()));
        }
        String name = spawn.displayName() == null ? spawn.id() : spawn.displayName();
        match.broadcast(spawn.bossBar() ? "game.mob.boss-killed" : "game.mob.killed",
                "player", killer.getName(), "mob", name);
    }

    /** Despawns everything. */
    public void clear() {
        for (Alive entry : alive) {
            // After removing tracked entities and timers, the mob service is also asked to clear
            // the match world.
            if (entry.entity().isValid()) {
                entry.entity().remove();
            }
        }
        alive.clear();
        respawnAt.clear();
        if (bossBar != null) {
            bossBar.removeAll();
            bossBar = null;
            bossEntity = null;
        }
        if (match.bukkitWorld() != null) {
            core.mobs().clear(match.bukkitWorld());
        }
    }
}
