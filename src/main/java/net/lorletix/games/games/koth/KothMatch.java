/*
 * Runs team King of the Hill. onPrepare reads settings and builds hills from capture point
 * markers, keeping only the first unless hill.multiple is set, and onTick then runs tickHill for
 * every hill on every tick. tickHill counts the teams standing in each hill's cylinder and then
 * either freezes a contested hill, decays an empty one, scores for the owner or advances a
 * capture. award adds per-second points to the owning team and flags the win check, and checkWin
 * ends the match once a team reaches pointsToWin. The mutable hill state is shared by ticking,
 * deaths, the scoreboard and placeholders, and the last two show only the first hill.
 */
package net.lorletix.games.games.koth;

import java.time.Duration;
import java.util.ArrayList;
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
import net.lorletix.games.game.team.MatchTeam;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent;

/**
 * One fight for the mountain top. Teams scoring, points awarded per second of clean control, and a
 * capture timer that pauses if there is more than one team on the point.
 */
public final class KothMatch extends Match {

    /**
     * The owner earns points; capturing is the team building progress, and progress counts
     * uncontested ticks toward captureTicks.
     */
    private static final class Hill {
        Location centre;
        MatchTeam owner;
        MatchTeam capturing;
        int progress;
    }

    private final List<Hill> hills = new ArrayList<>();

    /**
     * These field defaults are overwritten by onPrepare with the configured values.
     */
    private int pointsToWin = 300;
    private int radius = 8;
    private int height = 6;
    private int captureTicks = 200;

    public KothMatch(GamesCore core, GameMode mode, Arena arena, MatchWorld world, long id) {
        super(core, mode, arena, world, id);
    }

    @Override
    protected void onPrepare() {
        pointsToWin = settingInt("points-to-win", 300);
        radius = settingInt("hill.radius", 8);
        height = settingInt("hill.height", 6);
        // With the default of 10 seconds at 20 ticks per second this gives 200 ticks.
        captureTicks = TimeUtil.ticksInt(settingDuration("hill.capture-time", Duration.ofSeconds(10)));

        boolean multiple = settingBool("hill.multiple", false);
        for (Marker point : world().markers().of(MarkerType.CAPTURE_POINT)) {
            Hill hill = new Hill();
            hill.centre = point.toStandLocation(bukkitWorld());
            hills.add(hill);
            // Without hill.multiple only the first marker becomes a hill; with no markers the list
            // stays empty and ticking does nothing.
            if (!multiple) break;
        }
    }

    @Override
    protected void onTick(int tick) {
        for (Hill hill : hills) tickHill(hill, tick);
    }

    private void tickHill(Hill hill, int tick) {
        // Count who is standing on the point.
        Map<MatchTeam, Integer> onPoint = new LinkedHashMap<>();
        // Only alive participants with a team can hold or contest a hill.
        for (MatchPlayer participant : alive()) {
            Player player = participant.player();
            if (player == null || participant.team() == null) continue;
            if (!onHill(player.getLocation(), hill)) continue;
            onPoint.merge(participant.team(), 1, Integer::sum);
            // Runs on every 20th tick, so at 20 ticks per second each player gains about one per
            // second on the hill.
            if (tick % 20 == 0) stat(participant, "time_on_hill", 1); // rough seconds on the hill
        }

        // The early return keeps capturing and progress as they are, and the owner earns nothing
        // while the hill is contested.
        if (onPoint.size() > 1) {
            // Contested: nobody makes progress, nobody loses what they already earned.
            if (tick % 20 == 0) broadcastActionBar("game.koth.contested");
            if (tick % 4 == 0) drawParticles(hill);
            return;
        }
        if (onPoint.isEmpty()) {
            // Empty point: capture progress decays slowly while the owner keeps scoring.
            hill.capturing = null;
            // Progress drops by one per tick, for example 100 ticks to empty from 100; because
            // capturing is cleared, a team that comes back restarts from zero at the capturing
            // check.
            hill.progress = Math.max(0, hill.progress - 1);
            if (hill.owner != null && tick % 20 == 0) award(hill);
            if (tick % 4 == 0) drawParticles(hill);
            return;
        }

        // Exactly one team is on the hill here, so the first key is that team.
        MatchTeam onlyTeam = onPoint.keySet().iterator().next();
        if (onlyTeam == hill.owner) {
            // The owner holds the point and keeps scoring.
            if (tick % 20 == 0) award(hill);
        } else {
            // A change of capturing team resets progress, so every team must build the full
            // capture time on its own.
            if (hill.capturing != onlyTeam) { hill.capturing = onlyTeam; hill.progress = 0; }
            hill.progress++;
            // At 200 capture ticks a team must hold the hill alone for 200 ticks, about ten
            // seconds, to take it.
            if (hill.progress >= captureTicks) {
                hill.owner = onlyTeam;
                hill.capturing = null;
                hill.progress = 0;
                // Credits every member of the new owner, including those not on the hill.
                for (MatchPlayer member : onlyTeam.members()) stat(member, "hills_captured", 1);
                broadcast("game.koth.captured", "team", onlyTeam.coloredName());
                playSound("ui.toast.challenge_complete", 1.0f, 1.2f);
            }
        }
        if (tick % 4 == 0) drawParticles(hill);
    }

    private void award(Hill hill) {
        if (hill.owner == null) return;
        // Read on each award; at the defaults of 1 point per second and 300 to win, one hill must
        // be held for about 300 seconds, and owning several hills multiplies the rate.
        int points = settingInt("hill.points-per-second", 1);
        hill.owner.addScore(points);
        for (MatchPlayer member : hill.owner.members()) stat(member, "points_earned", points);
        markWinCheckDirty();
    }

    private boolean onHill(Location at, Hill hill) {
        if (!at.getWorld().equals(hill.centre.getWorld())) return false;
        double dx = at.getX() - hill.centre.getX();
        double dz = at.getZ() - hill.centre.getZ();
        double dy = at.getY() - hill.centre.getY();
        // The hill is a vertical cylinder: with radius 8 and height 6, a player 5 east and 5 south
        // (50 ≤ 64) and 3 above the centre is inside, and the zone reaches from 2 below the centre
        // up to height above it.
        return dx * dx + dz * dz <= radius * radius && dy >= -2 && dy <= height;
    }

    private void drawParticles(Hill hill) {
        if (!settingBool("hill.particles", true)) return;
        Color colour = hill.owner == null ? Color.WHITE : hill.owner.rgb();
        Particle.DustOptions dust = new Particle.DustOptions(colour, 1.4f);
        // Draws a ring of 30 dust points, one every 12 degrees on the hill's edge, 0.4 above the
        // centre, coloured by the owner or white when free.
        for (int degree = 0; degree < 360; degree += 12) {
            double rad = Math.toRadians(degree);
            Location point = hill.centre.clone().add(Math.cos(rad) * radius, 0.4, Math.sin(rad) * radius);
            point.getWorld().spawnParticle(Particle.DUST, point, 1, 0.0, 0.0, 0.0, 0.0, dust);
        }
    }

    @Override
    protected void onDeath(MatchPlayer victim, MatchPlayer killer, EntityDamageEvent.DamageCause cause) {
        if (killer == null) return;
        Player player = victim.player();
        if (player == null) return;
        // A kill counts once even if the victim stood on several overlapping hills.
        for (Hill hill : hills) {
            if (onHill(player.getLocation(), hill)) {
                stat(killer, "capture_kills", 1);
                return;
            }
        }
    }

    @Override
    protected DeathPolicy deathPolicy(MatchPlayer victim) {
        return DeathPolicy.RESPAWN;
    }

    @Override
    protected MatchResult checkWin() {
        // Teams are checked in map order, so if several teams pass the cap in the same check, the
        // first one found wins.
        for (MatchTeam team : teams().values()) {
            if (team.score() >= pointsToWin) return MatchResult.teamWin(team);
        }
        return null;
    }

    @Override
    public List<String> scoreboardLines(MatchPlayer viewer) {
        List<String> lines = new ArrayList<>();
        lines.add("");
        lines.add(t("hud.time") + TimeUtil.clock(remaining()));
        lines.add("");
        for (MatchTeam team : teams().values()) {
            lines.add(team.chatTag() + team.displayName() + "&7: &f" + team.score() + "&7/&f" + pointsToWin);
        }
        lines.add("");
        Hill hill = hills.isEmpty() ? null : hills.get(0);
        if (hill != null) {
            lines.add(t("hud.hill") + (hill.owner == null ? t("hud.free") : hill.owner.coloredName()));
            if (hill.capturing != null) {
                // Integer percentage: progress 50 of 200 shows 25%; Math.max avoids dividing by
                // zero when captureTicks is 0.
                int pct = (hill.progress * 100) / Math.max(1, captureTicks);
                lines.add(t("hud.capture") + pct + "%");
            }
        }
        lines.add("");
        return lines;
    }

    @Override
    public Map<String, String> placeholders(MatchPlayer viewer) {
        Map<String, String> map = new LinkedHashMap<>();
        Hill hill = hills.isEmpty() ? null : hills.get(0);
        // These values come from the first hill only, with "-" and "0" when no hill or owner
        // exists.
        map.put("hill_owner", hill == null || hill.owner == null ? "-" : hill.owner.displayName());
        map.put("hill_progress", hill == null ? "0" : String.valueOf((hill.progress * 100) / Math.max(1, captureTicks)));
        return map;
    }
}
