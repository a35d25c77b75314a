package net.lorletix.games.core.storage;

import java.io.File;
import java.nio.ByteBuffer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;

import net.lorletix.games.core.config.ConfigFile;
import net.lorletix.games.core.util.Ids;
import net.lorletix.games.lib.hikari.HikariConfig;
import net.lorletix.games.lib.hikari.HikariDataSource;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.Plugin;

/**
 * The single point of access to the database.
 *
 * <p>The differences between H2 and MySQL are handled here, via {@link #upsert}: H2 runs in
 * MySQL compatibility mode, so the SQL is written only once and the schemas in this one
 * place are the only source of truth.
 *
 * <p><b>Startup fallback:</b> if {@code storage.mysql.enabled} is on but the server does
 * not answer, the plugin starts anyway on the local H2 database, unless
 * {@code storage.fallback-to-local} is false. {@link #isLocal()} reports the situation.
 */
public final class Database {

    private final Plugin plugin;
    private final HikariDataSource source;
    private final boolean local;
    private final String description;
    private final String prefix;

    /** The tables, already qualified with the prefix: queries are written against names
     * ready to use. */
    public final String tPlayers;
    public final String tStats;
    public final String tMatches;
    public final String tMatchPlayers;
    public final String tKitUnlocks;
    public final String tArenaStats;
    public final String tMeta;
    public final String tServers;
    public final String tTransfers;
    public final String tTournaments;
    public final String tTournamentPlayers;

    public Database(Plugin plugin, ConfigFile config, boolean allowMysql) {
        this.plugin = plugin;

        prefix = Ids.tablePrefix(config == null ? "sg_" : config.getString("storage.table-prefix", "sg_"));
        tPlayers = prefix + "players";
        tStats = prefix + "stats";
        tMatches = prefix + "matches";
        tMatchPlayers = prefix + "match_players";
        tKitUnlocks = prefix + "kit_unlocks";
        tArenaStats = prefix + "arena_stats";
        tMeta = prefix + "meta";
        tServers = prefix + "servers";
        tTransfers = prefix + "transfers";
        tTournaments = prefix + "tournaments";
        tTournamentPlayers = prefix + "tournament_players";

        boolean wantMysql = config != null && config.getBool("storage.mysql.enabled", false);
        // Il MySQL e' opzionale. Su Free la config resta intatta, ma viene usato il
        // database locale.
        if (wantMysql && !allowMysql) {
            wantMysql = false;
            plugin.getLogger().info("[Premium] MySQL is off in the free edition: "
                    + "using the local database. Your configuration is left alone.");
        }
        // Fallback is on by default, and also when there is no config.
        boolean allowFallback = config == null || config.getBool("storage.fallback-to-local", true);

        HikariDataSource opened = null;
        boolean local = false;
        String description;

        if (wantMysql) {
            try {
                opened = openMySql(config);
                // The description repeats the defaults from openMySql, so it names the same server
                // that was just opened.
                description = "MySQL/MariaDB " + config.getString("storage.mysql.host", "127.0.0.1")
                        + ":" + config.getInt("storage.mysql.port", 3306)
                        + "/" + config.getString("storage.mysql.database", "shadowgames");
                plugin.getLogger().info("Storage: connected to " + description + ".");
            } catch (Exception e) {
                // With fallback disabled, construction fails and no pool is left open. The MySQL
                // error is kept as the cause.
                if (!allowFallback) {
                    throw new IllegalStateException("MySQL does not answer and "
                            + "storage.fallback-to-local is false: the plugin cannot start", e);
                }
                plugin.getLogger().warning("MySQL unreachable (" + e.getMessage()
                        + "). Falling back to the local H2 database. Stats stay local "
                        + "until you fix it and restart.");
                // This local open can throw as well. In that case the constructor fails with that
                // error.
                opened = openLocal(plugin, config);
                local = true;
                description = "local H2 (fallback)";
            }
        } else {
            opened = openLocal(plugin, config);
            local = true;
            description = "local H2 (data/shadowgames.mv.db)";
        }

        this.source = opened;
        this.local = local;
        this.description = description;
        // createSchema uses source, so it must run after the field is assigned.
        try {
            createSchema();
        } catch (RuntimeException e) {
            opened.close();
            throw e;
        }
    }

    /** MySQL/MariaDB pool. {@code storage.pool.*} tunes dimensioning; the numbers below
     * are the defaults. */
    private static HikariDataSource openMySql(ConfigFile config) {
        HikariConfig hc = new HikariConfig();
        String host = config.getString("storage.mysql.host", "127.0.0.1");
        int port = config.getInt("storage.mysql.port", 3306);
        String db = config.getString("storage.mysql.database", "shadowgames");
        StringBuilder url = new StringBuilder("jdbc:mariadb://").append(host).append(':').append(port).append('/').append(db);
        ConfigurationSection props = config.section("storage.mysql.properties");
        if (props != null) {
            boolean first = true;
            for (String key : props.getKeys(false)) {
                // The first property opens the query string and the rest are chained. For keys a=1
                // and b=2 this gives ".../shadowgames?a=1&b=2".
                url.append(first ? '?' : '&').append(key).append('=').append(props.get(key));
                first = false;
            }
        }
        hc.setJdbcUrl(url.toString());
        hc.setUsername(config.getString("storage.mysql.username", ""));
        hc.setPassword(config.getString("storage.mysql.password", ""));
        hc.setDriverClassName("net.lorletix.games.lib.mariadb.Driver");
        hc.setPoolName("ShadowGames-SQL");
        hc.setMaximumPoolSize(config.getInt("storage.pool.maximum-size", 10, 1, 40));
        hc.setMinimumIdle(config.getInt("storage.pool.minimum-idle", 2, 0, 20));
        hc.setConnectionTimeout(config.getDuration("storage.pool.connection-timeout", Duration.ofSeconds(10)).toMillis());
        hc.setIdleTimeout(config.getDuration("storage.pool.idle-timeout", Duration.ofMinutes(10)).toMillis());
        hc.setMaxLifetime(config.getDuration("storage.pool.max-lifetime", Duration.ofMinutes(30)).toMillis());
        // The default of zero leaves leak detection unset. Only a positive duration turns it on.
        long leak = config.getDuration("storage.pool.leak-detection", Duration.ZERO).toMillis();
        if (leak > 0) hc.setLeakDetectionThreshold(leak);
        return new HikariDataSource(hc);
    }

    /** Local H2 file, in MySQL compatibility mode, so the same SQL runs on both backends. */
    private static HikariDataSource openLocal(Plugin plugin, ConfigFile config) {
        File folder = new File(plugin.getDataFolder(), "data");
        if (!folder.exists() && !folder.mkdirs()) {
            throw new IllegalStateException("cannot create the data/ folder");
        }
        // H2 adds ".mv.db" to this path, which gives the data/shadowgames.mv.db file that
        // sizeBytes measures.
        File dbFile = new File(folder, "shadowgames");
        HikariConfig hc = new HikariConfig();
        // DATABASE_TO_LOWER keeps identifiers in lower case, as the queries write them.
        // DB_CLOSE_ON_EXIT=FALSE stops H2's JVM shutdown hook from closing the database, so
        // close() controls shutdown. AUTO_SERVER=FALSE lets only this process open the file.
        hc.setJdbcUrl("jdbc:h2:" + dbFile.getAbsolutePath()
                + ";MODE=MySQL;DATABASE_TO_LOWER=TRUE;CASE_INSENSITIVE_IDENTIFIERS=TRUE"
                + ";DB_CLOSE_ON_EXIT=FALSE;AUTO_SERVER=FALSE;TRACE_LEVEL_FILE=0");
        hc.setDriverClassName("org.h2.Driver");
        hc.setPoolName("ShadowGames-H2");
        hc.setMaximumPoolSize(config == null ? 6 : config.getInt("storage.pool.maximum-size", 6, 1, 20));
        hc.setMinimumIdle(1);
        hc.setConnectionTimeout(10_000);
        return new HikariDataSource(hc);
    }

    /** Schema: a single, MySQL-compatible definition. Indexes cover the leaderboards
     * and lookups; the uuid primary key has an implicit index. */
    private void createSchema() {
        execute(("CREATE TABLE IF NOT EXISTS %s (\n" +
                "  uuid BINARY(16) NOT NULL,\n" +
                "  name VARCHAR(16),\n" +
                "  first_seen BIGINT NOT NULL,\n" +
                "  last_seen BIGINT NOT NULL,\n" +
                "  locale VARCHAR(8),\n" +
                "  coins BIGINT NOT NULL DEFAULT 0,\n" +
                "  level INT NOT NULL DEFAULT 1,\n" +
                "  xp BIGINT NOT NULL DEFAULT 0,\n" +
                "  settings VARCHAR(512),\n" +
                "  PRIMARY KEY (uuid)\n" +
                ")").formatted(tPlayers));

        execute(("CREATE TABLE IF NOT EXISTS %s (\n" +
                "  uuid BINARY(16) NOT NULL,\n" +
                "  game VARCHAR(32) NOT NULL,\n" +
                "  -- 64 rather than 32: a key is \"best_<course name>\" or\n" +
                "  -- \"ranked_played_<season>\", and a name long enough to overflow used to\n" +
                "  -- be silently truncated on some backends. Two long names becoming the\n" +
                "  -- same key is far worse than a rejected insert.\n" +
                "  stat VARCHAR(64) NOT NULL,\n" +
                "  amount BIGINT NOT NULL DEFAULT 0,\n" +
                "  updated BIGINT NOT NULL,\n" +
                "  PRIMARY KEY (uuid, game, stat)\n" +
                ")").formatted(tStats));

        execute(("CREATE TABLE IF NOT EXISTS %s (\n" +
                "  id BIGINT AUTO_INCREMENT PRIMARY KEY,\n" +
                "  game VARCHAR(32) NOT NULL,\n" +
                "  arena VARCHAR(64) NOT NULL,\n" +
                "  server VARCHAR(32),\n" +
                "  started BIGINT NOT NULL,\n" +
                "  ended BIGINT NOT NULL,\n" +
                "  duration INT NOT NULL,\n" +
                "  players INT NOT NULL,\n" +
                "  winner VARCHAR(64),\n" +
                "  outcome VARCHAR(16) NOT NULL\n" +
                ")").formatted(tMatches));

        execute(("CREATE TABLE IF NOT EXISTS %s (\n" +
                "  match_id BIGINT NOT NULL,\n" +
                "  uuid BINARY(16) NOT NULL,\n" +
                "  team VARCHAR(16),\n" +
                "  place INT NOT NULL DEFAULT 0,\n" +
                "  kills INT NOT NULL DEFAULT 0,\n" +
                "  deaths INT NOT NULL DEFAULT 0,\n" +
                "  score INT NOT NULL DEFAULT 0,\n" +
                "  time_played INT NOT NULL DEFAULT 0,\n" +
                "  left_early BOOLEAN NOT NULL DEFAULT FALSE,\n" +
                "  PRIMARY KEY (match_id, uuid)\n" +
                ")").formatted(tMatchPlayers));

        execute(("CREATE TABLE IF NOT EXISTS %s (\n" +
                "  uuid BINARY(16) NOT NULL,\n" +
                "  game VARCHAR(32) NOT NULL,\n" +
                "  kit VARCHAR(48) NOT NULL,\n" +
                "  unlocked BIGINT NOT NULL,\n" +
                "  source VARCHAR(16),\n" +
                "  PRIMARY KEY (uuid, game, kit)\n" +
                ")").formatted(tKitUnlocks));

        execute(("CREATE TABLE IF NOT EXISTS %s (\n" +
                "  game VARCHAR(32) NOT NULL,\n" +
                "  arena VARCHAR(64) NOT NULL,\n" +
                "  plays BIGINT NOT NULL DEFAULT 0,\n" +
                "  total_players BIGINT NOT NULL DEFAULT 0,\n" +
                "  total_duration BIGINT NOT NULL DEFAULT 0,\n" +
                "  votes BIGINT NOT NULL DEFAULT 0,\n" +
                "  last_played BIGINT NOT NULL DEFAULT 0,\n" +
                "  PRIMARY KEY (game, arena)\n" +
                ")").formatted(tArenaStats));

        execute(("CREATE TABLE IF NOT EXISTS %s (\n" +
                "  k VARCHAR(64) NOT NULL PRIMARY KEY,\n" +
                "  v VARCHAR(255)\n" +
                ")").formatted(tMeta));

        // ---- Flotta: il registro dei backend ----
        execute(("CREATE TABLE IF NOT EXISTS %s (\n" +
                "  id VARCHAR(32) NOT NULL PRIMARY KEY,\n" +
                "  display_name VARCHAR(64),\n" +
                "  role VARCHAR(16) NOT NULL DEFAULT 'GAMES',\n" +
                "  games VARCHAR(1024),\n" +
                "  online INT NOT NULL DEFAULT 0,\n" +
                "  capacity INT NOT NULL DEFAULT 0,\n" +
                "  matches INT NOT NULL DEFAULT 0,\n" +
                "  playing INT NOT NULL DEFAULT 0,\n" +
                "  heartbeat BIGINT NOT NULL\n" +
                ")").formatted(tServers));

        execute(("CREATE TABLE IF NOT EXISTS %s (\n" +
                "  uuid BINARY(16) NOT NULL PRIMARY KEY,\n" +
                "  target VARCHAR(32) NOT NULL,\n" +
                "  game VARCHAR(32) NOT NULL,\n" +
                "  arena VARCHAR(64),\n" +
                "  party VARCHAR(36),\n" +
                "  created BIGINT NOT NULL\n" +
                ")").formatted(tTransfers));

        // ---- Tornei ----
        execute(("CREATE TABLE IF NOT EXISTS %s (\n" +
                "  id VARCHAR(32) NOT NULL PRIMARY KEY,\n" +
                "  name VARCHAR(64) NOT NULL,\n" +
                "  game VARCHAR(32) NOT NULL,\n" +
                "  format VARCHAR(16) NOT NULL,\n" +
                "  team_size INT NOT NULL DEFAULT 1,\n" +
                "  state VARCHAR(16) NOT NULL,\n" +
                "  server VARCHAR(32),\n" +
                "  created BIGINT NOT NULL,\n" +
                "  starts BIGINT NOT NULL DEFAULT 0,\n" +
                "  bracket TEXT\n" +
                ")").formatted(tTournaments));

        execute(("CREATE TABLE IF NOT EXISTS %s (\n" +
                "  tournament VARCHAR(32) NOT NULL,\n" +
                "  uuid BINARY(16) NOT NULL,\n" +
                "  name VARCHAR(16),\n" +
                "  team VARCHAR(32),\n" +
                "  seed INT NOT NULL DEFAULT 0,\n" +
                "  place INT NOT NULL DEFAULT 0,\n" +
                "  eliminated BOOLEAN NOT NULL DEFAULT FALSE,\n" +
                "  PRIMARY KEY (tournament, uuid)\n" +
                ")").formatted(tTournamentPlayers));

        // Index names come from the table name or the prefix. With prefix "sg_" the first one is
        // idx_sg_stats_board.
        ensureIndex(tStats, tStats + "_board", "game, stat, amount");
        ensureIndex(tMatchPlayers, prefix + "mp_uuid", "uuid");
        ensureIndex(tMatches, tMatches + "_game", "game, ended");
        ensureIndex(tPlayers, tPlayers + "_name", "name");
        ensureIndex(tServers, tServers + "_beat", "heartbeat");
        ensureIndex(tTournaments, prefix + "tourn_state", "state, game");

        // Migration must run before schema_version is written. If the write came first, migrate
        // would read 3 and skip the ALTER.
        migrate();
        setMeta("schema_version", "3");
    }

    /**
     * Porta lo schema alla versione corrente con {@code ALTER} idempotenti. Un'evoluzione
     * dello schema si aggiunge qui e fa salire {@code schema_version}.
     */
    private void migrate() {
        int from;
        // A missing or unparsable version counts as 0, so the idempotent ALTERs run again. On a
        // fresh install this is also 0, and nothing is logged.
        try { from = Integer.parseInt(meta("schema_version", "0")); } catch (NumberFormatException e) { from = 0; }
        // Version 3 or higher is already current, and so is any later number.
        if (from >= 3) return;
        if (from > 0) plugin.getLogger().info("Upgrading the database schema from v" + from + " a v3...");

        // v2 -> v3: la colonna stat passa a 64 caratteri.
        //   MySQL accetta MODIFY, H2 accetta ALTER COLUMN: si prova ogni forma e si
        // ignora il fallimento. Resta un no-op valido anche su installazioni nate col DDL nuovo.
        alter("ALTER TABLE " + tStats + " MODIFY stat VARCHAR(64) NOT NULL",
              "ALTER TABLE " + tStats + " ALTER COLUMN stat VARCHAR(64) NOT NULL");
    }

    /** Prova una lista di {@code ALTER} equivalenti tra backend, ignorandone gli errori. */
    private void alter(String... variants) {
        for (String alter : variants) {
            // Each variant gets its own connection, so a rejected form cannot leave state that
            // affects the next one. The first form that succeeds ends the loop.
            try (Connection c = source.getConnection(); Statement s = c.createStatement()) {
                s.executeUpdate(alter);
                return;
            } catch (SQLException ignored) {}
        }
        // Non e' un errore: puo' essere gia' applicato sotto un'altra forma del backend.
        plugin.getLogger().warning("Migration not applied (probably already done): " + variants[0]);
    }

    private void execute(String template) {
        try (Connection c = source.getConnection(); Statement s = c.createStatement()) {
            s.executeUpdate(template);
        } catch (SQLException e) {
            // A table that cannot be created aborts construction. Missing indexes, by contrast,
            // are only logged.
            throw new IllegalStateException("creazione tabella fallita: " + e.getMessage(), e);
        }
    }

    /** Crea l'indice solo se non esiste gia'; un fallimento viene solo registrato. */
    private void ensureIndex(String table, String index, String columns) {
        try (Connection c = source.getConnection()) {
            if (indexExists(c, table, index)) return;
            try (Statement s = c.createStatement()) {
                // The "idx_" prefix here must stay in step with indexExists. Otherwise every start
                // would try to create the index again and log a failure.
                s.executeUpdate("CREATE INDEX idx_" + index + " ON " + table + " (" + columns + ")");
            }
        } catch (SQLException e) {
            // Un indice mancante rallenta una query di classifica, non blocca nulla: si logga e si prosegue.
            plugin.getLogger().warning("Indice idx_" + index + " not created: " + e.getMessage()
                    + " (leaderboards will be slower, everything else works)");
        }
    }

    private boolean indexExists(Connection c, String table, String index) {
        String want = ("idx_" + index).toLowerCase(Locale.ROOT);
        // Metadata lookup is tried with the name as given and again in upper case. A failure on
        // one form is ignored so the other is still tried.
        for (String t : new String[] { table, table.toUpperCase(Locale.ROOT) }) {
            try (ResultSet rs = c.getMetaData().getIndexInfo(null, null, t, false, false)) {
                while (rs.next()) {
                    String name = rs.getString("INDEX_NAME");
                    // Names are compared in lower case, matching the "idx_" name that ensureIndex
                    // creates.
                    if (name != null && name.toLowerCase(Locale.ROOT).equals(want)) return true;
                }
            } catch (SQLException ignored) {}
        }
        return false;
    }

    /**
     * Executes a query and builds the results. Throws nothing to the caller: failures
     * are logged and the fallback is returned.
     */
    public <T> T query(SqlWork<T> work, T fallback) {
        try (Connection c = source.getConnection()) {
            // Only SQLException is turned into the fallback. Unchecked exceptions from the work
            // reach the caller.
            return work.apply(c);
        } catch (SQLException e) {
            plugin.getLogger().warning("Query failed: " + e.getMessage());
            return fallback;
        }
    }

    /** Executes a statement without results. Write failures are logged, not propagated. */
    public void update(Consumer<Connection> work) {
        // Consumer cannot throw SQLException, so this catch covers only getting and closing the
        // connection. Statement errors must be caught inside the work.
        try (Connection c = source.getConnection()) {
            work.accept(c);
        } catch (SQLException e) {
            plugin.getLogger().warning("Write failed: " + e.getMessage());
        }
    }

    /**
     * Runs the work in a transaction and returns whether it took effect. On an SQL error
     * the work is rolled back and false is returned.
     */
    public boolean transaction(SqlWork<Boolean> work) {
        try (Connection c = source.getConnection()) {
            // The previous auto-commit mode is captured before switching it off, so the finally
            // block can restore whatever the pool handed out.
            boolean auto = c.getAutoCommit();
            c.setAutoCommit(false);
            try {
                // A result of false or null still commits. Any exception rolls the work back;
                // after an SQLException the method then returns false.
                Boolean done = work.apply(c);
                c.commit();
                return done != null && done;
            } catch (SQLException | RuntimeException e) {
                c.rollback();
                throw e;
            } finally {
                // L'autocommit va ripristinato prima che la connessione torni al pool.
                c.setAutoCommit(auto);
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Transaction failed: " + e.getMessage());
            return false;
        }
    }

    /** The "insert or update" statement, in MySQL syntax (H2 runs in MySQL mode). */
    public String upsert(String table, String columns, String values, String updates) {
        // All four pieces are pasted into the SQL text. Values should be "?" placeholders bound
        // afterwards, as setMeta does.
        return "INSERT INTO " + table + " (" + columns + ") VALUES (" + values + ")"
                + " ON DUPLICATE KEY UPDATE " + updates;
    }

    /** Packed UUID for {@code BINARY(16)} columns. */
    public static byte[] toBytes(UUID uuid) {
        // ByteBuffer writes big-endian, most significant half first, so the bytes follow the
        // UUID's text order. For 00112233-4455-6677-8899-aabbccddeeff the bytes run 00 11 22 ...
        // ee ff.
        ByteBuffer b = ByteBuffer.wrap(new byte[16]);
        b.putLong(uuid.getMostSignificantBits());
        b.putLong(uuid.getLeastSignificantBits());
        return b.array();
    }

    public static UUID fromBytes(byte[] bytes) {
        // A null array, or one that is not exactly 16 bytes, yields null rather than an exception.
        if (bytes == null || bytes.length != 16) return null;
        ByteBuffer b = ByteBuffer.wrap(bytes);
        return new UUID(b.getLong(), b.getLong());
    }

    // ---- Meta ----

    public void setMeta(String key, String value) {
        update(c -> {
            // VALUES(v) refers to the value of the row being inserted, so an existing key is
            // overwritten.
            try (var ps = c.prepareStatement(upsert(tMeta, "k, v", "?, ?", "v = VALUES(v)"))) {
                ps.setString(1, key);
                ps.setString(2, value);
                ps.executeUpdate();
            } catch (SQLException e) {
                // A failed meta write is only logged, never thrown.
                plugin.getLogger().warning("meta: " + e.getMessage());
            }
        });
    }

    public String meta(String key, String fallback) {
        return query(c -> {
            try (var ps = c.prepareStatement("SELECT v FROM " + tMeta + " WHERE k = ?")) {
                ps.setString(1, key);
                try (ResultSet rs = ps.executeQuery()) {
                    // A missing row returns the fallback, but a row whose v is NULL returns null.
                    return rs.next() ? rs.getString(1) : fallback;
                }
            }
        }, fallback);
    }

    /** Convenience: statement with binding and extraction of values; null results are skipped. */
    public <T> List<T> selectAll(String sql, Consumer<PreparedStatement> binder, Function<ResultSet, T> mapper) {
        return query(c -> {
            List<T> out = new ArrayList<>();
            try (var ps = c.prepareStatement(sql)) {
                // A null binder means the statement has no parameters.
                if (binder != null) binder.accept(ps);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        T item = mapper.apply(rs);
                        // A mapper that returns null drops that row. Any failure yields an
                        // immutable empty list.
                        if (item != null) out.add(item);
                    }
                }
            }
            return out;
        }, List.of());
    }

    /** True if the plugin is running on the local database. */
    public boolean isLocal() {
        return local;
    }

    public String description() {
        return description;
    }

    /** The table prefix in use. */
    public String prefix() {
        return prefix;
    }

    /** Local database file size in bytes (on MySQL: -1). */
    public long sizeBytes() {
        // -1 means "not local". A local file that does not exist yet reports 0.
        if (!local) return -1;
        File f = new File(plugin.getDataFolder(), "data/shadowgames.mv.db");
        return f.exists() ? f.length() : 0;
    }

    public void close() {
        // A second call finds the pool already closed and does nothing.
        if (source != null && !source.isClosed()) source.close();
    }

    /** A unit of work on a pooled connection. Not a {@code Function}: the checked
     * exception propagates to {@link #query}/{@link #transaction}, which handle it. */
    @FunctionalInterface
    public interface SqlWork<T> {
        /** @throws SQLException propagato a chi esegue il lavoro */
        T apply(Connection c) throws SQLException;
    }
}
