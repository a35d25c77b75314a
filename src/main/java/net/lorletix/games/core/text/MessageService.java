/*
 * Loads every YAML file in the lang folder into a flat key-to-value table per locale and renders
 * messages in whichever locale fits each sender, falling back key by key to the default locale and
 * then to a visible "{key}" marker. load must run first, since every lookup reads the tables and
 * the default locale it fills in. Per-player locale choices live in a separate concurrent map that
 * setPlayerLocale updates and localeOf reads, while send also draws on the "@title", "@subtitle",
 * "@actionbar" and "@sound" sibling keys of a message.
 */
package net.lorletix.games.core.text;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;
import net.lorletix.games.core.config.ConfigService;
import net.lorletix.games.core.util.Effects;
import net.lorletix.games.core.util.Text;

import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * i18n using per-locale lang files (underscore locales).
 * players get their chosen locale, then their client locale, then the default one.
 */
public final class MessageService {

    private final Plugin plugin;
    private final ConfigService configs;
    /**
     * Keyed by file name without ".yml"; each inner map holds dotted leaf paths such as
     * "game.start" with their raw values, and insertion order decides which locale becomes the
     * default when the configured one is missing.
     */
    private final Map<String, Map<String, Object>> languages = new LinkedHashMap<>();
    private final Map<UUID, String> playerLocale = new ConcurrentHashMap<>();

    /**
     * Holds until load reads "core.language" from the main config, and only if that config is
     * present.
     */
    private String defaultLocale = "it_IT";
    private boolean followClient = true;
    private String prefix = "";

    public MessageService(Plugin plugin, ConfigService configs) {
        this.plugin = plugin;
        this.configs = configs;
    }

    public void load() {
        languages.clear();
        configs.saveDefault("lang/it_IT.yml");
        configs.saveDefault("lang/en_US.yml");
        configs.merge("lang/it_IT.yml");
        configs.merge("lang/en_US.yml");
        for (File f : configs.listYaml("lang")) {
            // Cuts the last four characters, so "en_US.yml" becomes the key "en_US".
            String locale = f.getName().substring(0, f.getName().length() - 4);
            YamlConfiguration yaml = YamlConfiguration.loadConfiguration(f);
            Map<String, Object> flat = new LinkedHashMap<>();
            // Deep keys include section nodes as well as leaves; sections are skipped so only leaf
            // values are stored, under their full dotted path.
            for (String key : yaml.getKeys(true)) {
                Object value = yaml.get(key);
                if (value instanceof ConfigurationSection) {
                    continue;
                }
                flat.put(key, value);
            }
            languages.put(locale, flat);
        }
        if (configs.main() != null) {
            defaultLocale = configs.main().getString("core.language", "it_IT");
            followClient = configs.main().getBool("core.follow-client-locale", true);
        }
        // If the configured default has no file, the first loaded locale takes its place, so
        // fallbacks still point at a real table.
        if (!languages.containsKey(defaultLocale) && !languages.isEmpty()) {
            defaultLocale = languages.keySet().iterator().next();
        }
        // The prefix is read once from the default locale, so every player gets the same prefix
        // whatever their own locale.
        prefix = raw(defaultLocale, "prefix", "");
    }

    public Set<String> languages() {
        return languages.keySet();
    }

    public String defaultLocale() {
        return defaultLocale;
    }

    public void setPlayerLocale(UUID uuid, String locale) {
        if (locale == null) {
            playerLocale.remove(uuid);
        } else {
            playerLocale.put(uuid, locale);
        }
    }

    /** locale of a player: explicit choice > client locale > configured default. */
    public String localeOf(CommandSender sender) {
        // Senders that are not players, such as the console, always get the default locale.
        if (sender instanceof Player player) {
            String chosen = playerLocale.get(player.getUniqueId());
            // A stored choice whose file is no longer loaded is ignored rather than removed, so it
            // applies again if that file comes back.
            if (chosen != null && languages.containsKey(chosen)) {
                return chosen;
            }
            if (followClient) {
                String client = clientLocale(player);
                if (client != null && languages.containsKey(client)) {
                    return client;
                }
            }
        }
        return defaultLocale;
    }

    /** minecraft client locale, converted to the file format (underscore: it_IT). */
    private String clientLocale(Player player) {
        try {
            Locale locale = player.locale();
            if (locale == null) {
                return null;
            }
            String language = locale.getLanguage();
            String country = locale.getCountry();
            if (language.isEmpty()) {
                return null;
            }
            // For language "en" and country "us" this gives "en_US"; with no country the language
            // comes back unchanged, for example "it".
            return country.isEmpty()
                    ? language
                    : language.toLowerCase(java.util.Locale.ROOT) + "_"
                    + country.toUpperCase(java.util.Locale.ROOT);
        } catch (Exception e) {
            return null;
        }
    }

    public int missingKeys(String locale) {
        Map<String, Object> base = languages.get(defaultLocale);
        Map<String, Object> target = languages.get(locale);
        // Returns 0 when either locale is not loaded, and also when the locale is the default,
        // since it is compared with itself.
        if (base == null || target == null) {
            return 0;
        }
        int missing = 0;
        for (String key : base.keySet()) {
            if (!target.containsKey(key)) {
                missing++;
            }
        }
        return missing;
    }

    public List<String> missingKeyList(String locale) {
        Map<String, Object> base = languages.get(defaultLocale);
        Map<String, Object> target = languages.get(locale);
        List<String> out = new ArrayList<>();
        if (base == null || target == null) {
            return out;
        }
        for (String key : base.keySet()) {
            if (!target.containsKey(key)) {
                out.add(key);
            }
        }
        return out;
    }

    private String raw(String locale, String key, String fallback) {
        Map<String, Object> table = languages.get(locale);
        Object value = table == null ? null : table.get(key);
        // Looks in the requested locale, then in the default locale, and only then uses the
        // fallback, which may be null.
        if (value == null && !locale.equals(defaultLocale)) {
            Map<String, Object> base = languages.get(defaultLocale);
            value = base == null ? null : base.get(key);
        }
        if (value == null) {
            return fallback;
        }
        // A YAML list becomes one string joined by newlines, for example ["a", "b"] gives "a\nb";
        // send later splits it back into separate chat lines.
        if (value instanceof List<?> list) {
            StringBuilder sb = new StringBuilder();
            boolean first = true;
            for (Object o : list) {
                if (!first) sb.append('\n');
                first = false;
                sb.append(o);
            }
            return sb.toString();
        }
        return String.valueOf(value);
    }

    public boolean has(String locale, String key) {
        Map<String, Object> table = languages.get(locale);
        // True when either the locale or the default locale defines the key, which matches the
        // lookup order raw uses.
        if (table != null && table.containsKey(key)) return true;
        Map<String, Object> base = languages.get(defaultLocale);
        return base != null && base.containsKey(key);
    }

    /** raw string in the player's locale (placeholders filled, not parsed into a component). */
    public String string(CommandSender sender, String key, Object... placeholders) {
        String locale = localeOf(sender);
        // The "{key}" fallback makes a missing translation show up in game instead of leaving an
        // empty string.
        String value = raw(locale, key, "{" + key + "}");
        return Text.fill(value, placeholders);
    }

    public String string(String key, Object... placeholders) {
        return Text.fill(raw(defaultLocale, key, "{" + key + "}"), placeholders);
    }

    public String stringOrNull(CommandSender sender, String key, Object... placeholders) {
        String value = raw(localeOf(sender), key, null);
        return value == null ? null : Text.fill(value, placeholders);
    }

    public String stringOrNull(String key, Object... placeholders) {
        String value = raw(defaultLocale, key, null);
        return value == null ? null : Text.fill(value, placeholders);
    }

    public Component component(CommandSender sender, String key, Object... placeholders) {
        return Text.of(string(sender, key, placeholders));
    }

    public List<String> list(CommandSender sender, String key, Object... placeholders) {
        String locale = localeOf(sender);
        Map<String, Object> table = languages.get(locale);
        // Unlike raw, the list elements are kept apart and each is filled on its own; a single
        // value becomes a one-element list, and a key found in neither locale gives an empty list.
        Object value = table == null ? null : table.get(key);
        if (value == null) {
            Map<String, Object> base = languages.get(defaultLocale);
            value = base == null ? null : base.get(key);
        }
        List<String> out = new ArrayList<>();
        if (value instanceof List<?> list) {
            for (Object o : list) {
                out.add(Text.fill(String.valueOf(o), placeholders));
            }
        } else if (value != null) {
            out.add(Text.fill(String.valueOf(value), placeholders));
        }
        return out;
    }

    /**
     * sends the message in the sender's locale.
     * recognized keys for extras: `key@title`, `key@subtitle`, `key@actionbar`, `key@sound`.
     */
    public void send(CommandSender sender, String key, Object... placeholders) {
        if (sender == null) return;
        String locale = localeOf(sender);
        // A null fallback separates a missing chat line from an empty one: blank text skips chat
        // but still allows the title, action bar and sound.
        String chat = raw(locale, key, null);
        if (chat != null && !chat.isBlank()) {
            String filled = Text.fill(chat, placeholders);
            for (String line : filled.split("\n")) {
                // %prefix% is replaced after the placeholders are filled, so a placeholder value
                // containing it is replaced as well.
                sender.sendMessage(Text.of(line.replace("%prefix%", prefix)));
            }
        } else if (chat == null && !hasAnyVariant(locale, key)) {
            sender.sendMessage(Text.of("{" + key + "}"));
            return;
        }
        if (sender instanceof Player player) {
            String title = raw(locale, key + "@title", null);
            String subtitle = raw(locale, key + "@subtitle", null);
            // Either part alone is enough to show a title; a missing part is shown as empty text.
            if ((title != null && !title.isBlank()) || (subtitle != null && !subtitle.isBlank())) {
                player.showTitle(Title.title(
                        Text.of(Text.fill(title == null ? "" : title, placeholders)),
                        Text.of(Text.fill(subtitle == null ? "" : subtitle, placeholders)),
                        Title.Times.times(
                                Duration.ofMillis(200),
                                Duration.ofMillis(1600),
                                Duration.ofMillis(400))));
            }
            String actionBar = raw(locale, key + "@actionbar", null);
            if (actionBar != null && !actionBar.isBlank()) {
                player.sendActionBar(Text.of(Text.fill(actionBar, placeholders)));
            }
            String soundName = raw(locale, key + "@sound", null);
            // a player who turned the sounds setting off hears none
            if (soundName != null && !soundName.isBlank() && ((net.lorletix.games.ShadowGamesPlugin) plugin).core()
                    .profiles().setting(player.getUniqueId(), "sounds", true)) {
                Sound sound = Effects.sound(soundName);
                // A name Effects.sound cannot resolve gives null, and the sound is then skipped
                // without any error.
                if (sound != null) {
                    player.playSound(player.getLocation(), sound, 1f, 1f);
                }
            }
        }
    }

    private boolean hasAnyVariant(String locale, String key) {
        // Each check falls back to the default locale through has, so a variant that only the
        // default locale defines still counts.
        return has(locale, key)
                || has(locale, key + "@title")
                || has(locale, key + "@subtitle")
                || has(locale, key + "@actionbar")
                || has(locale, key + "@sound");
    }

    /**
     * Each target resolves its own locale, so one call can reach players in different languages.
     */
    public void sendAll(Iterable<? extends CommandSender> targets, String key, Object... placeholders) {
        for (CommandSender target : targets) {
            send(target, key, placeholders);
        }
    }

    /** sends an already-built string (no language lookup). */
    public void raw(CommandSender sender, String line) {
        // Only wraps the text into a component: no lookup, placeholder fill or %prefix%
        // replacement is done.
        if (sender == null || line == null) return;
        sender.sendMessage(Text.of(line));
    }

    public String prefix() {
        return prefix;
    }
}
