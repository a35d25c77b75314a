/*
 * Runs one dropper race. onPrepare reads numbered START and FINISH markers into per-level location
 * maps, and onStart puts every player on level 1 and stores a start time. onMove then watches the
 * block just below each player: water near the current level's finish advances the level or ends
 * the run, while any other non-air block, when the touch-kills rule is on, counts a fall and
 * teleports the player back to that level's start. Per-player state lives on MatchPlayer under the
 * keys level, started-at, perfect, finishing and finished. finishRun marks the win check dirty so
 * that checkWin can pick the highest score among the finishers.
 */
package net.lorletix.games.games.dropper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.lorletix.games.GamesCore;
import net.lorletix.games.arena.Arena;
import net.lorletix.games.arena.marker.Marker;
import net.lorletix.games.arena.marker.MarkerType;
import net.lorletix.games.arena.world.MatchWorld;
import net.lorletix.games.core.util.TimeUtil;
import net.lorletix.games.game.GameMode;
import net.lorletix.games.game.Match;
import net.lorletix.games.game.MatchPlayer;
import net.lorletix.games.game.MatchResult;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

public final class DropperMatch extends Match {

    /**
     * Level number to stand location; lookups are always by level key, never by position.
     */
    private final Map<Integer, Location> starts = new LinkedHashMap<>();
    private final Map<Integer, Location> finishes = new LinkedHashMap<>();
    /**
     * Highest usable level count, set once in onPrepare; a run ends after this level is completed.
     */
    private int levels;

    public DropperMatch(GamesCore core, GameMode mode, Arena arena, MatchWorld world, long id) {
        super(core, mode, arena, world, id);
    }

    @Override
    protected void onPrepare() {
        for (Marker m : world().markers().of(MarkerType.START)) {
            // The key is the marker's integer parameter, and the argument passed is the map size
            // plus one, so for the third marker read it is 3. Two markers yielding the same number
            // leave only the later location in the map.
            starts.put(m.parameterInt(starts.size() + 1), m.toStandLocation(bukkitWorld()));
        }
        for (Marker m : world().markers().of(MarkerType.FINISH)) {
            finishes.put(m.parameterInt(finishes.size() + 1), m.toStandLocation(bukkitWorld()));
        }
        // Taking the larger count keeps a level that has a start but no finish: with 3 starts and
        // 2 finishes, levels is 3, and on level 3 water anywhere counts, because onMove accepts
        // water when no finish is stored.
        levels = Math.max(starts.size(), finishes.size());
    }

    @Override
    protected void onStart() {
        for (MatchPlayer p : playing()) {
            p.setNumber("level", 1);
            // Stored as epoch milliseconds; finishRun and scoreboardLines subtract it from the
            // current time.
            p.set("started-at", System.currentTimeMillis());
            sendToLevel(p, 1);
        }
    }

    private void sendToLevel(MatchPlayer p, int level) {
        Player player = p.player();
        // Returns silently for an offline player or a level with no start location, so the player
        // stays where they are even though completeLevel may already have raised their level
        // number.
        if (player == null) return;
        Location at = starts.get(level);
        if (at == null) return;
        // Reset fall distance and velocity so no momentum carries over
        player.teleport(at);
        player.setFallDistance(0);
        // Gliding and flight are switched off so the player can only fall, not steer or hover
        // down.
        player.setGliding(false);
        player.setAllowFlight(false);
        player.setVelocity(new Vector(0, 0, 0));
        core.messages().send(player, "game.dropper.level", "level", level, "total", levels);
    }

    @Override
    protected void onMove(MatchPlayer p, Location from, Location to) {
        // The stored level decides which finish and which start apply; 1 is the fallback when none
        // is stored.
        int level = p.number("level", 1);
        // Block just under the player's feet
        Material below = to.clone().add(0, -0.2, 0).getBlock().getType();
        // Water is tested first and always returns, so a water block can never trigger the touch
        // reset below.
        if (below == Material.WATER) {
            // Only count water near this level's finish marker, if one is set
            Location finish = finishes.get(level);
            // 400 is a squared distance, so water within 20 blocks of this level's finish counts;
            // water farther away neither advances nor resets the player.
            if (finish == null || to.distanceSquared(finish) < 400) {
                completeLevel(p, level);
            }
            return;
        }
        // Touching solid (and not air): reset unless touch-kills disabled
        if (settingBool("rules.touch-kills", true)
                && below != Material.AIR && below != Material.CAVE_AIR) {
            // Every reset counts a fall and clears the perfect flag, so a single touch costs the
            // run its perfect_runs credit.
            stat(p, "total_falls", 1);
            p.flag("perfect", false);
            sendToLevel(p, level);
        }
    }

    private void completeLevel(MatchPlayer p, int level) {
        // Debounce: several move events in the same water would otherwise complete several levels
        // in a row. The flag is cleared by a task scheduled 10L later.
        if (p.flag("finishing")) return;
        p.flag("finishing", true);
        core.scheduler().later(10L, () -> p.flag("finishing", false));
        stat(p, "levels_completed", 1);
        int next = level + 1;
        // Example: with levels 3, completing level 3 gives next 4 > 3 and ends the run, and the
        // stored level stays 3.
        if (next > levels) {
            finishRun(p);
            return;
        }
        p.setNumber("level", next);
        sendToLevel(p, next);
    }

    private void finishRun(MatchPlayer p) {
        p.flag("finished", true);
        // Falls back to now, giving a total of 0, when no start time was stored.
        long started = p.get("started-at", System.currentTimeMillis());
        long total = System.currentTimeMillis() - started;
        // The score drops one point per 10 ms: a 60000 ms run gives 100000 - 6000 = 94000, and any
        // run of 999990 ms or more is floored at 1.
        p.score((int) Math.max(1, 100000 - total / 10));
        core.stats().recordBest(p.uuid(), "dropper", "best_time", total, true);
        // perfect is only ever written as false, on a reset, so the TRUE default means this run
        // had no reset.
        if (p.get("perfect", Boolean.TRUE)) stat(p, "perfect_runs", 1);
        broadcast("game.dropper.finished", "player", p.name(),
                "time", TimeUtil.clock(Duration.ofMillis(total)));
        // One finisher is enough for checkWin to return a result.
        markWinCheckDirty();
    }

    @Override protected boolean onDamage(MatchPlayer v, MatchPlayer a, double f) { return false; }
    @Override protected boolean onBlockBreak(MatchPlayer p, Block b) { return false; }
    @Override protected boolean onBlockPlace(MatchPlayer p, Block b) { return false; }
    /**
     * A death respawns the player, and onRespawn returns them to the start of their current level
     * rather than level 1.
     */
    @Override protected Match.DeathPolicy deathPolicy(MatchPlayer v) { return Match.DeathPolicy.RESPAWN; }
    @Override protected void onRespawn(MatchPlayer p) { sendToLevel(p, p.number("level", 1)); }

    @Override
    protected MatchResult checkWin() {
        List<MatchPlayer> finished = new ArrayList<>();
        for (MatchPlayer p : playing()) if (p.flag("finished")) finished.add(p);
        // Null while nobody has finished.
        if (finished.isEmpty()) return null;
        Comparator<MatchPlayer> byScore = Comparator.comparingInt(MatchPlayer::score);
        finished.sort(byScore.reversed());
        // The highest score belongs to the shortest run among those flagged finished when this
        // runs.
        return MatchResult.playerWin(finished.get(0));
    }

    @Override
    public List<String> scoreboardLines(MatchPlayer viewer) {
        List<String> lines = new ArrayList<>();
        lines.add("");
        if (viewer != null) {
            // Falls back to now, so a viewer with no start time shows a zero clock.
            long started = viewer.get("started-at", System.currentTimeMillis());
            lines.add(t("hud.level") + viewer.number("level", 1) + "&7/&a" + levels);
            lines.add(t("hud.time")
                    + TimeUtil.clock(
                            Duration.ofMillis(System.currentTimeMillis() - started)));
        }
        lines.add("");
        // aliveCount is shown as the number still racing.
        lines.add(t("hud.racing") + aliveCount());
        lines.add("");
        return lines;
    }
}
