/*
 * Runs one Battle Royale match. onPrepare reads loot tables and zone phases from the battleroyale
 * config, stocks loot chests, and centres a square world border on the arena centre. onStart drops
 * players from above and starts phase 0. Each tick drives the zone: a phase waits, then shrinks
 * the border to its target size, then advances, while landing and out-of-zone damage are checked
 * once a second. Scheduled SUPPLY or DROP_LOOT events spawn filled chests, and the zone, damage
 * and scoreboard code share phaseIndex, phaseTimer, shrinking and currentSize.
 */
package net.lorletix.games.games.battleroyale;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.lorletix.games.GamesCore;
import net.lorletix.games.arena.Arena;
import net.lorletix.games.arena.marker.Marker;
import net.lorletix.games.arena.marker.MarkerType;
import net.lorletix.games.arena.world.MatchWorld;
import net.lorletix.games.core.config.ConfigFile;
import net.lorletix.games.core.util.TimeUtil;
import net.lorletix.games.game.GameMode;
import net.lorletix.games.game.Match;
import net.lorletix.games.game.MatchPlayer;
import net.lorletix.games.game.loot.LootTable;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public final class BattleRoyaleMatch extends Match {

    /**
     * One zone step: ticks to wait, ticks to shrink, the target border side length in blocks, and
     * the damage dealt each second outside the zone.
     */
    private record Phase(int waitTicks, int shrinkTicks, double size, double damage) {}

    private final Random random = new Random();
    private final List<Phase> phases = new ArrayList<>();
    private LootTable common;
    private LootTable rare;
    /**
     * Stays at -1 until the first advancePhase. It equals phases.size() once every phase has run,
     * which stops both tickZone and applyZoneDamage.
     */
    private int phaseIndex = -1;
    private int phaseTimer;
    private boolean shrinking;
    /**
     * Border side length used for damage checks, drop spacing and supply scatter. It is set to the
     * target size as soon as a shrink begins.
     */
    private double currentSize;
    private Location zoneCentre;

    public BattleRoyaleMatch(GamesCore core, GameMode mode, Arena arena, MatchWorld world, long id) {
        super(core, mode, arena, world, id);
    }

    @Override
    protected void onPrepare() {
        ConfigFile cfg = core.configs().game("battleroyale");
        // Without a config, no phases or tables are loaded: the zone never moves, chests stay as
        // they are, and supply drops do nothing.
        if (cfg != null) {
            common = LootTable.parse(cfg, "loot.common");
            rare = LootTable.parse(cfg, "loot.rare");
            for (Object o : cfg.getMapList("zone.phases")) {
                // Entries that are not maps are skipped. Missing or unreadable values default to a
                // 60 s wait, a 60 s shrink, size 100 and damage 1.
                if (o instanceof Map<?, ?> m) {
                    phases.add(new Phase(ticks(m.get("wait"), 60), ticks(m.get("shrink"), 60),
                        number(m.get("to"), 100), number(m.get("damage"), 1)));
                }
            }
        }
        fillChests();
        zoneCentre = center();
        World w = bukkitWorld();
        if (w != null && zoneCentre != null) {
            // The starting size is the arena spec's border when it is positive, otherwise 500.
            // Border damage is set to 0 because applyZoneDamage deals the zone damage itself.
            currentSize = arena().spec().border() > 0 ? arena().spec().border() : 500;
            w.getWorldBorder().setCenter(zoneCentre);
            w.getWorldBorder().setSize(currentSize);
            w.getWorldBorder().setDamageAmount(0);
        }
    }

    /**
     * When TimeUtil.parse yields null, the fallback is seconds times 20, so the default 60 becomes
     * 1200 ticks.
     */
    private int ticks(Object o, int sec) {
        Duration d = TimeUtil.parse(String.valueOf(o));
        return d == null ? sec * 20 : TimeUtil.ticksInt(d);
    }

    /**
     * A null or non-numeric value falls back to fb, so "to": "abc" gives the default size 100.
     */
    private double number(Object o, double fb) {
        if (o == null) return fb;
        try { return Double.parseDouble(String.valueOf(o)); } catch (NumberFormatException e) { return fb; }
    }

    private void fillChests() {
        for (Marker m : world().markers().of(MarkerType.LOOT_CHEST)) {
            // A chest with no table, or with an empty table, is left untouched. Any non-chest
            // block at the marker is first replaced by a chest without physics.
            LootTable table = m.parameterIs("rare") ? rare : common;
            if (table == null || table.isEmpty()) continue;
            Block b = m.position().toLocation(bukkitWorld()).getBlock();
            if (b.getType() != Material.CHEST && b.getType() != Material.TRAPPED_CHEST) {
                b.setType(Material.CHEST, false);
            }
            table.fill(b, random);
        }
    }

    @Override
    protected void onStart() {
        // Everyone drops in from above, spread along a line through the zone centre.
        if (!settingBool("drop.enabled", true)) { advancePhase(); return; }
        int height = settingInt("drop.height", 200);
        Location base = zoneCentre == null ? bukkitWorld().getSpawnLocation() : zoneCentre;
        double angle = random.nextDouble() * 2 * Math.PI;
        double r = currentSize / 2.0;
        List<MatchPlayer> players = playing();
        for (int i = 0; i < players.size(); i++) {
            Player p = players.get(i).player();
            if (p == null) continue;
            // Spacing runs from -r toward +r along a random direction through the centre. With
            // size 500 and 4 players, r is 250 and the offsets are -250, -125, 0 and 125.
            double f = -r + (2 * r) * i / Math.max(1, players.size());
            Location at = base.clone().add(Math.cos(angle) * f, 0, Math.sin(angle) * f);
            at.setY(height);
            p.teleport(at);
            p.setAllowFlight(true);
            p.setGliding(true);
            if (settingBool("drop.elytra", true)) {
                p.getInventory().setChestplate(new ItemStack(Material.ELYTRA));
            }
            p.addPotionEffect(new PotionEffect(PotionEffectType.SLOW_FALLING, 200, 0, false, false));
        }
        advancePhase();
    }

    @Override
    protected void onTick(int tick) {
        if (tick % 20 == 0) {
            checkLanded();
            applyZoneDamage();
        }
        tickZone();
    }

    /** Strip elytra once a player has actually landed. */
    private void checkLanded() {
        boolean removeElytra = settingBool("drop.remove-elytra-on-land", true);
        for (MatchPlayer mp : alive()) {
            Player p = mp.player();
            // The landed flag makes the landing clean-up run only once per player, and only an
            // elytra chestplate is removed.
            if (p == null || mp.flag("landed")) continue;
            if (p.isOnGround()) {
                mp.flag("landed", true);
                p.setGliding(false);
                p.setAllowFlight(false);
                if (removeElytra && p.getInventory().getChestplate() != null
                    && p.getInventory().getChestplate().getType() == Material.ELYTRA) {
                    p.getInventory().setChestplate(null);
                }
            }
        }
    }

    private void tickZone() {
        if (phaseIndex < 0 || phaseIndex >= phases.size()) return;
        Phase phase = phases.get(phaseIndex);
        // When the countdown reaches zero, a waiting phase starts its shrink and a shrinking phase
        // hands over to advancePhase.
        if (--phaseTimer > 0) return;

        if (!shrinking) {
            shrinking = true;
            phaseTimer = phase.shrinkTicks();
            currentSize = phase.size();
            World w = bukkitWorld();
            // The border moves over shrinkTicks / 20 seconds, with a minimum of 1, so 600 ticks
            // gives a 30 s move. Damage checks already use the new size while the border is still
            // moving.
            if (w != null) w.getWorldBorder().setSize(phase.size(), Math.max(1, phase.shrinkTicks() / 20));
            broadcast("game.battleroyale.zone-closing", "size", (int) phase.size());
            playSound("block.portal.trigger", 0.6f, 0.6f);
        } else {
            advancePhase();
        }
    }

    private void advancePhase() {
        phaseIndex++;
        shrinking = false;
        // Past the last phase the timer is left at 0 and the zone stays fixed for the rest of the
        // match.
        if (phaseIndex >= phases.size()) return;
        phaseTimer = phases.get(phaseIndex).waitTicks();
        if (settingBool("zone.show-next", true) && phaseIndex < phases.size()) {
            broadcast("game.battleroyale.next-zone",
                "size", (int) phases.get(phaseIndex).size(),
                "time", phaseTimer / 20);
        }
    }

    private void applyZoneDamage() {
        if (phaseIndex < 0 || phaseIndex >= phases.size()) return;
        double dps = phases.get(phaseIndex).damage();
        // Damage of zero or less turns damage off for this phase. The check is a square of
        // half-width currentSize / 2, matching the border, so at size 100 a player 51 blocks away
        // on x alone is hurt.
        if (dps <= 0 || zoneCentre == null) return;
        double r = currentSize / 2.0;
        for (MatchPlayer mp : alive()) {
            Player p = mp.player();
            if (p == null) continue;
            double dx = Math.abs(p.getLocation().getX() - zoneCentre.getX());
            double dz = Math.abs(p.getLocation().getZ() - zoneCentre.getZ());
            if (dx > r || dz > r) {
                p.damage(dps);
                core.messages().send(p, "game.battleroyale.outside");
            }
        }
    }

    @Override
    protected void onScheduledEvent(ScheduledEvent event) {
        if ("SUPPLY".equals(event.type()) || "DROP_LOOT".equals(event.type())) {
            dropSupplies(event.options().getInt("count", 2));
        }
    }

    private void dropSupplies(int count) {
        // Drops prefer the rare table and fall back to common. The same DROP_ZONE marker can be
        // picked more than once.
        LootTable table = (rare == null || rare.isEmpty()) ? common : rare;
        if (table == null) return;
        List<Marker> markers = world().markers().of(MarkerType.DROP_ZONE);
        for (int i = 0; i < count; i++) {
            Location at;
            if (!markers.isEmpty()) {
                at = markers.get(random.nextInt(markers.size())).toStandLocation(bukkitWorld());
            } else {
                // Without markers, each chest lands within currentSize / 4 of the centre on both
                // axes, one block above the highest block. Size 200 gives offsets between -50 and
                // 50.
                double r = currentSize / 4.0;
                at = zoneCentre.clone().add((random.nextDouble() * r * 2) - r, 0,
                    (random.nextDouble() * r * 2) - r);
                at.setY(bukkitWorld().getHighestBlockYAt(at) + 1);
            }
            Block b = at.getBlock();
            b.setType(Material.CHEST, false);
            table.fill(b, random);
            // The new chest is reported through markPlaced, and the lightning is only a visual
            // effect.
            world().markPlaced(b.getX(), b.getY(), b.getZ());
            at.getWorld().strikeLightningEffect(at);
        }
        broadcast("game.battleroyale.supply", "count", count);
    }

    @Override
    protected boolean onInteract(MatchPlayer mp, PlayerInteractEvent e) {
        Block b = e.getClickedBlock();
        if (b == null || b.getType() != Material.CHEST) return true;
        // Any chest counts, not only supply drops. The per-coordinate flag credits
        // supply_drops_looted once per player per chest, and every path returns true.
        String key = "opened:" + b.getX() + ":" + b.getY() + ":" + b.getZ();
        if (!mp.flag(key)) {
            mp.flag(key, true);
            stat(mp, "supply_drops_looted", 1L);
        }
        return true;
    }

    @Override
    protected void onDeath(MatchPlayer victim, MatchPlayer killer, EntityDamageEvent.DamageCause cause) {
        core.stats().recordBest(victim.uuid(), "battleroyale", "longest_survival",
            elapsed().getSeconds(), false);
        int aliveAfter = alive().size();
        // top_10 is credited when alive() reports 10 or fewer players at this point. The victim's
        // whole inventory is then dropped at their location and cleared.
        if (aliveAfter <= 10) stat(victim, "top_10", 1L);
        // Drop everything for looting.
        Player v = victim.player();
        if (v == null) return;
        for (ItemStack item : v.getInventory().getContents()) {
            if (item != null) v.getWorld().dropItemNaturally(v.getLocation(), item);
        }
        v.getInventory().clear();
    }

    @Override
    protected DeathPolicy deathPolicy(MatchPlayer victim) { return DeathPolicy.ELIMINATE; }

    @Override
    public List<String> scoreboardLines(MatchPlayer viewer) {
        List<String> lines = new ArrayList<>();
        lines.add("");
        lines.add(t("hud.alive") + aliveCount() + "&7/&a" + participants().size());
        lines.add(t("hud.time") + TimeUtil.clock(elapsed()));
        lines.add("");
        lines.add(t("hud.zone") + (int) currentSize);
        // While the zone is waiting, the line shows whole seconds until the next shrink. After the
        // final phase the timer stays at 0, so it reads 0s.
        lines.add(shrinking ? t("hud.closing-in") : t("hud.next-in") + phaseTimer / 20 + "s");
        lines.add("");
        if (viewer != null) lines.add(t("hud.kills") + viewer.kills());
        lines.add("");
        return lines;
    }
}
