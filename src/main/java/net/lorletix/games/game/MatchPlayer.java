/*
 * Holds one participant's state for a single match, keyed by UUID. This state covers lifecycle
 * status, team membership, combat counters, the latest attacker, disconnect time and a free-form
 * key/value map. The team setter keeps both sides in step by leaving the old team before joining
 * the new one. The time-based queries compare stored millisecond stamps with the current clock:
 * the attacker window, time offline and time played. Equality and hashing use only the UUID, so an
 * instance stays equal to itself through every status or team change.
 */
package net.lorletix.games.game;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.lorletix.games.game.snapshot.PlayerSnapshot;
import net.lorletix.games.game.team.MatchTeam;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/** Player partecipante a un match. */
public final class MatchPlayer {

    /**
     * isPlaying covers ALIVE and DEAD, and isSpectating covers ELIMINATED and SPECTATOR, so
     * WAITING and OFFLINE fall under neither.
     */
    public enum Status {
        /** In attesa della partita (lobby/coda). */
        WAITING,
        /** Attivo sul campo. */
        ALIVE,
        /** Morto, in attesa di respawn. */
        DEAD,
        /** Eliminato definitivamente. */
        ELIMINATED,
        /** Spettatore (non gioca). */
        SPECTATOR,
        /** Disconnesso ma ancora iscritto. */
        OFFLINE
    }

    private final UUID uuid;
    private final String name;
    /**
     * Stamped when the object is created, so timePlayedSeconds measures from creation.
     */
    private final long joinedAt = System.currentTimeMillis();

    private Status status = Status.WAITING;
    private MatchTeam team;
    private PlayerSnapshot snapshot;
    private String kitId;

    /**
     * streak counts kills since the last death, and bestStreak keeps the highest value streak has
     * reached.
     */
    private int kills, deaths, assists, score, streak, bestStreak;
    private int lives;
    private double damageDealt, damageTaken;
    private long lastDamageFrom;
    private java.util.UUID lastAttacker;
    /**
     * Zero means not currently disconnected, and offlineFor then reports 0.
     */
    private long disconnectedAt;
    private int placement;

    private final Map<String, Object> data = new LinkedHashMap<>();

    public MatchPlayer(UUID uuid, String name) {
        this.uuid = uuid;
        this.name = name;
    }

    public UUID uuid() { return uuid; }
    public String name() { return name; }
    public long joinedAt() { return joinedAt; }

    /**
     * Bukkit.getPlayer returns null for a player who is not online, so callers must handle a null
     * result.
     */
    public Player player() { return Bukkit.getPlayer(uuid); }
    public boolean isOnline() { Player p = player(); return p != null && p.isOnline(); }

    public Status status() { return status; }
    public void status(Status s) { this.status = s; }
    public boolean isAlive() { return status == Status.ALIVE; }
    public boolean isPlaying() { return status == Status.ALIVE || status == Status.DEAD; }
    public boolean isSpectating() { return status == Status.ELIMINATED || status == Status.SPECTATOR; }
    public boolean isWaiting() { return status == Status.WAITING; }
    public boolean isEliminated() { return status == Status.ELIMINATED; }

    public MatchTeam team() { return team; }
    /**
     * The old team drops this player before the field changes and the new team adds it afterwards;
     * passing null only leaves the old team, and passing the current team removes then re-adds it.
     */
    public void team(MatchTeam team) {
        if (this.team != null) this.team.remove(this);
        this.team = team;
        if (team != null) team.add(this);
    }

    public PlayerSnapshot snapshot() { return snapshot; }
    public void snapshot(PlayerSnapshot s) { this.snapshot = s; }

    public String kitId() { return kitId; }
    public void kitId(String kitId) { this.kitId = kitId; }

    public int kills() { return kills; }
    public int deaths() { return deaths; }
    public int assists() { return assists; }
    public int score() { return score; }
    public int streak() { return streak; }
    public int bestStreak() { return bestStreak; }
    public int lives() { return lives; }
    public int placement() { return placement; }
    public double damageDealt() { return damageDealt; }
    public double damageTaken() { return damageTaken; }

    /**
     * With streak 2 and bestStreak 2, a kill makes both 3; a later addDeath resets streak to 0
     * while bestStreak stays 3.
     */
    public void addKill() { kills++; streak++; if (streak > bestStreak) bestStreak = streak; }
    public void addDeath() { deaths++; streak = 0; }
    public void addAssist() { assists++; }
    public void addScore(int points) { score += points; }
    public void score(int score) { this.score = score; }
    public void lives(int lives) { this.lives = lives; }
    /**
     * Returns the count after the decrement, so a player on 1 life gets 0 back.
     */
    public int loseLife() { return --lives; }
    public void placement(int placement) { this.placement = placement; }
    public void addDamageDealt(double d) { damageDealt += d; }
    public void addDamageTaken(double d) { damageTaken += d; }

    /** K/D; con 0 morti è uguale alle uccisioni. */
    public double kd() { return deaths == 0 ? kills : (double) kills / deaths; }

    // ---- Ultimo aggressore -------------------------------------------------

    /** Segna che questo giocatore ha appena subito danni da {@code attacker}. */
    public void hitBy(java.util.UUID attacker) {
        this.lastAttacker = attacker;
        this.lastDamageFrom = System.currentTimeMillis();
    }

    /**
     * L'aggressore, se questo giocatore è stato colpito entro {@code windowMillis};
     * altrimenti {@code null}.
     */
    public java.util.UUID attackerWithin(long windowMillis) {
        if (lastAttacker == null) return null;
        // The window is inclusive: after a hit at time t with a 5000 ms window, the attacker is
        // still returned at t+5000 and null from t+5001.
        return System.currentTimeMillis() - lastDamageFrom <= windowMillis ? lastAttacker : null;
    }

    /** Azzera l'ultimo danno. */
    public void clearAttacker() {
        this.lastAttacker = null;
        this.lastDamageFrom = 0L;
    }

    // ---- Disconnessione / reconnect ----------------------------------------

    public void markDisconnected() {
        this.disconnectedAt = System.currentTimeMillis();
        this.status = Status.OFFLINE;
    }

    public long offlineFor() {
        return disconnectedAt == 0 ? 0 : System.currentTimeMillis() - disconnectedAt;
    }

    /** Può ancora rientrare entro la finestra indicata. */
    public boolean canRejoin(long windowMillis) {
        // Only OFFLINE status qualifies, so markReconnected, which sets another status, ends
        // eligibility even within the window.
        return status == Status.OFFLINE && offlineFor() <= windowMillis;
    }

    public void markReconnected(Status restored) {
        // Zeroing the stamp makes offlineFor return 0 until the next disconnect.
        this.disconnectedAt = 0;
        this.status = restored;
    }

    public long timePlayedSeconds() {
        // Integer division truncates, so 1999 ms counts as 1 second.
        return (System.currentTimeMillis() - joinedAt) / 1000L;
    }

    // ---- Dati arbitrari per i minigiochi -----------------------------------

    @SuppressWarnings("unchecked")
    public <T> T get(String key, T fallback) {
        Object v = data.get(key);
        // The cast is unchecked, so a value of another type only fails with ClassCastException
        // where the caller uses the result; a missing key returns the fallback.
        return v == null ? fallback : (T) v;
    }

    public void set(String key, Object value) { data.put(key, value); }
    /**
     * Only a stored Boolean.TRUE counts; a missing key or a value of any other type reads as
     * false.
     */
    public boolean flag(String key) { return Boolean.TRUE.equals(data.get(key)); }
    public void flag(String key, boolean value) { data.put(key, value); }
    public int number(String key, int fallback) {
        Object v = data.get(key);
        // Any Number is accepted and truncated by intValue, e.g. 2.9 reads as 2; anything else
        // yields the fallback.
        return v instanceof Number n ? n.intValue() : fallback;
    }
    public void setNumber(String key, int value) { data.put(key, value); }
    public int increment(String key) {
        // A missing or non-numeric entry counts as 0, so the first call stores and returns 1.
        int next = number(key, 0) + 1;
        setNumber(key, next);
        return next;
    }

    /**
     * Returns the live map itself, so changes made through it affect get, flag and number.
     */
    public Map<String, Object> data() { return data; }

    @Override
    public boolean equals(Object o) {
        return o instanceof MatchPlayer p && p.uuid.equals(uuid);
    }

    @Override
    public int hashCode() { return uuid.hashCode(); }

    @Override
    public String toString() {
        return name + " (" + status + (team == null ? "" : ", " + team.id()) + ")";
    }
}
