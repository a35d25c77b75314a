/*
 * Runs a two-phase team match on the HIDERS and SEEKERS teams. onPrepare builds the disguise pool
 * and puts every player on HIDERS, then onStart gives each player a random disguise and starts the
 * hide countdown. onTick counts that timer down until startSeeking moves a shuffled share of
 * hiders to SEEKERS and sets seeking. After that, onTick runs the anti-camp check and the hider
 * time stat every 20 ticks, and every 10 ticks it redraws idle hiders as fake blocks for nearby
 * seekers. The seeking flag gates both damage and win checks: seekers win when no hider is alive,
 * and a timeout credits the surviving hiders.
 */
package net.lorletix.games.games.hideandseek;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.lorletix.games.GamesCore;
import net.lorletix.games.arena.Arena;
import net.lorletix.games.arena.world.MatchWorld;
import net.lorletix.games.core.config.ConfigFile;
import net.lorletix.games.core.util.Effects;
import net.lorletix.games.core.util.TimeUtil;
import net.lorletix.games.game.GameMode;
import net.lorletix.games.game.Match;
import net.lorletix.games.game.MatchPlayer;
import net.lorletix.games.game.MatchResult;
import net.lorletix.games.game.team.MatchTeam;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;

/**
 * Hide and Seek rules. Everyone starts as a hider with a random block disguise;
 * when the hide timer ends a configurable fraction of the hiders becomes seekers.
 * Nobody can be hurt during the hide phase and found hiders are eliminated.
 * Hiders that stand still too long hear a warning sound and are then briefly
 * made to glow (anti-camp).
 */
public final class HideAndSeekMatch extends Match {

    /**
     * These team ids are looked up through team(), and both teams must exist for seeking, fake
     * blocks and wins to do anything.
     */
    private static final String HIDERS = "HIDERS";
    private static final String SEEKERS = "SEEKERS";

    private final Random random = new Random();
    /** Block types hiders can be disguised as, from the config or sampled from the arena. */
    private final List<Material> disguises = new ArrayList<>();

    /**
     * Remaining hide phase in ticks, set in onStart and lowered by one on each onTick call until
     * it reaches 0.
     */
    private int hideTicks;
    /**
     * This is false during the hide phase, and once startSeeking sets it, it is never cleared.
     */
    private boolean seeking;

    /** Per-hider anti-camp tracking. */
    private final Map<UUID, Location> lastPosition = new LinkedHashMap<>();
    /**
     * Counts consecutive anti-camp checks in which the hider moved at most one block; it resets to
     * 0 on movement and after each reveal.
     */
    private final Map<UUID, Integer> idleTicks = new LinkedHashMap<>();
    /** Block cell last drawn as a fake block for each hider. */
    private final Map<UUID, Location> fakeCells = new LinkedHashMap<>();

    public HideAndSeekMatch(GamesCore core, GameMode mode, Arena arena, MatchWorld world, long matchId) {
        super(core, mode, arena, world, matchId);
    }

    @Override
    protected void onPrepare() {
        // Disguises must be loaded here, before onStart hands them out.
        loadDisguises();
        MatchTeam hiders = team(HIDERS);
        // Without a HIDERS team nobody is assigned, and the later phases then skip their team
        // work.
        if (hiders == null) return;
        for (MatchPlayer mp : playing()) mp.team(hiders);
    }

    /**
     * Build the disguise pool: the configured solid blocks, otherwise the 12 most
     * common solid blocks sampled in a ±24 area around the center.
     */
    private void loadDisguises() {
        ConfigFile cfg = core.configs().game("hideandseek");
        if (cfg != null) {
            for (String name : cfg.getStringList("hide.blocks")) {
                Material m = Effects.material(name);
                if (m != null && m.isBlock() && m.isSolid()) disguises.add(m);
            }
        }
        // A config list holding at least one solid block replaces arena sampling entirely.
        if (!disguises.isEmpty()) return;

        Location center = center();
        // Without a center the pool stays empty, so disguise gives nobody a block.
        if (center == null) return;
        Map<Material, Integer> counts = new LinkedHashMap<>();
        // Samples every third column over 17×17 positions at six heights, from 4 below to 6 above
        // the center, which is 1734 blocks in all.
        for (int x = -24; x <= 24; x += 3) {
            for (int z = -24; z <= 24; z += 3) {
                for (int y = -4; y <= 6; y += 2) {
                    Material m = center.clone().add(x, y, z).getBlock().getType();
                    if (m.isBlock() && m.isSolid() && m != Material.BARRIER) {
                        counts.merge(m, 1, Integer::sum);
                    }
                }
            }
        }
        // Most-common blocks first.
        counts.entrySet().stream()
                .sorted(Map.Entry.<Material, Integer>comparingByValue().reversed())
                .limit(12)
                .forEach(e -> disguises.add(e.getKey()));
        // Fallback used when the sampled area holds no solid block.
        if (disguises.isEmpty()) disguises.add(Material.OAK_LEAVES);
    }

    @Override
    protected void onStart() {
        // The default of 45 s becomes 900 ticks here, and the broadcast divides by 20 to show 45.
        hideTicks = TimeUtil.ticksInt(settingDuration("hide.time", Duration.ofSeconds(45)));
        for (MatchPlayer mp : playing()) {
            disguise(mp);
            Player p = mp.player();
            if (p != null) core.messages().send(p, "game.hideandseek.hide-now");
        }
        broadcast("game.hideandseek.hiding", "time", hideTicks / 20);
    }

    /** Pick a random disguise block for the player and hand it to them as an item. */
    private void disguise(MatchPlayer mp) {
        Player p = mp.player();
        if (p == null || disguises.isEmpty()) return;
        // Each player's block is chosen independently, so several hiders can share a block type.
        Material disguise = disguises.get(random.nextInt(disguises.size()));
        mp.set("disguise", disguise);
        p.getInventory().clear();
        p.getInventory().setItem(4, new ItemStack(disguise)); // visible reminder of what you are
        core.messages().send(p, "game.hideandseek.disguised",
                "block", disguise.name().toLowerCase(Locale.ROOT).replace('_', ' '));
    }

    @Override
    protected void onTick(int tick) {
        if (!seeking) {
            // Hide phase: tick the timer, broadcast the countdown.
            hideTicks--;
            // The countdown shows whenever the remaining ticks are a multiple of 100, which is
            // every 5 seconds (800, 700 … 100 from a 900-tick start).
            if (hideTicks <= 0) {
                startSeeking();
            } else if (hideTicks % 100 == 0) {
                broadcastActionBar("game.hideandseek.hide-countdown", "time", hideTicks / 20);
            }
            return;
        }
        // Seeking phase.
        if (tick % 20 == 0) {
            // This runs every 20th tick, so both the idle counters and time_hidden count in
            // seconds.
            tickIdle();
            MatchTeam hiders = team(HIDERS);
            if (hiders != null) for (MatchPlayer mp : hiders.alive()) stat(mp, "time_hidden", 1L);
        }
        if (tick % 10 == 0) showDisguises();
    }

    /** End the hide phase: pick seekers and arm them. */
    private void startSeeking() {
        // The flag is set before the team checks so that the hide phase ends even when a team is
        // missing.
        seeking = true;
        MatchTeam hiders = team(HIDERS);
        MatchTeam seekers = team(SEEKERS);
        if (hiders == null || seekers == null) return;

        List<MatchPlayer> pool = new ArrayList<>(hiders.alive());
        Collections.shuffle(pool, random);
        double ratio = Double.parseDouble(settingString("seekers.ratio", "0.2"));
        // The seeker count is the rounded ratio of alive hiders, but at least seekers.minimum: 12
        // × 0.2 = 2.4 gives 2, and 3 × 0.2 = 0.6 gives 1. The loop stops at the pool size, so with
        // one player and the default minimum, that player becomes the seeker.
        int count = Math.max(settingInt("seekers.minimum", 1), (int) Math.round(pool.size() * ratio));

        for (int i = 0; i < count && i < pool.size(); i++) {
            MatchPlayer mp = pool.get(i);
            mp.team(seekers);
            // Team and disguise change even for an offline player; only the inventory, kit, effect
            // and teleport need the Player.
            mp.set("disguise", null);
            Player p = mp.player();
            if (p == null) continue;
            p.getInventory().clear();
            core.kits().give(this, mp);
            p.removePotionEffect(PotionEffectType.BLINDNESS);
            Location seekerSpawn = spawnFor(mp);
            if (seekerSpawn != null) p.teleport(seekerSpawn);
            core.messages().send(p, "game.hideandseek.you-seek");
        }
        broadcast("game.hideandseek.seeking", "count", aliveHiders());
        playSound("entity.ender_dragon.growl", 1f, 1.2f);
        // Requests a win check, so checkWin can declare seekers the winners if moving them left no
        // hider alive.
        markWinCheckDirty();
    }

    /**
     * Show each idle disguised hider to every seeker within 50 blocks as a fake
     * block change at the block cell the hider stands in.
     */
    private void showDisguises() {
        MatchTeam hiders = team(HIDERS);
        MatchTeam seekers = team(SEEKERS);
        if (hiders == null || seekers == null) return;
        // Holds the cells drawn in this pass, keyed by hider, and is compared with fakeCells
        // afterwards to undo cells that are no longer shown.
        Map<UUID, Location> shown = new LinkedHashMap<>();
        for (MatchPlayer s : seekers.alive()) {
            Player seeker = s.player();
            if (seeker == null) continue;
            for (MatchPlayer h : hiders.alive()) {
                Player hider = h.player();
                Material disguise = h.get("disguise", null);
                if (hider == null || disguise == null) continue;
                if (!hider.getWorld().equals(seeker.getWorld())) continue;
                if (hider.getLocation().distanceSquared(seeker.getLocation()) > 2500) continue; // >50 blocks
                Location cell = hider.getLocation().getBlock().getLocation();
                // A hider is drawn only once isIdle holds, so a moving hider shows no fake block,
                // and with snap-to-grid off no hider is drawn at all.
                if (settingBool("hide.snap-to-grid", true) && isIdle(h)) {
                    seeker.sendBlockChange(cell, disguise.createBlockData());
                    shown.put(h.uuid(), cell);
                }
            }
        }
        // Each cell drawn last pass but not drawn at the same place now is restored to its real
        // block for every seeker in that world; this happens when the hider moved, left range,
        // stopped being idle or was found.
        for (Map.Entry<UUID, Location> e : fakeCells.entrySet()) {
            Location old = e.getValue();
            if (old.equals(shown.get(e.getKey()))) continue;
            for (MatchPlayer s : seekers.members()) {
                Player sp = s.player();
                if (sp != null && sp.getWorld().equals(old.getWorld())) {
                    sp.sendBlockChange(old, old.getBlock().getBlockData());
                }
            }
        }
        // fakeCells is replaced wholesale, so it holds exactly the cells drawn by the latest pass.
        fakeCells.clear();
        fakeCells.putAll(shown);
    }

    private boolean isIdle(MatchPlayer mp) {
        // Needs more than 20 still checks, about 21 seconds; counters only change in tickIdle, so
        // a hider never counted there is never idle.
        return idleTicks.getOrDefault(mp.uuid(), 0) > 20;
    }

    // ---- anti-camp ------------------------------------------------------

    private void tickIdle() {
        if (!settingBool("anticamp.enabled", true)) return;
        // Both limits are compared with the per-check idle count, so they are taken as whole
        // seconds.
        int idleLimit = (int) settingDuration("anticamp.idle-time", Duration.ofSeconds(45)).getSeconds();
        int revealAfter = (int) settingDuration("anticamp.reveal-after", Duration.ofSeconds(90)).getSeconds();
        MatchTeam hiders = team(HIDERS);
        if (hiders == null) return;
        for (MatchPlayer mp : hiders.alive()) {
            Player p = mp.player();
            if (p == null) continue;
            Location prev = lastPosition.get(mp.uuid());
            Location now = p.getLocation();
            // Movement is measured between consecutive checks, so a hider creeping at most one
            // block per second still counts as idle.
            boolean moved = prev == null || prev.distanceSquared(now) > 1;
            lastPosition.put(mp.uuid(), now.clone());
            if (moved) {
                idleTicks.put(mp.uuid(), 0);
                continue;
            }
            int idle = idleTicks.merge(mp.uuid(), 1, Integer::sum);
            // With the defaults, a still hider hears the warning after 45 checks and glows for 60
            // ticks at 90, then the count resets; a hider who keeps still is warned every 90
            // checks and glows every 90.
            if (idle == idleLimit) { // warning ping
                Sound s = Effects.sound(settingString("anticamp.sound", "block.note_block.pling"));
                if (s != null) now.getWorld().playSound(now, s, 1f, 1.6f);
            }
            if (idle >= revealAfter) {
                p.setGlowing(true);
                core.scheduler().later(60L, () -> {
                    Player still = mp.player();
                    if (still != null) still.setGlowing(false);
                });
                // The reset also makes isIdle false again, so the fake block stops being drawn
                // until the hider has been still for another 21 checks.
                idleTicks.put(mp.uuid(), 0);
            }
        }
    }

    // ---- damage / elimination -------------------------------------------

    @Override
    protected boolean onDamage(MatchPlayer victim, MatchPlayer attacker, double amount) {
        if (!seeking) return false; // hiders are safe during the hide phase
        // During seeking, damage with no attacker is allowed; when there is an attacker, only a
        // SEEKERS member may deal damage, whatever the victim's team.
        if (attacker == null) return true;
        return attacker.team() != null && SEEKERS.equals(attacker.team().id());
    }

    @Override
    protected void onDeath(MatchPlayer victim, MatchPlayer killer, EntityDamageEvent.DamageCause cause) {
        if (killer != null) stat(killer, "found", 1L);
        // Clearing the disguise keeps the victim out of showDisguises and out of the HUD disguise
        // line.
        victim.set("disguise", null);
        // "left" is the alive-hider count; the victim is already DEAD here (Match.handleDeath).
        if (victim.team() != null && HIDERS.equals(victim.team().id())) {
            broadcast("game.hideandseek.found", "player", victim.name(), "left", aliveHiders());
        }
    }

    private int aliveHiders() {
        MatchTeam hiders = team(HIDERS);
        return hiders == null ? 0 : hiders.aliveCount();
    }

    /**
     * Found players stay out until the end, since nobody respawns.
     */
    @Override protected DeathPolicy deathPolicy(MatchPlayer victim) { return DeathPolicy.ELIMINATE; }

    // ---- win ------------------------------------------------------------

    @Override
    protected MatchResult checkWin() {
        // No result can come during the hide phase, even if the teams are empty.
        if (!seeking) return null;
        MatchTeam hiders = team(HIDERS);
        MatchTeam seekers = team(SEEKERS);
        if (hiders == null || seekers == null) return null;
        if (!hiders.hasAlive()) {
            // Every seeker member is credited, including any who are dead.
            for (MatchPlayer s : seekers.members()) stat(s, "seeker_wins", 1L);
            return MatchResult.teamWin(seekers);
        }
        return null;
    }

    @Override
    protected void onEnd(MatchResult result) {
        // Only a timeout counts as a hider win, and just the hiders still alive at that moment get
        // the stat.
        if (result.outcome() == MatchResult.Outcome.TIMEOUT) {
            MatchTeam hiders = team(HIDERS);
            if (hiders != null) for (MatchPlayer h : hiders.alive()) stat(h, "hider_wins", 1L);
        }
    }

    // ---- HUD ------------------------------------------------------------

    @Override
    public List<String> scoreboardLines(MatchPlayer viewer) {
        List<String> lines = new ArrayList<>();
        lines.add("");
        lines.add(t("hud.time") + TimeUtil.clock(remaining()));
        lines.add("");
        lines.add(t("hud.hidden") + aliveHiders());
        MatchTeam seekers = team(SEEKERS);
        lines.add(t("hud.seekers") + (seekers == null ? 0 : seekers.aliveCount()));
        lines.add("");
        // During the hide phase this shows the remaining seconds; afterwards it shows the viewer's
        // own disguise, which only hiders still hold.
        if (!seeking) {
            lines.add(t("hud.hide-now") + (hideTicks / 20) + "s");
            lines.add("");
        } else if (viewer != null) {
            Material disguise = viewer.get("disguise", null);
            if (disguise != null) {
                lines.add(t("hud.you-are-value")
                        + disguise.name().toLowerCase(Locale.ROOT).replace('_', ' '));
                lines.add("");
            }
        }
        return lines;
    }
}
