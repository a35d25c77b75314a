/*
 * Runs one HungerGames match. onPrepare loads the tier1, tier2 and feast loot tables, can fill
 * every marked chest, and remembers the block under each player spawn. onStart freezes players for
 * a configured time, onTick counts it down, and release restores movement and removes those
 * pedestals. Scheduled events trigger chest refills, the feast ring and the deathmatch, which sets
 * the flag that onDeath checks when crediting deathmatch wins. Chest opens are stored as
 * per-player flags that the scoreboard counts back.
 */
package net.lorletix.games.games.hungergames;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import net.lorletix.games.GamesCore;
import net.lorletix.games.arena.Arena;
import net.lorletix.games.arena.marker.MarkerType;
import net.lorletix.games.arena.world.MatchWorld;
import net.lorletix.games.core.config.ConfigFile;
import net.lorletix.games.core.util.TimeUtil;
import net.lorletix.games.game.GameMode;
import net.lorletix.games.game.Match;
import net.lorletix.games.game.MatchPlayer;
import net.lorletix.games.game.loot.LootTable;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;

/**
 * A HungerGames match: a frozen start on pedestals, tiered loot chests, and the
 * reactions to the scheduled chest refill, feast and deathmatch events.
 */
public final class HungerGamesMatch extends Match {

    /**
     * Remaining freeze in ticks; onStart sets it and onTick decrements it once per call while
     * frozen, dividing by 20 for the seconds shown to players.
     */
    private int freezeTicks;
    /**
     * Starts true, so onInteract returns false for every interaction until release runs or onStart
     * finds a zero-length freeze.
     */
    private boolean frozen = true;
    /**
     * Set only in startDeathmatch; from then on onDeath credits killers with deathmatch_wins.
     */
    private boolean deathmatch;
    private final Random random = new Random();
    /**
     * Keyed by lower-case tier name, because fillChests lower-cases the marker parameter before
     * the lookup.
     */
    private final Map<String, LootTable> tables = new LinkedHashMap<>();
    /**
     * The blocks directly under each PLAYER_SPAWN marker, collected in onPrepare and set to air at
     * release.
     */
    private final List<Block> pedestals = new ArrayList<>();

    public HungerGamesMatch(GamesCore core, GameMode mode, Arena arena, MatchWorld world, long id) {
        super(core, mode, arena, world, id);
    }

    @Override protected void onPrepare() {
        ConfigFile config = core.configs().game("hungergames");
        // Without a game config no tables are loaded, so fillChests skips every chest and
        // spawnFeast returns without placing anything.
        if (config != null) {
            tables.put("tier1", LootTable.parse(config, "loot.tier1"));
            tables.put("tier2", LootTable.parse(config, "loot.tier2"));
            tables.put("feast", LootTable.parse(config, "loot.feast"));
        }
        // Must run after the tables are loaded; the null argument fills every tier.
        if (settingBool("chests.fill-on-start", true)) fillChests(null);
        rememberPedestals();
    }

    /** Remembers the pedestal under each spawnpoint so it can be removed at GO. */
    private void rememberPedestals() {
        for (var spawn : world().markers().of(MarkerType.PLAYER_SPAWN)) {
            Block below = spawn.position().toLocation(bukkitWorld()).getBlock().getRelative(0, -1, 0);
            pedestals.add(below);
        }
    }

    @Override protected void onStart() {
        // A zero duration leaves frozen false, so players move at once and onTick returns straight
        // away.
        freezeTicks = TimeUtil.ticksInt(settingDuration("start.freeze", Duration.ofSeconds(30)));
        frozen = freezeTicks > 0;
        if (frozen) {
            for (MatchPlayer p : playing()) {
                Player player = p.player();
                if (player == null) continue;
                player.setWalkSpeed(0);
                if (settingBool("start.invulnerable-during-freeze", true)) player.setInvulnerable(true);
            }
            // Integer division truncates the seconds, e.g. 610 ticks is announced as 30.
            broadcast("game.hungergames.freeze", "time", freezeTicks / 20);
        }
    }

    @Override protected void onTick(int tick) {
        if (!frozen) return;
        // Pre-decrement: with 600 ticks, release runs on the 600th onTick call, and the action bar
        // fires at 580 down to 20, showing 29 down to 1.
        if (--freezeTicks <= 0) {
            release();
            return;
        }
        if (freezeTicks % 20 == 0) broadcastActionBar("game.hungergames.freeze-countdown", "time", freezeTicks / 20);
    }

    private void release() {
        frozen = false;
        for (MatchPlayer p : playing()) {
            Player player = p.player();
            if (player == null) continue;
            // 0.2 is Bukkit's default walk speed, undoing the 0 set in onStart; invulnerability is
            // cleared even when the setting never turned it on.
            player.setWalkSpeed(0.2f);
            player.setInvulnerable(false);
        }
        if (settingBool("start.remove-pedestals", true)) {
            // Passing false for physics sets the blocks to air without triggering neighbour block
            // updates.
            for (Block pedestal : pedestals) pedestal.setType(Material.AIR, false);
        }
        broadcast("game.hungergames.go");
        playSound("entity.ender_dragon.growl", 1, 1);
    }

    /** Fills (or refills) every marked loot chest from its tier's table. */
    private int fillChests(String onlyTier) {
        int filled = 0;
        for (var spot : world().markers().of(MarkerType.LOOT_CHEST)) {
            // Markers with no parameter count as tier1.
            String tier = spot.hasParameter() ? spot.parameter() : "tier1";
            if (onlyTier != null && !tier.equalsIgnoreCase(onlyTier)) continue;
            LootTable table = tables.get(tier.toLowerCase(Locale.ROOT));
            if (table == null || table.isEmpty()) continue;
            Block block = spot.position().toLocation(bukkitWorld()).getBlock();
            // Any block at a loot marker that is not already a chest or trapped chest is replaced
            // with a plain chest before filling.
            if (block.getType() != Material.CHEST && block.getType() != Material.TRAPPED_CHEST)
                block.setType(Material.CHEST, false);
            if (table.fill(block, random)) filled++;
        }
        return filled;
    }

    @Override protected void onScheduledEvent(ScheduledEvent event) {
        switch (event.type()) {
            case "CHEST_REFILL" -> {
                int n = fillChests(null);
                broadcast("game.hungergames.refill", "count", n);
            }
            // Option defaults are 4 feast chests and a deathmatch radius of 30 with the dome on;
            // unknown event types fall through and do nothing.
            case "FEAST" -> spawnFeast(event.options().getInt("chests", 4));
            case "DEATHMATCH" -> startDeathmatch(event.options().getInt("radius", 30), event.options().getBoolean("dome", true));
            default -> {}
        }
    }

    /** Places filled feast chests in a ring around the centre. */
    private void spawnFeast(int count) {
        Location centre = center();
        if (centre == null) return;
        LootTable table = tables.get("feast");
        // Falls back to tier2 when the feast table is missing or empty; only when tier2 is also
        // missing is nothing placed.
        if (table == null || table.isEmpty()) table = tables.get("tier2");
        if (table == null) return;
        for (int i = 0; i < count; i++) {
            // Chests are spaced evenly on a circle of radius 3; e.g. count 4 gives angles 0, 90,
            // 180 and 270 degrees, putting chests three blocks east, south, west and north of the
            // centre.
            double angle = 2 * Math.PI * i / count;
            Location spot = centre.clone().add(Math.cos(angle) * 3, 0, Math.sin(angle) * 3);
            // Each chest goes one block above the highest block in its column, so it sits on the
            // terrain surface.
            spot.setY(bukkitWorld().getHighestBlockYAt(spot) + 1);
            Block block = spot.getBlock();
            block.setType(Material.CHEST, false);
            table.fill(block, random);
            world().markPlaced(block.getX(), block.getY(), block.getZ());
        }
        broadcast("game.hungergames.feast");
        playSound("entity.ender_dragon.growl", 1, 0.8f);
    }

    /** Teleports everyone left into a ring around the centre and optionally walls them in. */
    private void startDeathmatch(int radius, boolean dome) {
        Location centre = center();
        if (centre == null) return;
        // Set before anyone is teleported, so every kill from this point counts as a deathmatch
        // win.
        deathmatch = true;
        // Scatter the survivors inside the dome so they don't spawn on one pixel.
        List<MatchPlayer> players = alive();
        for (int i = 0; i < players.size(); i++) {
            Player player = players.get(i).player();
            if (player == null) continue;
            // Equal angles on a circle four blocks inside the wall; with radius 30 and 4
            // survivors, each lands 26 blocks from the centre, a quarter turn apart.
            double angle = 2 * Math.PI * i / Math.max(1, players.size());
            Location to = centre.clone().add(Math.cos(angle) * (radius - 4), 0, Math.sin(angle) * (radius - 4));
            to.setY(bukkitWorld().getHighestBlockYAt(to) + 1);
            player.teleport(to);
        }
        if (dome) buildDome(centre, radius);
        broadcast("game.hungergames.deathmatch");
        playSound("entity.wither.spawn", 1, 1);
    }

    /** A ring wall of barriers around the centre. */
    private void buildDome(Location centre, int radius) {
        // Walls only, from two blocks below the centre to twenty above it;
        // only air is replaced.
        for (int deg = 0; deg < 360; deg += 2) {
            // Stepping 2 degrees gives 180 wall columns, roughly one block apart at radius 30.
            double a = Math.toRadians(deg);
            int x = centre.getBlockX() + (int) Math.round(Math.cos(a) * radius);
            int z = centre.getBlockZ() + (int) Math.round(Math.sin(a) * radius);
            // Covers 22 layers, from the centre's Y minus 2 up to Y plus 19.
            for (int y = centre.getBlockY() - 2; y < centre.getBlockY() + 20; y++) {
                Block block = bukkitWorld().getBlockAt(x, y, z);
                if (block.getType() == Material.AIR) block.setType(Material.BARRIER, false);
            }
        }
    }

    @Override protected boolean onInteract(MatchPlayer player, PlayerInteractEvent event) {
        // While frozen, every interaction returns false and no chest open is counted.
        if (frozen) return false;
        Block block = event.getClickedBlock();
        if (block != null && (block.getType() == Material.CHEST || block.getType() == Material.TRAPPED_CHEST)) {
            // The key is built from block coordinates, so each chest counts once per player
            // however often it is opened; countOpened relies on the opened: prefix.
            String key = "opened:" + block.getX() + ":" + block.getY() + ":" + block.getZ();
            if (!player.flag(key)) {
                // MatchPlayer flags double as per-player "opened once" memory.
                player.flag(key, true);
                stat(player, "chests_opened", 1);
            }
        }
        return true;
    }

    @Override protected void onDeath(MatchPlayer victim, MatchPlayer killer, EntityDamageEvent.DamageCause cause) {
        // Passes the elapsed match seconds at death to recordBest as the victim's
        // longest_survival.
        core.stats().recordBest(victim.uuid(), "hungergames", "longest_survival", elapsed().getSeconds(), false);
        if (killer != null && deathmatch) stat(killer, "deathmatch_wins", 1);
        // Spills their loot — that's the HG way.
        Player player = victim.player();
        if (player != null) {
            // Drops every non-null inventory slot at the victim's location, then clears the
            // inventory so the items are not also kept.
            for (ItemStack item : player.getInventory().getContents()) {
                if (item != null) player.getWorld().dropItemNaturally(player.getLocation(), item);
            }
            player.getInventory().clear();
        }
    }

    @Override protected DeathPolicy deathPolicy(MatchPlayer victim) { return DeathPolicy.ELIMINATE; }

    @Override public List<String> scoreboardLines(MatchPlayer player) {
        List<String> lines = new ArrayList<>();
        lines.add("");
        lines.add(t("hud.time") + TimeUtil.clock(elapsed()));
        lines.add(t("hud.alive") + aliveCount() + "&7/&a" + participants().size());
        lines.add("");
        // The next-event lines appear only while nextEventName is non-empty.
        if (!nextEventName().isEmpty()) {
            lines.add(t("hud.next"));
            lines.add("&a" + nextEventName() + " &7(" + nextEventTime() + ")");
            lines.add("");
        }
        if (player != null) {
            lines.add(t("hud.kills") + player.kills());
            lines.add(t("hud.chests") + countOpened(player));
        }
        lines.add("");
        return lines;
    }

    /**
     * Counts the keys in the player's data map that start with opened:, the prefix onInteract uses
     * for chest flags.
     */
    private int countOpened(MatchPlayer player) {
        int n = 0;
        for (String key : player.data().keySet()) if (key.startsWith("opened:")) n++;
        return n;
    }
}
