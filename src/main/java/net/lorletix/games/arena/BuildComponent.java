package net.lorletix.games.arena;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import net.lorletix.games.arena.layout.Layout;
import net.lorletix.games.core.util.Vec3i;

import org.bukkit.configuration.ConfigurationSection;

/**
 * A piece of the arena to paste: a layout, with a single schematic or a
 * weighted pool.
 */
public record BuildComponent(
        String id,
        Layout layout,
        List<Entry> pool,
        boolean uniquePerSlot,
        Assigns assigns,
        boolean optional,
        String recolorFrom) {

    /**
     * An element of the pool: file and weight.
     */
    public record Entry(String file, int weight) {
    }

    /**
     * Who this component belongs to: a team, a player spot, or nobody.
     */
    public enum Assigns {TEAM, PLAYER, NONE}

    /**
     * Components with an empty pool have nothing to paste. pick returns null for them.
     */
    public boolean hasSchematics() {
        return !pool.isEmpty();
    }

    /**
     * Draws a schematic respecting the weights and, if the pool is unique
     * per slot, avoiding already used files.
     */
    public String pick(Random random, List<String> alreadyUsed) {
        if (pool.isEmpty()) {
            return null;
        }
        List<Entry> candidates = new ArrayList<>(pool);
        // Used files are skipped only while at least one unused file remains. Once the pool is
        // exhausted, every entry is eligible again.
        if (uniquePerSlot && alreadyUsed != null && !alreadyUsed.isEmpty()) {
            List<Entry> fresh = new ArrayList<>();
            for (Entry entry : candidates) {
                if (!alreadyUsed.contains(entry.file())) {
                    fresh.add(entry);
                }
            }
            if (!fresh.isEmpty()) {
                candidates = fresh; // if there are no more fresh ones: repeats
            }
        }
        int total = 0;
        for (Entry entry : candidates) {
            // Weights below 1 count as 1, so every entry can still be drawn. For example, weights
            // 3 and 1 give a total of 4: rolls 0 to 2 pick the first entry and roll 3 picks the
            // second.
            total += Math.max(1, entry.weight());
        }
        int roll = random.nextInt(Math.max(1, total));
        for (Entry entry : candidates) {
            roll -= Math.max(1, entry.weight());
            if (roll < 0) {
                return entry.file();
            }
        }
        return candidates.get(0).file();
    }

    /**
     * Reads a component from a YAML section.
     */
    public static BuildComponent parse(ConfigurationSection section, Vec3i fallbackCenter, List<String> problems) {
        // A null section yields null without adding a problem.
        if (section == null) {
            return null;
        }
        String id = section.getString("id", "component");
        // The layout is the only required part. Without it the whole component is dropped.
        Layout layout = Layout.parse(section.getConfigurationSection("layout"), fallbackCenter);
        if (layout == null) {
            problems.add("componente '" + id + "': layout missing or invalid.");
            return null;
        }
        List<Entry> pool = new ArrayList<>();
        ConfigurationSection schematic = section.getConfigurationSection("schematic");
        if (schematic != null) {
            String single = schematic.getString("file");
            // The single "file" and the "pool" entries add up. The single file comes first with
            // weight 1.
            if (single != null && !single.isBlank()) {
                pool.add(new Entry(single, 1));
            }
            for (Object raw : schematic.getList("pool", List.of())) {
                if (raw instanceof Map<?, ?> map) {
                    Object file = map.get("file");
                    if (file == null) {
                        continue;
                    }
                    // A weight that is not a number does not stop the load:
                    // it is reported and weight 1 is used.
                    int weight = 1;
                    Object weightRaw = map.get("weight");
                    if (weightRaw != null) {
                        try {
                            // Fractional weights are truncated and then raised to at least 1. For
                            // example, "2.9" becomes 2, and 0 or -3 become 1.
                            weight = (int) Double.parseDouble(String.valueOf(weightRaw));
                        } catch (NumberFormatException ignored) {
                            problems.add("componente '" + id + "': weight is not a number ("
                                    + weightRaw + "), uso 1.");
                        }
                    }
                    pool.add(new Entry(String.valueOf(file), Math.max(1, weight)));
                } else if (raw != null) {
                    pool.add(new Entry(String.valueOf(raw), 1));
                }
            }
        } else {
            // "schematic" may also be given directly as a file name.
            String direct = section.getString("schematic");
            if (direct != null && !direct.isBlank()) {
                pool.add(new Entry(direct, 1));
            }
        }
        // unique-per-slot can only be set inside a schematic block. The plain-string form always
        // gives false.
        boolean unique = schematic != null && schematic.getBoolean("unique-per-slot", false);
        Assigns assigns = Assigns.NONE;
        String assignsRaw = section.getString("assigns", "NONE");
        try {
            // Matching trims the value and ignores case, so " team " reads as TEAM.
            assigns = Assigns.valueOf(assignsRaw.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            problems.add("componente '" + id + "': assigns '" + assignsRaw
                    + "' is not valid, using NONE (valid: TEAM, PLAYER, NONE).");
        }
        // "recolor-from" wins over "recolour-from". When neither is present the value is null.
        return new BuildComponent(id, layout, pool, unique, assigns,
                section.getBoolean("optional", false),
                section.getString("recolor-from", section.getString("recolour-from")));
    }
}
