/*
 * Runs one UHC match. At preparation it sets the world's game rules, centres a square world border
 * on the origin and scatters players inside it. At start it turns PvP off and announces the grace
 * time. The PVP_ON scheduled event sets the pvpEnabled flag and the world's PvP setting together,
 * and onDamage and the scoreboard both read that flag. On death the victim's survival time is
 * recorded and their items and a named head are dropped, and the player is eliminated.
 */
package net.lorletix.games.games.uhc;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.lorletix.games.GamesCore;
import net.lorletix.games.arena.Arena;
import net.lorletix.games.arena.world.MatchWorld;
import net.lorletix.games.core.util.ItemBuilder;
import net.lorletix.games.core.util.TimeUtil;
import net.lorletix.games.game.GameMode;
import net.lorletix.games.game.Match;
import net.lorletix.games.game.MatchPlayer;
import net.lorletix.games.game.team.MatchTeam;

import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.inventory.ItemStack;

/** Ultra-hardcore match runner. */
public final class UhcMatch extends Match {

    /**
     * Unseeded, so scatter positions differ from match to match.
     */
    private final Random random = new Random();
    /**
     * False until PVP_ON fires.
     */
    private boolean pvpEnabled;

    public UhcMatch(GamesCore core, GameMode mode, Arena arena, MatchWorld world, long id) {
        super(core, mode, arena, world, id);
    }

    @Override
    protected void onPrepare() {
        World w = bukkitWorld();
        // Without a loaded world, no rules are set and nobody is scattered.
        if (w == null) return;
        w.setGameRule(GameRule.NATURAL_REGENERATION, settingBool("rules.natural-regeneration", false));
        w.setGameRule(GameRule.DO_DAYLIGHT_CYCLE, true);
        w.setGameRule(GameRule.DO_MOB_SPAWNING, true);
        w.setGameRule(GameRule.KEEP_INVENTORY, false);
        // The border is twice the radius: the default 800 gives a 1600-block square spanning -800
        // to 800 on both axes, the same range findSpot draws from.
        int radius = settingInt("scatter.radius", 800);
        w.getWorldBorder().setCenter(0, 0);
        w.getWorldBorder().setSize(radius * 2);
        scatter(radius);
    }

    /**
     * Picks either one spot per team or one spot per player. Every chosen spot goes into taken so
     * that later picks stay at least minDistance away from it.
     */
    private void scatter(int radius) {
        int minDistance = settingInt("scatter.min-distance", 150);
        boolean together = settingBool("scatter.team-together", true);
        List<Location> taken = new ArrayList<>();
        // Team spots are used only when team-together is on and the match is not solo. Otherwise
        // each player gets a separate spot.
        if (together && !isSolo()) {
            for (MatchTeam team : teams().values()) {
                Location spot = findSpot(radius, minDistance, taken);
                // If 200 tries find no spot, that team is not teleported at all.
                if (spot == null) continue;
                taken.add(spot);
                int n = 0;
                for (MatchPlayer mp : team.members()) {
                    Player p = mp.player();
                    if (p == null) continue;
                    // Members fill a grid three blocks wide. Member 4 lands at x+1, z+1. Offline
                    // members are skipped without advancing n.
                    p.teleport(spot.clone().add(n % 3, 0, n / 3));
                    n++;
                }
            }
        } else {
            for (MatchPlayer mp : playing()) {
                Player p = mp.player();
                if (p == null) continue;
                Location spot = findSpot(radius, minDistance, taken);
                // Falls back to world spawn. The fallback spot is still added to taken, so later
                // picks keep their distance from it.
                if (spot == null) spot = bukkitWorld().getSpawnLocation();
                taken.add(spot);
                p.teleport(spot);
            }
        }
    }

    /**
     * Makes up to 200 random tries. x and z each fall in [-radius, radius-1], and the candidate is
     * one block above the highest block, centred in that block. Returns null if every try is
     * unsafe or too close to a taken spot. radius must be positive, because nextInt rejects a
     * bound of zero or less.
     */
    private Location findSpot(int radius, int minDistance, List<Location> taken) {
        for (int attempt = 0; attempt < 200; attempt++) {
            int x = random.nextInt(radius * 2) - radius;
            int z = random.nextInt(radius * 2) - radius;
            Location candidate = new Location(bukkitWorld(), x + 0.5, bukkitWorld().getHighestBlockYAt(x, z) + 1, z + 0.5);
            if (!isSafe(candidate)) continue;
            boolean far = true;
            for (Location used : taken) {
                // Compares squared distances: with the default 150 the limit is 22500. The cast
                // makes the product a double.
                if (used.distanceSquared(candidate) < (double) minDistance * minDistance) {
                    far = false;
                    break;
                }
            }
            if (far) return candidate;
        }
        return null;
    }

    private boolean isSafe(Location location) {
        // With scatter.safe-surface off, every candidate counts as safe.
        if (!settingBool("scatter.safe-surface", true)) return true;
        Material ground = location.clone().add(0, -1, 0).getBlock().getType();
        // Rejects ground that is lava, water or air. The feet block and the head block must both
        // be air.
        if (ground == Material.LAVA || ground == Material.WATER || ground == Material.AIR) return false;
        return location.getBlock().getType() == Material.AIR
                && location.clone().add(0, 1, 0).getBlock().getType() == Material.AIR;
    }

    @Override
    protected void onStart() {
        // The broadcast only formats pvp-at (default 20 minutes). PvP itself stays off until the
        // PVP_ON event.
        pvpEnabled = false;
        World w = bukkitWorld();
        if (w != null) w.setPVP(false);
        broadcast("game.uhc.grace", "time", TimeUtil.format(settingDuration("pvp-at", Duration.ofMinutes(20))));
    }

    @Override
    protected void onScheduledEvent(ScheduledEvent event) {
        if ("PVP_ON".equals(event.type())) {
            pvpEnabled = true;
            World w = bukkitWorld();
            if (w != null) w.setPVP(true);
            broadcast("game.uhc.pvp-on");
            playSound("entity.ender_dragon.growl", 1f, 1f);
        }
    }

    @Override
    protected boolean onDamage(MatchPlayer victim, MatchPlayer attacker, double damage) {
        // Returns true for damage with no attacker at any time. Player-caused damage returns true
        // only after PVP_ON.
        return attacker == null || pvpEnabled;
    }

    @Override
    protected void onDeath(MatchPlayer victim, MatchPlayer killer, EntityDamageEvent.DamageCause cause) {
        // Stores the elapsed match seconds as longest_survival. This runs before the offline
        // check, so it is recorded even when the player is not online.
        core.stats().recordBest(victim.uuid(), "uhc", "longest_survival", elapsed().getSeconds(), false);
        Player p = victim.player();
        if (p == null) return;
        // drop the whole inventory plus a head named after the victim
        for (ItemStack item : p.getInventory().getContents()) {
            if (item != null) p.getWorld().dropItemNaturally(p.getLocation(), item);
        }
        // The inventory is cleared after each non-null stack has been dropped, so the items remain
        // only on the ground.
        p.getInventory().clear();
        p.getWorld().dropItemNaturally(p.getLocation(),
                ItemBuilder.of(Material.PLAYER_HEAD).headOf(victim.uuid())
                        .name(t("hud.head-of") + victim.name()).build());
    }

    @Override
    protected DeathPolicy deathPolicy(MatchPlayer victim) { return DeathPolicy.ELIMINATE; }

    /**
     * Blank entries separate the sections. The border line is omitted when there is no world, and
     * its size is truncated to an int. The next-event pair appears only when nextEventName is
     * non-empty.
     */
    @Override
    public List<String> scoreboardLines(MatchPlayer player) {
        List<String> lines = new ArrayList<>();
        lines.add("");
        lines.add(t("hud.time") + TimeUtil.clock(elapsed()));
        lines.add(t("hud.alive") + aliveCount());
        lines.add(t("hud.pvp") + (pvpEnabled ? t("hud.state-on") : t("hud.state-off")));
        lines.add("");
        World w = bukkitWorld();
        if (w != null) lines.add(t("hud.border") + (int) w.getWorldBorder().getSize());
        if (!nextEventName().isEmpty()) {
            lines.add(t("hud.next-value") + nextEventName());
            lines.add("&7" + nextEventTime());
        }
        lines.add("");
        return lines;
    }
}
