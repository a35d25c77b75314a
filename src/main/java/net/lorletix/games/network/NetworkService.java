package net.lorletix.games.network;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.lorletix.games.GamesCore;
import net.lorletix.games.core.config.ConfigFile;
import net.lorletix.games.core.storage.Database;
import net.lorletix.games.core.util.TimeUtil;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Rete multi-server basata su MySQL condiviso.
 *
 * <p>Ogni server scrive una riga nella tabella {@code servers} e tutti leggono
 * da lì. Quello che ogni riga contiene basta a decidere il trasferimento:
 * ruolo, giochi ospitati, carico.</p>
 *
 * <p>Il trasferimento di un giocatore è in due gambe:</p>
 * <ol>
 *   <li>si cerca un server che ospiti quel gioco, si scrive un ticket (uuid
 *   giocatore, server di destinazione, gioco, arena, party) e lo si manda via
 *   proxy ({@link ProxyBridge});</li>
 *   <li>il server di destinazione cerca un ticket per quell'uuid: se c'è, non
 *   è scaduto e punta a lui, il giocatore entra nell'arena indicata.</li>
 * </ol>
 *
 * <p>Se il giocatore non arriva, il ticket scade e viene ramazzato.</p>
 *
 * <p>Senza MySQL la rete non parte: un H2 locale non è condivisibile fra più
 * server.</p>
 */
public final class NetworkService {

    /**
     * Game ids and the server id are compared as lowercase strings throughout, so every writer and
     * reader must lowercase the same way.
     */
    private final GamesCore core;

    /**
     * Un ticket di trasferimento. Chi lo scrive nomina la destinazione; chi
     * lo riceve entra nell'arena se il server è il suo, lo butta via altrimenti.
     */
    public record Ticket(UUID uuid, String target, String game, String arena,
                         String party, long created) {}

    private boolean enabled;
    private String serverId = "server-1";
    private String displayName = "server-1";
    private ServerInfo.Role role = ServerInfo.Role.GAMES;
    private long heartbeatTicks = 100L;
    private long staleMillis = 20_000L;
    private long ticketMillis = 60_000L;
    private int capacity;

    /** Cache dei server, aggiornata a ogni beat. Mai null. */
    private volatile List<ServerInfo> servers = List.of();

    /** Anti-spam: chi ha già chiesto un trasferimento, per poco evitare doppioni. */
    private final Map<UUID, Long> sending = new ConcurrentHashMap<>();

    public NetworkService(GamesCore core) {
        this.core = core;
    }

    /** Avvia la rete: registra il server e parte il beat. */
    public void start() {
        ConfigFile config = core.configs().main();
        if (config != null) {
            enabled = config.getBool("network.enabled", false);
            // Lowercased so it matches the id stored in the servers table and the target written
            // into tickets, which are compared with equals().
            serverId = config.getString("core.server-id", "server-1").toLowerCase(Locale.ROOT);
            displayName = config.getString("network.display-name", serverId);
            // Range 0 to 100000. A value of 0 means no declared cap: isFull() is then never true
            // and load() falls back to online/100.
            capacity = config.getInt("network.capacity", Bukkit.getMaxPlayers(), 0, 100000);
            staleMillis = config.getDuration("network.stale-after", Duration.ofSeconds(20)).toMillis();
            ticketMillis = config.getDuration("network.ticket-life", Duration.ofSeconds(60)).toMillis();
            // Floor of 20 ticks, so a zero or tiny duration cannot schedule the beat every tick.
            heartbeatTicks = Math.max(20L, TimeUtil.ticks(
                    config.getDuration("network.heartbeat", Duration.ofSeconds(5))));
            try {
                role = ServerInfo.Role.valueOf(
                        config.getString("network.role", "GAMES").toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException bad) {
                // An unknown role name in the config falls back to GAMES rather than stopping
                // startup.
                role = ServerInfo.Role.GAMES;
            }
        }
        // The config flag alone is not enough; the license feature must also allow it.
        enabled = enabled
                && core.license().feature("Rete multi-server", core.license().limits().network());
        if (!enabled) return;

        if (!core.hasStorage()) {
            core.suite().degrade("Network",
                    "a database is required to coordinate several servers");
            enabled = false;
            return;
        }
        // Un H2 locale non è condivisibile fra più server: la rete non parte.
        if (core.db().isLocal()) {
            core.log().warning("network.enabled is true but storage is local H2. "
                    + "Multi-server needs a shared MySQL: the network stays off.");
            core.suite().degrade("Network", "local H2 cannot be shared: MySQL is required");
            enabled = false;
            return;
        }

        // The repeating beat only fires after a full interval, so the extra beat at 40 ticks
        // publishes this server sooner.
        core.scheduler().repeating(heartbeatTicks, this::beat);
        // Primo beat dopo il boot, perché gli altri server vedano subito questo.
        core.scheduler().later(40L, this::beat);
        core.log().info("Network on: this server is '" + serverId + "' (" + role + ").");
    }

    public boolean isEnabled() { return enabled; }
    public String serverId() { return serverId; }
    public ServerInfo.Role role() { return role; }

    /** Vero se questo server fa da lobby nel network. */
    public boolean isLobbyServer() {
        return enabled && role == ServerInfo.Role.LOBBY;
    }

    // --- heartbeat -----------------------------------------------------------

    /** Scrive questo server nel database e rilegge la lista. Le query girano async. */
    private void beat() {
        if (!enabled || !core.hasStorage()) return;

        // These counts are taken on the calling thread before the async hop, so the worker only
        // touches the database.
        int online = Bukkit.getOnlinePlayers().size();
        int matches = core.matches().all().size();
        int playing = core.matches().playerCount();
        // Comma-joined; readServers splits on the same comma, so this is the only format the
        // column is read back in.
        String games = String.join(",", hostedGames());

        var db = core.db();
        core.scheduler().async(() -> {
            db.update(connection -> {
                try (PreparedStatement ps = connection.prepareStatement(db.upsert(db.tServers,
                        "id, display_name, role, games, online, capacity, matches, playing, heartbeat",
                        "?, ?, ?, ?, ?, ?, ?, ?, ?",
                        "display_name = VALUES(display_name), role = VALUES(role), "
                                + "games = VALUES(games), online = VALUES(online), "
                                + "capacity = VALUES(capacity), matches = VALUES(matches), "
                                + "playing = VALUES(playing), heartbeat = VALUES(heartbeat)"))) {
                    ps.setString(1, serverId);
                    ps.setString(2, displayName);
                    ps.setString(3, role.name());
                    ps.setString(4, games);
                    ps.setInt(5, online);
                    ps.setInt(6, capacity);
                    ps.setInt(7, matches);
                    ps.setInt(8, playing);
                    // This server's wall clock. Other servers judge liveness with their own
                    // clocks, so clock drift counts against staleMillis.
                    ps.setLong(9, System.currentTimeMillis());
                    ps.executeUpdate();
                } catch (java.sql.SQLException e) {
                    core.log().warning("heartbeat: " + e.getMessage());
                }
            });
            // The whole list is replaced in one volatile write, so readers see either the old list
            // or the new one, never a partial list.
            servers = readServers();
            // Ticket cleanup rides on the heartbeat and runs on the same worker.
            sweepTickets();
        });
    }

    /** I giochi giocabili su questo server: usato dal beat per pubblicarlo. */
    private List<String> hostedGames() {
        // Only GAMES servers advertise games, so a LOBBY row always has an empty list.
        if (role != ServerInfo.Role.GAMES) return List.of();
        List<String> out = new java.util.ArrayList<>();
        for (String id : core.games().ids()) {
            // A game is advertised only while it has at least one playable arena.
            if (!core.arenas().playable(id).isEmpty()) out.add(id);
        }
        return out;
    }

    /** Rilegge tutti i server. Chiamato dal beat, fuori dal main thread. */
    private List<ServerInfo> readServers() {
        var db = core.db();
        return db.query(connection -> {
            List<ServerInfo> out = new java.util.ArrayList<>();
            try (PreparedStatement ps = connection.prepareStatement("SELECT id, display_name, "
                    + "role, games, online, capacity, matches, playing, heartbeat FROM "
                    + db.tServers);
                    ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String games = rs.getString(4);
                    // A null or blank column becomes an empty list. Entries are lowercased here so
                    // hosts() can compare them directly.
                    List<String> list = games == null || games.isBlank()
                            ? List.of() : List.of(games.toLowerCase(Locale.ROOT).split(","));
                    ServerInfo.Role r;
                    try {
                        r = ServerInfo.Role.valueOf(rs.getString(3));
                    } catch (IllegalArgumentException bad) {
                        // Unknown role text maps to NONE, which both pickFor and pickLobby skip.
                        r = ServerInfo.Role.NONE;
                    }
                    out.add(new ServerInfo(rs.getString(1), rs.getString(2), r, list,
                            rs.getInt(5), rs.getInt(6), rs.getInt(7), rs.getInt(8),
                            rs.getLong(9)));
                }
            }
            return out;
        }, List.of());
    }

    /** I server vivi adesso. Usa la cache, niente query bloccanti. */
    public List<ServerInfo> alive() {
        List<ServerInfo> out = new java.util.ArrayList<>();
        for (ServerInfo s : servers) if (s.isAlive(staleMillis)) out.add(s);
        // Sorting by id gives a stable order, which decides ties in the pick methods.
        out.sort(Comparator.comparing(ServerInfo::id));
        return out;
    }

    /** Tutti i server registrati, anche quelli morti. */
    public List<ServerInfo> all() { return servers; }

    /** Il server corrente, se presente nella cache. */
    public ServerInfo self() {
        // Returns null until the first beat has read the table back.
        for (ServerInfo s : servers) if (s.id().equals(serverId)) return s;
        return null;
    }

    /** Giocatori totali sul network (somma dei server vivi). */
    public int networkOnline() {
        int sum = 0;
        for (ServerInfo s : alive()) sum += s.online();
        return sum;
    }

    /** Giocatori in partita sul network. */
    public int networkPlaying() {
        int sum = 0;
        for (ServerInfo s : alive()) sum += s.playing();
        return sum;
    }

    /** Partite aperte sul network. */
    public int networkMatches() {
        int sum = 0;
        for (ServerInfo s : alive()) sum += s.matches();
        return sum;
    }

    /**
     * Qualcuno di diverso da questo server ospita il gioco? Senza, ha poco
     * senso cercare un trasferimento.
     */
    public boolean anyoneHosts(String gameId) {
        for (ServerInfo s : alive()) {
            if (s.id().equals(serverId)) continue;
            if (s.hosts(gameId)) return true;
        }
        return false;
    }

    /** Il server di gioco meno carico che ospita {@code gameId}. */
    public ServerInfo pickFor(String gameId) {
        ServerInfo best = null;
        for (ServerInfo s : alive()) {
            if (s.id().equals(serverId)) continue;
            if (s.role() != ServerInfo.Role.GAMES) continue;
            if (!s.hosts(gameId)) continue;
            if (s.isFull()) continue;
            // Strict less-than keeps the earlier server on a tie. Because alive() is sorted by id,
            // two servers at load 0.5 named "a" and "b" resolve to "a".
            if (best == null || s.load() < best.load()) best = s;
        }
        return best;
    }

    /** Il server lobby meno carico, escluso questo. */
    public ServerInfo pickLobby() {
        ServerInfo best = null;
        for (ServerInfo s : alive()) {
            if (s.id().equals(serverId)) continue;
            if (s.role() != ServerInfo.Role.LOBBY) continue;
            if (s.isFull()) continue;
            if (best == null || s.load() < best.load()) best = s;
        }
        return best;
    }

    // --- trasferimento -------------------------------------------------------

    /**
     * Trova un server che ospita {@code gameId}, scrive il ticket e invia il
     * giocatore. Vero se il trasferimento è in partenza.
     *
     * @param arenaId arena preferita sul server di destinazione, o null
     */
    public boolean send(Player player, String gameId, String arenaId) {
        if (!enabled) return false;
        ServerInfo target = pickFor(gameId);
        if (target == null) return false;

        // Niente doppi invii a pochi secondi di distanza.
        Long recent = sending.get(player.getUniqueId());
        // A repeat within 3 seconds reports true without writing a new ticket or sending again.
        // Entries are pruned after 30 seconds by sweepTickets.
        if (recent != null && System.currentTimeMillis() - recent < 3000L) return true;
        sending.put(player.getUniqueId(), System.currentTimeMillis());

        // The party id is carried in the ticket and may be null.
        writeTicket(player.getUniqueId(), target.id(), gameId, arenaId,
                core.parties().partyIdOf(player.getUniqueId()));
        core.messages().send(player, "network.sending",
                "game", gameId, "server", target.displayName());
        // The 10-tick delay gives the async ticket write a head start before the player leaves.
        // Nothing here waits for the write to finish.
        core.scheduler().later(10L, () -> core.proxy().send(player, target.id()));
        return true;
    }

    /** Scrive un ticket: il server di destinazione, leggendolo all'ingresso, lo raccoglie. */
    private void writeTicket(java.util.UUID uuid, String target, String game, String arena,
                             String party) {
        if (!core.hasStorage()) return;
        var db = core.db();
        core.scheduler().async(() -> db.update(connection -> {
            // Upsert keyed by uuid: each player holds at most one ticket, and a newer send
            // overwrites the older one.
            try (PreparedStatement ps = connection.prepareStatement(db.upsert(db.tTransfers,
                    "uuid, target, game, arena, party, created", "?, ?, ?, ?, ?, ?",
                    "target = VALUES(target), game = VALUES(game), arena = VALUES(arena), "
                            + "party = VALUES(party), created = VALUES(created)"))) {
                // The uuid is stored as bytes, and claimTicket and deleteTicket must encode it the
                // same way to match the row.
                ps.setBytes(1, Database.toBytes(uuid));
                ps.setString(2, target);
                ps.setString(3, game.toLowerCase(Locale.ROOT));
                // The arena may be null when no preferred arena was given.
                ps.setString(4, arena);
                ps.setString(5, party);
                ps.setLong(6, System.currentTimeMillis());
                ps.executeUpdate();
            } catch (java.sql.SQLException e) {
                core.log().warning("ticket: " + e.getMessage());
            }
        }));
    }

    /**
     * Cerca e incassa il ticket di un giocatore appena entrato.
     * Se punta a questo server e non è scaduto, lo fa entrare nella partita indicata.
     */
    public void claimTicket(Player player) {
        if (!enabled || !core.hasStorage()) return;
        UUID uuid = player.getUniqueId();
        var db = core.db();

        core.scheduler().async(() -> {
            Ticket ticket = db.query(connection -> {
                try (PreparedStatement ps = connection.prepareStatement("SELECT target, game, "
                        + "arena, party, created FROM " + db.tTransfers + " WHERE uuid = ?")) {
                    ps.setBytes(1, Database.toBytes(uuid));
                    try (ResultSet rs = ps.executeQuery()) {
                        if (!rs.next()) return null;
                        return new Ticket(uuid, rs.getString(1), rs.getString(2),
                                rs.getString(3), rs.getString(4), rs.getLong(5));
                    }
                }
            }, null);
            if (ticket == null) return;

            // Si incassa che punti lì o no: se appartiene a un altro server,
            // va buttato per evitare che lo prenda anche il successivo.
            deleteTicket(uuid);

            // Target and expiry are checked only after the delete, so a stale or foreign ticket is
            // still consumed.
            if (!serverId.equals(ticket.target())) return;
            if (System.currentTimeMillis() - ticket.created() > ticketMillis) return;

            // Joining a match goes back to the main thread. The online check covers a player who
            // quit while the query ran.
            core.scheduler().sync(() -> {
                if (!player.isOnline()) return;
                core.matches().join(player, ticket.game(), ticket.arena()).thenAccept(result -> {
                    if (!result.ok()) {
                        core.messages().send(player, result.reasonKey(), result.placeholders());
                    }
                });
            });
        });
    }

    /**
     * Runs on the caller's thread. It is only called from inside async blocks.
     */
    private void deleteTicket(UUID uuid) {
        var db = core.db();
        db.update(connection -> {
            try (PreparedStatement ps = connection.prepareStatement(
                    "DELETE FROM " + db.tTransfers + " WHERE uuid = ?")) {
                ps.setBytes(1, Database.toBytes(uuid));
                ps.executeUpdate();
            } catch (java.sql.SQLException ignored) {}
        });
    }

    /** Pulizia periodica dei ticket scaduti, perché nessuno li riscrive se il player non rientra. */
    private void sweepTickets() {
        var db = core.db();
        // Keep tickets for at least four ticket lifetimes or five minutes, whichever is longer.
        // With the default 60 s that is max(240 s, 300 s) = 5 minutes; a 120 s lifetime gives 8
        // minutes.
        long cutoff = System.currentTimeMillis() - Math.max(ticketMillis * 4L, 5 * 60_000L);
        db.update(connection -> {
            try (PreparedStatement ps = connection.prepareStatement(
                    "DELETE FROM " + db.tTransfers + " WHERE created < ?")) {
                ps.setLong(1, cutoff);
                ps.executeUpdate();
            } catch (java.sql.SQLException ignored) {}
        });
        // The 30-second window is well past the 3-second anti-spam check, so pruning never
        // shortens it.
        sending.entrySet().removeIf(e -> System.currentTimeMillis() - e.getValue() > 30_000L);
    }

    // --- spegnimento ---------------------------------------------------------

    /** Toglie il server dalla rete e cancella il suo heartbeat. */
    public void stop() {
        if (!enabled || !core.hasStorage()) return;
        var db = core.db();
        // Sincrono, senza passare dallo scheduler.
        db.update(connection -> {
            try (PreparedStatement ps = connection.prepareStatement(
                    "DELETE FROM " + db.tServers + " WHERE id = ?")) {
                ps.setString(1, serverId);
                ps.executeUpdate();
            } catch (java.sql.SQLException ignored) {}
        });
    }
}
