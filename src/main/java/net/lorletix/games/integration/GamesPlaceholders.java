/*
 * Resolves PlaceholderAPI requests for the shadowgames namespace by turning a lowercased key into
 * text read from the core's services. onRequest tries the global table first, so server-wide
 * values answer even for an offline or null player. It then tries placeholders registered at
 * runtime by other plugins, then per-player profile and stats values, and finally match values.
 * Each stage returns null for a key it does not know, which hands control to the next stage, and a
 * null from the last stage leaves the placeholder unresolved. No state is kept beyond the core
 * reference, so every value is read fresh on each request.
 */
package net.lorletix.games.integration;

import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Function;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import net.lorletix.games.GamesCore;
import net.lorletix.games.core.util.Text;
import net.lorletix.games.core.util.TimeUtil;
import net.lorletix.games.game.Match;
import net.lorletix.games.game.MatchPlayer;
import net.lorletix.games.game.kit.Kit;
import net.lorletix.games.game.stats.StatsService;
import net.lorletix.games.game.tournament.Tournament;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * Espansione PlaceholderAPI, namespace unico <code>shadowgames</code>.
 * <p>
 * Globali: <code>games</code>,
 * <code>arenas</code>, <code>matches</code>, <code>total_playing</code>,
 * <code>server</code>,
 * <code>season</code>, <code>tournaments</code>, <code>version</code>,
 * <code>playing_&lt;modeId&gt;</code>, <code>matches_&lt;modeId&gt;</code>,
 * <code>arenas_&lt;modeId&gt;</code>, <code>ready_&lt;modeId&gt;</code>,
 * <code>network_online</code>, <code>network_playing</code>,
 * <code>network_matches</code>, <code>network_servers</code>,
 * <code>top_&lt;modo&gt;_&lt;stat&gt;_&lt;rank&gt;_&lt;name|value&gt;</code>
 * (es. <code>%shadowgames_top_bedwars_wins_1_name%</code>). I personali:
 * <code>coins</code>, <code>level</code>, <code>xp</code>,
 * <code>xp_needed</code>, <code>progress</code>, <code>stat_&lt;mode&gt;_&lt;s&gt;</code>,
 * <code>kdr_&lt;mode&gt;</code>, <code>wlr_&lt;mode&gt;</code>, <code>elo_&lt;mode&gt;</code>,
 * <code>multiplier</code>, <code>booster</code>, <code>booster_left</code>,
 * <code>achievements</code>, <code>achievements_total</code>,
 * <code>division_&lt;mode&gt;</code>, <code>division_next_&lt;mode&gt;</code>,
 * <code>kits_&lt;modeId&gt;</code>, <code>party_size</code>,
 * <code>in_game</code>, <code>spectating</code>, <code>tournament</code>.
 * Durante partita/arena:
 * <code>game</code>, <code>game_name</code>, <code>arena</code>,
 * <code>arena_name</code>, <code>state</code>, <code>alive</code>,
 * <code>alive_self</code>, <code>players</code>, <code>max_players</code>,
 * <code>min_players</code>, <code>countdown</code>, <code>time</code>,
 * <code>remaining</code>, <code>kills</code>, <code>deaths</code>,
 * <code>assists</code>, <code>score</code>, <code>streak</code>,
 * <code>place</code>, <code>team</code>, <code>team_color</code>,
 * <code>kit</code>, <code>teams</code>, <code>spectators</code>,
 * <code>next_event</code>, <code>next_event_time</code>.
 * Altri placeholder personali possono essere registrati da altri plugin.
 *
 * <p>{@code persist()} mantiene il namespace registrato a /reload, e
 * {@code getVersion()} segue la versione reale del plugin.</p>
 */
public final class GamesPlaceholders extends PlaceholderExpansion {
    private final GamesCore core;

    public GamesPlaceholders(GamesCore core) {
        this.core = core;
    }

    @Override
    public String getIdentifier() {
        // PlaceholderAPI strips this identifier and the following underscore, so onRequest
        // receives only the part after %shadowgames_.
        return "shadowgames";
    }

    @Override
    public String getAuthor() {
        return "ExampleDev";
    }

    @Override
    public String getVersion() {
        // Read from the plugin metadata on each call, so it always matches the loaded jar.
        return core.plugin().getPluginMeta().getVersion();
    }

    @Override
    public boolean persist() {
        return true;
    }

    /** Installazione sicura: parte solo a PlaceholderAPI presente. */
    public static void install(GamesCore core) {
        // The presence check comes first, so registration is never attempted when PlaceholderAPI
        // is not loaded.
        if (!core.suite().isPresent("PlaceholderAPI")) return;
        // Throwable is caught, not only Exception, so linkage errors during registration are
        // logged as a warning instead of reaching the caller.
        try {
            new GamesPlaceholders(core).register();
            core.log().info("PlaceholderAPI: registrati i placeholder %shadowgames_...%.");
        } catch (Throwable failure) {
            core.log().warning("PlaceholderAPI is installed but registration failed: " + failure.getMessage());
        }
    }

    @Override
    public String onRequest(OfflinePlayer offline, String params) {
        // Lowercasing with Locale.ROOT makes %shadowgames_Coins% equal to %shadowgames_coins%, and
        // every mode id or stat name cut from the key below is lowercase too.
        String key = params.toLowerCase(Locale.ROOT);
        // getPlayer() yields null for a player who is not online, so only global keys can resolve
        // for offline players.
        Player player = offline == null ? null : offline.getPlayer();
        // Globali: valide anche senza giocatore online
        String global = globalValue(key);
        if (global != null) return global;
        if (player == null) return null;
        // Personali registrati da altri plugin
        Function<Player, String> custom = core.customPlaceholders().get(key);
        if (custom != null) return custom.apply(player);
        // Personali del core
        String personal = personalValue(player, key);
        if (personal != null) return personal;
        // Dati di partita (vuoti se non in partita)
        return matchValue(player, key);
    }

    private String globalValue(String key) {
        // Exact keys are matched first; prefix forms are tried only in the default branch, so
        // matches never falls into the matches_ case.
        return switch (key) {
            case "version" -> core.plugin().getPluginMeta().getVersion();
            case "games" -> String.valueOf(core.games().enabledCount());
            case "arenas" -> String.valueOf(core.arenas().count());
            case "matches" -> String.valueOf(core.matches().all().size());
            case "total_playing" -> String.valueOf(core.matches().playerCount());
            case "server" -> core.network().serverId();
            case "network_online" -> String.valueOf(core.network().networkOnline());
            case "network_playing" -> String.valueOf(core.network().networkPlaying());
            case "network_matches" -> String.valueOf(core.network().networkMatches());
            case "network_servers" -> String.valueOf(core.network().alive().size());
            case "season" -> core.ranked().season();
            case "tournaments" -> String.valueOf(core.tournaments().activeCount());
            default -> {
                // Each substring offset is the prefix length: playing_bedwars gives mode bedwars
                // via substring(8), arenas_ uses 7 and ready_ uses 6.
                if (key.startsWith("playing_")) {
                    yield String.valueOf(core.matches().playerCount(key.substring(8)));
                }
                if (key.startsWith("matches_")) {
                    yield String.valueOf(core.matches().of(key.substring(8)).size());
                }
                if (key.startsWith("arenas_")) {
                    yield String.valueOf(core.arenas().of(key.substring(7)).size());
                }
                if (key.startsWith("ready_")) {
                    yield String.valueOf(core.arenas().playable(key.substring(6)).size());
                }
                // Leaderboard keys sit among the globals, so they resolve without an online
                // player.
                if (key.startsWith("top_")) {
                    yield topValue(key.substring(4));
                }
                yield null;
            }
        };
    }

    /**
     * {@code top_<modo>_<stat>_<rank>_<name|value>} sulla classifica
     * (il modo e' il primo segmento, la stat puo' contenere underscore; il
     * campo e' sempre l'ultimo). Rank oltre le voci: 0 per il valore, il
     * messaggio "leaderboard.empty-slot" per il nome.
     */
    private String topValue(String rest) {
        // Example: bedwars_final_kills_3_value splits into bedwars, final, kills, 3 and value,
        // giving mode bedwars, stat final_kills, rank 3 and field value.
        String[] parts = rest.split("_");
        // Four segments is the minimum: mode, at least one stat segment, rank and field.
        if (parts.length < 4) return null;
        // Any field other than value, not only name, returns the entry name.
        String field = parts[parts.length - 1];
        int position;
        try {
            position = Integer.parseInt(parts[parts.length - 2]);
        } catch (NumberFormatException ignored) {
            return null;
        }
        // Ranks are 1-based; zero and negative ranks leave the placeholder unresolved.
        if (position < 1) return null;
        String game = parts[0];
        StringBuilder stat = new StringBuilder();
        for (int i = 1; i < parts.length - 2; i++) {
            if (!stat.isEmpty()) stat.append('_');
            stat.append(parts[i]);
        }
        // An empty stat comes from doubled underscores, as in bedwars__1_name, whose split holds
        // an empty middle segment.
        if (stat.isEmpty()) return null;
        // At least ten entries are requested: rank 3 asks for 10, rank 25 asks for 25.
        List<StatsService.Entry> board = core.stats().leaderboard(game, stat.toString(), Math.max(position, 10));
        if (board.size() < position) {
            // A rank past the end of a short board shows 0 or the localized empty-slot text
            // instead of staying unresolved.
            return field.equals("value") ? "0" : core.messages().string("leaderboard.empty-slot");
        }
        StatsService.Entry entry = board.get(position - 1);
        return field.equals("value") ? String.valueOf(entry.value()) : entry.name();
    }

    private String personalValue(Player player, String key) {
        UUID uuid = player.getUniqueId();
        return switch (key) {
            case "coins" -> String.valueOf(core.profiles().coins(uuid));
            case "level" -> String.valueOf(core.profiles().level(uuid));
            case "xp" -> String.valueOf(core.profiles().xp(uuid));
            case "xp_needed" -> String.valueOf(core.profiles().xpForLevel(core.profiles().level(uuid)));
            // levelProgress is a fraction; times 100 with no decimals, 0.456 becomes 46.
            // Locale.ROOT keeps the dot decimal separator in the formats below whatever the server
            // locale.
            case "progress" -> String.format(Locale.ROOT, "%.0f",
                    core.profiles().levelProgress(uuid) * 100D);
            case "multiplier" -> String.format(Locale.ROOT, "%.2f",
                    core.rewards().multiplierFor(uuid));
            case "booster" -> String.format(Locale.ROOT, "%.1f", core.rewards().personalBooster(uuid));
            case "booster_left" -> TimeUtil.format(core.rewards().boosterLeft(uuid));
            case "party_size" -> String.valueOf(core.parties().membersOf(uuid).size());
            case "achievements" -> String.valueOf(core.achievements().totalClaimed(uuid));
            case "achievements_total" -> String.valueOf(core.achievements().totalTiers());
            // bool returns the localized yes or no text, not true or false.
            case "in_game" -> bool(core.matches().isPlaying(player));
            case "spectating" -> bool(core.matches().isSpectating(player));
            case "tournament" -> {
                Tournament tournament = core.tournaments().of(uuid);
                // Empty text instead of null, so a player outside any tournament sees a blank
                // rather than the raw placeholder.
                yield tournament == null ? "" : tournament.name();
            }
            default -> {
                if (key.startsWith("stat_")) {
                    String rest = key.substring(5);
                    // stat_bedwars_wins gives rest bedwars_wins, mode bedwars and stat wins; a
                    // rest with no underscore, or one starting with it, resolves to nothing.
                    int underscore = rest.indexOf('_');
                    if (underscore <= 0) yield null;
                    yield String.valueOf(core.stats().cached(uuid, rest.substring(0, underscore),
                            rest.substring(underscore + 1)));
                }
                if (key.startsWith("kdr_")) {
                    yield String.format(Locale.ROOT, "%.2f",
                            core.stats().ratio(uuid, key.substring(4), "kills", "deaths"));
                }
                if (key.startsWith("wlr_")) {
                    yield String.format(Locale.ROOT, "%.2f",
                            core.stats().ratio(uuid, key.substring(4), "wins", "losses"));
                }
                // Must come before the division_ check, which would otherwise catch
                // division_next_bedwars and look up mode next_bedwars; 14 is the length of
                // division_next_.
                if (key.startsWith("division_next_")) {
                    int left = core.ranked().toNextDivision(uuid, key.substring(14));
                    // A negative distance is shown as the max-division message.
                    yield left < 0 ? core.messages().string("ranked.max-division") : String.valueOf(left);
                }
                if (key.startsWith("division_")) {
                    yield Text.translate(core.ranked().divisionOf(uuid, key.substring(9)).displayName());
                }
                if (key.startsWith("elo_")) {
                    yield String.valueOf(core.ranked().rating(uuid, key.substring(4)));
                }
                if (key.startsWith("kits_")) {
                    String game = key.substring(5);
                    int owned = 0;
                    // Counts the mode's kits that this player is allowed to use, not every kit of
                    // the mode.
                    for (Kit kit : core.kits().availableFor(game)) {
                        if (core.kits().access(player, kit).allowed()) owned++;
                    }
                    yield String.valueOf(owned);
                }
                yield null;
            }
        };
    }

    /** Valori dei placeholder durante partita/arena; vuoti altrove. */
    private String matchValue(Player player, String key) {
        Match match = core.matches().of(player);
        // Outside a match, the listed keys get blank, zero or 00:00 values so boards keep their
        // layout; any other key, arena_name or spectators included, returns null.
        if (match == null) {
            return switch (key) {
                case "game", "game_name", "arena", "state", "team", "team_color",
                     "kit", "next_event", "next_event_time" -> "";
                case "alive", "players", "max_players", "kills", "deaths", "place",
                     "countdown", "score", "streak" -> "0";
                case "time", "remaining" -> "00:00";
                default -> null;
            };
        }
        // May be null; the match-wide keys below do not use it.
        MatchPlayer participant = match.of(player);
        return switch (key) {
            case "game" -> match.gameId();
            case "game_name" -> match.mode().displayName();
            case "arena" -> match.arena().id();
            case "arena_name" -> match.arena().spec().displayName();
            // The message key is built from the state name, so a state named PLAYING would read
            // state.playing in the player's own language.
            case "state" -> core.messages().string(player, "state." + match.state().name().toLowerCase(Locale.ROOT));
            case "alive" -> String.valueOf(match.aliveCount());
            case "players" -> String.valueOf(match.playerCount());
            case "max_players" -> String.valueOf(match.maxPlayers());
            case "min_players" -> String.valueOf(match.minPlayers());
            case "countdown" -> String.valueOf(match.countdownSeconds());
            case "time" -> TimeUtil.clock(match.elapsed());
            case "remaining" -> TimeUtil.clock(match.remaining());
            case "next_event" -> match.nextEventName();
            case "next_event_time" -> match.nextEventTime();
            case "spectators" -> String.valueOf(match.spectators().size());
            case "teams" -> String.valueOf(match.aliveTeams().size());
            default -> {
                // Without a participant, every remaining key, unknown ones included, resolves to
                // empty text instead of null.
                if (participant == null) yield "";
                yield switch (key) {
                    case "kills" -> String.valueOf(participant.kills());
                    case "deaths" -> String.valueOf(participant.deaths());
                    case "assists" -> String.valueOf(participant.assists());
                    case "score" -> String.valueOf(participant.score());
                    case "streak" -> String.valueOf(participant.streak());
                    case "place" -> String.valueOf(match.placeOf(participant));
                    case "kit" -> participant.kitId() == null ? "" : participant.kitId();
                    case "team" -> participant.team() == null ? "" : participant.team().displayName();
                    case "team_color" -> participant.team() == null ? "" : participant.team().color();
                    case "alive_self" -> bool(participant.isAlive());
                    default -> null;
                };
            }
        };
    }

    /**
     * Shared by in_game, spectating and alive_self so they all use the same yes and no messages.
     */
    private String bool(boolean value) {
        return core.messages().string(value ? "common.yes" : "common.no");
    }
}
