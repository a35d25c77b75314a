package net.lorletix.games.game;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.lorletix.games.GamesCore;
import net.lorletix.games.api.event.GameMatchCreateEvent;
import net.lorletix.games.api.event.GameMatchEndEvent;
import net.lorletix.games.api.event.GameMatchStateEvent;
import net.lorletix.games.api.event.GamePlayerJoinEvent;
import net.lorletix.games.arena.Arena;
import net.lorletix.games.arena.world.MatchWorld;
import net.lorletix.games.license.Limits;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * The orchestrator: who plays what, in which match, in which arena instance.
 *
 * <p>All matches are ticked by a single repeating task; when there are no
 * matches, the tick body is skipped. An open compatible match is joined first;
 * a fresh instance is created only when there is no candidate and the limits
 * allow it.</p>
 */
public final class MatchManager {

    /**
     * reasonKey is null on success. Placeholders alternate name and value, e.g. ("game", id).
     */
    public record JoinResult(boolean ok, Match match, String reasonKey, Object[] placeholders) {
        public static JoinResult success(Match m) { return new JoinResult(true, m, null, new Object[0]); }
        public static JoinResult failure(String key, Object... ph) { return new JoinResult(false, null, key, ph); }
    }

    private final GamesCore core;
    private final List<Match> matches = new ArrayList<>();
    private final Map<UUID, Match> index = new HashMap<>();
    private final Random random = new Random();
    /**
     * Match ids start at 1 and are never reused by this manager. ROTATION also reads this counter.
     */
    private long nextId = 1;
    /**
     * While stopAll runs this is true, and tickAll does nothing.
     */
    private boolean stopping;

    public MatchManager(GamesCore core) {
        this.core = core;
    }

    // every tick

    public void start() {
        core.scheduler().repeating(1L, this::tickAll);
    }

    private void tickAll() {
        if (stopping || matches.isEmpty()) return;
        long t0 = System.nanoTime();
        // The loop runs over a copy because close() removes the match from matches mid-loop.
        for (Match m : new ArrayList<>(matches)) {
            try {
                m.tick();
            } catch (Throwable t) {
                String id = core.errors().report(t, "tick:" + m.gameId());
                core.log().severe("Tick failed for match " + m.id() + ": " + id);
                // A match whose tick throws is closed down rather than left to spin.
                close(m);
            }
        }
        core.profiler().record("matches:tick", System.nanoTime() - t0);
    }

    // queries

    public List<Match> all() {
        return matches;
    }

    public List<Match> active() {
        return matches;
    }

    public List<Match> of(String gameId) {
        List<Match> out = new ArrayList<>();
        for (Match m : matches) {
            // Game ids compare case-insensitively. A null gameId matches nothing and gives an
            // empty list.
            if (m.gameId().equalsIgnoreCase(gameId)) out.add(m);
        }
        return out;
    }

    public Match byId(long id) {
        for (Match m : matches) if (m.id() == id) return m;
        return null;
    }

    public Match of(Player p) {
        return p == null ? null : index.get(p.getUniqueId());
    }

    public Match of(UUID uuid) {
        return index.get(uuid);
    }

    public boolean isPlaying(Player p) {
        Match m = of(p);
        // A participant kept indexed after a disconnect still counts as playing, since only
        // spectators are excluded.
        return m != null && !isSpectating(p);
    }

    public boolean isSpectating(Player p) {
        Match m = of(p);
        if (m == null) return false;
        MatchPlayer mp = m.of(p);
        return mp != null && mp.isSpectating();
    }

    public int playerCount() {
        // This counts index entries, spectators and offline participants included.
        return index.size();
    }

    public int playerCount(String gameId) {
        int n = 0;
        for (Match m : of(gameId)) n += m.participants().size();
        return n;
    }

    // joining

    public CompletableFuture<JoinResult> join(Player player, String gameId, String arenaId) {
        // Checks run cheapest first. Every failure returns an already completed future, and only
        // the new-instance path completes later.
        if (of(player) != null) {
            return CompletableFuture.completedFuture(JoinResult.failure("play.already-in-match"));
        }
        if (!core.lobby().isConfigured()) {
            return CompletableFuture.completedFuture(JoinResult.failure("play.no-lobby"));
        }
        GameMode game = core.games().get(gameId);
        if (game == null) {
            return CompletableFuture.completedFuture(JoinResult.failure("play.unknown-game", "game", gameId));
        }
        // Extra permission node declared by the game itself (its file's permission:).
        String nodo = game.permission();
        if (nodo != null && !player.hasPermission(nodo))
            return CompletableFuture.completedFuture(
                    JoinResult.failure("play.game-no-permission", "game", game.displayName()));

        // License limits on games, online players and matches.
        Limits limits = core.license().limits();
        if (!limits.allowsGame(game.id())) {
            return CompletableFuture.completedFuture(
                    JoinResult.failure("license.game-premium", "game", game.displayName()));
        }
        if (!limits.allowsPlayers(Bukkit.getOnlinePlayers().size())) {
            return CompletableFuture.completedFuture(
                    JoinResult.failure("license.players-premium", "max", limits.maxOnlinePlayers()));
        }
        // Multi-server: when no arena of this mode is playable here, or this is a
        // lobby server, send the player to a server that hosts the mode.
        if (core.network().isEnabled()
                && (core.arenas().playable(game.id()).isEmpty() || core.network().isLobbyServer())
                && core.network().anyoneHosts(game.id())
                && core.network().send(player, game.id(), arenaId)) {
            return CompletableFuture.completedFuture(JoinResult.failure("network.transferring"));
        }
        // A named arena yields at most one candidate, and only if it is playable.
        List<Arena> candidates = arenaId == null ? core.arenas().playable(game.id())
                : oneArena(game.id(), arenaId);
        if (!candidates.isEmpty()) {
            // Per-arena permission node. A restricted arena is dropped from the
            // candidates for a player without it; only if an arena was requested by
            // name and dropped does the join fail.
            List<Arena> permitted = new ArrayList<>(candidates.size());
            for (Arena cand : candidates) {
                if (!permitted(player, cand)) continue;
                permitted.add(cand);
            }
            // When no arena was named and every candidate was dropped, the join falls through to
            // play.no-usable-arenas below.
            if (permitted.isEmpty() && arenaId != null)
                return CompletableFuture.completedFuture(
                        JoinResult.failure("play.arena-no-permission", "arena", arenaId));
            candidates = permitted;
        }
        if (candidates.isEmpty()) {
            // Nothing usable: distinguish "no arenas exist" from "none are playable yet".
            List<Arena> any = core.arenas().of(game.id());
            if (any.isEmpty()) {
                return CompletableFuture.completedFuture(
                        JoinResult.failure("play.no-arenas", "game", game.displayName()));
            }
            return CompletableFuture.completedFuture(
                    JoinResult.failure("play.no-usable-arenas", "game", game.displayName()));
        }

        // 1. An existing match with room (in the requested arena, if one is pinned).
        //    Passes the player so a ranked game prefers matches of compatible strength.
        Match existing = bestExisting(game.id(), arenaId, player);
        if (existing != null) {
            return CompletableFuture.completedFuture(finishJoin(player, existing, false));
        }

        // 2. A fresh instance, if the license and the concurrency limits allow it.
        if (!limits.allowsAnotherMatch(matches.size())) {
            return CompletableFuture.completedFuture(
                    JoinResult.failure("license.matches-premium", "max", limits.maxMatches()));
        }
        // The count covers matches of every game, not just this one.
        if (matches.size() >= core.worlds().maxConcurrent()) {
            return CompletableFuture.completedFuture(JoinResult.failure("play.server-busy"));
        }
        Arena arena = chooseArena(candidates);
        if (arena == null) {
            return CompletableFuture.completedFuture(
                    JoinResult.failure("play.no-usable-arenas", "game", game.displayName()));
        }
        return createMatch(game, arena).thenApply(m -> {
            // A null match means no usable instance could be prepared for the arena.
            if (m == null) return JoinResult.failure("play.arena-failed", "arena", arena.id());
            if (of(player) != null) return JoinResult.failure("play.already-in-match");
            return finishJoin(player, m, false);
        });
    }

    private List<Arena> oneArena(String gameId, String arenaId) {
        Arena a = core.arenas().get(gameId, arenaId);
        return a != null && a.isPlayable() ? List.of(a) : List.of();
    }

    private JoinResult finishJoin(Player player, Match match, boolean asSpectator) {
        // The index is updated only after the match accepts the player, so a refused join leaves
        // no entry.
        if (!match.join(player, asSpectator)) {
            return JoinResult.failure("play.cannot-join");
        }
        index.put(player.getUniqueId(), match);
        core.matches().fireJoin(match, player);
        return JoinResult.success(match);
    }

    /** Sends a player to watch a match. */
    public JoinResult spectate(Player player, Match match) {
        if (match == null) return JoinResult.failure("play.no-match");
        if (of(player) != null) return JoinResult.failure("play.already-in-match");
        // Spectating skips the lobby, permission, license and network checks that join() applies.
        return finishJoin(player, match, true);
    }

    /** Whether the player may play the arena: it needs no permission, or the player has its node. */
    private static boolean permitted(Player player, Arena arena) {
        return !arena.spec().requiresPermission() || player.hasPermission(arena.spec().permissionNode());
    }

    /**
     * Without a player, no ranked filtering is applied.
     */
    private Match bestExisting(String gameId, String arenaId) {
        return bestExisting(gameId, arenaId, null);
    }

    /**
     * The most promising match to join. A match counting down beats a waiting one,
     * and within each group the fullest one wins. An admin can flip the order to
     * prefer-empty instead.
     *
     * <p>For a ranked game, matches that fit the player's rating are considered
     * first; the others are used only when none fits.</p>
     */
    private Match bestExisting(String gameId, String arenaId, Player player) {
        List<Match> countdown = new ArrayList<>();
        List<Match> waiting = new ArrayList<>();
        boolean ranked = player != null && core.ranked().isRanked(gameId);
        List<Match> notFits = new ArrayList<>();
        for (Match m : of(gameId)) {
            if (arenaId != null && !m.arena().id().equalsIgnoreCase(arenaId)) continue;
            if (!m.canJoin()) continue;
            if (player != null && !permitted(player, m.arena())) continue;
            if (ranked && !core.ranked().fits(player.getUniqueId(), m)) {
                notFits.add(m);   // joinable, but outside the player's rating fit
                continue;
            }
            // Only WAITING and COUNTDOWN matches are candidates. A joinable match in any other
            // state is skipped.
            if (m.state() == MatchState.COUNTDOWN) countdown.add(m);
            else if (m.state() == MatchState.WAITING) waiting.add(m);
        }
        // Matches outside the player's rating fit are used only when no fitting match exists in
        // either state.
        if (countdown.isEmpty() && waiting.isEmpty() && !notFits.isEmpty()) {
            for (Match m : notFits) {
                if (m.state() == MatchState.COUNTDOWN) countdown.add(m);
                else if (m.state() == MatchState.WAITING) waiting.add(m);
            }
        }
        // Sorting is fullest first. For counts 3, 5 and 1 the order is 5, 3, 1, and prefer-empty
        // reverses it to 1, 3, 5. A countdown match still beats a waiting one either way.
        Comparator<Match> cmp =
                Comparator.comparingInt(Match::playerCount).reversed();
        countdown.sort(cmp);
        waiting.sort(cmp);
        boolean preferVuota = core.configs().main() != null
                && core.configs().main().getBool("matchmaking.prefer-empty", false);
        if (preferVuota) {
            Collections.reverse(countdown);
            Collections.reverse(waiting);
        }
        if (!countdown.isEmpty()) return countdown.get(0);
        if (!waiting.isEmpty()) return waiting.get(0);
        return null;
    }

    // arena selection

    private Arena chooseArena(List<Arena> candidates) {
        // Only arenas that can take another instance.
        List<Arena> libere = new ArrayList<>();
        for (Arena a : candidates) {
            // A single-instance arena is skipped while its instance is in use; the ready one
            // pre-warmed after its last match is taken by createMatch.
            if (!a.allowsMultipleInstances() && a.inUseCount() > 0) continue;
            // The per-arena cap defaults to 4 and is read with bounds 1 and 64.
            int cap = core.configs().main() == null ? 4
                    : core.configs().main().getInt("worlds.max-instances-per-arena", 4, 1, 64);
            if (a.instanceCount() >= cap) continue;
            libere.add(a);
        }
        if (libere.isEmpty()) return null;

        String strategy = core.configs().main() == null ? "LEAST_PLAYED"
                : core.configs().main().getString("matchmaking.arena-selection", "LEAST_PLAYED");
        switch (strategy.toUpperCase(Locale.ROOT)) {
            case "ROTATION":
                // nextId grows with every created match, so this rotates naturally.
                return libere.get((int) (nextId % libere.size()));
            case "WEIGHTED_RANDOM":
                return weighted(libere);
            case "VOTE":
                // Selected here with the same weighted pick.
                return weighted(libere);
            case "LEAST_PLAYED":
            default:
                // Descending sinceLastPlayed puts the arena idle the longest first.
                libere.sort(Comparator.comparingLong(Arena::sinceLastPlayed).reversed());
                return libere.get(0);
        }
    }

    private Arena weighted(List<Arena> candidates) {
        int total = 0;
        // A weight below 1 counts as 1, so every arena keeps a chance. With weights 3, 0 and 2 the
        // total is 6: rolls 0–2 pick the first arena, 3 picks the second, and 4–5 pick the third.
        for (Arena a : candidates) total += Math.max(1, a.spec().weight());
        int roll = random.nextInt(Math.max(1, total));
        for (Arena a : candidates) {
            roll -= Math.max(1, a.spec().weight());
            if (roll < 0) return a;
        }
        return candidates.get(0);
    }

    // creating matches

    public CompletableFuture<Match> createMatch(GameMode game, Arena arena) {
        // A pre-warmed instance is used at once, and the returned future is already complete.
        MatchWorld ready = arena.takeReadyInstance();
        if (ready != null) {
            return CompletableFuture.completedFuture(register(game, arena, ready));
        }
        return core.arenas().createInstance(arena).thenApply(w -> {
            // An unusable world yields no match. Only a BROKEN one logs its reason.
            if (w == null || !w.isUsable()) {
                if (w != null && w.state() == MatchWorld.State.BROKEN) {
                    core.log().warning("Arena '" + arena.id() + "': " + w.brokenReason());
                }
                return null;
            }
            // The world is marked IN_USE before the match is built on it.
            w.state(MatchWorld.State.IN_USE);
            return register(game, arena, w);
        });
    }

    private Match register(GameMode game, Arena arena, MatchWorld world) {
        // The id is taken before the increment, so the first match gets 1.
        Match m = game.createMatch(arena, world, nextId++);
        matches.add(m);
        // The create event fires after the match is in matches, so listeners can already find it
        // by id.
        fireCreate(m);
        return m;
    }

    /** Pre-warms a ready instance of an arena. */
    public void preload(Arena arena) {
        if (!arena.isPlayable()) return;
        // If there is already a ready instance, pre-warm is a no-op.
        if (arena.hasReadyInstance()) return;
        int wanted = core.configs().main() == null ? 1
                : core.configs().main().getInt("worlds.preload-instances", 1, 0, 8);
        if (wanted <= 0) return;
        // Pre-warming stops once the instances beyond those in use reach wanted. For example,
        // wanted 1, 2 in use and 3 instances means nothing more is created. Each call starts at
        // most one instance.
        if (arena.instanceCount() >= wanted + arena.inUseCount()) return;
        core.arenas().createInstance(arena);
    }

    // closing down

    public void close(Match m) {
        // The match leaves the list first, so lookups made while players are removed no longer
        // return it.
        matches.remove(m);
        for (MatchPlayer mp : new ArrayList<>(m.participants())) {
            // Each player is unindexed before leave() runs, so anything triggered by leaving sees
            // the player outside any match.
            index.remove(mp.uuid());
            m.leave(mp, Match.QuitReason.MATCH_ENDED);
        }
        // This also clears entries that still point at this match without appearing in
        // participants().
        index.values().removeIf(v -> v == m);
        core.arenas().destroyInstance(m.arena(), m.world());
        // Pre-warm a fresh ready instance for the next match of this same arena.
        core.scheduler().later(40L, () -> preload(m.arena()));
    }

    /** A player leaves the match by command. */
    public void leave(Player player) {
        Match m = of(player);
        if (m == null) return;
        // The index entry is removed before leave(), as in close().
        index.remove(player.getUniqueId());
        m.leave(player, Match.QuitReason.COMMAND);
    }

    /** A player disconnected in the middle of a match. */
    public void handleQuit(Player player) {
        Match m = of(player);
        if (m == null) return;
        m.handleDisconnect(player);
        MatchPlayer mp = m.of(player);
        // A participant the match marked offline stays indexed.
        if (mp == null || mp.status() != MatchPlayer.Status.OFFLINE) {
            index.remove(player.getUniqueId());
        }
    }

    /** Shutdown: aborts and closes every match. */
    public void stopAll(String reason) {
        // Each match is closed on its own, so one failing abort or close does not stop the rest.
        stopping = true;
        for (Match m : new ArrayList<>(matches)) {
            try {
                m.abort(reason);
                close(m);
            } catch (Throwable t) {
                core.errors().report(t, "stopAll");
            }
        }
        // Clearing afterwards also drops matches whose close threw partway.
        matches.clear();
        index.clear();
        // The flag is reset so the manager can tick again after a stop.
        stopping = false;
    }

    // events

    void fireCreate(Match m) {
        Bukkit.getPluginManager().callEvent(new GameMatchCreateEvent(
                m.id(), m.gameId(), m.arena().id()));
    }

    public void fireStateChange(Match m, MatchState from, MatchState to) {
        Bukkit.getPluginManager().callEvent(new GameMatchStateEvent(
                m.id(), m.gameId(), from.name(), to.name()));
    }

    void fireJoin(Match m, Player p) {
        Bukkit.getPluginManager().callEvent(new GamePlayerJoinEvent(
                p, m.id(), m.gameId(), m.arena().id()));
    }

    public void fireEnd(Match m, MatchResult result) {
        // Tournaments get the result before the event is fired.
        core.tournaments().onMatchEnd(m, result);
        Bukkit.getPluginManager().callEvent(new GameMatchEndEvent(
                m.id(), m.gameId(), m.arena().id(), result.outcome().name(), result.winnerName()));
        // Branding message to every participant, when the license asks for it.
        if (core.license().limits().branding()) {
            // Participants without an online player are skipped.
            for (MatchPlayer mp : m.participants()) {
                Player p = mp.player();
                if (p != null) core.messages().send(p, "license.branding");
            }
        }
    }

    /** Drops a player from the index. */
    public void unindex(UUID uuid) {
        index.remove(uuid);
    }

    /** Re-registers a player in the index for a match. */
    public void reindex(UUID uuid, Match m) {
        // Callers must keep this in step with the match's own membership. The index is what
        // of(Player) and playerCount() read.
        index.put(uuid, m);
    }
}
