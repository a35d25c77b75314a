/*
 * Runs one Bridge match on the tick loop. onPrepare reads the target score and binds each goal
 * marker to a team. onTick then refills terracotta and arrows every 20 ticks, and every 5 ticks
 * checks whether a living player stands within two blocks of another team's goal. A goal raises
 * the scores, pauses the tick logic for a celebration and resets every player to spawn with a
 * fresh kit. checkWin ends the match as soon as any team's score reaches goalsToWin.
 */
package net.lorletix.games.games.bridge;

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
import net.lorletix.games.core.util.ColorPalette;
import net.lorletix.games.core.util.TimeUtil;
import net.lorletix.games.game.GameMode;
import net.lorletix.games.game.Match;
import net.lorletix.games.game.MatchPlayer;
import net.lorletix.games.game.MatchResult;
import net.lorletix.games.game.team.MatchTeam;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.inventory.ItemStack;

/**
 * The Bridge — score goals in an enemy team's goal. Blocks and arrows are replenished, and dying
 * only respawns you rather than taking you out of the match.
 */
public final class BridgeMatch extends Match {

    /**
     * Goal centres keyed by owning team id, in marker order. A second goal marker for the same
     * team replaces the first.
     */
    private final Map<String, Location> goals = new LinkedHashMap<>();
    /**
     * Holds 5 only until onPrepare reads the goals-to-win setting.
     */
    private int goalsToWin = 5;
    /**
     * Counts down once per tick after a goal. While it is above zero, onTick skips refills and
     * goal checks, so nobody scores again before players have respawned.
     */
    private int celebrationTicks;

    public BridgeMatch(GamesCore core, GameMode game, Arena arena, MatchWorld world, long id) {
        super(core, game, arena, world, id);
    }

    @Override
    protected void onPrepare() {
        // Read here rather than in the constructor, so checkWin and the scoreboard use the match's
        // own setting.
        goalsToWin = settingInt("goals-to-win", 5);

        for (Marker marker : world().markers().of(MarkerType.GOAL)) {
            // An explicit parameter names the team directly. Otherwise the nearest spawn decides.
            // Either lookup can yield null, and the goal is then dropped.
            MatchTeam owner = marker.hasParameter() ? team(marker.parameter()) : nearestTeam(marker);
            if (owner != null) {
                goals.put(owner.id(), marker.position().toLocation(bukkitWorld()));
            }
        }
    }

    /** A goal with no explicit team belongs to the team whose spawn is closest. */
    private MatchTeam nearestTeam(Marker goal) {
        MatchTeam best = null;
        double bestDistance = Double.MAX_VALUE;
        for (MatchTeam team : teams().values()) {
            for (Marker spawn : team.spawns()) {
                // Squared distances order the same way as real ones, so the square root is not
                // needed. With no teams or no spawns, the method returns null.
                double distance = spawn.position().distanceSquared(goal.position());
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = team;
                }
            }
        }
        return best;
    }

    @Override
    protected void onStart() {
        for (MatchPlayer participant : playing()) {
            giveBlocks(participant);
        }
    }

    @Override
    protected void onTick(int tick) {
        // Returning early also skips the refills, so inventories stay as resetRound left them
        // until the pause ends.
        if (celebrationTicks > 0) {
            celebrationTicks--;
            return;
        }

        // Top up blocks and arrows once a second.
        if (tick % 20 == 0) {
            // Only alive() players are refilled; dead players get their blocks back in onRespawn.
            for (MatchPlayer participant : alive()) {
                topUpBlocks(participant);
                topUpArrows(participant);
            }
        }

        // Check goals a few times a second rather than every tick.
        if (tick % 5 == 0) {
            checkGoals();
        }
    }

    private void giveBlocks(MatchPlayer participant) {
        Player player = participant.player();
        if (player == null || participant.team() == null) {
            return;
        }
        // The block colour follows the team colour, so the block counting in topUpBlocks looks for
        // this same material.
        Material block = ColorPalette.terracotta(participant.team().color());
        player.getInventory().addItem(new ItemStack(block, 64));
    }

    private void topUpBlocks(MatchPlayer participant) {
        // With infinite blocks turned off, players keep only the stacks handed out at start,
        // respawn and round reset.
        if (!settingBool("kit.infinite-blocks", true)) {
            return;
        }
        Player player = participant.player();
        if (player == null || participant.team() == null) {
            return;
        }
        Material block = ColorPalette.terracotta(participant.team().color());
        // Counts every stack of the team's terracotta across the whole inventory, not just the
        // hotbar.
        int held = 0;
        for (ItemStack stack : player.getInventory().getContents()) {
            if (stack != null && stack.getType() == block) {
                held += stack.getAmount();
            }
        }
        // Refills to a total of 64 only once the count drops below 32. For example, 10 held adds
        // 54, while 40 held adds nothing.
        if (held < 32) {
            player.getInventory().addItem(new ItemStack(block, 64 - held));
        }
    }

    private void topUpArrows(MatchPlayer participant) {
        Player player = participant.player();
        if (player == null) {
            return;
        }
        int arrows = 0;
        for (ItemStack stack : player.getInventory().getContents()) {
            if (stack != null && stack.getType() == Material.ARROW) {
                arrows += stack.getAmount();
            }
        }
        // Arrows are refilled one at a time, so a player never holds more than one refilled arrow.
        if (arrows < 1) {
            player.getInventory().addItem(new ItemStack(Material.ARROW, 1));
        }
    }

    private void checkGoals() {
        for (MatchPlayer participant : alive()) {
            Player player = participant.player();
            if (player == null || participant.team() == null) {
                continue;
            }
            for (Map.Entry<String, Location> entry : goals.entrySet()) {
                if (entry.getKey().equals(participant.team().id())) {
                    continue;   // no scoring in your own goal
                }
                Location goal = entry.getValue();
                // The world check comes first because Bukkit's Location.distanceSquared throws
                // when the two locations are in different worlds. A squared distance of 4 means
                // within two blocks of the goal centre.
                if (player.getWorld().equals(goal.getWorld())
                        && player.getLocation().distanceSquared(goal) <= 4.0) {
                    score(participant, team(entry.getKey()));
                    // Stops after the first goal: score() has just teleported everyone, so
                    // positions already read in this pass are out of date.
                    return;
                }
            }
        }
    }

    private void score(MatchPlayer scorer, MatchTeam conceded) {
        MatchTeam team = scorer.team();
        if (team == null) {
            return;
        }
        // Both the team total (checked by checkWin) and the scorer's own score (shown as "your
        // goals" on the scoreboard) go up by one.
        team.addScore(1);
        scorer.addScore(1);
        stat(scorer, "goals", 1);
        // conceded is null when the goal's key no longer resolves to a team, and then no
        // goals_conceded stat is given.
        if (conceded != null) {
            for (MatchPlayer member : conceded.members()) {
                stat(member, "goals_conceded", 1);
            }
        }
        broadcast("game.bridge.goal",
                "player", team.chatTag() + scorer.name(),
                "team", team.coloredName(),
                "score", team.score(), "target", goalsToWin);
        playSound("entity.player.levelup", 1.0f, 1.6f);

        // Defaults to three seconds, converted to ticks, and counted down in onTick.
        celebrationTicks = TimeUtil.ticksInt(settingDuration("goal.celebration", Duration.ofSeconds(3)));
        // Runs before the win check, so even the winning goal sends everyone back to spawn.
        resetRound();
        markWinCheckDirty();
    }

    private void resetRound() {
        for (MatchPlayer participant : playing()) {
            Player player = participant.player();
            if (player == null) {
                continue;
            }
            Location spawn = spawnFor(participant);
            if (spawn != null) {
                player.teleport(spawn);
            }
            player.setFireTicks(0);
            player.setHealth(20.0);
            // The inventory is cleared before the kit and blocks are handed out; without that,
            // each goal would stack another kit on top of the old one.
            player.getInventory().clear();
            core.kits().give(this, participant);
            giveBlocks(participant);
        }
    }

    /**
     * Every death respawns the player, so team size never shrinks and only goals can end the
     * match.
     */
    @Override protected DeathPolicy deathPolicy(MatchPlayer victim) { return DeathPolicy.RESPAWN; }

    @Override
    protected void onDeath(MatchPlayer victim, MatchPlayer killer, EntityDamageEvent.DamageCause cause) {
        // Void deaths are counted whether or not a killer is known.
        if (cause == EntityDamageEvent.DamageCause.VOID) {
            stat(victim, "void_deaths", 1);
        }
        // Any projectile kill counts as a bow kill, as long as a killer is known.
        if (killer != null && cause == EntityDamageEvent.DamageCause.PROJECTILE) {
            stat(killer, "bow_kills", 1);
        }
    }

    @Override
    protected void onRespawn(MatchPlayer participant) {
        // Respawned players get another 64 blocks on top of whatever the base class gives them.
        giveBlocks(participant);
    }

    @Override
    protected boolean onBlockPlace(MatchPlayer participant, Block block) {
        // The base class decides whether the placement is allowed; the stat counts only placements
        // it allows.
        boolean allowed = super.onBlockPlace(participant, block);
        if (allowed) {
            stat(participant, "blocks_placed", 1);
        }
        return allowed;
    }

    @Override
    protected MatchResult checkWin() {
        // Teams are checked in teams() order, and the first one at or above the target wins. Only
        // one goal is scored per check, so in practice that is the team that just scored.
        for (MatchTeam team : teams().values()) {
            if (team.score() >= goalsToWin) {
                return MatchResult.teamWin(team);
            }
        }
        return null;
    }

    @Override
    public List<String> scoreboardLines(MatchPlayer viewer) {
        List<String> lines = new ArrayList<>();
        // Empty strings act as spacer lines. Text uses & colour codes, with one "score/target"
        // line per team.
        lines.add("");
        lines.add(t("hud.time") + TimeUtil.clock(elapsed()));
        lines.add("");
        for (MatchTeam team : teams().values()) {
            lines.add(team.chatTag() + team.displayName() + "&7: &f" + team.score()
                    + "&7/&f" + goalsToWin);
        }
        lines.add("");
        // A null viewer gets only the shared lines, without personal goals and kills.
        if (viewer != null) {
            lines.add(t("hud.your-goals") + viewer.score());
            lines.add(t("hud.kills") + viewer.kills());
        }
        lines.add("");
        return lines;
    }
}
