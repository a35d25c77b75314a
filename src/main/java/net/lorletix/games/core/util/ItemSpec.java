package net.lorletix.games.core.util;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.potion.PotionType;

/**
 * An item as config describes it, built into a fresh {@link ItemStack} on each use.
 *
 * <p>Short form: {@code "MATERIAL[:amount]"} ({@code "ARROW:8"}, {@code "oraxen:ruby:2"}).
 * Map form keys: {@code material} (or {@code type}), {@code amount}, {@code amount-range}
 * ({@code [2, 5]} or {@code "2-5"}), {@code name}, {@code lore}, {@code enchants} (map
 * name: level, or a list of {@code "name:level"}), {@code flags}, {@code unbreakable},
 * {@code model-data}, {@code color} (hex or colour name), {@code potion} (base type),
 * {@code effects} ({@code "type:duration:amplifier"} or maps with those keys), {@code glow},
 * {@code keep-on-death}, {@code head} (owner name).
 *
 * <p>Text values, the material included, may hold {@code %name%} placeholders filled at build
 * time ({@code "%team%_WOOL"}); {@code namespace:id} materials are custom items of other
 * plug-ins.
 */
public record ItemSpec(String material, int amount, String name, List<String> lore,
                       Map<String, Integer> enchants, List<String> flags, boolean unbreakable,
                       int modelData, String color, String potionType, List<String> potionEffects,
                       boolean glow, boolean keepOnDeath, String headOwner, int[] amountRange) {

    /** Custom items of installed item plug-ins; null until {@link #install}. */
    private static volatile Function<String, ItemStack> resolver;
    /** Applies enchantments, custom ones included; null until {@link #install}. */
    private static volatile BiConsumer<ItemStack, Map<String, Integer>> enchanter;

    /** Binds the item and enchantment bridges once they have started. */
    public static void install(Function<String, ItemStack> itemResolver,
                               BiConsumer<ItemStack, Map<String, Integer>> enchantApplier) {
        resolver = itemResolver;
        enchanter = enchantApplier;
    }

    /** A string, a map or a section; null when absent or without a usable material. */
    public static ItemSpec parse(Object raw) {
        if (raw == null) return null;
        if (raw instanceof String text) return fromString(text);
        Map<String, Object> map = asMap(raw);
        if (map == null) return null;
        String material = str(map.getOrDefault("material", map.get("type")));
        if (!usable(material)) return null;
        int[] range = range(map.get("amount-range"));
        Map<String, Integer> enchants = new LinkedHashMap<>();
        Object rawEnchants = map.getOrDefault("enchants", map.get("enchantments"));
        Map<String, Object> enchantMap = asMap(rawEnchants);
        if (enchantMap != null) {
            enchantMap.forEach((k, v) -> enchants.put(k, (int) number(v, 1)));
        } else {
            // List form: "sharpness:2"; a name alone is level 1.
            for (String entry : strings(rawEnchants)) {
                int colon = entry.lastIndexOf(':');
                int level = colon < 0 ? 1 : (int) number(entry.substring(colon + 1), -1);
                if (level < 0) enchants.put(entry.trim(), 1);
                else enchants.put((colon < 0 ? entry : entry.substring(0, colon)).trim(), level);
            }
        }
        List<String> effects = new ArrayList<>();
        for (Object o : list(map.getOrDefault("effects", map.get("potion-effects")))) {
            Map<String, Object> e = asMap(o);
            // Maps are kept in the string form, so build() reads one shape.
            effects.add(e == null ? String.valueOf(o)
                    : e.get("type") + ":" + e.getOrDefault("duration", "30s") + ":" + e.getOrDefault("amplifier", 0));
        }
        return new ItemSpec(material.trim(), (int) number(map.get("amount"), 1), str(map.get("name")),
                strings(map.get("lore")), enchants, strings(map.get("flags")),
                bool(map.get("unbreakable")), (int) number(map.getOrDefault("model-data", map.get("custom-model-data")), 0),
                str(map.getOrDefault("color", map.get("colour"))), str(map.get("potion")), effects,
                bool(map.get("glow")), bool(map.get("keep-on-death")),
                str(map.getOrDefault("head", map.get("head-owner"))), range);
    }

    /** {@code "MATERIAL[:amount]"}, the amount also as a range {@code "2-5"}; null when unusable. */
    public static ItemSpec fromString(String raw) {
        if (raw == null || raw.isBlank()) return null;
        String material = raw.trim();
        int amount = 1;
        int[] range = null;
        int colon = material.lastIndexOf(':');
        if (colon > 0) {
            String tail = material.substring(colon + 1).trim();
            range = range(tail);
            if (range != null || tail.matches("\\d{1,6}")) {
                if (range == null) amount = Integer.parseInt(tail);
                material = material.substring(0, colon).trim();
            }
        }
        if (!usable(material)) return null;
        return new ItemSpec(material, amount, null, List.of(), Map.of(), List.of(), false, 0, null, null,
                List.of(), false, false, null, range);
    }

    /** Builds with the installed bridges only and no placeholders. */
    public ItemStack build() {
        return build(null, null);
    }

    /**
     * Builds a new stack. {@code custom} is asked first for {@code namespace:id} materials,
     * then the installed resolver; {@code random} picks from {@link #amountRange()} (a fresh
     * one when null); {@code placeholders} are name, value pairs for {@link Text#fill}. An
     * unknown material gives AIR, never null.
     */
    public ItemStack build(Function<String, ItemStack> custom, Random random, Object... placeholders) {
        String id = Text.fill(material, placeholders);
        int count = amount;
        if (amountRange != null) {
            Random r = random != null ? random : ThreadLocalRandom.current();
            int lo = Math.min(amountRange[0], amountRange[1]), hi = Math.max(amountRange[0], amountRange[1]);
            count = lo + r.nextInt(hi - lo + 1);
        }
        ItemBuilder builder;
        ItemStack external = external(id, custom);
        if (external != null) {
            builder = ItemBuilder.copy(external).amount(count);
        } else {
            Material type = Effects.material(id.toLowerCase(Locale.ROOT).startsWith("minecraft:") ? id.substring(10) : id);
            if (type == null || type == Material.AIR) return new ItemStack(Material.AIR);
            builder = ItemBuilder.of(type).amount(count);
        }
        if (name != null) builder.name(Text.fill(name, placeholders));
        if (!lore.isEmpty()) {
            List<String> lines = new ArrayList<>(lore.size());
            for (String line : lore) lines.add(Text.fill(line, placeholders));
            builder.lore(lines);
        }
        builder.flags(flags).modelData(modelData).glow(glow);
        if (unbreakable) builder.unbreakable(true);
        if (color != null) {
            String value = Text.fill(color, placeholders);
            // A hex value first, else a colour name such as "red" or a filled "%team%".
            Color rgb = ItemBuilder.parseColor(value);
            if (rgb == null) rgb = ColorPalette.rgb(value);
            builder.color(rgb);
        }
        if (potionType != null) {
            PotionType base = potion(potionType);
            if (base != null) builder.meta(m -> {
                if (m instanceof PotionMeta potion) potion.setBasePotionType(base);
            });
        }
        for (String effect : potionEffects) {
            // "type:duration:amplifier"; a missing duration is 30 seconds, a missing amplifier 0.
            String[] parts = effect.split(":");
            PotionEffectType type = Effects.effect(parts[0]);
            if (type == null) continue;
            int ticks = TimeUtil.ticksInt(TimeUtil.parseOr(parts.length > 1 ? parts[1] : null, Duration.ofSeconds(30)));
            builder.potionEffect(type, ticks, parts.length > 2 ? (int) number(parts[2], 0) : 0);
        }
        if (headOwner != null) builder.headOf(Text.fill(headOwner, placeholders));
        // The installed bridge also knows enchantments of other plug-ins; without it only
        // vanilla ones apply.
        BiConsumer<ItemStack, Map<String, Integer>> apply = enchanter;
        if (apply == null) enchants.forEach(builder::enchant);
        ItemStack stack = builder.build();
        if (apply != null && !enchants.isEmpty()) apply.accept(stack, enchants);
        return stack;
    }

    private static ItemStack external(String id, Function<String, ItemStack> custom) {
        int colon = id.indexOf(':');
        if (colon <= 0 || id.substring(0, colon).equalsIgnoreCase("minecraft")) return null;
        ItemStack found = custom == null ? null : custom.apply(id);
        Function<String, ItemStack> installed = resolver;
        if (found == null && installed != null) found = installed.apply(id);
        return found;
    }

    private static PotionType potion(String raw) {
        try {
            return PotionType.valueOf(raw.trim().toUpperCase(Locale.ROOT).replace('-', '_'));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * A material that can be checked now must be known; placeholders and custom ids are
     * checked when built.
     */
    private static boolean usable(String material) {
        if (material == null || material.isBlank()) return false;
        String m = material.trim();
        if (m.contains("%")) return true;
        int colon = m.indexOf(':');
        if (colon > 0 && !m.substring(0, colon).equalsIgnoreCase("minecraft")) return true;
        return Effects.material(colon > 0 ? m.substring(colon + 1) : m) != null;
    }

    // ---- reading loose config values

    private static Map<String, Object> asMap(Object raw) {
        Map<String, Object> out = new LinkedHashMap<>();
        if (raw instanceof Map<?, ?> map) map.forEach((k, v) -> out.put(String.valueOf(k), v));
        else if (raw instanceof ConfigurationSection section) {
            for (String key : section.getKeys(false)) out.put(key, section.get(key));
        } else return null;
        return out;
    }

    private static List<?> list(Object raw) {
        return raw instanceof List<?> l ? l : raw == null ? List.of() : List.of(raw);
    }

    /** A list of strings; a single value is a one-line list. */
    private static List<String> strings(Object raw) {
        List<String> out = new ArrayList<>();
        for (Object o : list(raw)) out.add(String.valueOf(o));
        return out;
    }

    private static String str(Object raw) {
        return raw == null ? null : String.valueOf(raw);
    }

    private static boolean bool(Object raw) {
        return raw != null && Boolean.parseBoolean(String.valueOf(raw).trim());
    }

    private static double number(Object raw, double def) {
        if (raw == null) return def;
        try {
            return Double.parseDouble(String.valueOf(raw).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** {@code [lo, hi]} from a two-number list or {@code "lo-hi"}; null otherwise. */
    private static int[] range(Object raw) {
        if (raw instanceof List<?> l && l.size() >= 2) {
            double lo = number(l.get(0), Double.NaN), hi = number(l.get(1), Double.NaN);
            return Double.isNaN(lo) || Double.isNaN(hi) ? null : new int[]{(int) lo, (int) hi};
        }
        if (raw instanceof String s && s.trim().matches("\\d+\\s*-\\s*\\d+")) {
            String[] parts = s.split("-");
            return new int[]{Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim())};
        }
        return null;
    }
}
