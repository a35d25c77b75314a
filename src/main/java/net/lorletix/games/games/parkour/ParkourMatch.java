/*
 * Runs one parkour match. onPrepare caches the start and finish stand locations and the
 * checkpoints sorted by their first parameter, onStart resets every playing player, and each move
 * checks checkpoint progress and then the fall threshold. Per-player state lives in the number
 * "checkpoint" (count reached) and the value "started-at" (epoch millis), which completion,
 * sendToCheckpoint, the scoreboard and the placeholders all read. Finishing requires every
 * checkpoint to be counted first, and a player completes at most once. checkWin never names a
 * winner in FREE mode; any other mode picks a finished player.
 */
package net.lorletix.games.games.parkour;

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
import net.lorletix.games.core.util.Effects;
import net.lorletix.games.core.util.TimeUtil;
import net.lorletix.games.game.GameMode;
import net.lorletix.games.game.Match;
import net.lorletix.games.game.MatchPlayer;
import net.lorletix.games.game.MatchResult;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;

/**
 * Checkpoint detection by proximity with optional strict ordering, fall reset and
 * personal-best recording.
 */
public final class ParkourMatch extends Match {

    /**
     * Checkpoints in their required order, sorted ascending by first integer parameter in
     * onPrepare, so index i is the (i+1)th checkpoint to reach.
     */
    private final List<Marker> checkpoints = new ArrayList<>();
    /**
     * Start and finish stay null when the world lacks that marker; teleports to start are then
     * skipped and no one can finish.
     */
    private Location start;
    private Location finish;
    /**
     * Trigger distance in blocks for checkpoints and finish, compared against squared distances,
     * so 2 means a squared distance of at most 4.
     */
    private int radius = 2;

    public ParkourMatch(GamesCore core, GameMode mode, Arena arena, MatchWorld world, long id) {
        super(core, mode, arena, world, id);
    }

    @Override
    protected void onPrepare() {
        radius = settingInt("checkpoints.radius", 2);
        Marker s = world().markers().first(MarkerType.START);
        Marker f = world().markers().first(MarkerType.FINISH);
        if (s != null) start = s.toStandLocation(bukkitWorld());
        if (f != null) finish = f.toStandLocation(bukkitWorld());
        checkpoints.addAll(world().markers().of(MarkerType.CHECKPOINT));
        // Order comes from the parameter, not from marker order, so parameter 1 precedes parameter
        // 3 however they were placed; the sort is stable for equal parameters.
        checkpoints.sort(Comparator.comparingInt(m -> m.parameterInt(0)));
    }

    @Override
    protected void onStart() {
        for (MatchPlayer p : playing()) reset(p);
    }

    /**
     * Progress and start time are set before the online check, so they are reset even when
     * player() is null; teleport, collision, invulnerability and kit apply only to an online
     * player.
     */
    private void reset(MatchPlayer p) {
        p.setNumber("checkpoint", 0);
        p.set("started-at", System.currentTimeMillis());
        Player player = p.player();
        if (player == null) return;
        if (start != null) player.teleport(start);
        // Collision is the inverse of rules.no-collision, so by default players pass through each
        // other.
        player.setCollidable(!settingBool("rules.no-collision", true));
        player.setInvulnerable(settingBool("rules.invulnerable", true));
        core.kits().give(this, p);
    }

    @Override
    protected void onMove(MatchPlayer p, Location from, Location to) {
        // Checkpoints are checked before the fall, so a move that touches a checkpoint below the
        // reset height counts it first and the fall then returns the player to that new
        // checkpoint.
        checkCheckpoints(p, to);
        checkFall(p, to);
    }

    private void checkCheckpoints(MatchPlayer p, Location at) {
        int done = p.number("checkpoint", 0);

        // The finish is accepted only once all checkpoints are counted; with zero checkpoints that
        // holds from the start.
        if (finish != null && done >= checkpoints.size()
                && at.distanceSquared(finish) <= radius * radius) {
            complete(p);
            return;
        }
        // Players with every checkpoint done who are still outside the finish radius stop here.
        if (done >= checkpoints.size()) return;

        boolean strict = settingBool("checkpoints.strict-order", true);
        // Strict mode checks only the next checkpoint, so earlier and later ones are ignored. Loose
        // mode scans from 0. In both modes the lowest matching index wins.
        int from = strict ? done : 0;
        int until = strict ? done + 1 : checkpoints.size();
        for (int i = from; i < until; i++) {
            Marker m = checkpoints.get(i);
            if (at.distanceSquared(m.toStandLocation(bukkitWorld())) <= (double) radius * radius) {
                if (i < done) return; // already counted (loose order)
                // In loose mode progress jumps to i+1, so touching index 3 with 1 done sets it to 4.
                // The stat still rises by only 1.
                p.setNumber("checkpoint", i + 1);
                stat(p, "checkpoints_reached", 1);
                Player player = p.player();
                if (player != null) {
                    // The message shows the new progress against the total, e.g. checkpoint 2 of
                    // 5.
                    core.messages().send(player, "game.parkour.checkpoint", "n", i + 1, "total", checkpoints.size());
                    // The sound name comes from settings and is played only to this player at
                    // volume 1 and pitch 1.4; an unresolved name plays nothing.
                    Sound s = Effects.sound(settingString("checkpoints.sound", "entity.experience_orb.pickup"));
                    if (s != null) player.playSound(player.getLocation(), s, 1f, 1.4f);
                }
                return;
            }
        }
    }

    private void checkFall(MatchPlayer p, Location at) {
        // Integer.MIN_VALUE is the default and disables resets; otherwise any Y at or below the
        // setting counts, so with reset-below 40 a player at Y 40.0 is reset but one at 40.1 is
        // not.
        int reset = settingInt("rules.reset-below", Integer.MIN_VALUE);
        if (reset == Integer.MIN_VALUE || at.getY() > reset) return;
        sendToCheckpoint(p);
        stat(p, "falls", 1);
    }

    /** Teleports the player back to their last reached checkpoint (or the start). */
    public void sendToCheckpoint(MatchPlayer p) {
        Player player = p.player();
        if (player == null) return;
        int done = p.number("checkpoint", 0);
        // done counts reached checkpoints, so the last one sits at index done-1: with done 2 the
        // player goes to checkpoints[1], and with done 0 or beyond the list size they go to start.
        Location to = done > 0 && done <= checkpoints.size()
                ? checkpoints.get(done - 1).toStandLocation(bukkitWorld()) : start;
        if (to != null) player.teleport(to);
        // Clearing fall distance stops the fall built up before the teleport from becoming fall
        // damage on landing.
        player.setFallDistance(0);
    }

    private void complete(MatchPlayer p) {
        // onMove fires again on every move inside the finish radius, so this flag makes completion
        // run once per player.
        if (p.flag("finished")) return;
        p.flag("finished", true);
        // A missing start time defaults to now, giving an elapsed time of zero.
        long startedAt = p.get("started-at", System.currentTimeMillis());
        long ms = System.currentTimeMillis() - startedAt;
        // Score is in hundredths of a second, e.g. 12,345 ms gives 1,234.
        p.score((int) (ms / 10));
        stat(p, "parkour_completed", 1);
        core.stats().recordBest(p.uuid(), "parkour", "best_time", ms, true);
        core.rewards().grant(this, p, "finish");
        Player player = p.player();
        if (player != null)
            core.messages().send(player, "game.parkour.finished", "time", TimeUtil.clock(Duration.ofMillis(ms)));
        broadcast("game.parkour.someone-finished", "player", p.name(), "time", TimeUtil.clock(Duration.ofMillis(ms)));
        markWinCheckDirty();
    }

    /** Damage is allowed only when invulnerability is turned off. */
    @Override
    protected boolean onDamage(MatchPlayer victim, MatchPlayer attacker, double amount) {
        return !settingBool("rules.invulnerable", true);
    }

    @Override
    protected boolean onBlockBreak(MatchPlayer p, Block b) { return false; }

    @Override
    protected boolean onBlockPlace(MatchPlayer p, Block b) { return false; }

    @Override
    protected DeathPolicy deathPolicy(MatchPlayer victim) { return DeathPolicy.RESPAWN; }

    @Override
    protected void onRespawn(MatchPlayer p) { sendToCheckpoint(p); }

    @Override
    protected MatchResult checkWin() {
        // race modes: first finisher wins; free mode: never auto-ends
        if ("FREE".equalsIgnoreCase(settingString("mode", "FREE"))) return null;
        List<MatchPlayer> finished = new ArrayList<>();
        // Finished players are gathered in playing() order, so the winner is the first finished
        // player in that order.
        for (MatchPlayer p : playing()) if (p.flag("finished")) finished.add(p);
        if (!finished.isEmpty()) return MatchResult.playerWin(finished.get(0));
        return null;
    }

    @Override
    public List<String> scoreboardLines(MatchPlayer forPlayer) {
        List<String> lines = new ArrayList<>();
        lines.add("");
        if (forPlayer != null) {
            long startedAt = forPlayer.get("started-at", System.currentTimeMillis());
            // Elapsed time is recomputed from started-at on every call.
            lines.add(t("hud.time") + TimeUtil.clock(Duration.ofMillis(System.currentTimeMillis() - startedAt)));
            // Renders progress as count and total joined by legacy colour codes, e.g. 2&7/&a5.
            lines.add(t("hud.checkpoint") + forPlayer.number("checkpoint", 0) + "&7/&a" + checkpoints.size());
        }
        lines.add("");
        lines.add(t("hud.racing") + aliveCount());
        lines.add("");
        return lines;
    }

    @Override
    public Map<String, String> placeholders(MatchPlayer forPlayer) {
        Map<String, String> out = new LinkedHashMap<>();
        out.put("checkpoints_total", String.valueOf(checkpoints.size()));
        // Per-player progress is added only when a player is given; the total is always present.
        if (forPlayer != null) out.put("checkpoint", String.valueOf(forPlayer.number("checkpoint", 0)));
        return out;
    }
}
