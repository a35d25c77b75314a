/*
 * Adapts the engine's internal games, arenas, matches, stats and player profiles to the public
 * API. Lookups walk the live objects held by the core and copy them into the read-only GameInfo,
 * ArenaInfo and MatchInfo records. Session, statistics and currency calls are forwarded to the
 * matching core service. Join and spectate turn the match manager's results into Result, and
 * failure reasons are resolved into localized text for the player. Registration methods add
 * external games, markers, placeholders and effects to the engine's registries, with placeholder
 * and effect keys normalized to one case. The only state held is the core reference.
 */
package net.lorletix.games.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import net.lorletix.games.GamesCore;
import net.lorletix.games.arena.Arena;
import net.lorletix.games.arena.marker.MarkerType;
import net.lorletix.games.game.GameMode;
import net.lorletix.games.game.Match;
import net.lorletix.games.game.MatchManager;
import net.lorletix.games.game.MatchPlayer;
import net.lorletix.games.game.stats.StatsService;
import net.lorletix.games.game.team.MatchTeam;

import org.bukkit.entity.Player;

/**
 * Implementazione dell'API: delega a {@link GamesCore}.
 */
public final class ShadowGamesAPIImpl implements ShadowGamesAPI {

    /**
     * Every method reads or changes engine state through this reference, so the class adds no
     * caching or state of its own.
     */
    private final GamesCore core;

    public ShadowGamesAPIImpl(GamesCore core) {
        this.core = core;
    }

    @Override
    public int apiVersion() {
        // Fixed at 1; callers can compare it before using methods that later versions might add.
        return 1;
    }

    // ------------------------------------------------------------------
    // Lookup
    // ------------------------------------------------------------------

    @Override
    public List<GameInfo> games() {
        List<GameInfo> out = new ArrayList<>();
        // allIncludingDisabled means disabled games are listed too; callers tell them apart
        // through GameInfo.enabled.
        for (GameMode game : core.games().allIncludingDisabled()) {
            out.add(describe(game));
        }
        return out;
    }

    @Override
    public GameInfo game(String id) {
        // When getRaw finds nothing for the id, null is returned instead of a record.
        GameMode game = core.games().getRaw(id);
        return game == null ? null : describe(game);
    }

    private GameInfo describe(GameMode game) {
        // The arena, open-match and player counts are computed when this is called, so a GameInfo
        // is a snapshot that does not update. Category and icon are exposed as enum constant
        // names.
        return new GameInfo(game.id(), game.displayName(), game.category().name(), game.icon().name(),
                core.arenas().of(game.id()).size(),
                core.matches().of(game.id()).size(),
                core.matches().playerCount(game.id()),
                game.enabled());
    }

    @Override
    public List<ArenaInfo> arenas(String game) {
        List<ArenaInfo> out = new ArrayList<>();
        for (Arena arena : core.arenas().of(game)) {
            out.add(describe(arena));
        }
        return out;
    }

    @Override
    public ArenaInfo arena(String game, String id) {
        Arena arena = core.arenas().get(game, id);
        return arena == null ? null : describe(arena);
    }

    private ArenaInfo describe(Arena arena) {
        // The state is passed as the enum name because ArenaInfo.playable compares it against the
        // strings READY and RELOAD_PENDING. List.copyOf gives an unmodifiable copy, so later
        // changes to the arena's problems do not show up in the record.
        return new ArenaInfo(arena.id(), arena.game(), arena.displayName(), arena.state().name(),
                arena.spec().minPlayers(), arena.spec().maxPlayers(), arena.spec().teamSize(),
                arena.instanceCount(), List.copyOf(arena.problems()));
    }

    @Override
    public List<MatchInfo> matches() {
        List<MatchInfo> out = new ArrayList<>();
        for (Match match : core.matches().all()) {
            out.add(describe(match));
        }
        return out;
    }

    @Override
    public List<MatchInfo> matches(String game) {
        List<MatchInfo> out = new ArrayList<>();
        for (Match match : core.matches().of(game)) {
            out.add(describe(match));
        }
        return out;
    }

    @Override
    public MatchInfo matchOf(org.bukkit.entity.Player player) {
        Match match = core.matches().of(player);
        return match == null ? null : describe(match);
    }

    private MatchInfo describe(Match match) {
        List<MatchInfo.TeamInfo> teams = new ArrayList<>();
        // Team order follows the iteration order of the match's teams map.
        for (MatchTeam team : match.teams().values()) {
            teams.add(new MatchInfo.TeamInfo(team.id(), team.displayName(), team.color(),
                    team.size(), team.aliveCount(), team.score(), team.eliminated()));
        }
        List<UUID> participants = new ArrayList<>();
        for (MatchPlayer participant : match.participants()) {
            participants.add(participant.uuid());
        }
        // The state enum name is what MatchInfo.inProgress and joinable compare against, for
        // example RUNNING or WAITING. Spectators are counted, but only participants are listed by
        // UUID.
        return new MatchInfo(match.id(), match.gameId(), match.arena().id(), match.state().name(),
                match.playerCount(), match.maxPlayers(), match.aliveCount(),
                match.spectators().size(), match.elapsed(), match.remaining(), teams, participants);
    }

    // ------------------------------------------------------------------
    // Sessioni di gioco
    // ------------------------------------------------------------------

    @Override
    public boolean isPlaying(org.bukkit.entity.Player player) {
        return core.matches().isPlaying(player);
    }

    @Override
    public boolean isSpectating(org.bukkit.entity.Player player) {
        return core.matches().isSpectating(player);
    }

    @Override
    public String gameOf(org.bukkit.entity.Player player) {
        Match match = core.matches().of(player);
        return match == null ? null : match.gameId();
    }

    @Override
    public Result join(org.bukkit.entity.Player player, String game) {
        return join(player, game, null);
    }

    @Override
    public Result join(org.bukkit.entity.Player player, String game, String arena) {
        // The manager may finish joining asynchronously. getNow(null) returns a result only if the
        // future has already completed.
        CompletableFuture<MatchManager.JoinResult> future = core.matches().join(player, game, arena);
        MatchManager.JoinResult immediate = future.getNow(null);
        // A join that is still pending is reported as ok with the reason "in preparazione". An ok
        // Result therefore does not prove the player is in a match, and the later outcome is not
        // passed back to the caller.
        if (immediate == null) {
            return new Result(true, "in preparazione");
        }
        // A failure reason key is resolved through the messages service with the player and
        // placeholders, so the text is localized for that player.
        return immediate.ok() ? Result.success()
                : Result.failure(core.messages().string(player, immediate.reasonKey(), immediate.placeholders()));
    }

    @Override
    public Result spectate(org.bukkit.entity.Player player, long matchId) {
        Match match = core.matches().byId(matchId);
        if (match == null) {
            // A missing match gives a fixed English reason, unlike the localized reasons from the
            // manager.
            return Result.failure("match not found");
        }
        MatchManager.JoinResult result = core.matches().spectate(player, match);
        return result.ok() ? Result.success()
                : Result.failure(core.messages().string(player, result.reasonKey(), result.placeholders()));
    }

    @Override
    public Result leave(org.bukkit.entity.Player player) {
        // The membership check comes first so a player with no match gets a failure instead of a
        // manager call.
        if (core.matches().of(player) == null) {
            return Result.failure("is not in a match");
        }
        core.matches().leave(player);
        return Result.success();
    }

    @Override
    public Result forceStart(long matchId) {
        Match match = core.matches().byId(matchId);
        if (match == null) {
            return Result.failure("match not found");
        }
        // Success here only means the match id was found. Whether the match actually starts
        // depends on forceStart.
        match.forceStart();
        return Result.success();
    }

    @Override
    public Result forceStop(long matchId, String reason) {
        Match match = core.matches().byId(matchId);
        if (match == null) {
            return Result.failure("match not found");
        }
        // A null reason is replaced with a default, so abort always receives text.
        match.abort(reason == null ? "richiesta esterna" : reason);
        return Result.success();
    }

    // ------------------------------------------------------------------
    // Statistiche
    // ------------------------------------------------------------------

    @Override
    public CompletableFuture<Long> stat(UUID player, String game, String key) {
        return core.stats().read(player, game, key);
    }

    @Override
    public CompletableFuture<Map<String, Long>> stats(UUID player, String game) {
        return core.stats().readAll(player, game);
    }

    @Override
    public CompletableFuture<Integer> rank(UUID player, String game, String key) {
        return core.stats().rank(player, game, key);
    }

    @Override
    public List<LeaderboardEntry> leaderboard(String game, String key, int limit) {
        List<LeaderboardEntry> out = new ArrayList<>();
        // Positions are numbered from 1 in the order the stats service returns entries, so ties
        // get distinct positions. For example, values 50, 50 and 30 become positions 1, 2 and 3.
        int position = 1;
        for (StatsService.Entry entry : core.stats().leaderboard(game, key, limit)) {
            out.add(new LeaderboardEntry(position++, entry.uuid(), entry.name(), entry.value()));
        }
        return out;
    }

    @Override
    public void addStat(UUID player, String game, String key, long delta) {
        // The delta is passed to record as is, so a negative value lowers the statistic if the
        // service allows it.
        core.stats().record(player, game, key, delta);
    }

    // ------------------------------------------------------------------
    // Valuta ed esperienza
    // ------------------------------------------------------------------

    @Override
    public long coins(UUID player) {
        return core.profiles().coins(player);
    }

    @Override
    public void addCoins(UUID player, long amount, String reason) {
        core.profiles().addCoins(player, amount);
    }

    @Override
    public boolean takeCoins(UUID player, long amount, String reason) {
        // The boolean comes from the profile service, which decides whether the player can afford
        // the amount.
        return core.profiles().takeCoins(player, amount);
    }

    @Override
    public int level(UUID player) {
        return core.profiles().level(player);
    }

    @Override
    public long xp(UUID player) {
        return core.profiles().xp(player);
    }

    @Override
    public void addXp(UUID player, long amount) {
        core.profiles().addXp(player, amount);
    }

    // ------------------------------------------------------------------
    // Registrazione giochi esterni
    // ------------------------------------------------------------------

    @Override
    public void registerGame(GameMode game) {
        // The game is registered before its default config file games/<id>.yml is saved, and the
        // log line comes last.
        core.games().register(game);
        core.configs().saveDefault("games/" + game.id() + ".yml");
        core.log().info("External game registered: " + game.id());
    }

    // ------------------------------------------------------------------
    // Estensioni
    // ------------------------------------------------------------------

    @Override
    public void registerMarker(String id, String description) {
        // Markers go into MarkerType's static registry rather than through the core.
        MarkerType.register(id, description);
    }

    @Override
    public void registerPlaceholder(String key, Function<org.bukkit.entity.Player, String> supplier) {
        // A null key or supplier is ignored without any error or log message.
        if (key == null || supplier == null) {
            return;
        }
        // Keys are stored in lower case with Locale.ROOT, which avoids locale-specific case rules.
        // A key of Kills is therefore stored as kills, and two keys that differ only in case map
        // to the same entry.
        core.customPlaceholders().put(key.toLowerCase(java.util.Locale.ROOT), supplier);
        core.log().info("Placeholder esterno registrato: %shadowgames_"
                + key.toLowerCase(java.util.Locale.ROOT) + "%");
    }

    @Override
    public void registerEffect(String type, GamesCore.EffectHandler handler) {
        if (type == null || handler == null) {
            return;
        }
        // Effect types are stored in upper case, so a type of burn is registered as BURN.
        core.customEffects().put(type.toUpperCase(java.util.Locale.ROOT), handler);
        core.log().info("Effetto esterno registrato: " + type.toUpperCase(java.util.Locale.ROOT));
    }
}
