/*
 * Turns one entry of a kit's abilities list into an immutable Ability and runs it against match
 * players. parse reads the trigger, item, cooldown, range, uses, message and sound, and hands each
 * entry of the effects list to parseEffect, which fills in defaults. At run time, run walks the
 * effects in order. For each effect, resolve picks recipients from the caster, the event's
 * specific player, the caster's team or the match's playing list. apply then dispatches on the
 * effect type and falls back to the core's custom effect handlers. run returns the largest
 * recipient count, which also fills %count% in the message.
 */
package net.lorletix.games.game.kit;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.lorletix.games.GamesCore;
import net.lorletix.games.core.util.Effects;
import net.lorletix.games.core.util.Ids;
import net.lorletix.games.core.util.ItemSpec;
import net.lorletix.games.core.util.Text;
import net.lorletix.games.core.util.TimeUtil;
import net.lorletix.games.game.Match;
import net.lorletix.games.game.MatchPlayer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;

/**
 * Abilita' di un kit o di una classe.
 *
 * Cosa fa: una sequenza di {@link Effect} (potion/heal/damage/give-item/remove-item/teleport/pull/
 * push/lightning/explode/particle/sound/glow/command/message o effetti custom) applicati a un
 * {@link Target} (self/bersaglio/alleati, nemici o tutti nel raggio/team/tutti/vittima/assassino),
 * con cooldown, usi e messaggio/suono.
 * Trigger supportati: click destro/sinistro sull'item, doppio-sneak, on-kill/death/damage,
 * low-health, periodica, on-respawn.
 */
public final class Ability {

    /** Evento che innesca l'abilita' (cosa fa: click/sneak/kill/death/ciclo periodico). */
    public enum Trigger {
        /**
         * Trigger names are matched after upper-casing and turning hyphens into underscores, so a
         * config value of on-kill selects ON_KILL.
         */
        RIGHT_CLICK_ITEM, LEFT_CLICK_ITEM, SNEAK_DOUBLE, ON_KILL, ON_DEATH,
        ON_DAMAGE_TAKEN, ON_LOW_HEALTH, PERIODIC, ON_RESPAWN
    }

    /** Destinatario di un {@link Effect}, relativo al lanciatore e/o al bersaglio corrente. */
    public enum Target {
        /**
         * resolve treats TARGET, KILLER and VICTIM alike as the specific player passed to run; the
         * NEARBY values exclude the caster and players in other worlds.
         */
        SELF, TARGET, NEARBY_ALLIES, NEARBY_ENEMIES, NEARBY_ALL, TEAM, ALL, KILLER, VICTIM
    }

    /**
     * Un singolo effetto (cosa fa): tipo + valore generico (nome potion/material/suono/
     * particella/comando) + parametri numerici (amount/durata/amplificatore) + a chi si
     * applica ({@link Target}) + raggio per i target ad area.
     */
    public record Effect(String type, String value, double amount, int durationTicks, int amplifier, Target target, double range) {}

    private final String id;
    private final Trigger trigger;
    private final Material item;
    private final int cooldownTicks;
    private final double range;
    /**
     * Effects are kept in config order, and each one resolves its own recipients when run.
     */
    private final List<Effect> effects;
    /**
     * May contain %count%, which is replaced with the value run returns; it is null when the
     * config has no message.
     */
    private final String message;
    private final String sound;
    /**
     * Zero when the config omits uses.
     */
    private final int uses;

    private Ability(String id, Trigger trigger, Material item, int cooldownTicks, double range,
                    List<Effect> effects, String message, String sound, int uses) {
        this.id = id; this.trigger = trigger; this.item = item; this.cooldownTicks = cooldownTicks;
        this.range = range; this.effects = effects; this.message = message; this.sound = sound;
        this.uses = uses;
    }

    public String id() { return id; }
    public Trigger trigger() { return trigger; }
    public Material item() { return item; }
    public int cooldownTicks() { return cooldownTicks; }
    public int uses() { return uses; }

    /** Deserializza un'abilita' dalla sezione YAML {@code abilities:} di un kit (cosa fa: parsing). */
    public static Ability parse(Object raw) {
        // Anything but a map yields null, and Kit.load then leaves the ability out.
        if (!(raw instanceof Map<?, ?> map)) return null;
        String id = String.valueOf(map.get("id") == null ? "ability" : map.get("id"));
        Trigger trigger;
        try {
            // A missing trigger defaults to RIGHT_CLICK_ITEM; an unrecognised one makes valueOf
            // throw, and the whole ability is rejected with null.
            trigger = Trigger.valueOf(String.valueOf(map.get("trigger") == null ? "RIGHT_CLICK_ITEM" : map.get("trigger"))
                    .toUpperCase(Locale.ROOT).replace('-', '_'));
        } catch (IllegalArgumentException e) {
            return null;
        }
        Material item = map.get("item") == null ? null : Effects.material(String.valueOf(map.get("item")));
        // An absent cooldown reads as 0s, and Duration.ZERO is the fallback handed to parseOr.
        Duration cooldown = TimeUtil.parseOr(
                String.valueOf(map.get("cooldown") == null ? "0s" : map.get("cooldown")), Duration.ZERO);
        // The ability-level range is 6 blocks when absent and serves as the default for every
        // effect that sets no range of its own.
        double globalRange = map.get("range") == null ? 6.0 : Double.parseDouble(String.valueOf(map.get("range")));
        List<Effect> effects = new ArrayList<>();
        Object effectsRaw = map.get("effects");
        if (effectsRaw instanceof List<?> list) {
            for (Object o : list) {
                Effect effect = parseEffect(o, globalRange);
                if (effect != null) effects.add(effect);
            }
        }
        // uses is parsed as a double and then truncated, so 3.7 becomes 3.
        return new Ability(id, trigger, item, TimeUtil.ticksInt(cooldown), globalRange, effects,
                map.get("message") == null ? null : String.valueOf(map.get("message")),
                map.get("sound") == null ? null : String.valueOf(map.get("sound")),
                map.get("uses") == null ? 0 : (int) Double.parseDouble(String.valueOf(map.get("uses"))));
    }

    private static Effect parseEffect(Object raw, double defaultRange) {
        if (!(raw instanceof Map<?, ?> map)) return null;
        // Upper-casing here lets apply's case labels match potion, Potion or POTION alike; custom
        // handlers are also looked up by this upper-cased string.
        String type = String.valueOf(map.get("type") == null ? "" : map.get("type")).toUpperCase(Locale.ROOT);
        // An effect without a type is dropped rather than given a default.
        if (type.isBlank()) return null;
        Target target = Target.SELF;
        Object targetRaw = map.get("target");
        if (targetRaw != null) {
            try {
                target = Target.valueOf(String.valueOf(targetRaw).toUpperCase(Locale.ROOT).replace('-', '_'));
            } catch (IllegalArgumentException ignored) {
                // target sconosciuto: resta SELF
            }
        }
        // Without a duration an effect lasts 5 seconds, which is also the fallback passed to
        // parseOr.
        Duration duration = TimeUtil.parseOr(
                String.valueOf(map.get("duration") == null ? "5s" : map.get("duration")), Duration.ofSeconds(5));
        return new Effect(type,
                map.get("value") == null ? null : String.valueOf(map.get("value")),
                map.get("amount") == null ? 0 : Double.parseDouble(String.valueOf(map.get("amount"))),
                TimeUtil.ticksInt(duration),
                map.get("amplifier") == null ? 0 : (int) Double.parseDouble(String.valueOf(map.get("amplifier"))),
                target,
                map.get("range") == null ? defaultRange : Double.parseDouble(String.valueOf(map.get("range"))));
    }

    /**
     * Esegue l'abilita' per {@code caster} (cosa fa: risolve i target di ogni effetto, li
     * applica, manda messaggio+suono). Solo gli effetti custom sono protetti da try/catch.
     *
     * @param match    il match (per catalogo effetti custom e lookup player)
     * @param caster   il giocatore che attiva l'abilita' (cosa fa: origine di SELF/TEAM/ecc.)
     * @param specific il bersaglio specifico gia' noto, se l'evento ne ha uno (kill/damage/death)
     * @return numero massimo di destinatari di un singolo effetto (per il placeholder %count%)
     */
    public int run(Match match, MatchPlayer caster, MatchPlayer specific) {
        // When caster.player() is null, nothing is applied and no message or sound is sent.
        Player who = caster.player();
        if (who == null) {
            return 0;
        }
        int affected = 0;
        // Effects run in list order, and each resolves its targets anew, so a position changed by
        // an earlier teleport or push affects who a later area effect reaches.
        for (Effect effect : effects) {
            List<MatchPlayer> targets = resolve(match, caster, specific, effect);
            // The result is the largest single-effect count, not a sum: one effect reaching 3
            // players and another reaching 1 gives 3.
            affected = Math.max(affected, targets.size());
            for (MatchPlayer target : targets) {
                apply(match, caster, target, effect);
            }
        }
        if (message != null) {
            who.sendMessage(Text.of(message.replace("%count%", String.valueOf(affected))));
        }
        if (sound != null) {
            // An unrecognised sound name gives null and is skipped without error.
            Sound sfx = Effects.sound(sound);
            if (sfx != null) {
                who.playSound(who.getLocation(), sfx, 1f, 1f);
            }
        }
        return affected;
    }

    private List<MatchPlayer> resolve(Match match, MatchPlayer caster, MatchPlayer specific, Effect effect) {
        List<MatchPlayer> out = new ArrayList<>();
        // Area targets are measured from the caster's position, so without a caster Player nothing
        // is resolved.
        Player center = caster.player();
        if (center == null) {
            return out;
        }
        switch (effect.target()) {
            case SELF -> out.add(caster);
            // These three share one rule: they take the specific player from the triggering event,
            // or no one when it is null.
            case TARGET, KILLER, VICTIM -> {
                if (specific != null) {
                    out.add(specific);
                }
            }
            case NEARBY_ALLIES, NEARBY_ENEMIES, NEARBY_ALL -> {
                Location pos = center.getLocation();
                // Comparing squared distances avoids a square root: with range 6 the limit is 36,
                // so a player 5 blocks away (25) is included and one 7 blocks away (49) is not.
                double rangeSquared = effect.range() * effect.range();
                for (MatchPlayer mp : match.playing()) {
                    Player player = mp.player();
                    // The caster is never among the nearby recipients, and players in another
                    // world are skipped before distanceSquared, which Bukkit rejects across
                    // worlds.
                    if (player == null || player.equals(center) || !player.getWorld().equals(center.getWorld())) {
                        continue;
                    }
                    if (player.getLocation().distanceSquared(pos) > rangeSquared) {
                        continue;
                    }
                    // Alliance needs a non-null team that is the very same object as the caster's,
                    // so a caster with no team treats every nearby player as an enemy.
                    boolean ally = mp.team() != null && mp.team() == caster.team();
                    boolean wanted = switch (effect.target()) {
                        case NEARBY_ALLIES -> ally;
                        case NEARBY_ENEMIES -> !ally;
                        default -> true;
                    };
                    if (wanted) {
                        out.add(mp);
                    }
                }
            }
            case TEAM -> {
                if (caster.team() != null) {
                    // TEAM and ALL ignore range, so they can include the caster and players
                    // anywhere in the match.
                    out.addAll(caster.team().members());
                }
            }
            case ALL -> out.addAll(match.playing());
            default -> {
                // target non riconosciuto: nessun destinatario
            }
        }
        return out;
    }

    private void apply(Match match, MatchPlayer caster, MatchPlayer victim, Effect effect) {
        // Recipients whose player() is null are skipped.
        Player target = victim.player();
        if (target == null) {
            return;
        }
        switch (effect.type()) {
            case "POTION" -> {
                var type = Effects.effect(effect.value());
                if (type != null) {
                    // Builds the potion from the effect's duration in ticks and its amplifier,
                    // where amplifier 0 is level I.
                    target.addPotionEffect(new PotionEffect(type, effect.durationTicks(), effect.amplifier()));
                }
            }
            case "HEAL" -> {
                var max = target.getAttribute(Attribute.MAX_HEALTH);
                // Without a max-health attribute the ceiling is 20. The heal is at least 1, so
                // health 15 with amount 0 becomes 16, and with amount 10 it is capped at 20.
                double ceiling = max == null ? 20 : max.getValue();
                target.setHealth(Math.min(ceiling, target.getHealth() + Math.max(1, effect.amount())));
            }
            // Damage is at least 1, even when amount is 0 or absent.
            case "DAMAGE" -> target.damage(Math.max(1, effect.amount()));
            case "GIVE_ITEM" -> {
                var spec = ItemSpec.fromString(effect.value());
                if (spec != null) {
                    target.getInventory().addItem(spec.build());
                }
            }
            case "REMOVE_ITEM" -> {
                Material mat = Effects.material(effect.value());
                if (mat != null) {
                    // Inventory.remove(Material) clears every stack of that material, not a single
                    // item.
                    target.getInventory().remove(mat);
                }
            }
            case "TELEPORT" -> {
                Player there = caster.player();
                if (there != null) {
                    // Moves the recipient to the caster's location; with target SELF the caster
                    // stays where it is.
                    target.teleport(there.getLocation());
                }
            }
            case "PULL" -> {
                Player there = caster.player();
                if (there != null && !there.equals(target)) {
                    // The velocity points from the recipient toward the caster, with speed
                    // max(0.4, amount). The caster itself is excluded, since its zero-length
                    // vector cannot be normalized.
                    target.setVelocity(there.getLocation().toVector().subtract(target.getLocation().toVector())
                            .normalize().multiply(Math.max(0.4, effect.amount())));
                }
            }
            case "PUSH" -> {
                Player there = caster.player();
                if (there != null && !there.equals(target)) {
                    // Mirrors PULL: the vector points from the caster to the recipient, with the
                    // same minimum speed of 0.4.
                    target.setVelocity(target.getLocation().toVector().subtract(there.getLocation().toVector())
                            .normalize().multiply(Math.max(0.4, effect.amount())));
                }
            }
            // Uses only the visual lightning strike, so the bolt itself deals no damage and starts
            // no fire.
            case "LIGHTNING" -> target.getWorld().strikeLightningEffect(target.getLocation());
            // Explosion power is at least 1, and the two false flags turn off fire and block
            // breaking.
            case "EXPLODE" -> target.getWorld().createExplosion(target.getLocation(),
                    (float) Math.max(1, effect.amount()), false, false);
            case "PARTICLE" -> {
                Particle particle = Effects.particle(effect.value());
                if (particle != null) {
                    // Spawns 24 particles spread by 0.5, 0.8 and 0.5 blocks on x, y and z, with an
                    // extra speed of 0.02.
                    target.getWorld().spawnParticle(particle, target.getLocation(), 24, 0.5, 0.8, 0.5, 0.02);
                }
            }
            case "SOUND" -> {
                Sound sound = Effects.sound(effect.value());
                if (sound != null) {
                    target.playSound(target.getLocation(), sound, 1f, 1f);
                }
            }
            case "MESSAGE" -> target.sendMessage(Text.of(effect.value()));
            case "GLOW" -> {
                target.setGlowing(true);
                // Glowing is cleared after the effect's duration. The player is fetched again at
                // that point, so a recipient whose player() is null by then is left alone.
                match.core().scheduler().later(effect.durationTicks(), () -> {
                    Player back = victim.player();
                    if (back != null) {
                        back.setGlowing(false);
                    }
                });
            }
            // Runs as the console, with %player% replaced by the recipient's name after it passes
            // through Ids.commandArgument.
            case "RUN_COMMAND" -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(),
                    effect.value().replace("%player%", Ids.commandArgument(target.getName())));
            default -> {
                // Any other type is looked up among the core's custom handlers, and a type with no
                // handler does nothing.
                GamesCore.EffectHandler custom = match.core().customEffects().get(effect.type());
                if (custom != null) {
                    try {
                        custom.run(target, effect.value(), effect.amount(), effect.durationTicks());
                    } catch (Exception ex) {
                        match.core().errors().report(ex, "effetto " + effect.type());
                    }
                }
            }
        }
    }
}
