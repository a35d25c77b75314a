/*
 * Referees a team deathmatch. Each kill by a teamed player adds one point to the killer's team,
 * unless the victim died near one of their own team's spawns. The first team whose score reaches
 * the kill target wins. onPrepare reads the target before play, onDeath scores kills and records
 * team and revenge stats, and checkWin compares team scores to the target. Respawns go to the team
 * spawn farthest from living enemies, and on a timeout the top-scoring team is flagged as leader.
 */
package net.lorletix.games.games.tdm;

import java.util.ArrayList;
import java.util.List;

import net.lorletix.games.GamesCore;
import net.lorletix.games.arena.Arena;
import net.lorletix.games.arena.marker.Marker;
import net.lorletix.games.arena.world.MatchWorld;
import net.lorletix.games.core.util.TimeUtil;
import net.lorletix.games.game.GameMode;
import net.lorletix.games.game.Match;
import net.lorletix.games.game.MatchPlayer;
import net.lorletix.games.game.MatchResult;
import net.lorletix.games.game.team.MatchTeam;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent;

/** The team deathmatch referee. */
public final class TdmMatch extends Match {

    /**
     * Starting value until onPrepare replaces it from kills-to-win; checkWin and the scoreboard
     * both read it.
     */
    private int killsToWin = 50;

    public TdmMatch(GamesCore core, GameMode mode, Arena arena, MatchWorld world, long matchId) {
        super(core, mode, arena, world, matchId);
    }

    @Override
    protected void onPrepare() {
        killsToWin = settingInt("kills-to-win", 50);
    }

    @Override
    protected void onDeath(MatchPlayer victim, MatchPlayer killer, EntityDamageEvent.DamageCause cause) {
        // A death with no killer, or a killer without a team, scores nothing and leaves the
        // victim's last-killer as it was.
        if (killer == null || killer.team() == null) {
            return;
        }
        // With the penalty on (the default), a kill near the victim's own spawns earns no point or
        // stat, and only the killer is messaged. This return also skips the last-killer update and
        // the win-check flag.
        if (settingBool("rules.spawn-camp-penalty", true) && nearEnemySpawn(victim)) {
            Player k = killer.player();
            if (k != null) {
                core.messages().send(k, "game.tdm.spawn-camp");
            }
            return;
        }
        MatchTeam scorer = killer.team();
        scorer.addScore(1);
        stat(killer, "team_kills", 1L);

        // The killer's last-killer holds the UUID of whoever last killed them. For example, A
        // kills B, which stores A on B; later B kills A, A's UUID matches, and B gets
        // revenge_kills.
        if (victim.uuid().equals(killer.get("last-killer", null))) {
            stat(killer, "revenge_kills", 1L);
        }
        // Overwritten on every scored kill, so only the most recent scoring killer counts toward
        // revenge.
        victim.set("last-killer", killer.uuid());
        markWinCheckDirty();
    }

    /**
     * True when the victim stands within spawn-camp-radius blocks (default 15) of any of their own
     * team's spawn markers. Squared distances are compared, so 15 blocks gives a limit of 225. A
     * missing player or team counts as not near.
     */
    private boolean nearEnemySpawn(MatchPlayer victim) {
        Player p = victim.player();
        if (p == null || victim.team() == null) {
            return false;
        }
        var radius = settingInt("rules.spawn-camp-radius", 15);
        var victimTeam = victim.team();
        for (Marker spawn : victimTeam.spawns()) {
            Location there = spawn.toStandLocation(bukkitWorld());
            if (p.getLocation().distanceSquared(there) <= radius * radius) {
                return true;
            }
        }
        return false;
    }

    /** Team spawns come from the team's own markers; smart spots still apply. */
    @Override
    public Location spawnFor(MatchPlayer mp) {
        // Falls back to the base choice when the player has no team, the team has no spawn
        // markers, or spawn.smart is off.
        if (mp.team() == null || mp.team().spawns().isEmpty()) {
            return super.spawnFor(mp);
        }
        if (!settingBool("spawn.smart", true)) {
            return super.spawnFor(mp);
        }
        // Picks the spawn whose nearest living enemy is farthest away. For example, spawn A with
        // its closest enemy at 100 (10 blocks) loses to spawn B at 400 (20 blocks). A spawn with
        // no enemy in its world keeps MAX_VALUE and beats any spawn that has one. Ties keep the
        // earlier spawn because the test is strict, and the -1 start means the first spawn is
        // always taken.
        Location best = null;
        double bestScore = -1;
        for (Marker spawn : mp.team().spawns()) {
            Location at = spawn.toStandLocation(bukkitWorld());
            double nearest = Double.MAX_VALUE;
            for (MatchPlayer other : alive()) {
                if (other.team() == mp.team()) {
                    continue;
                }
                Player op = other.player();
                // Enemies in another world are skipped, since Bukkit's distanceSquared throws when
                // the two locations are in different worlds.
                if (op != null && op.getWorld().equals(at.getWorld())) {
                    nearest = Math.min(nearest, op.getLocation().distanceSquared(at));
                }
            }
            if (nearest > bestScore) {
                bestScore = nearest;
                best = at;
            }
        }
        return best != null ? best : super.spawnFor(mp);
    }

    @Override
    protected DeathPolicy deathPolicy(MatchPlayer victim) {
        // Every death respawns the player, so no team loses members to deaths.
        return DeathPolicy.RESPAWN;
    }

    @Override
    protected MatchResult checkWin() {
        // Returns the first team, in teams() order, whose score has reached the target; null means
        // play continues. With a target of 50, a team on 50 wins.
        for (MatchTeam team : teams().values()) {
            if (team.score() >= killsToWin) {
                return MatchResult.teamWin(team);
            }
        }
        return null;
    }

    @Override
    protected void onEnd(MatchResult result) {
        // Only on timeout is the highest score flagged as leader; on a tie, the earlier team in
        // iteration order keeps the flag because the comparison is strict.
        if (result.outcome() == MatchResult.Outcome.TIMEOUT) {
            MatchTeam leader = null;
            for (MatchTeam t : teams().values()) {
                if (leader == null || t.score() > leader.score()) {
                    leader = t;
                }
            }
            if (leader != null) {
                leader.flag("leader", true);
            }
        }
    }

    @Override
    public List<String> scoreboardLines(MatchPlayer mp) {
        // Empty strings are spacer lines, and & colour codes stay as text. A team on 12 of 50 ends
        // in "12&7/&f50".
        List<String> out = new ArrayList<>();
        out.add("");
        out.add(t("hud.time") + TimeUtil.clock(remaining()));
        out.add("");
        for (MatchTeam team : teams().values()) {
            out.add(team.chatTag() + team.displayName() + "&7: &f" + team.score() + "&7/&f" + killsToWin);
        }
        out.add("");
        // With a null viewer, the personal kills and streak lines are left out.
        if (mp != null) {
            out.add(t("hud.kills") + mp.kills());
            out.add(t("hud.streak") + mp.streak());
        }
        out.add("");
        return out;
    }
}
