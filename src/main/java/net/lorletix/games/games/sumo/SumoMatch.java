/*
 * Runs a best-of-N sumo match between teams: each round teleports, heals and re-kits every playing
 * player, then counts down while the platform rim is cleared at intervals, and the first alive
 * player found at or below the kill line loses the round for their team. startRound, onTick, fall
 * and nextRound form a cycle: a fall or timeout sets roundOver, then nextRound either schedules
 * the next startRound or stops. checkWin ends the match once a team holds a majority of rounds or
 * every round has been played. roundWins and removed carry state across rounds, while the timers
 * and platform bounds are reset each round.
 */
package net.lorletix.games.games.sumo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.lorletix.games.GamesCore;
import net.lorletix.games.arena.Arena;
import net.lorletix.games.arena.world.MatchWorld;
import net.lorletix.games.core.util.Cuboid;
import net.lorletix.games.core.util.TimeUtil;
import net.lorletix.games.core.util.Vec3i;
import net.lorletix.games.game.GameMode;
import net.lorletix.games.game.Match;
import net.lorletix.games.game.MatchPlayer;
import net.lorletix.games.game.MatchResult;
import net.lorletix.games.game.team.MatchTeam;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

public final class SumoMatch extends Match {

    /**
     * Rounds won per team id, seeded to zero in onPrepare; insertion order fixes the order in
     * which checkWin scans teams.
     */
    private final Map<String, Integer> roundWins = new LinkedHashMap<>();
    /**
     * This holds the blocks cleared by shrink, with their original material, which are put back
     * at the start of the next round.
     */
    private final Map<Block, Material> removed = new LinkedHashMap<>();

    /**
     * A team needs more than rounds / 2 wins, for example 2 of 3, 3 of 4 or 3 of 5.
     */
    private int rounds = 3;
    private int currentRound = 1;
    /**
     * Counted down once per tick by onTick and shown in whole seconds on the scoreboard.
     */
    private int roundTicks;
    /**
     * The first delay comes from shrink.start-at and later ones from shrink.every.
     */
    private int shrinkTimer;
    /**
     * Set by a fall or timeout so onTick does nothing until the next startRound clears it.
     */
    private boolean roundOver;
    /**
     * Shrinks by one block on each x and z side per shrink and is reset to the arena region at
     * every round start.
     */
    private Cuboid platform;

    public SumoMatch(GamesCore core, GameMode mode, Arena arena, MatchWorld world, long id) {
        super(core, mode, arena, world, id);
    }

    @Override
    protected void onPrepare() {
        // At least one round is played, even when the setting is zero or negative.
        rounds = Math.max(1, settingInt("rounds", 3));
        platform = arena().spec().region();
        // Only teams present at prepare time get an entry, and checkWin scans only these entries.
        for (String id : teams().keySet()) roundWins.put(id, 0);
    }

    @Override
    protected void onStart() { startRound(); }

    private void startRound() {
        roundOver = false;
        roundTicks = TimeUtil.ticksInt(
                settingDuration("round-duration", Duration.ofSeconds(90L)));
        shrinkTimer = TimeUtil.ticksInt(
                settingDuration("shrink.start-at", Duration.ofSeconds(30L)));
        // Restore the floor from the previous round.
        removed.forEach((b, type) -> b.setType(type, false));
        // Clearing after the restore lets the next round's shrinks record fresh original
        // materials.
        removed.clear();
        // The full region comes back here because each shrink replaced the cuboid with a smaller
        // one.
        platform = arena().spec().region();
        for (MatchPlayer mp : playing()) {
            // Players who fell last round become alive again; status is reset before the online
            // check, so offline players are marked alive as well.
            mp.status(MatchPlayer.Status.ALIVE);
            Player p = mp.player();
            if (p == null) continue;
            Location at = spawnFor(mp);
            if (at != null) p.teleport(at);
            // 20.0 is the default maximum health.
            p.setHealth(20.0);
            // Kits are handed out again at the start of every round.
            core.kits().give(this, mp);
        }
        broadcast("game.sumo.round-start", "round", currentRound, "total", rounds);
    }

    @Override
    protected void onTick(int tick) {
        if (roundOver) return;
        // A round that runs out of ticks ends as a draw with no round win recorded, then advances
        // the same way as after a fall.
        if (--roundTicks <= 0) { roundOver = true; broadcast("game.sumo.round-draw"); nextRound(); return; }
        // The shrink timer only counts down while shrinking is enabled, and after firing it is
        // reloaded from shrink.every.
        if (settingBool("shrink.enabled", true) && --shrinkTimer <= 0) {
            shrinkTimer = TimeUtil.ticksInt(
                    settingDuration("shrink.every", Duration.ofSeconds(15L)));
            shrink();
        }
        // Falls are checked every fifth tick, while the round and shrink timers count every tick.
        if (tick % 5 == 0) checkFalls();
    }

    private void shrink() {
        if (platform == null) return;
        // The bounds are taken before the loop so the rim test uses the pre-shrink edges; for
        // example, a platform from x 0 to 8 loses its x 0 and x 8 columns and is then tracked as x
        // 1 to 7.
        Vec3i mn = platform.min(), mx = platform.max();
        for (Vec3i v : platform.blocks()) {
            // A block is skipped unless it lies on an outer x or z face, so only the ring around
            // the edge is cleared, across every y level of the region.
            if (v.x() != mn.x() && v.x() != mx.x()
                    && v.z() != mn.z() && v.z() != mx.z()) continue;          // only the rim
            Block b = v.toLocation(bukkitWorld()).getBlock();
            // Air is skipped so removed lists only blocks that need restoring and keeps each
            // block's first recorded material.
            if (b.getType() == Material.AIR) continue;
            // The original material is stored before clearing so startRound can put it back.
            removed.put(b, b.getType());
            // Physics is off so neighbouring blocks are not updated by the removal.
            b.setType(Material.AIR, false);
        }
        // Shrink the tracked bounds to the remaining inner area.
        platform = new Cuboid(
                mn.add(1, 0, 1), mx.add(-1, 0, -1));
        broadcastActionBar("game.sumo.shrinking");
    }

    private void checkFalls() {
        // The kill height is read from settings on every check and defaults to 0.
        int below = settingInt("rules.kill-below", 0);
        for (MatchPlayer mp : alive()) {
            Player p = mp.player();
            if (p == null) continue;
            // The loop returns on the first faller, so one check never counts two falls in a
            // round.
            if (p.getLocation().getY() <= below) { fall(mp); return; }
        }
    }

    private void fall(MatchPlayer loser) {
        // roundOver stops onTick from shrinking or checking falls for the rest of this round.
        roundOver = true;
        stat(loser, "falls", 1L);
        // Marking the loser dead takes them out of the alive list.
        loser.status(MatchPlayer.Status.DEAD);

        MatchTeam winner = null;
        // The round goes to the first non-empty team other than the loser's, in teams() order;
        // with more than two teams, the others gain nothing.
        for (MatchTeam t : teams().values()) if (t != loser.team() && !t.isEmpty()) { winner = t; break; }
        if (winner != null) {
            // merge adds one to the team's count and starts it at 1 when the team has no entry.
            roundWins.merge(winner.id(), 1, Integer::sum);
            for (MatchPlayer mp : winner.members()) stat(mp, "rounds_won", 1L);
            broadcast("game.sumo.round-won",
                    "team", winner.coloredName(), "wins", roundWins.get(winner.id()));
        }
        // The win check is flagged before nextRound, so a majority reached here can end the match.
        markWinCheckDirty();
        nextRound();
    }

    private void nextRound() {
        for (Map.Entry<String, Integer> e : roundWins.entrySet()) {
            // Once any team holds a majority, no further round is scheduled and the match is left
            // for checkWin to end.
            if (e.getValue() > rounds / 2) return;      // checkWin will pick it up
        }
        // With 3 rounds, finishing round 3 makes currentRound 4, which exceeds rounds, so nothing
        // is scheduled.
        currentRound++;
        // After the last round, no new round is scheduled and checkWin ends the match.
        if (currentRound > rounds) { markWinCheckDirty(); return; }
        // Until startRound runs, roundOver keeps onTick idle.
        core.scheduler().later(60L, this::startRound);
    }

    @Override
    protected boolean onDamage(MatchPlayer victim, MatchPlayer attacker, double finalDamage) {
        // Damage without an attacking player gives no push.
        if (attacker == null) return false;
        Player pv = victim.player(), pa = attacker.player();
        if (pv == null || pa == null) return false;

        // Push the victim horizontally away from the attacker with a small lift.
        double mult = Double.parseDouble(settingString("rules.knockback-multiplier", "1.4"));
        // The push points from attacker to victim, flattened to the ground, scaled to 0.45 times
        // the multiplier, with a fixed upward 0.35; a multiplier of 1.4 gives a horizontal speed
        // of 0.63.
        Vector push = pv.getLocation().toVector()
                .subtract(pa.getLocation().toVector())
                .setY(0).normalize().multiply(0.45 * mult).setY(0.35);
        // setVelocity replaces the victim's current motion rather than adding to it.
        pv.setVelocity(push);
        stat(attacker, "pushes", 1L);
        return false;
    }

    @Override
    protected DeathPolicy deathPolicy(MatchPlayer victim) { return DeathPolicy.CUSTOM; }

    @Override
    protected MatchResult checkWin() {
        for (Map.Entry<String, Integer> e : roundWins.entrySet()) {
            // Only a count above half of the rounds wins; with 3 rounds that means at least 2.
            if (e.getValue() <= rounds / 2) continue;
            MatchTeam t = team(e.getKey());
            // An id whose team cannot be found is skipped.
            if (t == null) continue;
            for (MatchPlayer mp : t.members()) stat(mp, "sumo_wins", 1L);
            return MatchResult.teamWin(t);
        }
        // Every round played without a majority is a draw.
        return currentRound > rounds ? MatchResult.draw("no majority") : null;
    }

    @Override
    public List<String> scoreboardLines(MatchPlayer viewer) {
        List<String> lines = new ArrayList<>();
        lines.add("");
        // Shows the current round over the total, such as 2/3.
        lines.add(t("hud.round") + currentRound + "&7/&a" + rounds);
        lines.add("");
        for (MatchTeam t : teams().values()) {
            // Teams without an entry show 0.
            lines.add(t.chatTag() + t.displayName() + "&7: &f" + roundWins.getOrDefault(t.id(), 0));
        }
        lines.add("");
        // Ticks are divided by 20 and floored at zero, so 1799 remaining ticks show as 89s.
        lines.add(t("hud.round-time") + Math.max(0, roundTicks / 20) + "s");
        lines.add("");
        return lines;
    }
}
