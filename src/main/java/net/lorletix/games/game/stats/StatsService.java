/*
 * Keeps per-player game statistics and leaderboards on top of the shared Database. Each increment
 * from record() is summed into an in-memory buffer, and into the player's cache when one is
 * loaded, so HUDs can read totals synchronously. flush() copies and clears that buffer and writes
 * it in one transaction with up to three attempts, putting it back if the last attempt fails.
 * finish() turns a completed match into stat increments, a history row and arena usage, then
 * flushes. start() must run first to load limits and schedule flushing, and stop() writes what is
 * left.
 */
package net.lorletix.games.game.stats;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.lorletix.games.GamesCore;
import net.lorletix.games.api.event.GameStatEvent;
import net.lorletix.games.core.config.ConfigFile;
import net.lorletix.games.core.storage.Database;
import net.lorletix.games.core.util.Ids;
import net.lorletix.games.game.Match;
import net.lorletix.games.game.MatchPlayer;
import net.lorletix.games.game.MatchResult;

import org.bukkit.Bukkit;

/**
 * Statistiche e leaderboard. Le scritture passano da un buffer in memoria e
 * vengono scaricate periodicamente con una transazione.
 */
public final class StatsService {

    /**
     * One leaderboard row: the player id, the name from the players table or "?" when none is
     * joined, and the stat amount.
     */
    public record Entry(UUID uuid, String name, long value) {}

    private final GamesCore core;
    // Accessi da piu thread: ConcurrentHashMap sempre.
    private final Map<UUID, Map<String, Long>> buffer = new ConcurrentHashMap<>();
    /**
     * Per-player totals keyed "game:stat", plus "*:stat" across games, present between loadCache
     * and unloadCache; record and set keep it current without waiting for the database.
     */
    private final Map<UUID, Map<String, Long>> cache = new ConcurrentHashMap<>();
    /**
     * Leaderboard rows keyed "game:stat:limit", each list replaced whole by refreshBoard when its
     * query finishes.
     */
    private final Map<String, List<Entry>> boards = new ConcurrentHashMap<>();
    /**
     * Time each board key was last refreshed, stamped when the query starts rather than when it
     * finishes.
     */
    private final Map<String, Long> boardTime = new ConcurrentHashMap<>();

    /**
     * Defaults used when there is no main config; start() overrides all three from it.
     */
    private long refreshMillis = 300_000;
    private int minDurationSeconds = 30;
    private int minPlayers = 2;

    public StatsService(GamesCore core) {
        this.core = core;
    }

    public void start() {
        ConfigFile cfg = core.configs().main();
        if (cfg != null) {
            // leaderboards.refresh becomes milliseconds for the age check in leaderboard(), and
            // stats.min-duration becomes whole seconds for finish().
            refreshMillis = cfg.getDuration("leaderboards.refresh", java.time.Duration.ofMinutes(5)).toMillis();
            minDurationSeconds = (int) cfg.getDuration("stats.min-duration", java.time.Duration.ofSeconds(30)).getSeconds();
            minPlayers = cfg.getInt("stats.min-players", 2, 1, 100);
        }
        // Periodic flush every 6000 scheduler units; writeBatch treats 40 units as about two
        // seconds, which makes this about five minutes.
        core.scheduler().repeating(6000, this::flush);
    }

    // ---------- scrittura (buffered) ----------

    public void record(UUID uuid, String game, String stat, long delta) {
        // Null ids and zero deltas are dropped before buffering, so no event or achievement check
        // fires for them; game must be non-null because it is lowercased below.
        if (uuid == null || delta == 0) return;
        // Each delta is stored twice, under "game:stat" and under "*:stat", so the "*" pseudo-game
        // holds a running total; record(u, "Duels", "kills", 3) adds 3 to both "duels:kills" and
        // "*:kills".
        String key = Ids.stat(stat);
        buffer.computeIfAbsent(uuid, u -> new ConcurrentHashMap<>())
                .merge(game.toLowerCase(Locale.ROOT) + ":" + key, delta, Long::sum);
        buffer.computeIfAbsent(uuid, u -> new ConcurrentHashMap<>())
                .merge("*:" + key, delta, Long::sum);
        // Only players with a loaded cache see the delta here; for others it reaches the database
        // at the next flush.
        Map<String, Long> c = cache.get(uuid);
        if (c != null) {
            c.merge(game.toLowerCase(Locale.ROOT) + ":" + key, delta, Long::sum);
            c.merge("*:" + key, delta, Long::sum);
        }
        // The event and achievement check get the normalized stat key but the game id as passed,
        // not lowercased.
        Bukkit.getPluginManager().callEvent(new GameStatEvent(uuid, game, key, delta));
        core.achievements().onStat(uuid, game, key);
    }

    // ---------- cache in memoria (per valori consultabili in sync) ----------

    public void loadCache(UUID uuid) {
        // The empty map goes in before the async load. Deltas recorded meanwhile land here and the
        // loaded values are merged into them below.
        cache.put(uuid, new ConcurrentHashMap<>()); // subito consultabile, anche se vuoto
        // Without storage the player keeps the empty map, so cached() reports 0 until record()
        // adds deltas.
        if (!core.hasStorage()) return;
        Database db = core.db();
        core.scheduler().async(() -> {
            // Rows become "game:stat" keys, the same shape record() builds; games are written
            // lowercased, so the keys line up.
            Map<String, Long> loaded = db.query(c -> {
                Map<String, Long> m = new ConcurrentHashMap<>();
                try (PreparedStatement ps = c.prepareStatement(
                        "SELECT game, stat, amount FROM " + db.tStats + " WHERE uuid = ?")) {
                    ps.setBytes(1, Database.toBytes(uuid));
                    try (ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) m.put(rs.getString(1) + ":" + rs.getString(2), rs.getLong(3));
                    }
                }
                return m;
            }, new ConcurrentHashMap<>());
            // record() puo aver gia accumulato delta mentre caricavamo: vanno sommati,
            // non sovrascritti, o andrebbero persi.
            Map<String, Long> existing = cache.get(uuid);
            // If unloadCache removed the entry while the query ran, existing is null and the
            // loaded map is stored on its own.
            if (existing != null) loaded.forEach((k, v) -> existing.merge(k, v, Long::sum));
            else cache.put(uuid, loaded);
        });
    }

    public void unloadCache(UUID uuid) {
        // Only the cache goes; deltas for the player still in buffer are written by the next
        // flush.
        cache.remove(uuid);
    }

    /** Valore dalla cache (0 se assente). Per HUD, placeholder e premi. */
    public long cached(UUID uuid, String game, String stat) {
        // A missing cache and a missing key both read as 0, so a player whose load has not
        // finished looks like one with no stats.
        Map<String, Long> c = cache.get(uuid);
        if (c == null) return 0;
        Long v = c.get(game.toLowerCase(Locale.ROOT) + ":" + Ids.stat(stat));
        return v == null ? 0 : v;
    }

    /** Tutte le statistiche di un gioco dalla cache. */
    public Map<String, Long> cachedAll(UUID uuid, String game) {
        Map<String, Long> c = cache.get(uuid);
        if (c == null) return Map.of();
        // The game part is stripped: with game "Duels", "duels:kills" comes out as "kills", and
        // passing "*" returns the cross-game totals.
        String prefix = game.toLowerCase(Locale.ROOT) + ":";
        Map<String, Long> out = new java.util.LinkedHashMap<>();
        for (var e : c.entrySet()) {
            if (e.getKey().startsWith(prefix)) out.put(e.getKey().substring(prefix.length()), e.getValue());
        }
        return out;
    }

    public boolean isCached(UUID uuid) {
        // True from the moment loadCache is called, even while the database load is still running.
        return cache.containsKey(uuid);
    }

    /** Rapporto tra due statistiche in cache (il numeratore se il denominatore e 0). */
    public double ratio(UUID uuid, String game, String top, String bottom) {
        long high = cached(uuid, game, top);
        long low = cached(uuid, game, bottom);
        // Worked example: 10 kills over 4 deaths gives 2.5; over 0 deaths the numerator 10.0 is
        // returned instead of dividing by zero.
        return low == 0 ? high : (double) high / low;
    }

    /** Scrittura immediata (admin): aggiorna anche la cache. */
    public void set(UUID uuid, String game, String stat, long value) {
        String key = Ids.stat(stat);
        Map<String, Long> c = cache.get(uuid);
        // Only the per-game key is overwritten; the cached "*:stat" total keeps its old value.
        if (c != null) c.put(game.toLowerCase(Locale.ROOT) + ":" + key, value);
        // The value skips the buffer and is written as an absolute amount; a delta for the same
        // key still in buffer is added on top at the next flush, since writeBatch upserts with
        // amount = amount + VALUES(amount).
        if (!core.hasStorage()) return;
        var db = core.db();
        core.scheduler().async(() -> db.update(connection -> {
            try (PreparedStatement ps = connection.prepareStatement(db.upsert(db.tStats,
                    "uuid, game, stat, amount, updated", "?, ?, ?, ?, ?",
                    "amount = VALUES(amount), updated = VALUES(updated)"))) {
                ps.setBytes(1, Database.toBytes(uuid));
                ps.setString(2, game.toLowerCase(Locale.ROOT));
                ps.setString(3, key);
                ps.setLong(4, value);
                ps.setLong(5, System.currentTimeMillis());
                ps.executeUpdate();
            } catch (SQLException e) {
                // Failures are logged and swallowed; the cached value set above stays as it is.
                core.log().warning("stats.set: " + e.getMessage());
            }
        }));
    }

    /** Imposta la stat solo se e un nuovo record (max, o min per placement). */
    public void recordBest(UUID uuid, String game, String stat, long value, boolean lowerIsBetter) {
        // The comparison uses the stored value from read(), which passes stat without Ids.stat and
        // does not see unflushed deltas; set() runs only once the read completes.
        read(uuid, game, stat).thenAccept(current -> {
            // A current value of 0 counts as no record, so any value replaces it; with
            // lowerIsBetter a stored place 3 is replaced by 1 but not by 4, otherwise a streak of
            // 5 is replaced by 7.
            boolean better = current == 0 || (lowerIsBetter ? value < current : value > current);
            if (better) set(uuid, game, stat, value);
        });
    }

    /** Registra le statistiche base di fine partita per tutti i partecipanti. */
    public void finish(Match match, MatchResult result) {
        // Matches that do not count still flush, so whatever is buffered is written now.
        if (!result.countsForStats()) {
            flush();
            return;
        }
        long secs = match.elapsed().getSeconds();
        // The player count is participants().size(), which includes spectators even though they
        // get no stats below; with the defaults a 25-second match or a one-player match records
        // nothing.
        boolean countable = secs >= minDurationSeconds && match.participants().size() >= minPlayers;
        if (countable) {
            for (MatchPlayer p : match.participants()) {
                if (p.status() == MatchPlayer.Status.SPECTATOR) continue;
                boolean won = result.won(p);
                record(p.uuid(), match.gameId(), "played", 1);
                record(p.uuid(), match.gameId(), won ? "wins" : "losses", 1);
                // Time played accumulates match by match, and damage is rounded to whole units, so
                // 12.5 becomes 13.
                record(p.uuid(), match.gameId(), "time_played", p.timePlayedSeconds());
                record(p.uuid(), match.gameId(), "damage_dealt", Math.round(p.damageDealt()));
                record(p.uuid(), match.gameId(), "damage_taken", Math.round(p.damageTaken()));
                // Bests go through recordBest, so they replace rather than add; zero streaks and
                // placements are skipped.
                if (p.bestStreak() > 0) recordBest(p.uuid(), match.gameId(), "best_streak", p.bestStreak(), false);
                if (p.placement() > 0) recordBest(p.uuid(), match.gameId(), "best_place", p.placement(), true);

                // stat per kit
                String kit = p.kitId();
                if (kit != null && !kit.isBlank()) {
                    // Kit stats use dotted keys "kit.<id>.played" and "kit.<id>.wins", which
                    // kitTotals later splits back apart.
                    record(p.uuid(), match.gameId(), "kit." + kit + ".played", 1);
                    if (won) record(p.uuid(), match.gameId(), "kit." + kit + ".wins", 1);
                }
            }
            // History and arena usage are written only for countable matches.
            writeHistory(match, result);
            writeArenaStats(match);
        }
        // Flushing here writes the match's increments now instead of at the next periodic flush.
        flush();
    }

    /** Storico partita con i risultati di ogni partecipante. */
    private void writeHistory(Match match, MatchResult result) {
        if (!core.hasStorage()) return;
        var db = core.db();
        // Without a main config the server id falls back to "server-1".
        String server = core.configs().main() == null ? "server-1"
                : core.configs().main().getString("core.server-id", "server-1");
        // All match values are read here on the calling thread and captured, so the async task
        // never touches the live Match; spectators are part of this copy and of the players count.
        List<MatchPlayer> snapshot = new ArrayList<>(match.participants());
        long started = match.startedAt();
        long ended = System.currentTimeMillis();
        int duration = (int) match.elapsed().getSeconds();
        String game = match.gameId();
        String arena = match.arena().id();
        String winnerName = result.winnerName();
        String outcome = result.outcome().name();
        core.scheduler().async(() -> db.update(c -> {
            try (PreparedStatement ps = c.prepareStatement(
                    "INSERT INTO " + db.tMatches + " (game, arena, server, started, ended, duration, players, winner, outcome) "
                            + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", PreparedStatement.RETURN_GENERATED_KEYS)) {
                ps.setString(1, game);
                ps.setString(2, arena);
                ps.setString(3, server);
                ps.setLong(4, started);
                ps.setLong(5, ended);
                ps.setInt(6, duration);
                ps.setInt(7, snapshot.size());
                ps.setString(8, winnerName);
                ps.setString(9, outcome);
                ps.executeUpdate();

                // If no generated key comes back, matchId stays 0 and the per-player rows are
                // skipped, leaving only the match row.
                long matchId = 0;
                try (ResultSet keys = ps.getGeneratedKeys()) {
                    if (keys.next()) matchId = keys.getLong(1);
                }
                if (matchId == 0) return;

                try (PreparedStatement mp = c.prepareStatement(
                        "INSERT INTO " + db.tMatchPlayers
                                + " (match_id, uuid, team, place, kills, deaths, score, time_played, left_early) "
                                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
                    for (MatchPlayer p : snapshot) {
                        mp.setLong(1, matchId);
                        mp.setBytes(2, Database.toBytes(p.uuid()));
                        // A player without a team is stored with an empty team string.
                        mp.setString(3, p.team() == null ? "" : p.team().id());
                        mp.setInt(4, p.placement());
                        mp.setInt(5, p.kills());
                        mp.setInt(6, p.deaths());
                        mp.setInt(7, p.score());
                        mp.setInt(8, (int) p.timePlayedSeconds());
                        // left_early is true for anyone who is neither still playing nor
                        // eliminated.
                        mp.setBoolean(9, !(p.isPlaying() || p.isEliminated()));
                        mp.addBatch();
                    }
                    // All player rows go in one batch on the same connection as the match insert.
                    mp.executeBatch();
                }
            } catch (SQLException e) {
                core.log().warning("match history: " + e.getMessage());
            }
        }));
    }

    /** Utilizzo delle arene. */
    private void writeArenaStats(Match match) {
        if (!core.hasStorage()) return;
        var db = core.db();
        String game = match.gameId();
        String arena = match.arena().id();
        int players = match.participants().size();
        int duration = (int) match.elapsed().getSeconds();
        core.scheduler().async(() -> db.update(c -> {
            // The first play of an arena inserts plays 1 and votes 0; later plays add 1 to plays
            // and add this match's players and duration to the totals, so total_duration / plays
            // is the mean duration.
            try (PreparedStatement ps = c.prepareStatement(db.upsert(db.tArenaStats,
                    "game, arena, plays, total_players, total_duration, votes, last_played",
                    "?, ?, 1, ?, ?, 0, ?",
                    "plays = plays + 1, total_players = total_players + VALUES(total_players), "
                            + "total_duration = total_duration + VALUES(total_duration), last_played = VALUES(last_played)"))) {
                ps.setString(1, game);
                ps.setString(2, arena);
                ps.setInt(3, players);
                ps.setInt(4, duration);
                ps.setLong(5, System.currentTimeMillis());
                ps.executeUpdate();
            } catch (SQLException e) {
                core.log().warning("arena stats: " + e.getMessage());
            }
        }));
    }

    /** Sposta il buffer nel database in una transazione (chiamato a intervalli). */
    public void flush() {
        // Without storage nothing is written and the buffer keeps growing in memory.
        if (buffer.isEmpty() || !core.hasStorage()) return;
        // Snapshot del buffer, poi svuotamento.
        Map<UUID, Map<String, Long>> snap = new java.util.LinkedHashMap<>();
        // Inner maps are copied before clearing, so the async write has its own maps while
        // record() starts filling new ones.
        for (var e : buffer.entrySet()) snap.put(e.getKey(), new java.util.LinkedHashMap<>(e.getValue()));
        buffer.clear();
        Database db = core.db();
        // Periodic flushes get up to three attempts.
        core.scheduler().async(() -> writeBatch(db, snap, 3));
    }

    /** Flush bloccante (usato da stop(), per non perdere il buffer). */
    public void flushBlocking() {
        if (buffer.isEmpty() || !core.hasStorage()) return;
        // Runs on the calling thread with a single attempt; if it fails, writeBatch merges the
        // data back into buffer.
        Map<UUID, Map<String, Long>> snap = new java.util.LinkedHashMap<>(buffer);
        buffer.clear();
        writeBatch(core.db(), snap, 1);
    }

    private void writeBatch(Database db, Map<UUID, Map<String, Long>> snap, int attemptsLeft) {
        // The whole snapshot is one batch in one transaction and is retried as a unit when
        // db.transaction returns false.
        boolean ok = db.transaction(c -> {
            try (PreparedStatement ps = c.prepareStatement(db.upsert(db.tStats,
                    "uuid, game, stat, amount, updated", "?, ?, ?, ?, ?",
                    "amount = amount + VALUES(amount), updated = VALUES(updated)"))) {
                long now = System.currentTimeMillis();
                for (var entry : snap.entrySet()) {
                    byte[] uuid = Database.toBytes(entry.getKey());
                    for (var s : entry.getValue().entrySet()) {
                        // Keys split at the first colon: "duels:kills" gives game "duels" and stat
                        // "kills", "*:kills" gives game "*"; the game part must therefore hold no
                        // colon.
                        int sep = s.getKey().indexOf(':');
                        ps.setBytes(1, uuid);
                        ps.setString(2, s.getKey().substring(0, sep));
                        ps.setString(3, s.getKey().substring(sep + 1));
                        ps.setLong(4, s.getValue());
                        // All rows of one flush share a single timestamp.
                        ps.setLong(5, now);
                        ps.addBatch();
                    }
                }
                ps.executeBatch();
            }
            return true;
        });
        // Starting from 3: a failure waits 40 units and retries with 2, a second waits and retries
        // with 1, and a third falls through to the re-buffer branch.
        if (!ok && attemptsLeft > 1) {
            // Backoff ~2s e nuovo tentativo.
            core.scheduler().later(40L, () -> core.scheduler().async(
                    () -> writeBatch(db, snap, attemptsLeft - 1)));
        } else if (!ok) {
            // Tentativi esauriti: reinserimento nel buffer. Il prossimo
            // flush riprovera. I delta nel frattempo sono gia nel buffer:
            // si sommano invece di sovrascriversi.
            core.log().warning("Stats write failed after all retries: " + snap.size() + " players. The data stays in memory.");
            for (var e : snap.entrySet()) {
                // Merging rather than putting keeps deltas that record() added after the snapshot
                // was taken.
                Map<String, Long> target = buffer.computeIfAbsent(e.getKey(), u -> new ConcurrentHashMap<>());
                e.getValue().forEach((k, v) -> target.merge(k, v, Long::sum));
            }
        }
    }

    // ---------- lettura ----------

    public CompletableFuture<Long> read(UUID uuid, String game, String stat) {
        // Without storage every read resolves to 0 at once.
        if (!core.hasStorage()) return CompletableFuture.completedFuture(0L);
        Database db = core.db();
        return core.scheduler().supplyAsync(() -> db.query(c -> {
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT amount FROM " + db.tStats + " WHERE uuid = ? AND game = ? AND stat = ?")) {
                ps.setBytes(1, Database.toBytes(uuid));
                ps.setString(2, game.toLowerCase(Locale.ROOT));
                // stat is used as given, without Ids.stat, so callers must pass the stored key
                // form.
                ps.setString(3, stat);
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next() ? rs.getLong(1) : 0L;
                }
            }
        }, 0L));
    }

    public CompletableFuture<Map<String, Long>> readAll(UUID uuid, String game) {
        if (!core.hasStorage()) return java.util.concurrent.CompletableFuture.completedFuture(Map.of());
        Database db = core.db();
        // Returns stat names without the game prefix for that one game; game "*" gives the
        // cross-game totals.
        return core.scheduler().supplyAsync(() -> db.query(c -> {
            Map<String, Long> out = new java.util.LinkedHashMap<>();
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT stat, amount FROM " + db.tStats + " WHERE uuid = ? AND game = ?")) {
                ps.setBytes(1, Database.toBytes(uuid));
                ps.setString(2, game.toLowerCase(Locale.ROOT));
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) out.put(rs.getString(1), rs.getLong(2));
                }
            }
            return out;
        }, Map.of()));
    }

    public List<Entry> leaderboard(String game, String stat, int limit) {
        // Each limit is cached separately, so the top 10 and top 5 of one stat are two boards.
        String cacheKey = game.toLowerCase(Locale.ROOT) + ":" + stat + ":" + limit;
        Long when = boardTime.get(cacheKey);
        List<Entry> cached = boards.get(cacheKey);
        // Example with the default 300000 ms: a call at 0 s starts a query and returns an empty
        // list, at 100 s it returns the loaded rows, and at 310 s it returns the old rows and
        // starts another query.
        if (cached != null && when != null && System.currentTimeMillis() - when < refreshMillis) {
            return cached;
        }
        // The call never waits for the query; it returns what was cached before, or an empty list.
        refreshBoard(game, stat, limit, cacheKey);
        return cached == null ? List.of() : cached;
    }

    private void refreshBoard(String game, String stat, int limit, String cacheKey) {
        if (!core.hasStorage()) return;
        Database db = core.db();
        // Stamping the time before the async query stops later calls within the window from
        // starting duplicate queries.
        boardTime.put(cacheKey, System.currentTimeMillis());
        core.scheduler().async(() -> {
            List<Entry> rows = db.query(c -> {
                List<Entry> list = new ArrayList<>();
                try (PreparedStatement ps = c.prepareStatement(
                        "SELECT s.uuid, p.name, s.amount FROM " + db.tStats + " s "
                                + "LEFT JOIN " + db.tPlayers + " p ON p.uuid = s.uuid "
                                + "WHERE s.game = ? AND s.stat = ? ORDER BY s.amount DESC LIMIT ?")) {
                    ps.setString(1, game.toLowerCase(Locale.ROOT));
                    ps.setString(2, stat);
                    // A limit below 1 is raised to 1.
                    ps.setInt(3, Math.max(1, limit));
                    try (ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) {
                            UUID id = Database.fromBytes(rs.getBytes(1));
                            String name = rs.getString(2);
                            // Players missing from the players table are named "?".
                            list.add(new Entry(id, name == null ? "?" : name, rs.getLong(3)));
                        }
                    }
                }
                return list;
            }, List.of());
            boards.put(cacheKey, rows);
        });
    }

    /** Conteggi per kit: partite giocate e vittorie. */
    public Map<String, long[]> kitTotals(String game) {
        // Unlike read(), this runs the query on the calling thread and returns the result
        // directly.
        if (!core.hasStorage()) return Map.of();
        Database db = core.db();
        return db.query(c -> {
            Map<String, long[]> out = new java.util.TreeMap<>();
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT stat, SUM(amount) FROM " + db.tStats
                            + " WHERE game = ? AND stat LIKE 'kit.%' GROUP BY stat")) {
                ps.setString(1, game.toLowerCase(Locale.ROOT));
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        // kit.<id>.played / kit.<id>.wins
                        String stat = rs.getString(1);
                        int last = stat.lastIndexOf('.');
                        // Keys with no kit id between "kit." and the last dot are skipped:
                        // "kit.played" and "kit..wins" have their last dot at index 3 and 4.
                        if (last <= 4) continue;
                        // For "kit.sword.wins" the last dot is at 9, so kitId is "sword"; a key
                        // ending in ".wins" fills slot 1, any other fills slot 0, played.
                        String kitId = stat.substring(4, last);
                        boolean wins = stat.endsWith(".wins");
                        long[] pair = out.computeIfAbsent(kitId, k -> new long[2]);
                        // The value is the sum over all players for that key.
                        pair[wins ? 1 : 0] = rs.getLong(2);
                    }
                }
            }
            return out;
        }, Map.of());
    }

    /** Tutte le statistiche di tutti i giocatori, per l'esportazione. */
    public List<String[]> exportRows() {
        if (!core.hasStorage()) return List.of();
        Database db = core.db();
        // Runs on the calling thread; each row is name, game, stat and amount as strings, sorted
        // by game, then stat, then amount descending.
        return db.query(c -> {
            List<String[]> out = new java.util.ArrayList<>();
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT p.name, s.game, s.stat, s.amount FROM " + db.tStats + " s "
                            + "LEFT JOIN " + db.tPlayers + " p ON p.uuid = s.uuid "
                            + "ORDER BY s.game, s.stat, s.amount DESC");
                 ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    out.add(new String[]{rs.getString(1) == null ? "?" : rs.getString(1),
                            rs.getString(2), rs.getString(3), String.valueOf(rs.getLong(4))});
                }
            }
            return out;
        }, List.of());
    }

    public CompletableFuture<Integer> rank(UUID uuid, String game, String stat) {
        if (!core.hasStorage()) return java.util.concurrent.CompletableFuture.completedFuture(0);
        Database db = core.db();
        return core.scheduler().supplyAsync(() -> db.query(c -> {
            // A player with no stored value has no place, as the count below would give 1.
            try (PreparedStatement has = c.prepareStatement("SELECT 1 FROM " + db.tStats
                    + " WHERE uuid = ? AND game = ? AND stat = ?")) {
                has.setBytes(1, Database.toBytes(uuid));
                has.setString(2, game.toLowerCase(Locale.ROOT));
                has.setString(3, stat);
                try (ResultSet rs = has.executeQuery()) {
                    if (!rs.next()) return 0;
                }
            }
            // Rank is one plus the count of rows with a strictly greater amount, so ties share a
            // rank: with 50, 40, 40 and 30, both 40s are rank 2 and 30 is rank 4.
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT COUNT(*) + 1 FROM " + db.tStats
                            + " WHERE game = ? AND stat = ? AND amount > (SELECT amount FROM " + db.tStats
                            + "  WHERE uuid = ? AND game = ? AND stat = ?)")) {
                ps.setString(1, game.toLowerCase(Locale.ROOT));
                ps.setString(2, stat);
                ps.setBytes(3, Database.toBytes(uuid));
                ps.setString(4, game.toLowerCase(Locale.ROOT));
                ps.setString(5, stat);
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next() ? rs.getInt(1) : 0;
                }
            }
        }, 0));
    }

    /** Azzera le statistiche di un giocatore (di un gioco o di tutti). */
    public void reset(UUID uuid, String game) {
        if (!core.hasStorage()) return;
        Database db = core.db();
        core.scheduler().async(() -> db.update(c -> {
            // A null game deletes the player's rows for every game, "*" totals included; otherwise
            // only that game's rows go.
            String sql = game == null
                    ? "DELETE FROM " + db.tStats + " WHERE uuid = ?"
                    : "DELETE FROM " + db.tStats + " WHERE uuid = ? AND game = ?";
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                ps.setBytes(1, Database.toBytes(uuid));
                if (game != null) ps.setString(2, game.toLowerCase(Locale.ROOT));
                ps.executeUpdate();
            } catch (SQLException e) {
                core.log().warning("reset statistiche: " + e.getMessage());
            }
        }));
        // Board caches are cleared at once, without waiting for the delete, so the next
        // leaderboard call starts a fresh query.
        boards.clear();
        boardTime.clear();
    }

    public void stop() {
        // Writes the remaining buffer synchronously so that shutdown does not drop it.
        flushBlocking();
    }
}
