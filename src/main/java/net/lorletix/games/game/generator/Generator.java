/*
 * Drives one map resource spawner: each tick() call counts down, and when the countdown hits zero
 * it resets to the current tier's interval, skips the spawn if enough matching items already lie
 * nearby, and otherwise hands stacks to nearby living teammates or drops a motionless item, then
 * plays the configured sound and particle. The level picks the tier, so level(), upgrade() and
 * tick() all share the countdown and level state. The optional TextDisplay hologram exists only
 * between createHologram() and removeHologram() and is refreshed from tick(). parse() builds
 * instances from configuration, giving each tier fallbacks to the section's own values.
 */
package net.lorletix.games.game.generator;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.lorletix.games.core.text.MessageService;
import net.lorletix.games.core.util.Effects;
import net.lorletix.games.core.util.Text;
import net.lorletix.games.core.util.TimeUtil;
import net.lorletix.games.game.MatchPlayer;
import net.lorletix.games.game.team.MatchTeam;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

/**
 * A resource generator on the map: spawns items at intervals, optionally belongs to a team,
 * can be upgraded through tiers and displays a hologram with the countdown.
 */
public final class Generator {

    private final Location location;
    private final String kind;
    private final MatchTeam team;
    private final List<Tier> tiers;
    /**
     * Cap on the total item count of the current resource within the nearby box; zero or less
     * turns the crowding check off.
     */
    private final int maxNearby;
    private final boolean shareWithTeam;
    private final boolean hologram;
    private final List<String> hologramLines;
    private final String spawnSound;
    private final String spawnParticle;

    /**
     * 1-based tier level, kept between 1 and the tier count by level(int).
     */
    private int level = 1;
    /**
     * Ticks left until the next spawn attempt.
     */
    private int countdown;
    private boolean enabled = true;
    /**
     * Null until createHologram() runs, and null again after removeHologram().
     */
    private TextDisplay display;

    public Generator(Location location, String kind, MatchTeam team, List<Tier> tiers, int maxNearby,
                     boolean shareWithTeam, boolean hologram, List<String> hologramLines,
                     String spawnSound, String spawnParticle) {
        this.location = location;
        this.kind = kind;
        this.team = team;
        this.tiers = tiers;
        this.maxNearby = maxNearby;
        this.shareWithTeam = shareWithTeam;
        this.hologram = hologram;
        this.hologramLines = hologramLines;
        this.spawnSound = spawnSound;
        this.spawnParticle = spawnParticle;
        // Relies on tiers and the default level being set first, so a new generator waits one full
        // first-tier interval.
        this.countdown = currentTier().intervalTicks();
    }

    public String kind() {
        return kind;
    }

    public MatchTeam team() {
        return team;
    }

    public Location location() {
        return location;
    }

    public int level() {
        return level;
    }

    public boolean enabled() {
        return enabled;
    }

    public void enabled(boolean value) {
        this.enabled = value;
    }

    public Tier currentTier() {
        if (tiers.isEmpty()) {
            // With no tiers, a fresh 600-tick, one-iron-ingot tier is returned on each call.
            return new Tier(600, 1, Material.IRON_INGOT);
        }
        // Levels past the last tier reuse it, e.g. level 5 with 3 tiers reads index 2.
        return tiers.get(Math.min(level - 1, tiers.size() - 1));
    }

    /**
     * Sets the tier level (1 based) clamping it to the configured tiers.
     */
    public void level(int value) {
        // E.g. with 3 tiers, 0 becomes 1 and 7 becomes 3; with no tiers the level stays 1.
        this.level = Math.max(1, Math.min(tiers.isEmpty() ? 1 : tiers.size(), value));
        // The countdown can only shrink here: 500 left under a new 200-tick interval becomes 200,
        // while 100 left stays 100.
        countdown = Math.min(countdown, currentTier().intervalTicks());
    }

    public void upgrade() {
        level(level + 1);
    }

    public int secondsLeft() {
        // Integer division floors, so 39 ticks left shows 1 second.
        return Math.max(0, countdown / 20);
    }

    /**
     * Ticks the generator (one call per server tick). Spawns the resource when the countdown ends
     * and the nearby limit has not been reached.
     */
    public void tick() {
        if (!enabled) {
            return;
        }
        Tier tier = currentTier();
        // A non-positive interval stops spawning and freezes the countdown.
        if (tier.intervalTicks() <= 0) {
            return;
        }
        countdown--;
        if (countdown > 0) {
            // The hologram is redrawn once every 20 ticks, not on every tick.
            if (hologram && countdown % 20 == 0) {
                updateHologram();
            }
            return;
        }
        // The reset comes before the crowding check, so a crowded generator waits a full interval
        // before trying again.
        countdown = tier.intervalTicks();
        if (isCrowded()) {
            return;
        }
        spawn(tier);
        if (hologram) {
            updateHologram();
        }
    }

    private boolean isCrowded() {
        if (maxNearby <= 0) {
            return false;
        }
        int nearby = 0;
        // Counts stack sizes, not entities, within 3 blocks on each axis of the location, and
        // stops as soon as the cap is reached.
        for (Entity entity : location.getWorld().getNearbyEntities(location, 3, 3, 3)) {
            if (entity instanceof Item item && item.getItemStack().getType() == currentTier().resource()) {
                nearby += item.getItemStack().getAmount();
                if (nearby >= maxNearby) {
                    return true;
                }
            }
        }
        return false;
    }

    private void spawn(Tier tier) {
        // The stack has at least one item even if the tier amount is zero or negative.
        ItemStack stack = new ItemStack(tier.resource(), Math.max(1, tier.amount()));
        // Items appear over the block centre, 0.6 above its base.
        Location drop = location.clone().add(0.5, 0.6, 0.5);
        if (shareWithTeam && team != null) {
            boolean delivered = false;
            for (MatchPlayer member : team.members()) {
                Player player = member.player();
                if (player == null || !member.isAlive() || !player.getWorld().equals(location.getWorld())) {
                    continue;
                }
                // 36 is 6 squared, so only teammates within 6 blocks qualify, and each one gets a
                // full clone of the stack; whatever does not fit in the inventory is dropped at
                // the spawn point.
                if (player.getLocation().distanceSquared(location) <= 36) {
                    for (ItemStack rest : player.getInventory().addItem(stack.clone()).values()) {
                        location.getWorld().dropItem(drop, rest);
                    }
                    delivered = true;
                }
            }
            // When no teammate qualified, the code falls through to the normal ground drop.
            if (delivered) {
                playEffects(drop);
                return;
            }
        }
        Item entity = location.getWorld().dropItem(drop, stack);
        // Zero velocity keeps the item over the generator, and zero pickup delay lets it be taken
        // at once.
        entity.setVelocity(new Vector(0, 0, 0));
        entity.setPickupDelay(0);
        playEffects(drop);
    }

    private void playEffects(Location at) {
        if (spawnSound != null) {
            // A name that Effects cannot resolve gives null, and nothing is played.
            Sound sound = Effects.sound(spawnSound);
            if (sound != null) {
                at.getWorld().playSound(at, sound, 0.3f, 1.4f);
            }
        }
        if (spawnParticle != null) {
            Particle particle = Effects.particle(spawnParticle);
            if (particle != null) {
                // Six particles spread 0.2 on each axis at speed 0.01.
                at.getWorld().spawnParticle(particle, at, 6, 0.2, 0.2, 0.2, 0.01);
            }
        }
    }

    // --- hologram ---------------------------------------------------------------------------

    public void createHologram() {
        // Nothing is spawned when the hologram is off or has no lines, so display stays null and
        // updates do nothing.
        if (!hologram || hologramLines.isEmpty()) {
            return;
        }
        // Floats 2.2 blocks above the block centre.
        Location at = location.clone().add(0.5, 2.2, 0.5);
        display = at.getWorld().spawn(at, TextDisplay.class, entity -> {
            entity.setBillboard(Display.Billboard.CENTER);
            entity.setSeeThrough(false);
            entity.setShadowed(true);
            // Not persistent, so the display is not saved with the chunk.
            entity.setPersistent(false);
        });
        updateHologram();
    }

    private void updateHologram() {
        // Covers a display that was never created or has been removed by the world.
        if (display == null || !display.isValid()) {
            return;
        }
        StringBuilder text = new StringBuilder();
        for (String line : hologramLines) {
            if (!text.isEmpty()) {
                text.append('\n');
            }
            // Placeholders are replaced in this order on every line, and lines are joined with
            // newlines.
            text.append(line
                    .replace("%tier%", roman(level))
                    .replace("%seconds%", String.valueOf(secondsLeft()))
                    .replace("%kind%", kind));
        }
        display.text(Text.of(text.toString()));
    }

    public void removeHologram() {
        if (display != null && display.isValid()) {
            display.remove();
        }
        // Cleared even when the entity is already invalid, so later refreshes do nothing.
        display = null;
    }

    private static String roman(int value) {
        return switch (value) {
            case 1 -> "I";
            case 2 -> "II";
            case 3 -> "III";
            case 4 -> "IV";
            case 5 -> "V";
            // Levels above five are shown as plain digits.
            default -> String.valueOf(value);
        };
    }

    // --- parsing -----------------------------------------------------------------------------

    /**
     * Builds a generator from its configuration section.
     */
    public static Generator parse(MessageService messages,
                                  ConfigurationSection section, Location at, String kind,
                                  MatchTeam team) {
        if (section == null) {
            // Callers must handle a null generator when the section is missing.
            return null;
        }
        // An unknown or absent resource name falls back to iron ingots.
        Material resource = Effects.material(section.getString("resource", "IRON_INGOT"));
        if (resource == null) {
            resource = Material.IRON_INGOT;
        }
        // An interval string that cannot be parsed uses five seconds.
        int baseInterval = TimeUtil.ticksInt(TimeUtil.parseOr(
                section.getString("interval", "5s"), Duration.ofSeconds(5)));
        int baseAmount = section.getInt("amount", 1);

        List<Tier> tiers = new ArrayList<>();
        ConfigurationSection tierSection = section.getConfigurationSection("tiers");
        if (tierSection != null) {
            for (String key : tierSection.getKeys(false)) {
                ConfigurationSection t = tierSection.getConfigurationSection(key);
                if (t == null) {
                    continue;
                }
                // A tier without an interval reuses the section's interval string; if that cannot
                // be parsed, it uses baseInterval turned back into milliseconds, e.g. 100 ticks
                // times 50 gives 5000 ms.
                int interval = TimeUtil.ticksInt(TimeUtil.parseOr(
                        t.getString("interval", section.getString("interval", "5s")),
                        Duration.ofMillis(baseInterval * 50L)));
                int amount = t.getInt("amount", baseAmount);
                // An unknown tier resource falls back to the section resource.
                Material tierResource = Effects.material(t.getString("resource", resource.name()));
                tiers.add(new Tier(interval, amount, tierResource == null ? resource : tierResource));
            }
        }
        if (tiers.isEmpty()) {
            // With no usable tier sections, the base values form a single tier.
            tiers.add(new Tier(baseInterval, baseAmount, resource));
        }

        List<String> lines = section.getStringList("hologram-lines");
        // Default lines are used only when the hologram is on and no custom lines are given.
        if (lines.isEmpty() && section.getBoolean("hologram", false)) {
            lines = List.of("&b&l" + kind.toUpperCase(Locale.ROOT),
                    messages.string("hologram.generator.tier"),
                    messages.string("hologram.generator.in-seconds"));
        }

        ConfigurationSection effect = section.getConfigurationSection("spawn-effect");
        // share-with-team defaults to true exactly when a team is given, and max-nearby defaults
        // to 0, which turns the crowding check off.
        return new Generator(at, kind, team, tiers, section.getInt("max-nearby", 0),
                section.getBoolean("share-with-team", team != null),
                section.getBoolean("hologram", false), lines,
                effect == null ? null : effect.getString("sound"),
                effect == null ? null : effect.getString("particle"));
    }

    /**
     * Collects the generator definition sections under a root section, keyed by their
     * lower-cased id.
     */
    public static Map<String, ConfigurationSection> definitions(ConfigurationSection root) {
        // Keeps the configuration key order; keys differing only by case collapse into one, and
        // the later key wins.
        Map<String, ConfigurationSection> out = new LinkedHashMap<>();
        if (root == null) {
            return out;
        }
        for (String key : root.getKeys(false)) {
            ConfigurationSection child = root.getConfigurationSection(key);
            if (child != null) {
                out.put(key.toLowerCase(Locale.ROOT), child);
            }
        }
        return out;
    }

    /**
     * One generator tier.
     *
     * @param intervalTicks ticks between two spawns
     * @param amount stack size
     * @param resource material spawned
     */
    public record Tier(int intervalTicks, int amount, Material resource) {
    }
}
