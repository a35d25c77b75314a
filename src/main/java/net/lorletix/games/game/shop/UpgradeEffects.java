/*
 * Applies the effect string of an upgrade level to a team's members and records, in the team's
 * key-value store, what later purchases and respawns need. apply splits the string on colons and
 * picks a branch by the uppercased first token. Too few arguments make a branch return early or
 * use a default, and an unknown keyword is logged. Enchant levels, generator tier, aura, traps,
 * area settings and the extra generator kind are written to team keys; reapply reads back the
 * enchant maps and the generator tier for one respawning player. Generators come from the team's
 * "generators" entry, which this class only reads, and members with no online player are skipped.
 */
package net.lorletix.games.game.shop;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.lorletix.games.GamesCore;
import net.lorletix.games.core.util.Effects;
import net.lorletix.games.core.util.Ids;
import net.lorletix.games.core.util.ItemBuilder;
import net.lorletix.games.game.Match;
import net.lorletix.games.game.MatchPlayer;
import net.lorletix.games.game.generator.Generator;
import net.lorletix.games.game.team.MatchTeam;

import org.bukkit.Bukkit;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Applies a purchased upgrade to a whole team.
 *
 * <p>Effects are a keyword followed by colon-separated arguments. Enchantments
 * and the generator tier are remembered on the team and re-applied to a
 * member through {@link #reapply(MatchPlayer)}.
 *
 * <p>Supported effects:
 * <ul>
 *   <li>{@code ENCHANT_TEAM:SHARPNESS:2} — enchant every fitting item in the
 *       members' inventories.</li>
 *   <li>{@code ENCHANT_TEAM_ARMOR:PROTECTION:2} — same for worn armour.</li>
 *   <li>{@code POTION_TEAM:SPEED:1} — endless potion effect for every member.</li>
 *   <li>{@code GENERATOR_TIER:2} — set every generator of the team to tier.</li>
 *   <li>{@code GENERATOR_RESOURCE:DIAMOND} — enable the team's generators of that kind.</li>
 *   <li>{@code MAX_HEALTH:24} — set base max health.</li>
 *   <li>{@code TRAP:BLINDNESS_SLOWNESS} — queue a team-wide trap.</li>
 *   <li>{@code AREA_EFFECT:SLOWNESS:II:10} — store an area effect and its radius.</li>
 *   <li>{@code RUN_COMMAND:<command with %player%>} — console command per member.</li>
 * </ul>
 */
public final class UpgradeEffects {

    /**
     * Used here only for logging unknown keywords.
     */
    private final GamesCore core;
    private final Match match;

    public UpgradeEffects(GamesCore core, Match match) {
        this.core = core;
        this.match = match;
    }

    /** Applies the active effect keyword of an upgrade level. */
    public void apply(MatchTeam team, String spec) {
        if (spec == null || spec.isBlank()) {
            return;
        }
        // "ENCHANT_TEAM:SHARPNESS:2" splits into ["ENCHANT_TEAM", "SHARPNESS", "2"]. Only the
        // keyword is uppercased; the arguments keep their case.
        String[] args = spec.split(":");
        String key = args[0].toUpperCase(Locale.ROOT);
        switch (key) {
            case "ENCHANT_TEAM" -> {
                if (args.length < 3) {
                    return;
                }
                // Stored before applying, so reapply can give the same level to later respawns. A
                // non-numeric level becomes 0 through intOf.
                remember(team, "enchants", args[1], intOf(args[2]));
                for (MatchPlayer member : team.members()) {
                    // Only affects what members currently carry; items gained later get it through
                    // reapply.
                    enchantHeld(member, args[1], intOf(args[2]));
                }
            }
            case "ENCHANT_TEAM_ARMOR", "ENCHANT_TEAM_ARMOUR" -> {
                if (args.length < 3) {
                    return;
                }
                // Kept under a separate key from held-item enchants, so reapply can apply each set
                // to the right slots.
                remember(team, "armour-enchants", args[1], intOf(args[2]));
                for (MatchPlayer member : team.members()) {
                    enchantArmour(member, args[1], intOf(args[2]));
                }
            }
            case "POTION_TEAM" -> {
                if (args.length < 2) {
                    return;
                }
                // An unknown effect name returns without storing anything.
                PotionEffectType type = Effects.effect(args[1]);
                if (type == null) {
                    return;
                }
                // The amplifier defaults to 0, the first potion level. "POTION_TEAM:SPEED:1" gives
                // amplifier 1, which is level II.
                int amp = args.length > 2 ? intOf(args[2]) : 0;
                // Stored under the effect's key name, for example "aura:speed".
                team.set("aura:" + type.getKey().getKey(), amp);
                for (MatchPlayer member : team.members()) {
                    Player player = member.player();
                    if (player != null) {
                        // An Integer.MAX_VALUE tick duration makes the effect effectively endless.
                        // It is not ambient, shows no particles, and shows its icon.
                        player.addPotionEffect(new PotionEffect(type, Integer.MAX_VALUE, amp, false, false, true));
                    }
                }
            }
            case "GENERATOR_TIER" -> {
                // A missing tier defaults to 2 and is stored so that reapply can set it again.
                int tier = args.length > 1 ? intOf(args[1]) : 2;
                team.setNumber("generator-tier", tier);
                for (Generator generator : generatorsOf(team)) {
                    generator.level(tier);
                }
            }
            case "GENERATOR_RESOURCE" -> {
                if (args.length < 2) {
                    return;
                }
                // Stored uppercased. Generators match by kind regardless of case, so "diamond"
                // enables a "DIAMOND" generator.
                team.set("generator-extra", args[1].toUpperCase(Locale.ROOT));
                for (Generator generator : generatorsOf(team)) {
                    if (generator.kind().equalsIgnoreCase(args[1])) {
                        generator.enabled(true);
                    }
                }
            }
            case "MAX_HEALTH" -> {
                // Unlike intOf in the other branches, a non-numeric value here throws
                // NumberFormatException out of apply. A missing value sets 20.
                double health = args.length > 1 ? Double.parseDouble(args[1]) : 20.0;
                for (MatchPlayer member : team.members()) {
                    Player player = member.player();
                    if (player == null) {
                        continue;
                    }
                    AttributeInstance attribute = player.getAttribute(Attribute.MAX_HEALTH);
                    if (attribute != null) {
                        attribute.setBaseValue(health);
                    }
                }
            }
            case "TRAP" -> {
                // Appends in purchase order and writes the list back. Repeated purchases add
                // duplicate entries, and a bare "TRAP" adds the default name.
                List<String> traps = team.get("traps", new ArrayList<>());
                traps.add(args.length > 1 ? args[1] : "BLINDNESS_SLOWNESS");
                team.set("traps", traps);
            }
            case "AREA_EFFECT" -> {
                if (args.length < 2) {
                    return;
                }
                team.set("area-effect", args[1]);
                // Only the second and fourth tokens are stored: "AREA_EFFECT:SLOWNESS:II:10"
                // stores "SLOWNESS" and radius 10. The radius defaults to 10.
                team.setNumber("area-radius", args.length > 3 ? intOf(args[3]) : 10);
            }
            case "RUN_COMMAND" -> {
                if (args.length < 2) {
                    return;
                }
                // Takes everything after the first colon, so a command that contains colons stays
                // whole: "RUN_COMMAND:say a:b" gives "say a:b".
                String command = spec.substring(spec.indexOf(':') + 1);
                for (MatchPlayer member : team.members()) {
                    Player player = member.player();
                    if (player == null) {
                        continue;
                    }
                    // Runs once per online member as the console, with %player% replaced by that
                    // member's name after Ids.commandArgument.
                    Bukkit.dispatchCommand(Bukkit.getConsoleSender(),
                            command.replace("%player%", Ids.commandArgument(player.getName())));
                }
            }
            default -> core.log().warning("Effetto potenziamento sconosciuto: " + key);
        }
    }

    /** Re-applies all the team's remembered effects to a (re)spawning player. */
    public void reapply(MatchPlayer member) {
        // Returns quietly when the member has no team or is offline.
        MatchTeam team = member.team();
        if (team == null) {
            return;
        }
        Player player = member.player();
        if (player == null) {
            return;
        }
        Map<String, Integer> enchants = team.get("enchants", new LinkedHashMap<>());
        for (Map.Entry<String, Integer> entry : enchants.entrySet()) {
            enchantHeld(member, entry.getKey(), entry.getValue());
        }
        Map<String, Integer> armour = team.get("armour-enchants", new LinkedHashMap<>());
        for (Map.Entry<String, Integer> entry : armour.entrySet()) {
            enchantArmour(member, entry.getKey(), entry.getValue());
        }
        // A tier of 0 means no tier upgrade is stored. Since generators belong to the team, every
        // member's respawn sets them to the stored level again.
        int tier = team.number("generator-tier", 0);
        if (tier > 0) {
            for (Generator generator : generatorsOf(team)) {
                generator.level(tier);
            }
        }
    }

    /**
     * Every inventory item the enchantment can go on receives it. addUnsafeEnchantment accepts
     * levels above the normal maximum and replaces an existing level of the same enchantment.
     */
    private void enchantHeld(MatchPlayer member, String enchName, int level) {
        Player player = member.player();
        if (player == null) {
            return;
        }
        Enchantment enchantment = ItemBuilder.enchantment(enchName);
        if (enchantment == null) {
            return;
        }
        for (ItemStack item : player.getInventory().getContents()) {
            if (item != null && enchantment.canEnchantItem(item)) {
                item.addUnsafeEnchantment(enchantment, level);
            }
        }
    }

    /**
     * Unlike enchantHeld, there is no canEnchantItem check: every worn piece receives the
     * enchantment.
     */
    private void enchantArmour(MatchPlayer member, String enchName, int level) {
        Player player = member.player();
        if (player == null) {
            return;
        }
        Enchantment enchantment = ItemBuilder.enchantment(enchName);
        if (enchantment == null) {
            return;
        }
        for (ItemStack piece : player.getInventory().getArmorContents()) {
            if (piece != null) {
                piece.addUnsafeEnchantment(enchantment, level);
            }
        }
    }

    /**
     * Merging with max keeps the highest level bought: 1 then 2 stores 2, and a later 1 still
     * leaves 2. The map is written back in case get returned the fresh default map.
     */
    private void remember(MatchTeam team, String key, String enchName, int level) {
        Map<String, Integer> map = team.get(key, new LinkedHashMap<>());
        map.merge(enchName, level, Math::max);
        team.set(key, map);
    }

    /**
     * A missing or non-list entry gives an empty list, so the generator loops do nothing.
     */
    private List<Generator> generatorsOf(MatchTeam team) {
        Object stored = team.get("generators", null);
        return stored instanceof List<?> list ? (List<Generator>) list : List.of();
    }

    /**
     * Non-numeric text gives 0 rather than throwing.
     */
    private int intOf(String raw) {
        try {
            return Integer.parseInt(raw.trim());
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }
}
