/*
 * Runs a free-for-all match in which every death respawns the player, spawns avoid live opponents,
 * and kills drive both streak rewards and the win. onPrepare reads the optional kill target.
 * onDeath rewards a killer for ending a streak of five or more, applies any configured reward for
 * the killer's current streak and flags the win check, which checkWin then answers against that
 * target. onRespawn clears the glow a streak reward may add, and onEnd names the kill leader only
 * when time runs out. The scoreboard ranks playing participants by kills and lists the top three.
 */
package net.lorletix.games.games.kitpvp;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.lorletix.games.GamesCore;
import net.lorletix.games.arena.Arena;
import net.lorletix.games.arena.marker.Marker;
import net.lorletix.games.arena.marker.MarkerType;
import net.lorletix.games.arena.world.MatchWorld;
import net.lorletix.games.core.util.Effects;
import net.lorletix.games.core.util.ItemSpec;
import net.lorletix.games.core.util.TimeUtil;
import net.lorletix.games.game.GameMode;
import net.lorletix.games.game.Match;
import net.lorletix.games.game.MatchPlayer;
import net.lorletix.games.game.MatchResult;

import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * A free-for-all brawl. Everyone can be killed, everyone respawns away from enemies, and kills
 * decide the leader.
 */
public final class KitPvpMatch extends Match {

    /**
     * Kill target read in onPrepare; zero or below (the default is 0) makes checkWin always return
     * null, so only the clock can end the match.
     */
    private int killsToWin;

    public KitPvpMatch(GamesCore core, GameMode mode, Arena arena, MatchWorld world, long id) {
        super(core, mode, arena, world, id);
    }

    @Override
    protected void onPrepare() {
        killsToWin = settingInt("kills-to-win", 0);
    }

    /**
     * Furthest-from-enemies spawning. Tries the spawn points in order, keeps the one whose nearest
     * live opponent is furthest away, and stops early at the first point beyond the safe distance.
     */
    @Override
    public Location spawnFor(MatchPlayer participant) {
        List<Marker> spawns = world().markers().of(MarkerType.PLAYER_SPAWN);
        // With no spawn markers the base class picks the location.
        if (spawns.isEmpty()) return super.spawnFor(participant);

        // A distance in blocks, but the loop compares squared distances, so it is squared before
        // the comparison below.
        int safe = settingInt("spawn.safe-distance", 12);
        Location best = null;
        // Starting at -1 means the first candidate is always taken, because any squared distance
        // is at least zero.
        double bestScore = -1;
        for (Marker spawn : spawns) {
            Location candidate = spawn.toStandLocation(bukkitWorld());
            // This stays at Double.MAX_VALUE when no other live opponent is online in that world,
            // which beats every threshold, so that point is chosen and the loop stops at once.
            double nearest = Double.MAX_VALUE;
            for (MatchPlayer other : alive()) {
                if (other == participant) continue;
                Player op = other.player();
                if (op == null || !op.getWorld().equals(candidate.getWorld())) continue;
                nearest = Math.min(nearest, op.getLocation().distanceSquared(candidate));
            }
            if (nearest > bestScore) { bestScore = nearest; best = candidate; }
            // With the default 12 the threshold is 144: an opponent 13 blocks away scores 169 and
            // ends the search on that point, while otherwise the point with the largest nearest
            // distance is kept.
            if (nearest > (double) safe * safe) break;
        }
        return best == null ? super.spawnFor(participant) : best;
    }

    @Override
    protected void onDeath(MatchPlayer victim, MatchPlayer killer, EntityDamageEvent.DamageCause cause) {
        // Deaths with no killer give no reward and do not flag the win check.
        if (killer == null) return;
        if (victim.streak() >= 5) {
            stat(killer, "shutdowns", 1);
            broadcast("game.kitpvp.shutdown", "player", killer.name(), "victim", victim.name(),
                    "streak", victim.streak());
            // The multiplier scales both amounts and rounds them, so the default 2.0 grants 20 and
            // 40; a non-numeric value makes parseDouble throw.
            double bonus = Double.parseDouble(settingString("streaks.shutdown-bonus", "2.0"));
            core.rewards().grant(this, killer, "kill",
                    Math.round(10 * bonus), Math.round(20 * bonus), 0);
        }
        applyStreakReward(killer);
        markWinCheckDirty();
    }

    /**
     * Looks up a reward section named after the killer's streak as text, so a streak of 3 reads
     * streaks.rewards.3; counts with no section get nothing, so rewards fire only at exact streak
     * values.
     */
    private void applyStreakReward(MatchPlayer killer) {
        if (!settingBool("streaks.enabled", true)) return;
        ConfigurationSection rewards = gameSection("streaks.rewards");
        if (rewards == null) return;
        ConfigurationSection entry = rewards.getConfigurationSection(String.valueOf(killer.streak()));
        if (entry == null) return;
        Player player = killer.player();
        if (player == null) return;

        // Each effect entry must be a map; entries that are not maps, or whose type is not
        // recognised, are skipped.
        for (Object raw : entry.getList("effects", List.of())) {
            if (!(raw instanceof Map<?, ?> map)) continue;
            PotionEffectType type = Effects.effect(String.valueOf(map.get("type")));
            if (type == null) continue;
            // A missing duration arrives as the text "null", which is handed to parseOr along with
            // the 20-second fallback.
            int ticks = TimeUtil.ticksInt(TimeUtil.parseOr(String.valueOf(map.get("duration")),
                    Duration.ofSeconds(20)));
            // The amplifier is parsed as a double and then truncated, so 1 and 1.0 both give 1; a
            // missing amplifier gives 0.
            int amp = map.get("amplifier") == null ? 0 : (int) Double.parseDouble(String.valueOf(map.get("amplifier")));
            player.addPotionEffect(new PotionEffect(type, ticks, amp));
        }
        for (Object raw : entry.getList("items", List.of())) {
            ItemSpec spec = ItemSpec.parse(raw);
            if (spec != null) player.getInventory().addItem(spec.build());
        }
        if (entry.getBoolean("glow", false)) player.setGlowing(true);
        // Announces the streak when the entry sets broadcast to true or has any message key.
        if (entry.getBoolean("broadcast", false) || entry.contains("message")) {
            broadcast("game.kitpvp.streak", "player", killer.name(), "streak", killer.streak());
        }
    }

    @Override
    protected DeathPolicy deathPolicy(MatchPlayer victim) {
        // Nobody is eliminated: every death leads to a respawn.
        return DeathPolicy.RESPAWN;
    }

    @Override
    protected void onRespawn(MatchPlayer participant) {
        // Streak rewards can make the player glow; clear it on respawn.
        Player player = participant.player();
        if (player != null) player.setGlowing(false);
    }

    @Override
    protected MatchResult checkWin() {
        if (killsToWin <= 0) return null;
        for (MatchPlayer p : playing()) {
            if (p.kills() >= killsToWin) return MatchResult.playerWin(p);
        }
        return null;
    }

    @Override
    protected void onEnd(MatchResult result) {
        // Only a timeout announces the leader; any other outcome skips it.
        if (result.outcome() != MatchResult.Outcome.TIMEOUT) return;
        List<MatchPlayer> ranked = new ArrayList<>(participants());
        // The sort is stable, so tied players keep their participants() order and the first of
        // them is announced.
        ranked.sort(Comparator.comparingInt(MatchPlayer::kills).reversed());
        if (!ranked.isEmpty()) {
            broadcast("game.kitpvp.leader", "player", ranked.get(0).name(), "kills", ranked.get(0).kills());
        }
    }

    @Override
    public List<String> scoreboardLines(MatchPlayer viewer) {
        // Only playing participants are ranked here, unlike onEnd, which ranks all participants.
        List<MatchPlayer> ranked = new ArrayList<>(playing());
        ranked.sort(Comparator.comparingInt(MatchPlayer::kills).reversed());
        List<String> lines = new ArrayList<>();
        lines.add("");
        lines.add(t("hud.time") + TimeUtil.clock(remaining()));
        lines.add("");
        if (viewer != null) {
            lines.add(t("hud.kills") + viewer.kills());
            lines.add(t("hud.streak") + viewer.streak() + " &7(max " + viewer.bestStreak() + ")");
            lines.add(t("hud.deaths") + viewer.deaths());
        }
        lines.add("");
        lines.add(t("hud.leaderboard"));
        // Shows at most three rows, or fewer when fewer players are playing.
        for (int i = 0; i < Math.min(3, ranked.size()); i++) {
            lines.add("&7 " + (i + 1) + ". &f" + ranked.get(i).name() + " &7- &a" + ranked.get(i).kills());
        }
        lines.add("");
        return lines;
    }
}
