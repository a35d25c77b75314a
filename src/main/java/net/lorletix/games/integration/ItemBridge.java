/*
 * Resolves "namespace:id" strings to ItemStacks supplied by other installed plugins. start checks
 * a license feature, clears the namespace map, and registers a reflective resolver for each
 * namespace whose plugin the suite bridge reports as enabled. resolve splits the string at its
 * first colon, lowercases the namespace and hands the rest to the matching resolver. Any throwable
 * from a resolver becomes a logged warning and a null result. The other plugins are reached only
 * through Class.forName and reflection at lookup time.
 */
package net.lorletix.games.integration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.lorletix.games.GamesCore;

import org.bukkit.inventory.ItemStack;

public final class ItemBridge {

    private final GamesCore core;

    public ItemBridge(GamesCore core) {
        this.core = core;
    }

    /**
     * Keeps the plugin display name next to its resolver so that resolve's warning can name the
     * plugin that failed.
     */
    private record Source(String plugin, Resolver resolver) {}

    /**
     * Must run after the suite bridge's start, because register asks isPresent, which answers
     * false for any name not yet detected. If the feature check returns false, the method returns
     * before clearing, so the map stays as it was.
     */
    public void start() {
        if (!core.license().feature("Custom content from other plugins (items, enchants, mobs and bosses)",
                core.license().limits().customContent())) return;

        // A repeated start rebuilds the map instead of adding to it. Registration order is kept
        // and is the order shown in the log line and in available().
        sources.clear();

        register("oraxen", "Oraxen", id -> {
            Class<?> items = Class.forName("io.th0rgal.oraxen.api.OraxenItems");
            Object builder = items.getMethod("getItemById", String.class).invoke(null, id);
            // A null lookup means an unknown id. It yields null without a warning, whereas a
            // thrown error is logged by resolve.
            if (builder == null) return null;
            Object built = builder.getClass().getMethod("build").invoke(builder);
            return built instanceof ItemStack s ? s : null;
        });

        register("nexo", "Nexo", id -> {
            Class<?> items = Class.forName("com.nexomc.nexo.api.NexoItems");
            Object builder = items.getMethod("itemFromId", String.class).invoke(null, id);
            if (builder == null) return null;
            Object built = builder.getClass().getMethod("build").invoke(builder);
            return built instanceof ItemStack s ? s : null;
        });

        register("itemsadder", "ItemsAdder", id -> {
            Class<?> stackClass = Class.forName("dev.lone.itemsadder.api.CustomStack");
            Object custom = stackClass.getMethod("getInstance", String.class).invoke(null, id);
            if (custom == null) return null;
            Object stack = custom.getClass().getMethod("getItemStack").invoke(custom);
            return stack instanceof ItemStack s ? s : null;
        });

        register("mmoitems", "MMOItems", id -> {
            // MMOItems ids are written as TYPE:ID
            int split = id.indexOf(':');
            // resolve cuts only at the first colon, so "mmoitems:SWORD:CUTLASS" arrives here as
            // "SWORD:CUTLASS". split is 5, which gives type "SWORD" and item "CUTLASS". Without a
            // second colon the id is rejected.
            if (split < 0) return null;
            Class<?> api = Class.forName("net.Indyuce.mmoitems.MMOItems");
            Object plugin = api.getField("plugin").get(null);
            Object typeManager = plugin.getClass().getMethod("getTypes").invoke(plugin);
            Object type = typeManager.getClass().getMethod("get", String.class)
                    .invoke(typeManager, id.substring(0, split));
            if (type == null) return null;
            Object item = plugin.getClass().getMethod("getItem", type.getClass(), String.class)
                    .invoke(plugin, type, id.substring(split + 1));
            return item instanceof ItemStack s ? s : null;
        });

        register("ecoitems", "EcoItems", id -> {
            Class<?> items = Class.forName("com.willfp.ecoitems.items.EcoItems");
            Object item = items.getMethod("getByID", String.class).invoke(null, id);
            if (item == null) return null;
            Object stack = item.getClass().getMethod("getItemStack").invoke(item);
            return stack instanceof ItemStack s ? s : null;
        });

        register("slimefun", "Slimefun", id -> {
            Class<?> registry = Class.forName("io.github.thebusybiscuit.slimefun4.api.items.SlimefunItem");
            Object item = registry.getMethod("getById", String.class).invoke(null, id);
            if (item == null) return null;
            Object stack = item.getClass().getMethod("getItem").invoke(item);
            // new ItemStack(s) copies the stack, so a caller can change its amount or meta without
            // touching the item held by the other plugin.
            return stack instanceof ItemStack s ? new ItemStack(s) : null;
        });

        register("executableitems", "ExecutableItems", id -> {
            Class<?> api = Class.forName("com.ssomar.score.api.executableitems.ExecutableItemsAPI");
            Object manager = api.getMethod("getExecutableItemsManager").invoke(null);
            Object optional = manager.getClass().getMethod("getExecutableItem", String.class).invoke(manager, id);
            // The lookup returns an Optional. orElse is found with an Object parameter because
            // that is its erased signature, and null means the id is unknown.
            Object item = optional.getClass().getMethod("orElse", Object.class).invoke(optional, (Object) null);
            if (item == null) return null;
            Object stack = item.getClass().getMethod("buildItem", int.class, Optional.class)
                    .invoke(item, 1, Optional.empty());
            return stack instanceof ItemStack s ? s : null;
        });

        register("hdb", "HeadDatabase", id -> {
            Class<?> api = Class.forName("me.arcaniax.hdb.api.HeadDatabaseAPI");
            Object instance = api.getConstructor().newInstance();
            Object stack = api.getMethod("getItemHead", String.class).invoke(instance, id);
            return stack instanceof ItemStack s ? s : null;
        });

        if (!sources.isEmpty()) {
            core.log().info("Item custom: " + String.join(", ", sources.keySet()) + ".");
        }
    }

    /**
     * A namespace is registered only when the suite bridge saw its plugin enabled, so handles,
     * count and available never report a namespace whose plugin is missing.
     */
    private void register(String namespace, String plugin, Resolver resolver) {
        if (!core.suite().isPresent(plugin)) return;
        sources.put(namespace, new Source(plugin, resolver));
    }

    public List<String> available() {
        return new ArrayList<>(sources.keySet());
    }

    public int count() {
        return sources.size();
    }

    /**
     * Lowercases the namespace the same way resolve does, so any capitalisation of a registered
     * namespace matches; null gives false.
     */
    public boolean handles(String namespace) {
        return namespace != null && sources.containsKey(namespace.toLowerCase(Locale.ROOT));
    }

    /**
     * Example: "HDB:1234" has its colon at index 3, the namespace becomes "hdb", and that resolver
     * receives "1234". No colon, a leading colon or an unregistered namespace all return null.
     */
    public ItemStack resolve(String id) {
        if (id == null) return null;
        int colon = id.indexOf(':');
        if (colon <= 0) return null;
        String namespace = id.substring(0, colon).toLowerCase(Locale.ROOT);
        if (namespace.equals("minecraft")) return null;

        Source source = sources.get(namespace);
        if (source == null) return null;

        try {
            return source.resolver().resolve(id.substring(colon + 1));
        } catch (Throwable failure) {
            core.log().warning("Item '" + id + "' not resolved by " + source.plugin() + ": "
                    + failure.getClass().getSimpleName());
            return null;
        }
    }

    /**
     * Checks only the shape of the id, not the registered sources. Any prefix other than
     * "minecraft" counts, so this can be true while resolve returns null.
     */
    public boolean looksCustom(String id) {
        if (id == null) return false;
        int colon = id.indexOf(':');
        if (colon <= 0) return false;
        return !id.substring(0, colon).equalsIgnoreCase("minecraft");
    }

    @FunctionalInterface
    private interface Resolver {
        /**
         * May return null for an unknown id and may throw anything; resolve handles both cases.
         */
        ItemStack resolve(String id) throws Throwable;
    }

    private final Map<String, Source> sources = new LinkedHashMap<>();
}
