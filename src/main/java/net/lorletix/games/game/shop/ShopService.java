/*
 * Turns each YAML file in the shops config folder into a Shop record tree, stored under the
 * lowercased game name. load clears the map, makes sure the folder and the two bundled default
 * files are set up, then parses every YAML file listed there. A file whose parse throws is logged
 * and skipped, so the other files still load. parse builds categories from the "categories" map
 * list, taking each category's rows from the "items" section under the category id, and builds
 * upgrades from "upgrades.items". The helper parsers give each field a default, so missing or
 * malformed values fall back instead of failing the whole file.
 */
package net.lorletix.games.game.shop;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.lorletix.games.GamesCore;
import net.lorletix.games.core.config.ConfigFile;
import net.lorletix.games.core.util.Effects;
import net.lorletix.games.core.util.ItemSpec;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;

/**
 * Loads the per-game shop configs ({@code shops/bedwars.yml},
 * {@code shops/eggwars.yml}, …) into shop definitions.
 *
 * <p>Item rows reference core {@link ItemSpec}s and carry a {@code cost}
 * map (material → amount). Upgrades carry a list of levels sorted by level,
 * each with its own cost and an effect keyword for {@link UpgradeEffects}.
 */
public final class ShopService {

    /**
     * Supplies config file access and the logger.
     */
    private final GamesCore core;

    public ShopService(GamesCore core) {
        this.core = core;
    }

    /** A purchasable row. */
    public record Entry(int slot, Map<Material, Integer> cost, ItemSpec give,
                        String armourSet, boolean permanent, String tierGroup,
                        int tier, int maxOwned, boolean oncePerLife, boolean oncePerGame,
                        List<String> extraLore) {}

    public record Category(String id, int slot, Material icon, String name, List<Entry> entries) {}

    public record UpgradeLevel(int level, Map<Material, Integer> cost, String effect, List<String> lore) {}

    public record Upgrade(String id, int slot, Material icon, String name, int maxLevel,
                          boolean queued, List<UpgradeLevel> levels) {}

    /** A shop definition. */
    public record Shop(String game, String title, int rows, List<Category> categories,
                       String upgradeTitle, int upgradeRows, List<Upgrade> upgrades) {}

    /**
     * Insertion-ordered map from lowercase game name to parsed shop; load rebuilds it and of reads
     * it.
     */
    private final Map<String, Shop> shops = new LinkedHashMap<>();

    public void start() {
        load();
    }

    /** (Re)loads every shop yaml found in the shops folder. */
    public void load() {
        // Clearing first means a shop whose file was removed, or now fails to parse, is gone after
        // a reload instead of staying stale.
        shops.clear();
        core.configs().ensureFolder("shops");
        // The bundled defaults are requested before the folder is listed.
        core.configs().saveDefaults("shops/bedwars.yml", "shops/eggwars.yml");
        for (File file : core.configs().listYaml("shops")) {
            // Drops the last four characters, which assumes a ".yml" extension: "bedwars.yml"
            // gives "bedwars".
            String game = file.getName().substring(0, file.getName().length() - 4);
            try {
                ConfigFile cfg = core.configs().open("shops/" + file.getName());
                // Only the map key is lowercased; the Shop record keeps the game name as the file
                // name spells it.
                shops.put(game.toLowerCase(Locale.ROOT), parse(game, cfg));
            } catch (Exception exception) {
                // Any exception from opening or parsing one file is caught here, so the loop goes
                // on with the next file.
                core.log().warning("Shop " + file.getName() + " not loaded: " + exception.getMessage());
            }
        }
    }

    public Shop of(String game) {
        // Case-insensitive lookup that returns null when no shop was loaded for the game.
        return shops.get(game.toLowerCase(Locale.ROOT));
    }

    /** How many shops were loaded in total. */
    public int count() {
        return shops.size();
    }

    private Shop parse(String game, ConfigFile cfg) {
        List<Category> categories = new ArrayList<>();
        ConfigurationSection itemsRoot = cfg.section("items");
        // Non-map entries are skipped, and categories keep their config order.
        for (Object raw : cfg.getMapList("categories")) {
            if (!(raw instanceof Map<?, ?> map)) {
                continue;
            }
            // A missing id defaults to "cat". The id also selects the category's item list under
            // "items", so categories with the same id get the same rows.
            String id = String.valueOf(map.get("id") == null ? "cat" : map.get("id"));
            int slot = intOf(map.get("slot"), 0);
            Material icon = Effects.material(String.valueOf(map.get("icon") == null ? "CHEST" : map.get("icon")));
            String name = map.get("name") == null ? id : String.valueOf(map.get("name"));
            List<Entry> entries = new ArrayList<>();
            // Without an "items" section, every category gets an empty entry list.
            if (itemsRoot != null) {
                // Rows that parseEntry rejects come back as null and are dropped.
                for (Object entryRaw : itemsRoot.getList(id, List.of())) {
                    Entry entry = parseEntry(entryRaw);
                    if (entry != null) {
                        entries.add(entry);
                    }
                }
            }
            categories.add(new Category(id, slot, icon == null ? Material.CHEST : icon, name, entries));
        }

        List<Upgrade> upgrades = new ArrayList<>();
        for (Object raw : cfg.getMapList("upgrades.items")) {
            Upgrade upgrade = parseUpgrade(raw);
            if (upgrade != null) {
                upgrades.add(upgrade);
            }
        }

        // Titles fall back to fixed strings. Rows default to 6 and upgrade rows to 4, with 1 and 6
        // passed as the bounds.
        return new Shop(game, cfg.getString("title", "&8Negozio"), cfg.getInt("rows", 6, 1, 6),
                categories, cfg.getString("upgrades.title", "&8Potenziamenti"),
                cfg.getInt("upgrades.rows", 4, 1, 6), upgrades);
    }

    /**
     * Returns null, which drops the row, when raw is not a map or when it has neither "give" nor
     * "give-armor".
     */
    private Entry parseEntry(Object raw) {
        if (!(raw instanceof Map<?, ?> map)) {
            return null;
        }
        // A missing or non-map cost becomes an empty map.
        Map<Material, Integer> cost = parseCost(map.get("cost"));
        Object give = map.get("give");
        ItemSpec spec = give == null ? null : ItemSpec.parse(give);
        String armour = map.get("give-armor") == null ? null : String.valueOf(map.get("give-armor"));
        // A row must hand something out: an ItemSpec, an armour set name, or both.
        if (spec == null && armour == null) {
            return null;
        }
        List<String> loreExtra = new ArrayList<>();
        Object loreRaw = map.get("lore-extra");
        if (loreRaw instanceof List<?> list) {
            for (Object line : list) {
                loreExtra.add(String.valueOf(line));
            }
        }
        // Flags are true only when the YAML value is the boolean true, so the string "true" counts
        // as false. Missing slot, tier and max-owned default to 0.
        return new Entry(
                intOf(map.get("slot"), 0),
                cost,
                spec,
                armour,
                Boolean.TRUE.equals(map.get("permanent")),
                map.get("tier-group") == null ? null : String.valueOf(map.get("tier-group")),
                intOf(map.get("tier"), 0),
                intOf(map.get("max-owned"), 0),
                Boolean.TRUE.equals(map.get("once-per-life")),
                Boolean.TRUE.equals(map.get("once-per-game")),
                loreExtra);
    }

    /**
     * Levels are read from a map keyed by level number, for example levels: {1: {...}, 2: {...}}.
     * Non-map input gives null.
     */
    private Upgrade parseUpgrade(Object raw) {
        if (!(raw instanceof Map<?, ?> map)) {
            return null;
        }
        String id = String.valueOf(map.get("id") == null ? "upgrade" : map.get("id"));
        List<UpgradeLevel> levels = new ArrayList<>();
        Object levelsRaw = map.get("levels");
        if (levelsRaw instanceof Map<?, ?> levelMap) {
            for (Map.Entry<?, ?> entry : levelMap.entrySet()) {
                // The key goes through intOf, so a non-numeric key becomes level 1.
                int level = intOf(entry.getKey(), 1);
                // A level whose body is not a map is skipped entirely.
                if (!(entry.getValue() instanceof Map<?, ?> body)) {
                    continue;
                }
                List<String> lore = new ArrayList<>();
                if (body.get("lore") instanceof List<?> list) {
                    for (Object line : list) {
                        lore.add(String.valueOf(line));
                    }
                }
                levels.add(new UpgradeLevel(level,
                        parseCost(body.get("cost")),
                        body.get("effect") == null ? "" : String.valueOf(body.get("effect")),
                        lore));
            }
        }
        // Map order need not be numeric: keys written as 2 then 1 end up as levels 1 then 2.
        levels.sort(Comparator.comparingInt(UpgradeLevel::level));
        Material icon = Effects.material(String.valueOf(map.get("icon") == null ? "ANVIL" : map.get("icon")));
        // max-level defaults to the number of levels parsed, so three parsed levels give 3. The
        // "queue" flag is only true for a real boolean true.
        return new Upgrade(id, intOf(map.get("slot"), 0), icon == null ? Material.ANVIL : icon,
                map.get("name") == null ? id : String.valueOf(map.get("name")),
                intOf(map.get("max-level"), levels.size()),
                Boolean.TRUE.equals(map.get("queue")),
                levels);
    }

    /**
     * Keys that Effects.material cannot resolve are dropped, and a non-numeric amount becomes 1.
     * Two keys that resolve to the same material leave the later amount.
     */
    private Map<Material, Integer> parseCost(Object raw) {
        Map<Material, Integer> out = new LinkedHashMap<>();
        if (raw instanceof Map<?, ?> map) {
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                Material material = Effects.material(String.valueOf(entry.getKey()));
                if (material != null) {
                    out.put(material, intOf(entry.getValue(), 1));
                }
            }
        }
        return out;
    }

    /**
     * Parses through double, so "2.7" gives 2, because the cast truncates toward zero. Values
     * beyond int range saturate at the int limits, and null or non-numeric input returns the
     * fallback.
     */
    private int intOf(Object raw, int fallback) {
        if (raw == null) {
            return fallback;
        }
        try {
            return (int) Double.parseDouble(String.valueOf(raw));
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }
}
