/*
 * Runs a duel as a best-of series of rounds between teams. onPrepare reads the round count and the
 * active mode from settings, applies that mode's natural-regeneration rule to the world and sets
 * each team's win count to zero. startRound resets every playing player's status, hit count,
 * position, health, food and inventory, then hands out the mode's kit. Each round scores only its
 * first death, crediting the killer's team or else the other non-empty team, and then either
 * schedules the next round or, once a team holds a majority, leaves checkWin to record stats and
 * return the team win. The mode's settings section also decides hit-count victories and whether
 * building is allowed.
 */
package net.lorletix.games.games.duels;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.lorletix.games.GamesCore;
import net.lorletix.games.arena.Arena;
import net.lorletix.games.arena.world.MatchWorld;
import net.lorletix.games.core.util.Text;
import net.lorletix.games.core.util.TimeUtil;
import net.lorletix.games.game.GameMode;
import net.lorletix.games.game.Match;
import net.lorletix.games.game.MatchPlayer;
import net.lorletix.games.game.MatchResult;
import net.lorletix.games.game.kit.Kit;
import net.lorletix.games.game.team.MatchTeam;

import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent;

public final class DuelsMatch extends Match {

    /**
     * Team id to rounds won, filled with zeros in onPrepare in team iteration order.
     */
    private final Map<String, Integer> roundWins = new LinkedHashMap<>();
    private String modeId = "classic";
    private int rounds = 1;
    private int currentRound = 1;
    /**
     * Set by the first death of a round so that later deaths in that round score nothing;
     * startRound clears it.
     */
    private boolean roundOver;

    public DuelsMatch(GamesCore core, GameMode mode, Arena arena, MatchWorld world, long id) {
        super(core, mode, arena, world, id);
    }

    @Override
    protected void onPrepare() {
        // Clamped to at least 1, so a zero or negative setting still plays one round.
        rounds = Math.max(1, settingInt("rounds", 1));
        // Names the modes.<id> settings section that drives regeneration, kit, hit-count and build
        // rules.
        modeId = settingString("modes.default", "classic");
        // Apply the mode's natural-regeneration rule
        ConfigurationSection modeCfg = gameSection("modes." + modeId);
        if (modeCfg != null) {
            World w = bukkitWorld();
            // Applied only when the mode section exists and the world is present; a section
            // without natural-regen turns regeneration on.
            if (w != null) w.setGameRule(GameRule.NATURAL_REGENERATION,
                    modeCfg.getBoolean("natural-regen", true));
        }
        // Every team starts at 0 so that the scoreboard lists all teams from the first round.
        for (String team : teams().keySet()) roundWins.put(team, 0);
    }

    @Override
    protected void onStart() { startRound(); }

    private void startRound() {
        roundOver = false;
        for (MatchPlayer p : playing()) {
            // Players who died in the previous round are made alive again here.
            p.status(MatchPlayer.Status.ALIVE);
            // The hit counter for hit-count mode restarts every round.
            p.setNumber("hits", 0);
            Player bp = p.player();
            if (bp == null) continue;
            Location spawn = spawnFor(p);
            // If spawnFor returns null, the player keeps their position but is still healed and
            // given a new kit.
            if (spawn != null) bp.teleport(spawn);
            bp.setHealth(20.0);
            bp.setFoodLevel(20);
            // Cleared before the kit is given so items from the previous round do not stack.
            bp.getInventory().clear();
            giveModeKit(p);
        }
        if (rounds > 1) broadcast("game.duels.round", "round", currentRound, "total", rounds);
    }

    private void giveModeKit(MatchPlayer p) {
        ConfigurationSection modeCfg = gameSection("modes." + modeId);
        // Only the text after the first slash is used as the kit name, and it is always looked up
        // in the duels kit set: a reference of a/b looks up b, and a reference without a slash is
        // used whole.
        String ref = modeCfg == null ? null : modeCfg.getString("kit");
        if (ref != null) {
            int slash = ref.indexOf('/');
            String kitName = slash < 0 ? ref : ref.substring(slash + 1);
            Kit k = core.kits().get("duels", kitName);
            if (k != null) {
                Player bp = p.player();
                if (bp != null) k.give(bp, p.team() == null ? null : p.team().color(),
                        core.suite()::customItem);
                // Returns once the kit is found, even for an offline player, so the fallback below
                // runs only when no kit is named or the named kit does not exist.
                return;
            }
        }
        // Fallback: the kit service chooses the kit for this match and player.
        core.kits().give(this, p);
    }

    @Override
    protected boolean onDamage(MatchPlayer victim, MatchPlayer attacker, double damage) {
        ConfigurationSection modeCfg = gameSection("modes." + modeId);
        // Zero, or a missing mode section, means plain combat without hit counting.
        int hitsToWin = modeCfg == null ? 0 : modeCfg.getInt("hits-to-win", 0);
        if (hitsToWin > 0 && attacker != null) {
            // Each counted hit adds one to the attacker's count, which startRound resets every
            // round.
            int hits = attacker.increment("hits");
            Player ap = attacker.player();
            if (ap != null) ap.sendActionBar(Text.of(
                    t("hud.hits") + hits + "&7/&a" + hitsToWin));
            // Example: with hits-to-win 3, the third hit sets the victim's health to 0 and kills
            // them, which ends the round through death handling.
            if (hits >= hitsToWin) {
                Player vp = victim.player();
                if (vp != null) vp.setHealth(0.0);
            }
            // A hit with no attacking match player falls through to true even in hit-count mode.
            return false;
        }
        return true;
    }

    @Override
    protected boolean onBlockPlace(MatchPlayer p, Block block) {
        ConfigurationSection modeCfg = gameSection("modes." + modeId);
        // Building needs a mode section with build set to true and also the base class's own check
        // to allow it.
        boolean build = modeCfg != null && modeCfg.getBoolean("build", false);
        return build && super.onBlockPlace(p, block);
    }

    @Override
    protected void onDeath(MatchPlayer victim, MatchPlayer killer, EntityDamageEvent.DamageCause cause) {
        if (roundOver) return;
        roundOver = true;
        // Credit goes to the killer's team; with no killer, or a killer without a team, it goes to
        // the first other non-empty team in iteration order.
        MatchTeam winner = killer != null && killer.team() != null ? killer.team()
                : otherTeam(victim);
        // With no opposing team found, roundOver stays true, so no later death in this round
        // scores and no new round is scheduled.
        if (winner == null) return;
        roundWins.merge(winner.id(), 1, Integer::sum);
        broadcast("game.duels.round-won", "team", winner.coloredName(),
                "wins", roundWins.get(winner.id()), "total", rounds);
        markWinCheckDirty();
        // Majority test by integer division: with 3 rounds, 3 / 2 is 1, so a second win ends the
        // match, and with 1 round the first win does. checkWin applies the same test.
        if (roundWins.get(winner.id()) > rounds / 2) return; // match over
        currentRound++;
        // Delayed by 60 on the scheduler, and roundOver stays true until startRound runs, so
        // deaths in the gap are ignored.
        core.scheduler().later(60L, this::startRound);
    }

    private MatchTeam otherTeam(MatchPlayer victim) {
        for (MatchTeam t : teams().values()) {
            // Empty teams are skipped, so credit never goes to a side without members.
            if (t != victim.team() && !t.isEmpty()) return t;
        }
        return null;
    }

    @Override protected Match.DeathPolicy deathPolicy(MatchPlayer victim) {
        // CUSTOM leaves revival to the round cycle: startRound sets players alive and moves them
        // back to their spawns.
        return Match.DeathPolicy.CUSTOM;
    }

    @Override
    protected MatchResult checkWin() {
        for (Map.Entry<String, Integer> e : roundWins.entrySet()) {
            if (e.getValue() > rounds / 2) {
                MatchTeam winTeam = team(e.getKey());
                // stats
                if (winTeam != null) {
                    for (MatchPlayer m : winTeam.members()) {
                        stat(m, "duels_won", 1);
                        // Lowercased with the ROOT locale, so a mode id of Classic always becomes
                        // duels_won_classic whatever the server locale.
                        stat(m, "duels_won_" + modeId.toLowerCase(Locale.ROOT), 1);
                        // The candidate best is the player's stored streak number plus one,
                        // counting this win.
                        core.stats().recordBest(m.uuid(), "duels", "best_win_streak",
                                m.number("streak", 0) + 1, false);
                    }
                    // Every team other than the winner counts a loss for each of its members.
                    for (MatchTeam t : teams().values()) {
                        if (t == winTeam) continue;
                        for (MatchPlayer m : t.members()) stat(m, "duels_lost", 1);
                    }
                    // A winning key whose team no longer resolves is skipped, and the loop goes on
                    // to the other teams.
                    return MatchResult.teamWin(winTeam);
                }
            }
        }
        // Null while no team holds a majority of rounds.
        return null;
    }

    @Override
    public List<String> scoreboardLines(MatchPlayer viewer) {
        List<String> lines = new ArrayList<>();
        lines.add("");
        lines.add(t("hud.mode") + modeId);
        // The round line appears only in multi-round duels, the same condition as the round
        // broadcast.
        if (rounds > 1) lines.add(t("hud.round") + currentRound + "&7/&a" + rounds);
        lines.add("");
        for (MatchTeam team : teams().values()) {
            lines.add(team.chatTag() + team.displayName() + "&7: &f"
                    + roundWins.getOrDefault(team.id(), 0));
        }
        lines.add("");
        // elapsed is the whole match time, not the time of the current round.
        lines.add(t("hud.time") + TimeUtil.clock(elapsed()));
        lines.add("");
        return lines;
    }
}
