package net.lorletix.games.network;

import java.util.List;
import java.util.Locale;

/**
 * Un server del network così come finisce nella tabella {@code servers}.
 *
 * <p>Ogni server pubblica questo record con il proprio heartbeat, e gli altri
 * decidono chi è vivo dal timestamp.</p>
 */
public record ServerInfo(
        String id,
        String displayName,
        Role role,
        List<String> games,
        int online,
        int capacity,
        int matches,
        int playing,
        long heartbeat
) {

    public enum Role {
        /** Hosta partite di gioco. */
        GAMES,
        /** Fa da lobby: non pubblica giochi ospitati. */
        LOBBY,
        /** Ruolo sconosciuto o non valido. */
        NONE
    }

    /**
     * Vero se l'heartbeat è più recente di {@code staleMillis}. Un server che
     * smette di aggiornare dopo qualche secondo esce dai calcoli.
     */
    public boolean isAlive(long staleMillis) {
        // The heartbeat is written by another server's clock and compared with this one's, so
        // drift shifts the threshold.
        return System.currentTimeMillis() - heartbeat <= staleMillis;
    }

    /** Vero se ospita il gioco. Confronta senza maiuscole. */
    public boolean hosts(String gameId) {
        // Stored games are already lowercase, so only the argument needs lowering.
        return games.contains(gameId.toLowerCase(Locale.ROOT));
    }

    /** Capacità satura (online ≥ capacità) — il dispatcher lo salta. */
    public boolean isFull() {
        // A capacity of 0 or less means no limit, never full.
        return capacity > 0 && online >= capacity;
    }

    /**
     * Carico del server. Con capacità dichiarata è in {@code [0..1]}; senza,
     * si stima su 100 giocatori.
     */
    public double load() {
        // With no capacity the value can exceed 1: 150 online gives 1.5.
        if (capacity <= 0) return online / 100.0;
        // The double cast avoids integer division. Values are capped at 1.0, so 120 online with
        // capacity 100 gives 1.0.
        return Math.min(1.0, (double) online / capacity);
    }
}
