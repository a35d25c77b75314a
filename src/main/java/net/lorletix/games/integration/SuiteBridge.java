/*
 * Detects a fixed list of plugins by name when it starts, and the other bridges consult it through
 * isPresent. When the basics plugin is enabled, it reflectively fetches that plugin's API and VIP
 * service, announces this plugin to the basics suite registry, and can read the main spawn. VIP
 * values come from the VIP service when possible and otherwise from numeric permission nodes. It
 * also keeps notes on reduced features and expands placeholders when the placeholder plugin is
 * present. It also resolves four custom item namespaces on its own and formats status lines. Every
 * reflective call swallows throwables and returns a fallback.
 */
package net.lorletix.games.integration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.lorletix.games.GamesCore;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.permissions.PermissionAttachmentInfo;
import org.bukkit.plugin.Plugin;

public final class SuiteBridge {

    private final GamesCore core;

    public SuiteBridge(GamesCore core) {
        this.core = core;
    }

    /**
     * Keeps detection order, which is the order statusLines prints. An installed but disabled
     * plugin is stored as false.
     */
    private final Map<String, Boolean> present = new LinkedHashMap<>();
    /**
     * Keyed by the missing component; a later degrade call with the same key replaces its note.
     */
    private final Map<String, String> degradations = new LinkedHashMap<>();
    /**
     * Null unless the basics plugin is enabled and its API lookup succeeded.
     */
    private Object basicsApi;
    private Object vipService;
    /**
     * Cached once in start, so placeholders never re-checks plugin state.
     */
    private boolean placeholderApi;

    /**
     * Must run before the item and mob bridges start, since their register calls read this map.
     * Detection is a snapshot: a plugin enabled later stays false until start runs again.
     */
    public void start() {
        detect("ShadowBasics");
        detect("ShadowEconomy");
        detect("ShadowPermissions");
        detect("ShadowRegions");
        detect("ShadowBattlePass");
        detect("ShadowCrazyChest");
        detect("PlaceholderAPI");
        detect("WorldEdit");
        detect("FastAsyncWorldEdit");
        detect("Vault");

        detect("Oraxen");
        detect("Nexo");
        detect("ItemsAdder");
        detect("MMOItems");
        detect("EcoItems");
        detect("Slimefun");
        detect("ExecutableItems");
        detect("HeadDatabase");

        detect("EcoEnchants");
        detect("ExcellentEnchants");
        detect("AdvancedEnchantments");
        detect("Zenchantments");
        detect("MythicMobs");
        detect("EliteMobs");
        detect("LevelledMobs");
        detect("InfernalMobs");

        // Comes after detection because attachBasics and the flag below both read isPresent.
        attachBasics();
        placeholderApi = isPresent("PlaceholderAPI");

        if (!isPresent("ShadowBasics")) degrade("ShadowBasics",
                "using the built-in text, GUI and storage engines");
        if (!isPresent("PlaceholderAPI")) degrade("PlaceholderAPI",
                "external placeholders are left exactly as written");

        announce();
    }

    private void detect(String name) {
        Plugin plugin = Bukkit.getPluginManager().getPlugin(name);
        present.put(name, plugin != null && plugin.isEnabled());
    }

    public boolean isPresent(String name) {
        // Exact, case-sensitive names. A name that was never detected is absent from the map, so
        // it reads as false rather than throwing.
        return Boolean.TRUE.equals(present.get(name));
    }

    /**
     * Returns the live map, not a copy, so callers see later detections and can change it.
     */
    public java.util.Map<String, Boolean> detected() {
        return present;
    }

    public java.util.Map<String, String> degradations() {
        return degradations;
    }

    public void degrade(String what, String consequence) {
        degradations.put(what, consequence);
    }

    private void attachBasics() {
        if (!isPresent("ShadowBasics")) return;
        try {
            Class<?> apiClass = Class.forName("net.lorletix.basics.api.ShadowBasicsAPI");
            basicsApi = apiClass.getMethod("getIfPresent").invoke(null);
            if (basicsApi != null) {
                try {
                    // A failure here leaves vipService null but keeps basicsApi. Spawn lookup and
                    // announce still work, while the VIP methods fall back to permissions.
                    vipService = basicsApi.getClass().getMethod("vip").invoke(basicsApi);
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable ignored) {
            // Any failure while fetching the API clears basicsApi, so every later basics call is
            // skipped.
            basicsApi = null;
        }
    }

    /**
     * Builds a plugin info with id "shadowgames", a display name, the version from the plugin
     * metadata and API version 1, then passes it to the registry. Any reflective failure silently
     * skips the announcement.
     */
    private void announce() {
        if (basicsApi == null) return;
        try {
            Object registry = basicsApi.getClass().getMethod("suite").invoke(basicsApi);
            Object builder = Class.forName("net.lorletix.basics.api.suite.SuiteRegistry$PluginInfo")
                    .getMethod("builder", String.class).invoke(null, "shadowgames");
            builder.getClass().getMethod("displayName", String.class).invoke(builder, "ShadowGames");
            builder.getClass().getMethod("version", String.class)
                    .invoke(builder, core.plugin().getPluginMeta().getVersion());
            builder.getClass().getMethod("apiVersion", int.class).invoke(builder, 1);
            Object info = builder.getClass().getMethod("build").invoke(builder);
            // announce is looked up with the nested info class as its parameter type, so that
            // class is loaded a second time here.
            registry.getClass().getMethod("announce",
                    Class.forName("net.lorletix.basics.api.suite.SuiteRegistry$PluginInfo")).invoke(registry, info);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Example: with fallback 1.5 and key "games.xp", the permission search starts at 150. A
     * granted node "shadowgames.perk.xp.175" beats it, and 175 / 100 gives 1.75. The permission
     * path never returns less than the fallback.
     */
    public double vipMultiplier(UUID uuid, String key, double fallback) {
        if (vipService != null) {
            try {
                Object value = vipService.getClass()
                        .getMethod("multiplier", UUID.class, String.class, double.class)
                        .invoke(vipService, uuid, key, fallback);
                // A result that is not a Number falls through to the permission path.
                if (value instanceof Number n) return n.doubleValue();
            } catch (Throwable ignored) {
            }
        }
        // Permission nodes carry multipliers as percentages
        return permissionNumber(uuid, key, fallback * 100D) / 100D;
    }

    public double vipValue(UUID uuid, String key, double fallback) {
        if (vipService != null) {
            try {
                Object value = vipService.getClass()
                        .getMethod("value", UUID.class, String.class, double.class)
                        .invoke(vipService, uuid, key, fallback);
                if (value instanceof Number n) return n.doubleValue();
            } catch (Throwable ignored) {
            }
        }
        // Plain values are read without the percentage scaling that vipMultiplier applies.
        return permissionNumber(uuid, key, fallback);
    }

    public boolean vipFlag(UUID uuid, String key) {
        Player player = Bukkit.getPlayer(uuid);
        if (player == null) return false;
        // replace removes every occurrence of "games.", not only a prefix. "games.fly" becomes
        // "shadowgames.perk.fly"; offline players always get false.
        String node = "shadowgames.perk." + key.replace("games.", "");
        return player.hasPermission(node);
    }

    /**
     * Returns the largest numeric suffix among granted nodes, never less than fallback. For
     * example, nodes coins.10 and coins.25 with fallback 5 give 25. Nodes set to false and
     * non-numeric suffixes are skipped, and an offline player gets fallback.
     */
    private double permissionNumber(UUID uuid, String key, double fallback) {
        Player player = Bukkit.getPlayer(uuid);
        if (player == null) return fallback;
        String prefix = "shadowgames.perk." + key.replace("games.", "") + ".";
        double best = fallback;
        for (org.bukkit.permissions.PermissionAttachmentInfo attachment : player.getEffectivePermissions()) {
            String node = attachment.getPermission();
            if (!node.startsWith(prefix) || !attachment.getValue()) continue;
            try {
                double value = Double.parseDouble(node.substring(prefix.length()));
                if (value > best) best = value;
            } catch (NumberFormatException ignored) {
            }
        }
        return best;
    }

    /**
     * Null when the basics API is absent, when a call fails, or when the result is not a Location.
     */
    public Location spawnLocation() {
        if (basicsApi == null) return null;
        try {
            Object spawns = basicsApi.getClass().getMethod("spawn").invoke(basicsApi);
            Object location = spawns.getClass().getMethod("main").invoke(spawns);
            return location instanceof Location l ? l : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Works apart from ItemBridge: only four namespaces, a presence check per case, no feature
     * check and no logging. Any other namespace, including an empty one from ":x", reaches default
     * and returns null.
     */
    public org.bukkit.inventory.ItemStack customItem(String id) {
        if (id == null || !id.contains(":")) return null;
        int colon = id.indexOf(':');
        String namespace = id.substring(0, colon).toLowerCase(java.util.Locale.ROOT);
        String name = id.substring(colon + 1);
        try {
            switch (namespace) {
                case "oraxen" -> {
                    if (!isPresent("Oraxen")) return null;
                    Class<?> items = Class.forName("io.th0rgal.oraxen.api.OraxenItems");
                    Object builder = items.getMethod("getItemById", String.class).invoke(null, name);
                    if (builder == null) return null;
                    Object built = builder.getClass().getMethod("build").invoke(builder);
                    return built instanceof org.bukkit.inventory.ItemStack s ? s : null;
                }
                case "nexo" -> {
                    if (!isPresent("Nexo")) return null;
                    Class<?> items = Class.forName("com.nexomc.nexo.api.NexoItems");
                    Object builder = items.getMethod("itemFromId", String.class).invoke(null, name);
                    if (builder == null) return null;
                    Object built = builder.getClass().getMethod("build").invoke(builder);
                    return built instanceof org.bukkit.inventory.ItemStack s ? s : null;
                }
                case "itemsadder" -> {
                    if (!isPresent("ItemsAdder")) return null;
                    Class<?> stack = Class.forName("dev.lone.itemsadder.api.CustomStack");
                    Object custom = stack.getMethod("getInstance", String.class).invoke(null, name);
                    if (custom == null) return null;
                    Object item = custom.getClass().getMethod("getItemStack").invoke(custom);
                    return item instanceof org.bukkit.inventory.ItemStack s ? s : null;
                }
                case "mmoitems" -> {
                    if (!isPresent("MMOItems")) return null;
                    // As in the item bridge, "mmoitems:SWORD:CUTLASS" gives name "SWORD:CUTLASS",
                    // which splits at index 5 into type "SWORD" and item "CUTLASS".
                    int dot = name.indexOf(':');
                    if (dot < 0) return null;
                    Class<?> api = Class.forName("net.Indyuce.mmoitems.MMOItems");
                    Object plugin = api.getField("plugin").get(null);
                    Object types = plugin.getClass().getMethod("getTypes").invoke(plugin);
                    Object type = types.getClass().getMethod("get", String.class)
                            .invoke(types, name.substring(0, dot));
                    // A null type makes type.getClass() throw, and the catch below turns that into
                    // null.
                    Object item = plugin.getClass()
                            .getMethod("getItem", type.getClass(), String.class)
                            .invoke(plugin, type, name.substring(dot + 1));
                    return item instanceof org.bukkit.inventory.ItemStack s ? s : null;
                }
                default -> {
                    return null;
                }
            }
        } catch (Throwable ignored) {
            return null;
        }
    }

    public String placeholders(Player player, String text) {
        // Skips the reflective call when the placeholder plugin was absent at start, the text is
        // null, or it contains no '%'. A failure or a non-String result returns the text
        // unchanged.
        if (!placeholderApi || text == null || text.indexOf('%') < 0) return text;
        try {
            Class<?> api = Class.forName("me.clip.placeholderapi.PlaceholderAPI");
            Object result = api.getMethod("setPlaceholders", Player.class, String.class)
                    .invoke(null, player, text);
            return result instanceof String s ? s : text;
        } catch (Throwable ignored) {
            return text;
        }
    }

    /**
     * Example: an enabled "Vault" becomes two spaces, "Vault", fifteen spaces and "ok". Absent or
     * disabled plugins end in "--".
     */
    public List<String> statusLines() {
        List<String> out = new java.util.ArrayList<>();
        for (Map.Entry<String, Boolean> entry : present.entrySet()) {
            out.add("  " + pad(entry.getKey()) + (entry.getValue() ? "ok" : "--"));
        }
        return out;
    }

    private String pad(String value) {
        // Pads names to a 20-character column; a name of 20 or more characters gets a single space
        // so the status still stays separate. For example, "FastAsyncWorldEdit" has 18 characters
        // and gets 2 spaces.
        return value.length() >= 20 ? value + " " : value + " ".repeat(20 - value.length());
    }
}
