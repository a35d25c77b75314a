/*
 * Keeps one waiting list per lower-cased game id, each sorted so that priority entries come first
 * and, within a priority, the oldest come first. add moves a player into a list, dropping them
 * from any other list first. A repeating tick prunes offline, already-matched and timed-out
 * entries, tries to seat only each list's head through the match manager, and shows everyone else
 * their place on the action bar. The queues map is shared by add, remove, the tick and the
 * asynchronous join callbacks, which remove entries from the same lists.
 */
package net.lorletix.games.game.queue;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.lorletix.games.GamesCore;
import net.lorletix.games.core.config.ConfigFile;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/** Global queue service. One queue per game id; VIP players can be prioritized. */
public final class QueueService {

    /** A queue entry. */
    private record Waiting(UUID uuid, String game, String arena, long since, int priority) {}

    private final GamesCore core;
    /**
     * Keys are lower-cased game ids, while each Waiting keeps the game id exactly as passed to
     * add. Lists emptied by removals stay in the map.
     */
    private final Map<String, List<Waiting>> queues = new LinkedHashMap<>();
    private boolean enabled = true;
    private Duration maxWait = Duration.ofMinutes(10);
    private boolean showProgress = true;

    /** @param core the plugin entry point. */
    public QueueService(GamesCore core) { this.core = core; }

    /** Reads config and starts the ticker. */
    public void start() {
        ConfigFile cfg = core.configs().main();
        if (cfg != null) {
            enabled = cfg.getBool("queue.enabled", true);
            maxWait = cfg.getDuration("queue.max-wait", Duration.ofMinutes(10));
            showProgress = cfg.getBool("queue.show-progress", true);
        }
        // The ticker runs every 20 ticks even when enabled is false; that flag only blocks new
        // adds.
        core.scheduler().repeating(20L, this::tick);
    }

    /** @param uuid the player. @return true if queued. */
    public boolean isQueued(UUID uuid) {
        for (List<Waiting> q : queues.values()) for (Waiting w : q) if (w.uuid().equals(uuid)) return true;
        return false;
    }

    /** @param uuid the player. @return their position (1-based), or 0 if not queued. */
    public int position(UUID uuid) {
        for (List<Waiting> q : queues.values()) {
            // Because add first removes the player everywhere, at most one list holds them, so the
            // first hit is their only position.
            for (int i = 0; i < q.size(); i++) if (q.get(i).uuid().equals(uuid)) return i + 1;
        }
        return 0;
    }

    /** @param gameId the mode. @return queue size. */
    public int size(String gameId) {
        List<Waiting> q = queues.get(gameId.toLowerCase(Locale.ROOT));
        return q == null ? 0 : q.size();
    }

    /**
     * Adds the player to a game's queue.
     *
     * @param player the player.
     * @param gameId the mode.
     * @param arenaId optional specific arena.
     */
    public void add(Player player, String gameId, String arenaId) {
        if (!enabled) {
            core.messages().send(player, "queue.disabled");
            return;
        }
        // Re-adding also resets the entry's since time, sending the player to the back of their
        // priority group.
        remove(player.getUniqueId());
        int priority = core.suite().vipFlag(player.getUniqueId(), "games.queue-priority") ? 1 : 0;
        List<Waiting> queue = queues.computeIfAbsent(gameId.toLowerCase(Locale.ROOT), k -> new ArrayList<>());
        queue.add(new Waiting(player.getUniqueId(), gameId, arenaId, System.currentTimeMillis(), priority));
        // Priority descends, then since ascends. Example: A(priority 0, since 100) and B(priority
        // 1, since 200) sort as B, then A.
        queue.sort(Comparator.comparingInt(Waiting::priority).reversed()
            .thenComparingLong(Waiting::since));
        core.messages().send(player, "queue.joined",
            "game", gameId, "position", position(player.getUniqueId()),
            "total", queue.size());
    }

    /** @param uuid the player. */
    public void remove(UUID uuid) {
        for (List<Waiting> q : queues.values()) q.removeIf(w -> w.uuid().equals(uuid));
    }

    /** Removes all global queues. */
    public void clear() { queues.clear(); }

    private void tick() {
        if (queues.isEmpty()) return;
        for (Map.Entry<String, List<Waiting>> entry : queues.entrySet()) {
            List<Waiting> queue = entry.getValue();
            if (queue.isEmpty()) continue;
            // Iterates a snapshot because entries are removed from the live list inside the loop.
            List<Waiting> snap = new ArrayList<>(queue);
            for (Waiting w : snap) {
                Player player = Bukkit.getPlayer(w.uuid());
                if (player == null || core.matches().of(player) != null) {
                    queue.remove(w);
                    continue;
                }
                // With the default 10 minutes (600000 ms), an entry whose since is 0 is dropped
                // once the current time reaches 600001.
                if (System.currentTimeMillis() - w.since() > maxWait.toMillis()) {
                    queue.remove(w);
                    core.messages().send(player, "queue.timed-out");
                    continue;
                }
                // indexOf checks the live list, so entries removed earlier in this pass let the
                // next one become head. A failed join leaves the head in place to retry next tick.
                if (queue.indexOf(w) == 0) {
                    // Try to seat the head of the queue.
                    core.matches().join(player, w.game(), w.arena()).thenAccept(result -> {
                        if (result.ok()) {
                            queue.remove(w);
                            core.messages().send(player, "queue.entered",
                                "arena", result.match().arena().displayName());
                        } else if (showProgress) {
                            showWaiting(player, w, queue.size());
                        }
                    });
                } else if (showProgress) {
                    showWaiting(player, w, queue.size());
                }
            }
        }
    }

    private void showWaiting(Player player, Waiting w, int total) {
        // Whole seconds, truncated: 65400 ms gives 65.
        long waited = (System.currentTimeMillis() - w.since()) / 1000L;
        player.sendActionBar(core.messages().component(player, "queue.waiting",
            "game", w.game(), "position", position(w.uuid()),
            "total", total, "time", waited));
    }

    /** @return map of queue size per game id. */
    public Map<String, Integer> summary() {
        Map<String, Integer> out = new LinkedHashMap<>();
        for (Map.Entry<String, List<Waiting>> e : queues.entrySet()) {
            // Skips the empty lists that stay in the map after removals.
            if (!e.getValue().isEmpty()) out.put(e.getKey(), e.getValue().size());
        }
        return out;
    }
}
