package net.lorletix.games.integration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.lorletix.games.GamesCore;
import net.lorletix.games.core.util.ItemBuilder;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;

/**
 * Ponte verso gli <b>enchant dei plugin installati</b> (AdvancedEnchantments,
 * EcoEnchants, ExcellentEnchants, Zenchantments). Il layer non dipende da
 * nessuno di essi a compile time: ogni motore installato e' agganciato via
 * reflection o tramite il suo namespace nel registro, chi manca semplicemente
 * non viene chiamato.
 * <p>
 * Si prova prima il registro di Bukkit, poi i motori installati; se nessuno
 * riconosce l'enchant, l'oggetto viene comunque consegnato senza di esso,
 * con <b>un unico warning per enchant sconosciuto</b>.
 */
public final class EnchantBridge {
    private final GamesCore core;

    /** Applica {@code nome} (senza prefisso) di livello {@code level}: true = applicato. */
    @FunctionalInterface
    private interface Applier {
        /**
         * Return false when the engine does not know the name. A throw is logged at fine level,
         * and apply() moves on to the next source.
         */
        boolean apply(ItemStack item, String name, int level) throws Throwable;
    }

    private record Source(String plugin, Applier applier) {}

    /**
     * Registration order is the order apply() tries: AdvancedEnchantments, EcoEnchants,
     * ExcellentEnchants, Zenchantments.
     */
    private final List<Source> sources = new ArrayList<>();
    /** Enchant mai risolti da nessun motore: si avvisa una volta sola per enchant. */
    private final Map<String, Boolean> warned = new LinkedHashMap<>();

    public EnchantBridge(GamesCore core) {
        this.core = core;
    }

    public void start() {
        // Without the licensed feature, this call registers no engine, and apply() can still
        // resolve names through the Bukkit registry.
        if (!core.license().feature("Custom content from other plugins (items, enchants, mobs and bosses)",
                core.license().limits().customContent())) return;
        // Clearing lets start() run again without duplicate sources. It also re-arms the one-time
        // warnings.
        sources.clear();
        warned.clear();

        // AdvancedEnchantments — AEAPI.applyEnchant(String, int, ItemStack) -> ItemStack
        register("AdvancedEnchantments", (item, name, level) -> {
            Class<?> api = Class.forName("net.advancedplugins.ae.api.AEAPI");
            Object result = api.getMethod("applyEnchant", String.class, int.class, ItemStack.class)
                    .invoke(null, name, level, item);
            if (result instanceof ItemStack enchanted) {
                // Only the meta of the returned stack is copied, so the caller keeps working on
                // its own ItemStack instance.
                item.setItemMeta(enchanted.getItemMeta());
                return true;
            }
            return false;
        });
        // EcoEnchants — enchant registrati nel registro Bukkit sotto namespace ecoenchants
        register("EcoEnchants", (item, name, level) -> {
            // The name arrives bare. The namespace is added back so the key matches the engine's
            // registry entry.
            Enchantment ench = ItemBuilder.enchantment("ecoenchants:" + name);
            if (ench == null) return false;
            item.addUnsafeEnchantment(ench, level);
            return true;
        });
        // ExcellentEnchants — enchant registrati nel registro Bukkit sotto namespace excellentenchants
        register("ExcellentEnchants", (item, name, level) -> {
            Enchantment ench = ItemBuilder.enchantment("excellentenchants:" + name);
            if (ench == null) return false;
            item.addUnsafeEnchantment(ench, level);
            return true;
        });
        // Zenchantments — Zenchantment.fromString(String, int).ifPresent(e -> e.setEnchantment(item, level))
        register("Zenchantments", (item, name, level) -> {
            Class<?> zen = Class.forName("zedly.zenchantments.Zenchantment");
            Object optional = zen.getMethod("fromString", String.class, int.class).invoke(null, name, level);
            // fromString yields an Optional. An empty one means Zenchantments does not know the
            // name.
            if (optional == null) return false;
            Object present = optional.getClass().getMethod("isPresent").invoke(optional);
            if (present instanceof Boolean b && b) {
                Object enchantment = optional.getClass().getMethod("get").invoke(optional);
                enchantment.getClass().getMethod("setEnchantment", ItemStack.class, int.class)
                        .invoke(enchantment, item, level);
                return true;
            }
            return false;
        });
        if (!sources.isEmpty()) {
            List<String> names = new ArrayList<>();
            for (Source source : sources) names.add(source.plugin());
            core.log().info("Incantesimi custom: " + String.join(", ", names) + ".");
        }
    }

    private void register(String plugin, Applier applier) {
        // Plugins that are not present are never added, so their lambdas, and the reflection
        // inside them, never run.
        if (!core.suite().isPresent(plugin)) return;
        sources.add(new Source(plugin, applier));
    }

    public int count() {
        return sources.size();
    }

    /**
     * A new list on each call; changing it does not affect sources.
     */
    public List<String> available() {
        List<String> out = new ArrayList<>();
        for (Source source : sources) out.add(source.plugin());
        return out;
    }

    /**
     * Applica un enchant identificato dal nome del kit (con o senza prefisso
     * di plugin). Registro Bukkit prima, poi i motori installati; mai un
     * enchant sconosciuto deve impedire la consegna del kit. True = applicato.
     */
    public boolean apply(ItemStack item, String name, int level) {
        // Invalid input is refused silently, without the unknown-enchant warning.
        if (item == null || name == null || name.isBlank() || level <= 0) return false;
        // 1) registro Bukkit: vanilla e namespace gia' registrati
        Enchantment vanilla = ItemBuilder.enchantment(name);
        if (vanilla != null) {
            item.addUnsafeEnchantment(vanilla, level);
            return true;
        }
        // 2) motori installati: nome nudo (senza namespace di origine)
        String cleaned = name.trim();
        int colon = cleaned.indexOf(':');
        // Only text after the first colon is kept: "ae:lifesteal" becomes "lifesteal". A leading
        // colon (index 0) leaves the name unchanged.
        String bare = colon > 0 ? cleaned.substring(colon + 1) : cleaned;
        for (Source source : sources) {
            try {
                // The first engine that returns true wins, and later engines are not tried.
                if (source.applier().apply(item, bare, level)) return true;
            } catch (Throwable failure) {
                core.log().fine("Enchant '" + name + "' rifiutato da " + source.plugin()
                        + ": " + failure.getClass().getSimpleName());
            }
        }
        // Lowercased key: "Foo" and "foo" share one warning. Entries are dropped only by start().
        if (warned.putIfAbsent(cleaned.toLowerCase(Locale.ROOT), true) == null) {
            core.log().warning("Enchant '" + name + "' unknown: no installed plugin recognises it. "
                    + "The item is given without it.");
        }
        return false;
    }

    /** Applica una mappa di enchant {nome -> livello} a un oggetto. */
    public void applyAll(ItemStack item, Map<String, Integer> enchants) {
        if (item == null || enchants == null) return;
        for (Map.Entry<String, Integer> entry : enchants.entrySet()) {
            // A null level counts as 1.
            apply(item, entry.getKey(), entry.getValue() == null ? 1 : entry.getValue());
        }
    }
}
