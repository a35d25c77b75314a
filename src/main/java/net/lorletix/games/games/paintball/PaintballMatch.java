package net.lorletix.games.games.paintball;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.lorletix.games.GamesCore;
import net.lorletix.games.arena.Arena;
import net.lorletix.games.arena.marker.Marker;
import net.lorletix.games.arena.marker.MarkerType;
import net.lorletix.games.arena.world.MatchWorld;
import net.lorletix.games.core.util.ColorPalette;
import net.lorletix.games.core.util.Effects;
import net.lorletix.games.core.util.ItemBuilder;
import net.lorletix.games.core.util.TimeUtil;
import net.lorletix.games.game.GameMode;
import net.lorletix.games.game.Match;
import net.lorletix.games.game.MatchPlayer;
import net.lorletix.games.game.MatchResult;
import net.lorletix.games.game.team.MatchTeam;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Snowball;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Vector;

/**
 * Paintball skirmish in two modes, driven by one {@code mode} setting:
 *
 * <ul>
 *   <li><b>KILLS</b> - first team to {@code kills-to-win} wins.</li>
 *   <li><b>COVERAGE</b> - paint the arena; the first team holding at least
 *       {@code coverage-to-win %} of the painted blocks wins, or the team with
 *       the most painted blocks when time runs out.</li>
 * </ul>
 *
 * <p>Every shot is a configurable "pellet" ({@link PaintballWeapon}); a hit
 * takes the victim down, paints the spot and the match respawns them. Splats
 * are recorded in a per-match overlay so coverage is tracked exactly and
 * restored on {@link #onEnd(MatchResult)}. Ammo comes from the kit, passive
 * regen and optional AMMO_STATION markers that top up players standing near
 * them.
 */
public final class PaintballMatch extends Match {

    /** One painted block, for the coverage overlay + conflict-free reset. */
    private record Splat(Block block, BlockData original, String team, long until) {
    }

    /** Paintball win-condition modes. */
    private enum Mode { KILLS, COVERAGE }

    /**
     * Draws the per-axis jitter added to each pellet's direction in fire.
     */
    private final Random random = new Random();

    /** block -> the splat on it (overlay): original data + last owning team. */
    private final Map<Block, Splat> splats = new LinkedHashMap<>();
    /**
     * Keyed by lowercased weapon id. Insertion order decides which weapons take the auto-assigned
     * hotbar slots first.
     */
    private final Map<String, PaintballWeapon> weapons = new LinkedHashMap<>();
    /**
     * Player UUID to the match tick from which that player may fire again.
     */
    private final Map<UUID, Integer> cooldowns = new LinkedHashMap<>();
    private final List<Location> ammoStations = new ArrayList<>();
    /**
     * Only drawTrails prunes this list, dropping projectiles that are gone or whose shooter no
     * longer has a team.
     */
    private final List<Projectile> inFlight = new ArrayList<>();

    private Mode mode = Mode.KILLS;
    private int killsToWin = 50;
    private int maxAmmo = 32;
    private int regenTicks = 40;
    private int stationRadius = 3;
    private boolean trails = true;

    public PaintballMatch(GamesCore core, GameMode gameMode, Arena arena, MatchWorld world, long id) {
        super(core, gameMode, arena, world, id);
    }

    @Override
    protected void onPrepare() {
        killsToWin = settingInt("kills-to-win", 50);
        maxAmmo = settingInt("gun.max-ammo", 32);
        regenTicks = TimeUtil.ticksInt(settingDuration("gun.regen", Duration.ofSeconds(2)));
        stationRadius = settingInt("ammo-stations.radius", 3);
        trails = settingBool("gun.trails", true);
        try {
            // The value is upper-cased with ROOT so "coverage" parses the same on every server
            // locale. Any unknown value falls back to KILLS.
            mode = Mode.valueOf(settingString("mode", "KILLS").toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            mode = Mode.KILLS;
        }
        loadWeapons();
        // The stations are resolved once per match, to stand locations in this match's world.
        for (Marker marker : world().markers().of(MarkerType.AMMO_STATION)) {
            ammoStations.add(marker.toStandLocation(bukkitWorld()));
        }
    }

    private void loadWeapons() {
        ConfigurationSection section = gameSection("weapons");
        if (section != null) {
            for (String key : section.getKeys(false)) {
                PaintballWeapon weapon = PaintballWeapon.parse(key, section.getConfigurationSection(key));
                if (weapon != null) weapons.put(weapon.id(), weapon);
            }
        }
        // A section that yields no weapons ends up here too, so players always have at least one
        // gun.
        if (weapons.isEmpty()) {
            // No weapons configured: a single snowball-style rifle default.
            PaintballWeapon fallback = PaintballWeapon.fallback(core.messages());
            weapons.put(fallback.id(), fallback);
        }
    }

    @Override
    protected void onStart() {
        for (MatchPlayer participant : playing()) equip(participant);
    }

    /** Kit: the paint guns + starting ammo + team armor for visibility. */
    private void equip(MatchPlayer participant) {
        Player player = participant.player();
        if (player == null) return;
        player.getInventory().clear();
        int slot = 0;
        for (PaintballWeapon weapon : weapons.values()) {
            // A weapon the player lacks permission for is skipped before the slot counter
            // advances, so it leaves no gap.
            if (weapon.permission() != null && !player.hasPermission(weapon.permission())) continue;
            // Slots 0-8 are used as configured. Anything else takes the next slot no configured
            // weapon claims, e.g. two weapons with slot -1 land in 0 and 1 when those are free.
            if (weapon.slot() < 0 || weapon.slot() >= 9) {
                while (slotConfigured(slot)) slot++;
            }
            int target = weapon.slot() >= 0 && weapon.slot() < 9 ? weapon.slot() : slot++;
            player.getInventory().setItem(target, ItemBuilder.of(weapon.item())
                    .name(weapon.displayName())
                    .lore(weapon.lore(core.messages()))
                    .build());
        }
        // Slot 8: starting ammo.
        player.getInventory().setItem(8, new ItemStack(Material.SNOWBALL, settingInt("gun.ammo", 16)));
        if (participant.team() != null) {
            Color colour = participant.team().rgb();
            player.getInventory().setHelmet(ItemBuilder.of(Material.LEATHER_HELMET).color(colour).unbreakable(true).build());
            player.getInventory().setChestplate(ItemBuilder.of(Material.LEATHER_CHESTPLATE).color(colour).unbreakable(true).build());
        }
        player.getInventory().setHeldItemSlot(0);
    }

    private boolean slotConfigured(int slot) {
        for (PaintballWeapon weapon : weapons.values()) {
            if (weapon.slot() == slot) return true;
        }
        return false;
    }

    @Override
    protected boolean onInteract(MatchPlayer participant, PlayerInteractEvent event) {
        // Stepping on a plate is no shot.
        if (event.getAction() == Action.PHYSICAL) return true;
        Player player = participant.player();
        // Dead or offline players fall through to normal handling.
        if (player == null || !participant.isAlive()) return false;
        ItemStack held = player.getInventory().getItemInMainHand();
        PaintballWeapon weapon = weaponOf(held);
        if (weapon == null) return false;

        Integer ready = cooldowns.get(participant.uuid());
        // Every paint-gun click still reports true, whether it is blocked by cooldown or by lack
        // of ammo.
        if (ready != null && ticks() < ready) return true;     // still on cooldown

        // Ammo is every snowball anywhere in the inventory, not only the slot-8 stack.
        int ammo = countAmmo(player);
        if (ammo < weapon.ammoCost()) {
            core.messages().send(player, "game.paintball.no-ammo");
            Sound click = Effects.sound("block.dispenser.fail");
            if (click != null) player.playSound(player.getLocation(), click, 1f, 1.4f);
            return true;
        }
        takeAmmo(player, weapon.ammoCost());
        // The next allowed tick is stored, e.g. firing at tick 100 with a 6-tick cooldown unlocks
        // at tick 106.
        cooldowns.put(participant.uuid(), ticks() + weapon.cooldownTicks());
        fire(participant, player, weapon);
        return true;
    }

    /** Launch the weapon's pellets with jitter, sound, and a shooter link. */
    private void fire(MatchPlayer participant, Player player, PaintballWeapon weapon) {
        Vector aim = player.getLocation().getDirection();
        for (int i = 0; i < weapon.pellets(); i++) {
            Vector direction = aim.clone();
            if (weapon.spread() > 0) {
                // Each axis shifts by a value in [-spread/2, spread/2), e.g. spread 0.2 gives
                // offsets within ±0.1.
                direction.add(new Vector(
                        (random.nextDouble() - 0.5) * weapon.spread(),
                        (random.nextDouble() - 0.5) * weapon.spread(),
                        (random.nextDouble() - 0.5) * weapon.spread()));
            }
            // Normalising after the jitter keeps every pellet at exactly weapon.speed, however
            // large the spread.
            Snowball ball = player.launchProjectile(Snowball.class, direction.normalize().multiply(weapon.speed()));
            ball.setShooter(player);
            // The weapon id is tagged so handleProjectile can find this weapon's splat radius on
            // impact.
            ball.getPersistentDataContainer().set(
                    new NamespacedKey(core.plugin(), "pb_weapon"), PersistentDataType.STRING, weapon.id());
            if (trails) inFlight.add(ball);
        }
        Sound sound = Effects.sound(weapon.shootSound());
        if (sound != null) player.getWorld().playSound(player.getLocation(), sound, 1f,
                weapon.pellets() > 1 ? 0.8f : 1.2f);
        stat(participant, "shots_fired", weapon.pellets());
    }

    private PaintballWeapon weaponOf(ItemStack item) {
        if (item == null) return null;
        for (PaintballWeapon weapon : weapons.values()) {
            if (weapon.item() == item.getType()) return weapon;
        }
        return null;
    }

    private int countAmmo(Player player) {
        int held = 0;
        for (ItemStack item : player.getInventory().getContents()) {
            if (item != null && item.getType() == Material.SNOWBALL) held += item.getAmount();
        }
        return held;
    }

    private void takeAmmo(Player player, int amount) {
        player.getInventory().removeItem(new ItemStack(Material.SNOWBALL, amount));
    }

    @Override
    protected void onTick(int tick) {
        if (trails) drawTrails();

        // Passive ammo regen.
        if (tick % Math.max(20, regenTicks) == 0) {
            for (MatchPlayer participant : alive()) topUp(participant, 1);
        }
        // Ammo stations.
        if (tick % 10 == 0) serveStations();
        // Splat decay.
        if (tick % 20 == 0) clearOldSplats();
        // Coverage is recomputed from the splat overlay, so the win check is
        // re-run periodically as splats decay or get re-painted.
        if (mode == Mode.COVERAGE && tick % 40 == 0) {
            markWinCheckDirty();
        }
    }

    /** Subtle coloured particle along each paintball's flight. */
    private void drawTrails() {
        if (inFlight.isEmpty()) return;
        inFlight.removeIf(projectile -> {
            if (projectile == null || !projectile.isValid() || projectile.isDead()) return true;
            if (!(projectile.getShooter() instanceof Player shooter)) return true;
            MatchPlayer participant = of(shooter);
            if (participant == null || participant.team() == null) return true;
            Color colour = participant.team().rgb();
            projectile.getWorld().spawnParticle(Particle.DUST, projectile.getLocation(),
                    2, 0.02, 0.02, 0.02, 0, new Particle.DustOptions(colour, 1f));
            return false;
        });
    }

    /** Top up ammo for alive players standing within range of a station. */
    private void serveStations() {
        if (ammoStations.isEmpty()) return;
        // Squared distances avoid a sqrt per check, e.g. radius 3 compares against 9.
        double radiusSquared = stationRadius * stationRadius;
        for (MatchPlayer participant : alive()) {
            Player player = participant.player();
            if (player == null) continue;
            for (Location station : ammoStations) {
                if (station.getWorld() == null || !station.getWorld().equals(player.getWorld())) continue;
                if (player.getLocation().distanceSquared(station) > radiusSquared) continue;
                // A full player is skipped. The break after serving means overlapping stations
                // give one top-up per pass, not one each.
                if (countAmmo(player) >= maxAmmo) break;
                topUp(participant, settingInt("ammo-stations.per-tick", 4));
                Sound sound = Effects.sound("entity.item.pickup");
                if (sound != null) player.playSound(station, sound, 0.4f, 1.8f);
                break;
            }
        }
    }

    private void topUp(MatchPlayer participant, int amount) {
        Player player = participant.player();
        if (player == null) return;
        int held = countAmmo(player);
        // The top-up is capped at maxAmmo, e.g. holding 30 of 32 with amount 4 adds only 2.
        if (held >= maxAmmo) return;
        player.getInventory().addItem(new ItemStack(Material.SNOWBALL, Math.min(amount, maxAmmo - held)));
    }

    @Override
    protected boolean onDamage(MatchPlayer victim, MatchPlayer attacker, double amount) {
        // A hit credits the attacker, splats the spot and takes the victim down
        // so the death policy respawns them.
        if (attacker == null) return false;
        // Blocked friendly fire returns before any stat, paint or kill.
        if (attacker.team() != null && attacker.team() == victim.team() && !settingBool("friendly-fire", false)) return true;
        stat(attacker, "paintball_hits", 1);
        Player player = victim.player();
        if (player != null) {
            // A player hit uses the global splat radius, not the weapon's. The patch is centred
            // under the victim's feet.
            paint(player.getLocation(), attacker.team(), settingInt("gun.splat-radius", 1));
            Sound sound = Effects.sound("entity.player.hurt");
            if (sound != null) player.playSound(player.getLocation(), sound, 1f, 1.6f);
            Player shooter = attacker.player();
            if (shooter != null) {
                Sound marker = Effects.sound("entity.arrow.hit_player");
                if (marker != null) shooter.playSound(shooter.getLocation(), marker, 1f, 1.2f);
            }
            // Bring the painter down so the death policy respawns (and scores).
            player.setHealth(0.0);
            return false;
        }
        return false;
    }

    /**
     * When a paintball lands on a block (not a player) it still splats the
     * surface and claims the spot for the shooter's team.
     */
    @Override
    public void handleProjectile(Projectile projectile, Block hit) {
        if (!(projectile.getShooter() instanceof Player shooter)) return;
        MatchPlayer participant = of(shooter);
        if (participant == null || participant.team() == null) return;
        String weaponId = projectile.getPersistentDataContainer()
                .get(new NamespacedKey(core.plugin(), "pb_weapon"), PersistentDataType.STRING);
        PaintballWeapon weapon = weaponId == null ? null : weapons.get(weaponId);
        // An untagged projectile, or one whose weapon id is no longer loaded, uses the global
        // radius.
        int radius = weapon == null ? settingInt("gun.splat-radius", 1) : weapon.splatRadius();
        // Painting works one block below `at`, so adding 1 here makes the struck block itself the
        // centre layer.
        paint(hit.getLocation().add(0, 1, 0), participant.team(), radius);
    }

    /** Stamp a team-coloured block patch at a location, recording the overlay. */
    private void paint(Location at, MatchTeam team, int radius) {
        if (!settingBool("gun.splat", true) || team == null || at.getWorld() == null) return;
        Material paint = ColorPalette.concrete(team.color());
        if (paint == Material.AIR) return;
        long until = System.currentTimeMillis() + settingDuration("gun.splat-duration", Duration.ofSeconds(30)).toMillis();

        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                // This keeps a rough disc of blocks. Radius 1 allows x²+z² ≤ 2, the full 3x3.
                // Radius 2 allows ≤ 5, which drops the (±2,±2) corners. Radius 0 paints one block.
                if (x * x + z * z > radius * radius + 1) continue;
                Block block = at.clone().add(x, -1, z).getBlock();
                // Only solid blocks are painted, so air, plants and liquids are never replaced.
                if (!block.getType().isSolid() || block.getType() == Material.AIR) continue;
                Splat existing = splats.get(block);
                // Repainting keeps the first recorded data, so a restore returns the pre-match
                // block, not another team's paint.
                BlockData original = existing == null ? block.getBlockData() : existing.original();
                // The latest team takes ownership and the decay timer restarts.
                splats.put(block, new Splat(block, original, team.id(), until));
                // Physics is off so the swap doesn't update neighbouring blocks.
                block.setType(paint, false);
            }
        }
    }

    /** Revert splats whose timer has run out. */
    private void clearOldSplats() {
        long now = System.currentTimeMillis();
        // Removing through the values view deletes the map entries, so restored blocks drop out of
        // coverage.
        splats.values().removeIf(splat -> {
            if (splat.until() > now) return false;
            splat.block().setBlockData(splat.original(), false);
            return true;
        });
    }

    @Override
    protected void onDeath(MatchPlayer victim, MatchPlayer killer, EntityDamageEvent.DamageCause cause) {
        // Only kills by a player on a team score. The team score is what KILLS mode compares
        // against kills-to-win.
        if (killer == null || killer.team() == null) return;
        killer.team().addScore(1);
        stat(killer, "splats", 1);
        int streak = killer.streak();
        // Streaks are announced at multiples of the setting, e.g. 5, 10, 15 by default.
        if (streak > 0 && streak % settingInt("streak-announce", 5) == 0) {
            broadcast("game.paintball.streak", "player", killer.name(), "streak", streak);
        }
        markWinCheckDirty();
    }

    /** Recompute {@code teamId -> painted-block count} from scratch. */
    private Map<String, Integer> coverage() {
        Map<String, Integer> out = new LinkedHashMap<>();
        for (Splat splat : splats.values()) out.merge(splat.team(), 1, Integer::sum);
        return out;
    }

    /** Painted-area count held by a team. */
    public int coverageOf(String teamId) {
        return coverage().getOrDefault(teamId, 0);
    }

    /** Painted-area percentage held by a team right now. */
    public int coveragePercent(String teamId) {
        // This is the share of all painted blocks, not of the arena. For example, 2 of 3 splats
        // rounds to 67.
        int total = splats.size();
        if (total == 0) return 0;
        return (int) Math.round(100.0 * coverageOf(teamId) / total);
    }

    @Override
    protected DeathPolicy deathPolicy(MatchPlayer victim) {
        // Everyone respawns.
        return DeathPolicy.RESPAWN;
    }

    @Override
    protected void onRespawn(MatchPlayer participant) {
        equip(participant);
    }

    @Override
    protected MatchResult checkWin() {
        if (mode == Mode.KILLS) {
            for (MatchTeam team : teams().values()) {
                if (team.score() >= killsToWin) return MatchResult.teamWin(team);
            }
            return null;
        }
        // COVERAGE mode: first team over the threshold wins (re-checked on tick).
        int target = settingInt("coverage-to-win", 70);
        for (MatchTeam team : teams().values()) {
            // The share only counts once enough blocks have been painted.
            if (splats.size() >= settingInt("coverage-minimum", 200)
                    && coveragePercent(team.id()) >= target) {
                return MatchResult.teamWin(team);
            }
        }
        return null;
    }

    @Override
    protected MatchResult onTimeout() {
        // KILLS mode reports no winner on timeout.
        if (mode != Mode.COVERAGE) return null;
        // Highest coverage wins; on a tie the first team listed wins.
        MatchTeam best = null;
        // Starting at -1 means the first team wins even if every team has zero coverage. The
        // strict > keeps the earlier team on a tie.
        int bestCount = -1;
        for (MatchTeam team : teams().values()) {
            int owned = coverageOf(team.id());
            if (owned > bestCount) { bestCount = owned; best = team; }
        }
        return best == null ? null : MatchResult.teamWin(best);
    }

    @Override
    protected void onEnd(MatchResult outcome) {
        // Leave the arena clean: restore every painted block.
        for (Splat splat : splats.values()) splat.block().setBlockData(splat.original(), false);
        splats.clear();
        cooldowns.clear();
        inFlight.clear();
    }

    @Override
    public Map<String, String> placeholders(MatchPlayer participant) {
        Map<String, String> out = new LinkedHashMap<>();
        // Mode name comes from the messages file.
        out.put("mode", core.messages().string("game.paintball.mode." + mode.name().toLowerCase(Locale.ROOT)));
        out.put("target", String.valueOf(mode == Mode.KILLS ? killsToWin : settingInt("coverage-to-win", 70)));
        out.put("painted", String.valueOf(splats.size()));
        if (participant != null) {
            Player player = participant.player();
            out.put("ammo", player == null ? "0" : String.valueOf(countAmmo(player)));
            out.put("coverage", participant.team() == null ? "0"
                    : String.valueOf(coveragePercent(participant.team().id())));
        }
        for (MatchTeam team : teams().values()) {
            // Per-team keys use the lowercased team id, e.g. coverage_red.
            out.put("coverage_" + team.id().toLowerCase(Locale.ROOT), String.valueOf(coveragePercent(team.id())));
        }
        return out;
    }
}
