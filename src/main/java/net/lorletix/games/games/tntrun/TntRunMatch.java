/*
 * Referees TNT Run. Every tick, the non-air block under each grounded living player is queued to
 * vanish fallDelay ticks later, unless it is the same block last queued for that player. collapse
 * then turns due blocks to air with a sound, and every fifth tick checkFalls eliminates anyone at
 * or below the kill height after recording their survival time. Deaths eliminate, and checkWin
 * ends the match when a single player of several remains or when everyone has fallen. onPrepare
 * reads the delay and kill height that the tick logic depends on.
 */
package net.lorletix.games.games.tntrun;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.lorletix.games.GamesCore;
import net.lorletix.games.arena.Arena;
import net.lorletix.games.arena.world.MatchWorld;
import net.lorletix.games.core.util.Effects;
import net.lorletix.games.core.util.TimeUtil;
import net.lorletix.games.game.GameMode;
import net.lorletix.games.game.Match;
import net.lorletix.games.game.MatchPlayer;
import net.lorletix.games.game.MatchResult;

import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;

/** The TNT Run referee: collapsing floors and falling fools. */
public final class TntRunMatch extends Match {

    /**
     * A queued block and the absolute tick at or after which it turns to air.
     */
    private record Doomed(Block block, int at) {}

    /**
     * Kept in insertion order. One block can be queued several times, by different players or by
     * one player stepping back onto it; extra entries for an already-air block are dropped in
     * collapse.
     */
    private final List<Doomed> queue = new ArrayList<>();
    /**
     * Maps player UUID to the packed position of the block last queued for them; no line here
     * removes entries.
     */
    private final Map<UUID, Long> lastBlock = new LinkedHashMap<>(); // so standing still re-marks nothing
    /**
     * Number of ticks between marking a block and its collapse.
     */
    private int fallDelay = 10;
    /**
     * Y level at or below which a player is eliminated; it stays 0 until onPrepare reads
     * rules.kill-below.
     */
    private int killBelow;

    public TntRunMatch(GamesCore core, GameMode mode, Arena arena, MatchWorld world, long matchId) {
        super(core, mode, arena, world, matchId);
    }

    @Override
    protected void onPrepare() {
        // The setting is a duration (default 500 ms) turned into a whole tick count for fallDelay.
        fallDelay = TimeUtil.ticksInt(settingDuration("floor.fall-delay", Duration.ofMillis(500)));
        killBelow = settingInt("rules.kill-below", 0);
    }

    @Override
    protected void onTick(int tick) {
        // Mark the block under each living player, unless it was the last one marked for them.
        for (MatchPlayer mp : alive()) {
            Player p = mp.player();
            // Airborne players mark nothing, so a block that is jumped over is not doomed.
            if (p == null || !p.isOnGround()) {
                continue;
            }
            // Sampling 0.2 below the feet finds the block being stood on even when the feet rest
            // exactly on its top face.
            Block under = p.getLocation().subtract(0, 0.2, 0).getBlock();
            if (under.getType() == Material.AIR) {
                continue;
            }
            // Only the position is packed, so the comparison below checks whether this is the same
            // block as the player's previous one.
            long posKey = pack(under);
            Long last = lastBlock.get(mp.uuid());
            // A player standing still queues their block once, but walking back onto an earlier
            // block queues it again.
            if (last == null || last != posKey) {
                lastBlock.put(mp.uuid(), posKey);
                // The collapse tick is absolute: a block marked at tick 100 with fallDelay 10 goes
                // at tick 110 or the first collapse pass after it.
                queue.add(new Doomed(under, tick + fallDelay));
                // a little dust on the marked block
                under.getWorld().spawnParticle(Particle.CRIT,
                        under.getLocation().add(0.5, 1, 0.5), 2, 0.2, 0, 0.2, 0);
            }
        }
        collapse(tick);
        // Fall checks run every fifth tick, so an elimination can lag the drop by up to four
        // ticks.
        if (tick % 5 == 0) {
            checkFalls();
        }
    }

    /**
     * Packs x into the top 26 bits (38–63), y into 12 bits (26–37) and z into the low 26. The
     * masks keep negative coordinates inside their fields, and the world is not part of the key.
     */
    private long pack(Block b) {
        return ((long) b.getX() & 0x3FFFFFF) << 38
                | ((long) b.getY() & 0xFFF) << 26
                | ((long) b.getZ() & 0x3FFFFFF);
    }

    /**
     * Scans the whole queue each call and removes due entries through the iterator, so the list
     * can shrink during the loop while entries not yet due stay in place.
     */
    private void collapse(int tick) {
        if (queue.isEmpty()) {
            return;
        }
        Iterator<Doomed> it = queue.iterator();
        while (it.hasNext()) {
            Doomed d = it.next();
            if (d.at() <= tick) {
                it.remove();
                // A block already turned to air by an earlier entry is dropped with no sound.
                if (d.block().getType() == Material.AIR) {
                    continue;
                }
                // floor.sound is looked up for every collapsing block; if Effects.sound returns
                // null, the block falls silently.
                Sound sound = Effects.sound(settingString("floor.sound", "block.sand.break"));
                if (sound != null) {
                    d.block().getWorld().playSound(d.block().getLocation(), sound, 0.4f, 1.2f);
                }
                // The false argument disables Bukkit physics for this change, so neighbouring
                // blocks get no physics update from it.
                d.block().setType(Material.AIR, false);
            }
        }
    }

    private void checkFalls() {
        for (MatchPlayer mp : alive()) {
            Player p = mp.player();
            if (p == null) {
                continue;
            }
            // With kill-below 0, a player at y 0.0 or lower is out.
            if (p.getLocation().getY() <= killBelow) {
                // Survival is offered as a best, in whole seconds elapsed when the player falls.
                core.stats().recordBest(mp.uuid(), "tntrun", "longest_survival", elapsed().getSeconds(), false);
                eliminate(mp);
            }
        }
    }

    @Override
    protected boolean onBlockBreak(MatchPlayer mp, Block block) {
        return false;
    }

    @Override
    protected boolean onBlockPlace(MatchPlayer mp, Block block) {
        return false;
    }

    @Override
    protected boolean onDamage(MatchPlayer victim, MatchPlayer attacker, double raw) {
        return false;
    }

    @Override
    protected DeathPolicy deathPolicy(MatchPlayer victim) {
        return DeathPolicy.ELIMINATE;
    }

    @Override
    protected MatchResult checkWin() {
        // A lone survivor wins only if more than one player took part. A one-player match
        // therefore ends here only when that player falls, as a draw.
        List<MatchPlayer> standing = alive();
        if (standing.size() == 1 && participants().size() > 1) {
            stat(standing.get(0), "tntrun_wins", 1L);
            return MatchResult.playerWin(standing.get(0));
        }
        // No one left from a non-empty field gives a draw, for example when the last players drop
        // below the line within the same fall check.
        if (standing.isEmpty() && !participants().isEmpty()) {
            return MatchResult.draw("everyone fell");
        }
        return null;
    }

    @Override
    public List<String> scoreboardLines(MatchPlayer mp) {
        List<String> out = new ArrayList<>();
        out.add("");
        // Living players over all participants, rendered like "3&7/&a8".
        out.add(t("hud.alive") + aliveCount() + "&7/&a" + participants().size());
        out.add(t("hud.time") + TimeUtil.clock(elapsed()));
        out.add("");
        // A fallen viewer gets an extra line; a null viewer sees only the shared lines.
        if (mp != null && !mp.isAlive()) {
            out.add(t("hud.you-fell"));
            out.add("");
        }
        return out;
    }
}
