package net.lorletix.games.game.cosmetic;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.lorletix.games.GamesCore;
import net.lorletix.games.core.config.ConfigFile;
import net.lorletix.games.game.Match;
import net.lorletix.games.game.MatchPlayer;
import net.lorletix.games.game.kit.Kit;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.persistence.PersistentDataType;

/**
 * Cosmetics engine. Loads cosmetics/&lt;type&gt;/*.yml, tracks ownership through the
 * kit unlocks (reserved group "$cosmetic"), persists the active choice in the
 * settings system, and runs the visual effects from match hooks.
 */
public final class CosmeticService {

    /** Reserved unlock group for cosmetic ownership. */
    public static final String GROUP = "$cosmetic";

    /**
     * Key under which the trail spec is stored on the projectile entity itself. tickProjectiles
     * reads it back.
     */
    private static final String PROJECTILE_KEY = "sg_trail";

    private final GamesCore core;
    private final Map<Cosmetic.Type, Map<String, Cosmetic>> byType = new LinkedHashMap<>();
    private final NamespacedKey projectileKey;
    /**
     * Projectiles tagged at launch. They leave this list only through the pruning in
     * tickProjectiles.
     */
    private final List<Projectile> trailed = new ArrayList<>();

    private boolean enabled = true;
    private String folder = "cosmetics";
    private int trailEveryTicks = 2;

    public CosmeticService(GamesCore core) {
        this.core = core;
        this.projectileKey = new NamespacedKey(core.plugin(), PROJECTILE_KEY);
    }

    /** Call once core subsystems are running. */
    public void start() {
        ConfigFile main = core.configs().main();
        if (main != null) {
            enabled = main.getBool("cosmetics.enabled", true);
            folder = main.getString("cosmetics.folder", "cosmetics");
            // tickTrails takes the tick modulo this value, so it must never be zero. A value of 2
            // spawns on every other tick.
            trailEveryTicks = main.getInt("cosmetics.trail-every-ticks", 2, 1, 20);
        }
        // Edition gate: no cosmetics without the Cosmetics feature.
        enabled = enabled && core.license().feature("Cosmetics",
                core.license().limits().cosmetics());
        load();
    }

    /** Loads the whole cosmetics folder tree; can be called again. */
    public void load() {
        // Cleared before the enabled check, so a reload while disabled leaves no cosmetics loaded.
        byType.clear();
        if (!enabled) return;
        core.configs().ensureFolder(folder);
        for (Cosmetic.Type type : Cosmetic.Type.values()) {
            core.configs().ensureFolder(folder + "/" + type.folder());
        }
        core.configs().saveDefaults(EXAMPLES);
        for (Cosmetic.Type type : Cosmetic.Type.values()) {
            File dir = core.configs().folder(folder + "/" + type.folder());
            // Matches ".yml" in any case. listFiles returns null when the folder cannot be listed,
            // and that type is then skipped.
            File[] files = dir.listFiles((d, n) -> n.toLowerCase(Locale.ROOT).endsWith(".yml"));
            if (files == null) continue;
            Map<String, Cosmetic> map = byType.computeIfAbsent(type, k -> new LinkedHashMap<>());
            for (File f : files) {
                try {
                    ConfigFile cf = core.configs().open(folder + "/" + type.folder() + "/" + f.getName());
                    Cosmetic c = Cosmetic.load(cf, type);
                    if (c == null) {
                        core.log().warning("Cosmetic " + f.getName() + " skipped: invalid type or effect.");
                        continue;
                    }
                    // Keys are lowercase to match get. A second file with the same id in one type
                    // replaces the first. The order depends on listFiles, which gives no ordering
                    // guarantee.
                    map.put(c.id().toLowerCase(Locale.ROOT), c);
                } catch (Exception e) {
                    core.log().warning("Cosmetic " + f.getName() + " not loaded: " + e.getMessage());
                }
            }
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int count() {
        int n = 0;
        for (Map<String, Cosmetic> m : byType.values()) n += m.size();
        return n;
    }

    /** Cosmetics of a type, in load order. */
    public List<Cosmetic> of(Cosmetic.Type type) {
        Map<String, Cosmetic> m = byType.get(type);
        return m == null ? List.of() : new ArrayList<>(m.values());
    }

    public Cosmetic get(Cosmetic.Type type, String id) {
        Map<String, Cosmetic> m = byType.get(type);
        return m == null || id == null ? null : m.get(id.toLowerCase(Locale.ROOT));
    }

    /** Lookup by id across all types. */
    public Cosmetic find(String id) {
        // Types are searched in enum order, so an id used in two types resolves to the earlier
        // one.
        for (Cosmetic.Type type : Cosmetic.Type.values()) {
            Cosmetic c = get(type, id);
            if (c != null) return c;
        }
        return null;
    }

    // ---- unlocks ----

    /**
     * Ownership: free, or unlocked through the same doors as kits, using the reserved
     * "$cosmetic" class group. Purchase writes a "BUY" row, permissions/levels
     * are checked live.
     */
    public boolean owns(Player player, Cosmetic cos) {
        Kit.Unlock u = cos.unlock();
        if (u.isFree()) return true;
        // Permission is checked live, before the stored unlock lookup. Losing the permission
        // therefore removes ownership unless the cosmetic was also bought.
        if (u.permission() != null && player.hasPermission(u.permission())) return true;
        if (core.kits().hasUnlock(player.getUniqueId(), GROUP, cos.id())) return true;
        // Level only counts when the unlock sets one above zero.
        return u.level() > 0 && core.profiles().level(player.getUniqueId()) >= u.level();
    }

    /** Why the player cannot own it yet (message key), or null when they can. */
    public String lockReason(Player player, Cosmetic cos) {
        Kit.Unlock u = cos.unlock();
        if (owns(player, cos)) return null;
        // Order decides the message: a level requirement is reported before coin or money prices.
        // Permission is reported only when nothing else applies.
        if (u.level() > 0) return "cosmetic.locked-level";
        if (u.cost() > 0) return "cosmetic.locked-cost";
        if (u.economyCost() > 0) return "cosmetic.locked-money";
        return "cosmetic.locked-permission";
    }

    /** Buys with the unlock's coins or economy price. False when not enough or not for sale. */
    public boolean purchase(Player player, Cosmetic cos) {
        Kit.Unlock u = cos.unlock();
        UUID uuid = player.getUniqueId();
        // Coins take precedence. When both prices are set, only coins are charged.
        if (u.cost() > 0) {
            if (!core.profiles().takeCoins(uuid, u.cost())) {
                core.messages().send(player, "kit.not-enough-coins", "cost", u.cost());
                return false;
            }
        } else if (u.economyCost() > 0) {
            if (!core.economy().withdraw(uuid, u.economyCost())) {
                core.messages().send(player, "kit.not-enough-money", "cost", u.economyCost());
                return false;
            }
        } else {
            // Returns without a message when neither price is set.
            return false; // not for sale
        }
        // Granted only after payment succeeded, under the reserved group so it cannot collide with
        // kit unlocks.
        core.kits().grantUnlock(uuid, GROUP, cos.id(), "BUY");
        core.messages().send(player, "cosmetic.purchased", "cosmetic", cos.displayName());
        return true;
    }

    /** Grants ownership without payment. */
    public void grant(UUID player, Cosmetic cos, String source) {
        core.kits().grantUnlock(player, GROUP, cos.id(), source);
    }

    // ---- active choice ----

    /** Active choice of a type: owned and still unlocked, or null. */
    public Cosmetic chosen(Player player, Cosmetic.Type type) {
        if (!enabled) return null;
        String id = core.profiles().settingString(player.getUniqueId(), key(type), null);
        if (id == null) return null;
        Cosmetic c = get(type, id);
        // Ownership is re-checked on every call. A lost permission or level hides the choice
        // without clearing the stored setting.
        return c != null && owns(player, c) ? c : null;
    }

    /** Chooses (or clears, when null) a type's cosmetic and persists it in settings. */
    public void choose(Player player, Cosmetic.Type type, Cosmetic cos) {
        // A null cosmetic writes null, which clears the choice.
        core.profiles().setSetting(player.getUniqueId(), key(type), cos == null ? null : cos.id());
        core.messages().send(player, cos == null ? "cosmetic.cleared" : "cosmetic.selected",
                "cosmetic", cos == null ? "" : cos.displayName(),
                "type", core.messages().string(player, "cosmetic.type." + type.folder()));
    }

    private static String key(Cosmetic.Type type) {
        // Keyed by ordinal, e.g. KILL_EFFECT is "cos.0". Reordering or inserting enum constants
        // remaps players' saved choices.
        return "cos." + type.ordinal();
    }

    // ---- effect hooks ----

    /**
     * Off when cosmetics are disabled, without a match, or when the arena/game
     * config resolves cosmetics.enabled to false.
     */
    private boolean allowed(Match match) {
        if (!enabled || match == null) return false;
        // An arena or game config can switch cosmetics off per match. The default is on.
        return core.configs().resolveBool(match.arena().spec().file().raw(), match.gameId(),
                "cosmetics.enabled", true);
    }

    /** Runs the killer's kill effect. */
    public void onKill(Match match, MatchPlayer killer, MatchPlayer victim) {
        if (!allowed(match) || killer == null || victim == null) return;
        Player k = killer.player();
        if (k == null) return;
        Cosmetic c = chosen(k, Cosmetic.Type.KILL_EFFECT);
        if (c != null && c.ability() != null) c.ability().run(match, killer, victim);
    }

    public void onDeath(Match match, MatchPlayer victim) {
        if (!allowed(match) || victim == null) return;
        Player p = victim.player();
        if (p == null) return;
        Cosmetic c = chosen(p, Cosmetic.Type.DEATH_EFFECT);
        // The victim is both source and target of its own death effect.
        if (c != null && c.ability() != null) c.ability().run(match, victim, victim);
    }

    public void onWin(Match match, MatchPlayer winner) {
        if (!allowed(match) || winner == null) return;
        Player p = winner.player();
        if (p == null) return;
        Cosmetic c = chosen(p, Cosmetic.Type.WIN_EFFECT);
        if (c != null && c.ability() != null) c.ability().run(match, winner, winner);
    }

    /** Dance beat for the winner. */
    public void tickVictoryDance(Match match, MatchPlayer winner) {
        if (!allowed(match) || winner == null) return;
        Player p = winner.player();
        if (p == null) return;
        Cosmetic c = chosen(p, Cosmetic.Type.VICTORY_DANCE);
        if (c != null && c.ability() != null) c.ability().run(match, winner, winner);
    }

    /** Footstep trails for living, moving players. */
    public void tickTrails(Match match, int tick) {
        // Trails spawn only when the match tick is a multiple of trailEveryTicks.
        if (!allowed(match) || tick % trailEveryTicks != 0) return;
        for (MatchPlayer mp : match.playing()) {
            Player p = mp.player();
            if (p == null || !mp.isAlive()) continue;
            Cosmetic c = chosen(p, Cosmetic.Type.TRAIL);
            if (c == null || c.particle() == null) continue;
            // A squared speed of 0.003 is roughly 0.055 blocks per tick.
            if (p.getVelocity().lengthSquared() < 0.003) continue; // standing still: no trail
            Location at = p.getLocation().add(0, 0.15, 0);
            // Spread of 0.15 horizontally and 0.05 vertically, with zero particle speed so the
            // particles stay where spawned.
            p.getWorld().spawnParticle(c.particle(), at, c.particleCount(), 0.15, 0.05, 0.15, 0);
        }
    }

    // ---- projectile trails ----

    /** Tags launched projectiles with the shooter's projectile trail. */
    public void onProjectileLaunch(Match match, Player shooter, Projectile projectile) {
        if (!allowed(match) || shooter == null || projectile == null) return;
        Cosmetic c = chosen(shooter, Cosmetic.Type.PROJECTILE_TRAIL);
        if (c == null || c.particle() == null) return;
        // Stored as "NAME:count", e.g. "FLAME:4", so the tick needs no cosmetic lookup.
        projectile.getPersistentDataContainer().set(projectileKey, PersistentDataType.STRING,
                c.particle().name() + ":" + c.particleCount());
        trailed.add(projectile);
    }

    /** Repeating task: one cheap spawn per tagged live projectile, pruning the dead ones. */
    public void tickProjectiles(Match match) {
        // The arena setting was already checked at launch; untagged projectiles never enter the
        // list.
        if (!enabled || trailed.isEmpty()) return;
        // Returning true drops the projectile from tracking.
        trailed.removeIf(p -> {
            if (p == null || !p.isValid() || p.isDead()) return true;
            String spec = p.getPersistentDataContainer().get(projectileKey, PersistentDataType.STRING);
            if (spec == null) return true;
            int sep = spec.indexOf(':');
            // Rejects a missing colon and an empty particle name.
            if (sep <= 0) return true;
            try {
                Particle particle = Particle.valueOf(spec.substring(0, sep));
                int count = Integer.parseInt(spec.substring(sep + 1));
                p.getWorld().spawnParticle(particle, p.getLocation(), count, 0.02, 0.02, 0.02, 0);
            } catch (IllegalArgumentException ignored) {
                return true;
            }
            return false;
        });
    }

    // ---- cage ----

    /**
     * Block material for the cage builder: the chosen cosmetic's block, or null for
     * "builder default" (glass stays the default look).
     */
    public Material cageBlock(Player player) {
        // Null tells the cage builder to use its default block.
        if (!enabled || player == null) return null;
        Cosmetic c = chosen(player, Cosmetic.Type.CAGE);
        return c == null ? null : c.block();
    }

    /** Example cosmetics saved as defaults on load. */
    private static final String[] EXAMPLES = {
            "cosmetics/kill-effect/lightning.yml",
            "cosmetics/kill-effect/blood.yml",
            "cosmetics/kill-effect/explosion.yml",
            "cosmetics/kill-effect/souls.yml",
            "cosmetics/kill-effect/confetti.yml",
            "cosmetics/death-effect/smoke.yml",
            "cosmetics/death-effect/ashes.yml",
            "cosmetics/death-effect/farewell.yml",
            "cosmetics/win-effect/fireworks.yml",
            "cosmetics/win-effect/thunder.yml",
            "cosmetics/win-effect/totem.yml",
            "cosmetics/victory-dance/spiral.yml",
            "cosmetics/victory-dance/flames.yml",
            "cosmetics/victory-dance/hearts.yml",
            "cosmetics/trail/flame.yml",
            "cosmetics/trail/hearts.yml",
            "cosmetics/trail/notes.yml",
            "cosmetics/trail/snow.yml",
            "cosmetics/trail/magic.yml",
            "cosmetics/trail/ender.yml",
            "cosmetics/trail/dripping.yml",
            "cosmetics/projectile-trail/sparks.yml",
            "cosmetics/projectile-trail/smoke.yml",
            "cosmetics/projectile-trail/arcane.yml",
            "cosmetics/cage/ice.yml",
            "cosmetics/cage/glass.yml",
            "cosmetics/cage/gold.yml",
            "cosmetics/cage/obsidian.yml",
            "cosmetics/cage/emerald.yml"
    };
}
