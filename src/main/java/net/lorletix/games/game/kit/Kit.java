/*
 * Holds one kit or class definition read from a config file and equips players with it. load
 * creates a Kit with defaults and fills its fields: items by numeric slot, armour by slot name,
 * potion effects, attribute values, regenerations, and abilities through Ability.parse. Outside
 * the constructor, the fields other than id and game are set only in load. give builds each item
 * spec with name placeholders and tints leather pieces to the team colour. It then places the
 * items and applies effects and attributes on top of what the player already holds. loreFor and
 * describe derive GUI and admin text from the loaded data.
 */
package net.lorletix.games.game.kit;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import net.lorletix.games.core.config.ConfigFile;
import net.lorletix.games.core.text.MessageService;
import net.lorletix.games.core.util.ColorPalette;
import net.lorletix.games.core.util.Effects;
import net.lorletix.games.core.util.ItemSpec;
import net.lorletix.games.core.util.Text;
import net.lorletix.games.core.util.TimeUtil;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.LeatherArmorMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Definizione di un kit/classe: items, armatura, offhand, pozioni/effetti,
 * attributi, abilita', unlock, restrizioni e regole di rigenerazione item.
 * Caricata da file di configurazione tramite {@link #load}.
 */
public final class Kit {

    /** Regola di sblocco (cosa fa: descrive i requisiti per sbloccare il kit). */
    public record Unlock(String permission, long cost, double economyCost, int level, String statKey, long statMin, boolean byDefault) {
        /**
         * byDefault alone makes a kit free; otherwise it is free only when no permission, cost,
         * economy cost, level or stat key is set.
         */
        public boolean isFree() {
            return byDefault || (permission == null && cost <= 0 && economyCost <= 0 && level <= 0 && statKey == null);
        }
    }

    /** Rigenera {@code amount} item di {@code material} ogni {@code everyTicks} (fino a {@code max}). */
    public record Regeneration(Material material, int amount, int everyTicks, int max) {}

    private final String id;
    private final String game;
    private String displayName;
    /**
     * Empty until load sets it from the description list.
     */
    private List<String> description = List.of();
    private Material icon = Material.CHEST;
    /**
     * -1 when the file gives no slot.
     */
    private int slot = -1;
    private Unlock unlock;
    private String teamRestriction;
    /**
     * Zero when the file has no max-per-team.
     */
    private int maxPerTeam;
    private boolean isClass;
    /**
     * Keyed by inventory slot; the LinkedHashMap keeps file order, which is the order give places
     * items.
     */
    private final Map<Integer, ItemSpec> items = new LinkedHashMap<>();
    /**
     * Keyed by the lower-cased slot name, which give matches against helmet, chestplate, leggings
     * and boots.
     */
    private final Map<String, ItemSpec> armour = new LinkedHashMap<>();
    private ItemSpec offhand;
    private final List<PotionEffect> effects = new ArrayList<>();
    /**
     * Maps attribute names, as written in the file, to base values that applyAttribute resolves in
     * give.
     */
    private final Map<String, Double> attributes = new LinkedHashMap<>();
    private final List<Ability> abilities = new ArrayList<>();
    private boolean refillOnRespawn = true;
    private final List<Regeneration> regenerations = new ArrayList<>();

    public Kit(String id, String game) {
        this.id = id;
        this.game = game;
        this.displayName = id;
        // A Kit built directly starts with a free default unlock, and load replaces it.
        this.unlock = new Unlock(null, 0, 0, 0, null, 0, true);
    }

    public String id() { return id; }
    public String game() { return game; }
    public String displayName() { return displayName; }
    public List<String> description() { return description; }
    public Material icon() { return icon; }
    public int slot() { return slot; }
    public Unlock unlock() { return unlock; }
    public String teamRestriction() { return teamRestriction; }
    public int maxPerTeam() { return maxPerTeam; }
    public boolean isClass() { return isClass; }
    public List<Ability> abilities() { return abilities; }
    public List<Regeneration> regenerations() { return regenerations; }
    public boolean refillOnRespawn() { return refillOnRespawn; }

    /** Carica un kit da file (cosa fa: parsa tutti i campi items/armor/effects/attributes/refill/abilities). */
    public static Kit load(ConfigFile file, String game) {
        // Without an id in the file, the file id is used with its directory and extension removed.
        String id = file.getString("id", stripExtension(file.id()));
        Kit kit = new Kit(id, game);
        kit.displayName = file.getString("display-name", id);
        kit.description = file.getStringList("description");
        kit.icon = file.getMaterial("icon", Material.CHEST);
        kit.slot = file.getInt("slot", -1);
        // A type of CLASS in any case marks a class; any other value, or none, makes a kit.
        kit.isClass = "CLASS".equalsIgnoreCase(file.getString("type", "KIT"));
        kit.teamRestriction = file.getString("team-restriction", null);
        kit.maxPerTeam = file.getInt("max-per-team", 0);
        kit.refillOnRespawn = file.getBool("refill.on-respawn", true);
        // unlock.default falls back to false here, but a kit with no unlock fields still counts as
        // free through Unlock.isFree.
        kit.unlock = new Unlock(
                file.getString("unlock.permission", null),
                file.getLong("unlock.cost", 0),
                file.getDouble("unlock.economy-cost", 0.0),
                file.getInt("unlock.level", 0),
                file.getString("unlock.stat.key", null),
                file.getLong("unlock.stat.min", 0),
                file.getBool("unlock.default", false));
        // items: la chiave numerica e' lo slot
        ConfigurationSection itemSection = file.section("items");
        if (itemSection != null) {
            for (String key : itemSection.getKeys(false)) {
                try {
                    // A key such as "4" maps to slot 4; a non-numeric key throws and is skipped by
                    // the catch below.
                    int slotIndex = Integer.parseInt(key);
                    ItemSpec spec = ItemSpec.parse(itemSection.get(key));
                    if (spec != null) {
                        kit.items.put(slotIndex, spec);
                    }
                } catch (NumberFormatException ignored) {
                    // chiave non numerica: ignorata
                }
            }
        }
        ConfigurationSection armourSection = file.section("armor");
        // The armor spelling is read first, and armour is consulted only when armor is absent.
        if (armourSection == null) {
            armourSection = file.section("armour");
        }
        if (armourSection != null) {
            for (String key : armourSection.getKeys(false)) {
                ItemSpec spec = ItemSpec.parse(armourSection.get(key));
                if (spec != null) {
                    // Keys are lower-cased so that Helmet or HELMET reaches the helmet case in
                    // give.
                    kit.armour.put(key.toLowerCase(Locale.ROOT), spec);
                }
            }
        }
        if (file.contains("offhand")) {
            kit.offhand = ItemSpec.parse(file.raw().get("offhand"));
        }
        // effetti pozione: durata assente o PERMANENT = infinita
        for (Object raw : file.getMapList("effects")) {
            if (raw instanceof Map<?, ?> map) {
                PotionEffectType type = Effects.effect(String.valueOf(map.get("type")));
                if (type == null) {
                    continue;
                }
                Object dur = map.get("duration");
                // A missing or PERMANENT duration becomes Integer.MAX_VALUE ticks; otherwise 30
                // seconds is the fallback passed to parseOr.
                int ticks = dur == null || "PERMANENT".equalsIgnoreCase(String.valueOf(dur))
                        ? Integer.MAX_VALUE
                        : TimeUtil.ticksInt(TimeUtil.parseOr(String.valueOf(dur), Duration.ofSeconds(30)));
                int amp = map.get("amplifier") == null ? 0 : (int) Double.parseDouble(String.valueOf(map.get("amplifier")));
                // These Bukkit flags make the effect non-ambient, hide its particles and keep its
                // icon.
                kit.effects.add(new PotionEffect(type, ticks, amp, false, false, true));
            }
        }
        ConfigurationSection attrSection = file.section("attributes");
        if (attrSection != null) {
            for (String key : attrSection.getKeys(false)) {
                kit.attributes.put(key, attrSection.getDouble(key));
            }
        }
        for (Object raw : file.getMapList("refill.regenerate")) {
            if (raw instanceof Map<?, ?> map) {
                Material mat = Effects.material(String.valueOf(map.get("material")));
                if (mat == null) {
                    continue;
                }
                // Defaults apply per field: 1 item, every 10 seconds, up to a maximum of 64.
                int amount = map.get("amount") == null ? 1 : (int) Double.parseDouble(String.valueOf(map.get("amount")));
                int every = TimeUtil.ticksInt(TimeUtil.parseOr(String.valueOf(map.get("every")), Duration.ofSeconds(10)));
                int max = map.get("max") == null ? 64 : (int) Double.parseDouble(String.valueOf(map.get("max")));
                kit.regenerations.add(new Regeneration(mat, amount, every, max));
            }
        }
        for (Object raw : file.getMapList("abilities")) {
            // Abilities that fail to parse come back null and are left out.
            Ability ability = Ability.parse(raw);
            if (ability != null) {
                kit.abilities.add(ability);
            }
        }
        return kit;
    }

    private static String stripExtension(String name) {
        int dot = name.lastIndexOf('.');
        int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        // For "kits/warrior.yml", slash is 4 and dot is 12, so the result is "warrior"; a name
        // without a dot keeps everything after the last separator.
        return name.substring(slash + 1, dot < 0 ? name.length() : dot);
    }

    /**
     * Applica il kit al player (cosa fa: assegna items, armatura, offhand, effetti e
     * attributi senza svuotare l'inventario).
     */
    public void give(Player player, String teamId, Function<String, ItemStack> custom) {
        // gli slot fuori da 0..35 finiscono nel primo slot libero tramite addItem()
        Object[] placeholders = {"player", player.getName(), "team",
                teamId == null ? "" : teamId.toUpperCase(Locale.ROOT)};
        for (var entry : items.entrySet()) {
            // Placeholders alternate names and values: the player name, and the upper-cased team
            // id, which is empty when teamId is null.
            ItemStack built = entry.getValue().build(custom, null, placeholders);
            tint(built, entry.getValue(), teamId);
            if (entry.getKey() >= 0 && entry.getKey() < 36) {
                player.getInventory().setItem(entry.getKey(), built);
            } else {
                player.getInventory().addItem(built);
            }
        }
        for (var entry : armour.entrySet()) {
            ItemStack built = entry.getValue().build(custom, null, placeholders);
            tint(built, entry.getValue(), teamId);
            // Only the four known slot names equip armour; any other key, such as gloves, is added
            // to the inventory as a normal item.
            switch (entry.getKey()) {
                case "helmet" -> player.getInventory().setHelmet(built);
                case "chestplate" -> player.getInventory().setChestplate(built);
                case "leggings" -> player.getInventory().setLeggings(built);
                case "boots" -> player.getInventory().setBoots(built);
                default -> player.getInventory().addItem(built);
            }
        }
        if (offhand != null) {
            // The offhand item uses the same placeholders but is not tinted.
            player.getInventory().setItemInOffHand(offhand.build(custom, null, placeholders));
        }
        for (PotionEffect effect : effects) {
            player.addPotionEffect(effect);
        }
        for (var entry : attributes.entrySet()) {
            applyAttribute(player, entry.getKey(), entry.getValue());
        }
    }

    private void tint(ItemStack item, ItemSpec spec, String teamId) {
        // l'armatura di cuoio viene colorata col colore di squadra se il kit non fissa
        // un colore esplicito
        if (teamId != null && spec.color() == null && item.getItemMeta() instanceof LeatherArmorMeta meta) {
            // The colour is derived from the team id alone.
            meta.setColor(ColorPalette.rgb(teamId));
            // Bukkit's getItemMeta returns a copy, so it must be set back for the colour to take
            // effect.
            item.setItemMeta(meta);
        }
    }

    private void applyAttribute(Player player, String key, double value) {
        try {
            // "GENERIC_MAX_HEALTH" becomes "max_health", so both prefixed and plain names reach
            // "minecraft:max_health".
            String name = key.trim().toLowerCase(Locale.ROOT).replace("generic_", "").replace('-', '_');
            NamespacedKey namespaced = NamespacedKey.fromString("minecraft:" + name);
            // An invalid key string or an attribute missing from the registry leaves the player
            // unchanged.
            if (namespaced == null) return;
            Attribute attribute = Registry.ATTRIBUTE.get(namespaced);
            if (attribute == null) {
                return;
            }
            AttributeInstance instance = player.getAttribute(attribute);
            if (instance != null) {
                instance.setBaseValue(value);
                if (attribute == Attribute.MAX_HEALTH) {
                    // Lowering max health also clamps current health: at 20 health with a new
                    // maximum of 10, health drops to 10.
                    player.setHealth(Math.min(player.getHealth(), value));
                }
            }
        } catch (Exception ignored) {
            // attributo non applicabile: si ignora
        }
    }

    /** Costruisce la lore della card GUI per uno stato locked/unlocked (cosa fa: messaggio localizzato). */
    public List<String> loreFor(MessageService messages, boolean unlocked, String lockReason) {
        List<String> lore = new ArrayList<>(description);
        lore.add("");
        // The lore is a copy of the description, then a blank line, then either the localized
        // unlocked line or the lock reason coloured red by the &c code.
        lore.add(unlocked ? messages.string("gui.kit.unlocked") : "&c" + lockReason);
        return lore;
    }

    /** Riepilogo sintetico per le viste admin (cosa fa: conta contenuti). */
    public String describe() {
        // Counts item slot entries, armour pieces and abilities, with formatting stripped from the
        // display name.
        return Text.strip(displayName) + " (" + items.size() + " item, " + armour.size() + " pezzi di armatura, "
                + abilities.size() + " abilita')";
    }
}
