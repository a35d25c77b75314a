/*
 * Parses weighted loot tables from a config file and rolls them into container inventories. parse
 * reads one table section; an inherit key makes it recurse into the parent section and reuse the
 * parent's entry list. roll picks a random stack count and draws weighted entries. fill clears the
 * container if configured, calls roll and scatters the stacks over random free slots.
 */
package net.lorletix.games.game.loot;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.lorletix.games.core.config.ConfigFile;
import net.lorletix.games.core.util.ItemSpec;

import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * A weighted loot table rolled into a container. Supports inheritance via {@code inherit: other_key};
 * an inheriting table always uses the parent's entries and may override the stack counts and clearing.
 */
public final class LootTable {

    /** One weighted entry. {@code unique} entries yield at most one stack per roll. */
    public record Entry(ItemSpec item, int weight, boolean unique) {
    }

    private final String id;
    private final int minStacks;
    private final int maxStacks;
    private final List<Entry> entries;
    private final boolean clearFirst;

    private LootTable(String id, int minStacks, int maxStacks, List<Entry> entries, boolean clearFirst) {
        this.id = id;
        this.minStacks = minStacks;
        this.maxStacks = maxStacks;
        this.entries = entries;
        this.clearFirst = clearFirst;
    }

    public String id() {
        return id;
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }

    public int size() {
        return entries.size();
    }

    /**
     * Parses the table at {@code key} in {@code config}, resolving inheritance.
     */
    public static LootTable parse(ConfigFile config, String key) {
        ConfigurationSection section = config.section(key);
        if (section == null) {
            // A missing section yields a table with no entries and zero stack counts, so roll
            // returns nothing; an inheriting table whose parent is missing gets the same empty
            // values.
            return new LootTable(key, 0, 0, List.of(), false);
        }
        String inherit = section.getString("inherit");
        if (inherit != null && !inherit.isBlank()) {
            // The parent is looked up as a sibling of this key: key "tables.common" with inherit
            // "rare" resolves to "tables.rare", while a key without a dot uses "rare" as given.
            String parentKey = key.contains(".") ? key.substring(0, key.lastIndexOf('.') + 1) + inherit : inherit;
            LootTable parent = parse(config, parentKey);
            return new LootTable(key,
                    section.getInt("min-stacks", parent.minStacks),
                    section.getInt("max-stacks", parent.maxStacks),
                    parent.entries,
                    section.getBoolean("clear-first", parent.clearFirst));
        }
        List<Entry> parsed = new ArrayList<>();
        for (Object raw : section.getList("entries", List.of())) {
            if (!(raw instanceof Map<?, ?> map)) {
                continue;
            }
            ItemSpec spec = ItemSpec.parse(map.get("item"));
            if (spec == null) {
                continue;
            }
            int weight = 1;
            Object w = map.get("weight");
            if (w != null) {
                try {
                    // Numbers are parsed as doubles and truncated, then floored at 1: "2.7" gives
                    // 2, "0" or "-3" gives 1, and an unparsable value keeps the default of 1.
                    weight = Math.max(1, (int) Double.parseDouble(String.valueOf(w)));
                } catch (NumberFormatException ignored) {
                }
            }
            // Fold an inline amount-range into the spec.
            Object range = map.get("amount-range");
            // An inline range is used only when the item spec has none of its own and the list has
            // at least two elements; extra elements are ignored, and a bad number leaves the spec
            // unchanged.
            if (range instanceof List<?> list && list.size() >= 2 && spec.amountRange() == null) {
                try {
                    int lo = (int) Double.parseDouble(String.valueOf(list.get(0)));
                    int hi = (int) Double.parseDouble(String.valueOf(list.get(1)));
                    spec = new ItemSpec(spec.material(), spec.amount(), spec.name(), spec.lore(), spec.enchants(), spec.flags(),
                            spec.unbreakable(), spec.modelData(), spec.color(), spec.potionType(), spec.potionEffects(),
                            spec.glow(), spec.keepOnDeath(), spec.headOwner(), new int[]{lo, hi});
                } catch (NumberFormatException ignored) {
                }
            }
            // Only a boolean true marks the entry unique; any other value, including a missing
            // key, leaves it non-unique.
            parsed.add(new Entry(spec, weight, Boolean.TRUE.equals(map.get("unique"))));
        }
        // A table that does not inherit defaults to 3 to 6 stacks and clears the container before
        // filling.
        return new LootTable(key, section.getInt("min-stacks", 3), section.getInt("max-stacks", 6), parsed,
                section.getBoolean("clear-first", true));
    }

    /**
     * Rolls the table into a list of stacks. A unique entry that is picked again in the same roll yields nothing.
     */
    public List<ItemStack> roll(Random random) {
        List<ItemStack> out = new ArrayList<>();
        if (entries.isEmpty()) {
            return out;
        }
        // With min 3 and max 6, nextInt(4) gives 3 to 6 inclusive; if min is at least max, min is
        // used but never below 1, so min 0 and max 0 still roll one stack.
        int stacks = minStacks >= maxStacks ? Math.max(1, minStacks) : minStacks + random.nextInt(maxStacks - minStacks + 1);
        Set<Integer> usedUnique = new LinkedHashSet<>();
        int total = 0;
        for (Entry entry : entries) {
            total += entry.weight();
        }
        // The draw walks the entries subtracting weights until pick goes negative: weights 3 and 7
        // give total 10, and pick 5 becomes 2 after the first entry and -5 after the second,
        // selecting it. A repeated unique entry still uses up one of the stacks, so the result can
        // hold fewer stacks than were rolled.
        for (int i = 0; i < stacks && total > 0; i++) {
            int pick = random.nextInt(total);
            int index = 0;
            while (index < entries.size()) {
                Entry entry = entries.get(index);
                pick -= entry.weight();
                if (pick < 0) {
                    if (!entry.unique() || usedUnique.add(index)) {
                        out.add(entry.item().build(null, random));
                    }
                    break;
                }
                index++;
            }
        }
        return out;
    }

    /** Rolls the table into {@code block}'s inventory, clearing it if configured. Returns whether a container was filled. */
    public boolean fill(Block block, Random random) {
        // Nothing is rolled for a block that is not a container.
        if (!(block.getState() instanceof Container container)) {
            return false;
        }
        Inventory inventory = container.getInventory();
        if (clearFirst) {
            inventory.clear();
        }
        List<ItemStack> stacks = roll(random);
        int size = inventory.getSize();
        Set<Integer> used = new LinkedHashSet<>();
        for (ItemStack stack : stacks) {
            // Each stack gets 12 random slot attempts; if all land on slots already used in this
            // fill, the stack is dropped, so rolls with more stacks than slots lose the surplus.
            // Slots not cleared beforehand are overwritten by setItem.
            for (int attempt = 0; attempt < 12; attempt++) {
                int slot = random.nextInt(size);
                if (used.add(slot)) {
                    inventory.setItem(slot, stack);
                    break;
                }
            }
        }
        return true;
    }
}
