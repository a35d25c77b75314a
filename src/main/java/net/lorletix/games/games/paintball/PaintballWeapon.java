package net.lorletix.games.games.paintball;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.lorletix.games.core.text.MessageService;
import net.lorletix.games.core.util.Effects;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;

/**
 * A paint weapon: how it shoots.
 *
 * <p>Each weapon defines fire rate, ammo cost, pellet count, spread, speed,
 * and the splat size, so the same skirmish can play as a rapid spitter, a
 * shotgun, or a one-shot rifle just by swapping the loadout.
 *
 * @param id           config key / registry id
 * @param displayName  item display name
 * @param description  lore lines shown above the stats
 * @param item         carrier material (cosmetic; the ball is a snowball)
 * @param slot         hotbar slot (outside 0-8 = next slot in order)
 * @param pellets      projectiles per trigger pull
 * @param spread       random deviation added to each pellet's direction
 * @param speed        projectile launch speed multiplier
 * @param cooldownTicks ticks between shots
 * @param ammoCost     paint items consumed per shot
 * @param splatRadius  radius of the paint patch each impact leaves
 * @param piercing     whether the weapon is marked as piercing
 * @param shootSound   configured Bukkit sound key
 * @param hitSound     configured hit sound key
 * @param permission   optional weapon permission
 */
public record PaintballWeapon(
        String id,
        String displayName,
        List<String> description,
        Material item,
        int slot,
        int pellets,
        double spread,
        double speed,
        int cooldownTicks,
        int ammoCost,
        int splatRadius,
        boolean piercing,
        String shootSound,
        String hitSound,
        String permission
) {

    /** Built-in rifle used when no weapons are configured. */
    public static PaintballWeapon fallback(MessageService messages) {
        // Default rifle: hotbar slot 0, one pellet, no spread, speed 1.6, 6-tick cooldown, 1 ammo
        // per shot, radius 1. It has no permission, so every player receives it.
        return new PaintballWeapon(
                "rifle",
                messages.string("hud.gun"),
                List.of(messages.string("hud.one-shot-accurate")),
                Material.SNOWBALL,
                0,
                1,
                0.0D,
                1.6D,
                6,
                1,
                1,
                false,
                "entity.snowball.throw",
                "entity.player.hurt",
                null
        );
    }

    /** Parse one weapon from its config section; null on a missing section. */
    public static PaintballWeapon parse(String id, ConfigurationSection section) {
        if (section == null) return null;
        // An unrecognised material name falls back to a snowball carrier.
        Material item = Effects.material(section.getString("item", "SNOWBALL"));
        if (item == null) item = Material.SNOWBALL;
        // The description is copied into a fresh list that lore() builds on.
        List<String> description = new ArrayList<>(section.getStringList("description"));
        return new PaintballWeapon(
                id.toLowerCase(Locale.ROOT),
                section.getString("display-name", id),
                description,
                item,
                section.getInt("slot", -1),
                Math.max(1, section.getInt("pellets", 1)),
                Math.max(0.0D, section.getDouble("spread", 0.0D)),
                Math.max(0.1D, section.getDouble("speed", 1.6D)),
                Math.max(1, section.getInt("cooldown-ticks", 6)),
                Math.max(0, section.getInt("ammo-cost", 1)),
                Math.max(0, section.getInt("splat-radius", 1)),
                section.getBoolean("piercing", false),
                section.getString("sound", "entity.snowball.throw"),
                section.getString("hit-sound", "entity.player.hurt"),
                section.getString("permission", null)
        );
    }

    /** Item lore showing pellets, spread, fire rate, ammo cost and splat size. */
    public List<String> lore(MessageService messages) {
        List<String> out = new ArrayList<>(description);
        // A blank line separates the configured description from the stat lines.
        out.add("");
        out.add(messages.string("hud.pellets") + pellets
                + (spread > 0 ? messages.string("hud.spread") + String.format(Locale.ROOT, "%.2f", spread) + "&7)" : ""));
        // The cooldown is shown in seconds, e.g. 6 ticks displays as "0.3s".
        out.add(messages.string("hud.fire-rate") + String.format(Locale.ROOT, "%.1f", cooldownTicks / 20.0D) + "s");
        out.add(messages.string("hud.ammo-per-shot") + ammoCost);
        out.add(messages.string("hud.splat") + splatRadius);
        if (piercing) out.add(messages.string("hud.pierces-targets"));
        return out;
    }
}
