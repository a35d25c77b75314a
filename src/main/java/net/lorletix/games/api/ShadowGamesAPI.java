package net.lorletix.games.api;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import net.lorletix.games.GamesCore;
import net.lorletix.games.game.GameMode;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * API pubblica di ShadowGames.
 *
 * <p>Un plugin esterno può ottenere il servizio tramite il
 * {@link org.bukkit.plugin.ServicesManager} di Bukkit usando {@link #getIfPresent()}.
 *
 * <p>Metodi principali:
 * <ul>
 *   <li>registrazione di giochi esterni via {@link #registerGame(GameMode)};</li>
 *   <li>accesso a partite, arene, statistiche, coins e crediti;</li>
 *   <li>gestione delle partite di un giocatore (join, spectate, leave, force-start, force-stop);</li>
 *   <li>estensione del motore: scrivi un {@link GamesCore.EffectHandler} e registralo con
 * {@link #registerEffect(String, GamesCore.EffectHandler)}.</li>
 * </ul>
 */
public interface ShadowGamesAPI {

    /** Versione dell'API. */
    int apiVersion();

    /** Servizio registrato presso il ServicesManager di Bukkit, oppure null se assente. */
    static ShadowGamesAPI getIfPresent() {
        // Any failure during the service lookup, including an Error and not only an Exception, is
        // swallowed. Callers get null and never an exception.
        try {
            // This looks up the provider registered under this interface, not under the
            // implementation class.
            RegisteredServiceProvider<ShadowGamesAPI> registration = Bukkit.getServicesManager()
                    .getRegistration(ShadowGamesAPI.class);
            // When there is no registration, the plugin is treated as absent. Callers must handle
            // null.
            return registration == null ? null : registration.getProvider();
        } catch (Throwable ignored) {
            // A failed lookup and a missing service look the same to the caller: both give null.
            return null;
        }
    }

    // ------------------------------------------------------------------
    // Lookup
    // ------------------------------------------------------------------

    /** Tutti i giochi registrati. */
    List<GameInfo> games();

    /** Dettaglio di un gioco. */
    GameInfo game(String gameId);

    /** Tutte le arene di un gioco. */
    List<ArenaInfo> arenas(String game);

    /** Dettaglio di un'arena. */
    ArenaInfo arena(String game, String arenaId);

    /** Tutte le partite attive. */
    List<MatchInfo> matches();

    /** Partite attive di un gioco. */
    List<MatchInfo> matches(String game);

    /** Partita in cui si trova il giocatore (o null) */
    MatchInfo matchOf(Player player);

    // ------------------------------------------------------------------
    // Sessioni di gioco
    // ------------------------------------------------------------------

    /** Vero se il giocatore è in una partita. */
    boolean isPlaying(Player player);

    /** Vero se il giocatore sta assistendo a una partita. */
    boolean isSpectating(Player player);

    /** ID del gioco a cui il giocatore sta partecipando (o null). */
    String gameOf(Player player);

    /** Inserisce il giocatore in matchmaking (instradamento automatico). */
    Result join(Player player, String game);

    /** Instrada il giocatore forzando un'arena specifica. */
    Result join(Player player, String game, String arena);

    /** Mette il giocatore in modalità spettatore nella partita indicata. */
    Result spectate(Player player, long matchId);

    /** Fa uscire il giocatore dal match corrente. */
    Result leave(Player player);

    /** Forza l'avvio del match. */
    Result forceStart(long matchId);

    /** Forza la chiusura del match. */
    Result forceStop(long matchId, String reason);

    // ------------------------------------------------------------------
    // Statistiche
    // ------------------------------------------------------------------

    /** Legge una statistica di un giocatore. */
    CompletableFuture<Long> stat(UUID player, String game, String key);

    /** Tutte le statistiche di un giocatore per un gioco. */
    CompletableFuture<Map<String, Long>> stats(UUID player, String game);

    /** Posizione di un giocatore in classifica per una statistica. */
    CompletableFuture<Integer> rank(UUID player, String game, String key);

    /** Classifica per una statistica di un gioco. */
    List<LeaderboardEntry> leaderboard(String game, String key, int limit);

    /** Incrementa una statistica di un giocatore. */
    void addStat(UUID player, String game, String key, long delta);

    // ------------------------------------------------------------------
    // Valuta ed esperienza
    // ------------------------------------------------------------------

    /** Crediti di un giocatore. */
    long coins(UUID player);

    /** Aggiunge crediti a un giocatore. */
    void addCoins(UUID player, long amount, String reason);

    /** Sottrae crediti. Dice se l'operazione è riuscita. */
    boolean takeCoins(UUID player, long amount, String reason);

    /** Livello di un giocatore. */
    int level(UUID player);

    /** Esperienza di un giocatore. */
    long xp(UUID player);

    /** Aggiunge esperienza a un giocatore. */
    void addXp(UUID player, long amount);

    // ------------------------------------------------------------------
    // Registrazione giochi esterni
    // ------------------------------------------------------------------

    /**
     * Registra un gioco esterno e salva la sua configurazione predefinita
     * nella cartella {@code games/} del plugin.
     */
    void registerGame(GameMode game);

    // ------------------------------------------------------------------
    // Estensioni
    // ------------------------------------------------------------------

    /** Registra un tipo di marker personalizzato. */
    void registerMarker(String id, String description);

    /**
     * Registra un segnaposto personalizzato, disponibile come {@code %shadowgames_<key>%}.
     */
    void registerPlaceholder(String key, Function<Player, String> supplier);

    /** Registra un handler per un tipo di effetto personalizzato. */
    void registerEffect(String type, GamesCore.EffectHandler handler);

    // ------------------------------------------------------------------
    // Tipi di risultato
    // ------------------------------------------------------------------

    /** Esito di un'operazione sulle partite. */
    record Result(boolean ok, String reason) {
        /**
         * A successful result never carries a reason, so reason is null whenever ok is true.
         * Callers should not rely on reason unless ok is false.
         */
        public static Result success() {
            return new Result(true, null);
        }

        /**
         * The reason text is stored exactly as given. Implementations may pass either a fixed text
         * or a message already resolved for the player.
         */
        public static Result failure(String reason) {
            return new Result(false, reason);
        }
    }

    /** Riga di classifica. */
    record LeaderboardEntry(int position, UUID uuid, String name, long value) {
    }
}
