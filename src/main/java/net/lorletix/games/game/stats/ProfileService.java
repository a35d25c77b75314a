/*
 * Keeps per-player profiles (coins, level, XP, locale and string settings) in a concurrent cache
 * and syncs them with a players table. load caches a blank profile at once, then an async task
 * reads the stored row into it, upserts the row and marks the profile loaded. save writes back
 * profiles that are both dirty and loaded. It runs periodically from start, on unload, and for all
 * profiles on stop. The mutators only act on cached profiles and set dirty, so calls for an
 * uncached UUID do nothing, and xpForLevel turns the configured curve into the XP each level
 * needs.
 */
package net.lorletix.games.game.stats;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.lorletix.games.GamesCore;
import net.lorletix.games.core.config.ConfigFile;
import net.lorletix.games.core.storage.Database;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class ProfileService {
    private final GamesCore core;

    public static final class Profile {
        public final UUID uuid;
        public String name;
        public long coins;
        public int level;
        public long xp;
        public String locale;
        /**
         * The map is concurrent because parseSettings fills it on the async load task while the
         * main thread may read or write it.
         */
        public final Map<String, String> settings = new ConcurrentHashMap<>();
        /**
         * Set by every mutator and cleared by save just before it queues the write.
         */
        boolean dirty;
        /** Set once load has read and written the stored row; save waits for it. */
        volatile boolean loaded;

        Profile(UUID uuid, String name) {
            this.uuid = uuid;
            this.name = name;
            // New profiles start at level 1, the lowest level that setLevel and load allow.
            this.level = 1;
        }
    }

    private final Map<UUID, Profile> cache = new ConcurrentHashMap<>();
    /**
     * Default XP curve; start replaces it with progression.xp-curve, and xpForLevel parses it
     * again on every call.
     */
    private String curve = "500 * level ^ 1.15";
    /**
     * Cap on level-ups in addXp and on setLevel; start reads it clamped to the range 1 to 10000.
     */
    private int maxLevel = 200;

    public ProfileService(GamesCore core) { this.core = core; }

    public void start() {
        ConfigFile cfg = core.configs().main();
        if (cfg != null) {
            curve = cfg.getString("progression.xp-curve", curve);
            maxLevel = cfg.getInt("progression.max-level", 200, 1, 10000);
        }
        // saveAll runs on this repeating task, so dirty profiles are flushed without waiting for
        // unload or stop.
        core.scheduler().repeating(20 * 60, this::saveAll);
    }

    /* ---- loading ---- */

    public Profile of(UUID uuid) { return cache.get(uuid); }

    public Profile of(Player player) {
        Profile profile = cache.get(player.getUniqueId());
        // A cache miss loads the player, so this overload does not return null, unlike the UUID
        // overload.
        if (profile == null) profile = load(player);
        return profile;
    }

    /**
     * The blank profile is cached and returned at once. The stored values fill it asynchronously,
     * so callers may see defaults (level 1, zero coins) for a short time; coins and XP granted
     * meanwhile are added to the stored ones.
     */
    public Profile load(Player player) {
        UUID uuid = player.getUniqueId();
        Profile blank = new Profile(uuid, player.getName());
        // Cached before the async read, so mutators called right after a join already find a
        // profile to change.
        cache.put(uuid, blank);
        if (!core.hasStorage()) return blank;
        Database db = core.db();
        core.scheduler().async(() -> {
            // legge la riga se esiste, poi la inserisce o aggiorna nome e ultimo accesso
            db.query(conn -> {
                try (PreparedStatement ps = conn.prepareStatement(
                        "SELECT coins, level, xp, locale, settings FROM " + db.tPlayers + " WHERE uuid = ?")) {
                    ps.setBytes(1, Database.toBytes(uuid));
                    try (ResultSet rs = ps.executeQuery()) {
                        if (rs.next()) {
                            // The stored value is added, not assigned: with 100 coins granted
                            // before the read and 400 stored, the profile ends at 500.
                            blank.coins += rs.getLong(1);
                            // A stored level below 1 is raised to 1, and a level already reached
                            // since the join is kept.
                            blank.level = Math.max(blank.level, rs.getInt(2));
                            blank.xp += rs.getLong(3);
                            // Locale and settings are replaced by the stored values, so any set
                            // before the read are discarded.
                            blank.locale = rs.getString(4);
                            parseSettings(blank, rs.getString(5));
                        }
                    }
                }
                return null;
            }, null);
            // For a new row this inserts the in-memory values; for an existing row only name and
            // last_seen change, and coins, level and XP reach the row later through save.
            db.update(conn -> {
                try (PreparedStatement ps = conn.prepareStatement(db.upsert(db.tPlayers,
                        "uuid, name, first_seen, last_seen, locale, coins, level, xp, settings",
                        "?, ?, ?, ?, ?, ?, ?, ?, ?",
                        "name = VALUES(name), last_seen = VALUES(last_seen)"))) {
                    long now = System.currentTimeMillis();
                    ps.setBytes(1, Database.toBytes(uuid));
                    ps.setString(2, player.getName());
                    ps.setLong(3, now);
                    ps.setLong(4, now);
                    ps.setString(5, blank.locale);
                    ps.setLong(6, blank.coins);
                    ps.setInt(7, blank.level);
                    ps.setLong(8, blank.xp);
                    ps.setString(9, encodeSettings(blank));
                    ps.executeUpdate();
                } catch (SQLException ex) {
                    core.log().warning("profilo: " + ex.getMessage());
                }
            });
            // Set once the read and upsert calls have returned, including after a logged upsert
            // failure; from then on save may write this profile.
            blank.loaded = true;
            if (blank.locale != null) core.messages().setPlayerLocale(uuid, blank.locale);
        });
        return blank;
    }

    public void unload(UUID uuid) {
        Profile profile = cache.get(uuid);
        // A profile whose row has not been read yet is not written by save and is then dropped
        // from the cache.
        if (profile != null) save(profile);
        cache.remove(uuid);
    }

    /* ---- economy ---- */

    public long coins(UUID uuid) { Profile p = cache.get(uuid); return p == null ? 0 : p.coins; }

    public void addCoins(UUID uuid, long amount) {
        Profile p = cache.get(uuid);
        if (p == null || amount == 0) return;
        // Negative amounts subtract, but the balance never goes below zero: 30 coins plus -50
        // leaves 0.
        p.coins = Math.max(0, p.coins + amount);
        p.dirty = true;
    }

    public boolean takeCoins(UUID uuid, long amount) {
        Profile p = cache.get(uuid);
        // When the balance is below the amount, the call returns false and changes nothing.
        if (p == null || p.coins < amount) return false;
        p.coins -= amount;
        p.dirty = true;
        return true;
    }

    public void setCoins(UUID uuid, long amount) {
        Profile p = cache.get(uuid);
        if (p == null) return;
        p.coins = Math.max(0, amount);
        p.dirty = true;
    }

    /* ---- progression ---- */

    public int level(UUID uuid) { Profile p = cache.get(uuid); return p == null ? 1 : p.level; }

    public long xp(UUID uuid) { Profile p = cache.get(uuid); return p == null ? 0 : p.xp; }

    /** Aggiunge XP e fa salire di livello. Ritorna quanti livelli sono stati guadagnati. */
    public int addXp(UUID uuid, long amount) {
        Profile p = cache.get(uuid);
        if (p == null || amount <= 0) return 0;
        p.xp += amount;
        p.dirty = true;
        int gained = 0;
        // With the default curve, level 1 needs 500 XP: adding 1200 to 0 gives level 2 with 700
        // left. Level 2 needs round(500 * 2^1.15) = 1110, so the loop stops there and returns 1.
        while (p.level < maxLevel && p.xp >= xpForLevel(p.level)) {
            p.xp -= xpForLevel(p.level);
            p.level++;
            gained++;
        }
        if (gained > 0) {
            // Only an online player gets the message, and it shows the final level even after
            // several level-ups.
            Player online = Bukkit.getPlayer(uuid);
            if (online != null) core.messages().send(online, "progression.level-up", "level", p.level);
        }
        return gained;
    }

    public void setLevel(UUID uuid, int level) {
        Profile p = cache.get(uuid);
        if (p == null) return;
        p.level = Math.max(1, Math.min(maxLevel, level));
        // XP is reset so progress toward the next level starts from zero.
        p.xp = 0;
        p.dirty = true;
    }

    /** Supporta formule del tipo {@code A * level ^ B} oppure {@code A * level}. */
    public long xpForLevel(int level) {
        // Spaces are removed and case is lowered, so "500 * Level ^ 1.15" is read as A = 500 (text
        // before the first '*') and B = 1.15 (text after '^').
        String expr = curve.replace(" ", "").toLowerCase(Locale.ROOT);
        try {
            if (expr.contains("^")) {
                int star = expr.indexOf('*');
                double a = Double.parseDouble(expr.substring(0, star));
                double b = Double.parseDouble(expr.substring(expr.indexOf('^') + 1));
                // The floor of 1 matters because a zero requirement would let addXp's loop raise a
                // player straight to maxLevel.
                return Math.max(1, Math.round(a * Math.pow(level, b)));
            }
            if (expr.contains("*level")) {
                double a = Double.parseDouble(expr.substring(0, expr.indexOf('*')));
                return Math.max(1, Math.round(a * level));
            }
            // A plain number is a flat cost per level; anything that fails to parse, such as a '^'
            // form with no '*', falls to the default curve in the catch.
            return Math.max(1, Long.parseLong(expr));
        } catch (Exception e) {
            return Math.max(1, Math.round(500 * Math.pow(level, 1.15)));
        }
    }

    public double levelProgress(UUID uuid) {
        Profile p = cache.get(uuid);
        if (p == null) return 0;
        long needed = xpForLevel(p.level);
        // Ratio of current XP to the current level's cost, capped at 1.0; for example, 250 of 500
        // gives 0.5.
        return needed <= 0 ? 0 : Math.min(1.0, (double) p.xp / needed);
    }

    /* ---- impostazioni ---- */

    public boolean setting(UUID uuid, String key, boolean def) {
        Profile p = cache.get(uuid);
        if (p == null) return def;
        String value = p.settings.get(key);
        // Boolean.parseBoolean reads any stored text other than "true", ignoring case, as false.
        return value == null ? def : Boolean.parseBoolean(value);
    }

    public void setSetting(UUID uuid, String key, boolean value) {
        Profile p = cache.get(uuid);
        if (p == null) return;
        p.settings.put(key, String.valueOf(value));
        p.dirty = true;
    }

    /** Impostazione stringa; ritorna def se assente. */
    public String settingString(UUID uuid, String key, String def) {
        Profile p = cache.get(uuid);
        if (p == null) return def;
        String value = p.settings.get(key);
        return value == null ? def : value;
    }

    public void setSetting(UUID uuid, String key, String value) {
        Profile p = cache.get(uuid);
        if (p == null) return;
        if (value == null) p.settings.remove(key);
        else p.settings.put(key, value.replace(';', ',').replace('=', '-'));
        p.dirty = true;
    }

    public void locale(UUID uuid, String locale) {
        Profile p = cache.get(uuid);
        if (p == null) return;
        p.locale = locale;
        p.dirty = true;
        core.messages().setPlayerLocale(uuid, locale);
    }

    private void parseSettings(Profile p, String raw) {
        p.settings.clear();
        if (raw == null || raw.isBlank()) return;
        for (String part : raw.split(";")) {
            int eq = part.indexOf('=');
            // eq > 0 skips parts with no '=' or an empty key; the value runs to the end of the
            // part, including any later '='.
            if (eq > 0) p.settings.put(part.substring(0, eq), part.substring(eq + 1));
        }
    }

    private String encodeSettings(Profile p) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : p.settings.entrySet()) {
            if (sb.length() > 0) sb.append(';');
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        return sb.toString();
    }

    /* ---- persistenza ---- */

    public void save(Profile p) {
        // A profile whose stored row is not read yet stays dirty for a later pass, so its defaults
        // never overwrite that row.
        if (p == null || !p.dirty || !p.loaded || !core.hasStorage()) return;
        // Cleared before the async write, so any change made while the write runs marks the
        // profile dirty again for the next pass.
        p.dirty = false;
        Database db = core.db();
        // Settings are encoded now on the calling thread, while coins, level, XP and locale are
        // read from the profile only when the async task runs.
        String settings = encodeSettings(p);
        core.scheduler().async(() -> db.update(conn -> {
            try (PreparedStatement ps = conn.prepareStatement("UPDATE " + db.tPlayers
                    + " SET coins = ?, level = ?, xp = ?, locale = ?, settings = ?, last_seen = ? WHERE uuid = ?")) {
                ps.setLong(1, p.coins);
                ps.setInt(2, p.level);
                ps.setLong(3, p.xp);
                ps.setString(4, p.locale);
                ps.setString(5, settings);
                ps.setLong(6, System.currentTimeMillis());
                ps.setBytes(7, Database.toBytes(p.uuid));
                ps.executeUpdate();
            } catch (SQLException ex) {
                core.log().warning("salvataggio profilo: " + ex.getMessage());
            }
        }));
    }

    public void saveAll() {
        for (Profile p : cache.values()) save(p);
    }

    public void stop() {
        saveAll();
        // The cache is emptied right after the saves are queued; each queued task keeps its own
        // reference to its profile.
        cache.clear();
    }
}
