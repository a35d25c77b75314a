/*
 * Boots a test server, builds a Spleef arena the way an admin would, then acts as an outside
 * plug-in that takes ShadowGamesAPI and drives joins, spectating, coins, stats and a forced match
 * through it. A Watcher listener records each event it hears as a short line. On the reward event
 * it also raises the coin reward by 1000, and the later coin check depends on that. Once the match
 * ends, the test checks the recorded lines and stored stats. It then registers a placeholder, an
 * effect, a marker and a game through the API and looks each one up on the plug-in side.
 */
package net.lorletix.games.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.lorletix.games.Host;
import net.lorletix.games.api.event.GameMatchCreateEvent;
import net.lorletix.games.api.event.GameMatchEndEvent;
import net.lorletix.games.api.event.GameMatchStateEvent;
import net.lorletix.games.api.event.GamePlayerJoinEvent;
import net.lorletix.games.api.event.GameRewardEvent;
import net.lorletix.games.api.event.GameStatEvent;
import net.lorletix.games.arena.Arena;
import net.lorletix.games.arena.marker.MarkerType;
import net.lorletix.games.arena.world.MatchWorld;
import net.lorletix.games.game.GameCategory;
import net.lorletix.games.game.GameMode;
import net.lorletix.games.game.Match;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Another plug-in takes ShadowGamesAPI from the services manager, drives a match and hears the events. */
public class ApiTest {

    /** A two-spawn Spleef arena made as an admin would (op p1 stands in the lobby, p2 online). */
    public static final String[] ARENA = {"op p1", "@p1 join", "@p2 join", "@p1 tp world 0 100 0", "@p1 /sg lobby set",
        "@p1 /sg create spleef a1", "@p1 /sg marker give PLAYER_SPAWN", "@p1 sneak on", "@p1 right 2 99 2",
        "@p1 right -2 99 -2", "@p1 sneak off", "@p1 /sg finish"};

    /**
     * JUnit gives each run a fresh folder, so the server data always starts empty.
     */
    @TempDir
    File root;

    /** The example plug-in's listener. */
    public static final class Watcher implements Listener {
        /**
         * Holds one line per event heard. The test joins the lines and searches for substrings, so
         * it checks only that each event happened, not the order.
         */
        final List<String> seen = new ArrayList<>();

        @EventHandler
        public void on(GameMatchCreateEvent e) { seen.add("create " + e.game() + "/" + e.arena()); }

        @EventHandler
        public void on(GamePlayerJoinEvent e) { seen.add("join " + e.player().getName()); }

        @EventHandler
        public void on(GameMatchStateEvent e) { seen.add("state " + e.to()); }

        @EventHandler
        public void on(GameStatEvent e) { seen.add("stat " + e.stat() + " " + e.delta()); }

        @EventHandler
        public void on(GameRewardEvent e) {
            // Raises the reward by 1000 before it is paid. This is why p1 ends with more than 1040
            // coins: 40 added directly plus at least these 1000.
            e.coins(e.coins() + 1000);
            seen.add("reward " + e.player().getName());
        }

        @EventHandler
        public void on(GameMatchEndEvent e) { seen.add("end " + e.outcome() + " " + e.winner()); }
    }

    /** An outside game, registered through the API. */
    static final class Boxing extends GameMode {
        public String id() { return "boxing"; }
        public String displayName() { return "Boxing"; }
        public GameCategory category() { return GameCategory.ARCADE; }
        public Match createMatch(Arena arena, MatchWorld world, long id) { return null; }
    }

    @Test
    void anotherPluginUsesTheApiAndHearsTheEvents() throws Exception {
        Host host = Host.boot(root);
        host.run(ARENA);
        // p3 comes online after the arena is built and is used only to spectate and to try a
        // failing join.
        host.run("@p3 join");
        ShadowGamesAPI api = ShadowGamesAPI.getIfPresent();
        assertNotNull(api);
        Watcher watcher = new Watcher();
        // The Watcher is registered after the arena was built. The create event checked later
        // therefore comes from the match that the first join below opens.
        host.server.server().getPluginManager().registerEvents(watcher, host.server.plugin());
        Player p1 = host.server.player("p1"), p2 = host.server.player("p2"), p3 = host.server.player("p3");
        UUID id1 = p1.getUniqueId();

        assertEquals(32, api.games().size());
        assertEquals("Spleef", api.game("spleef").displayName());
        assertEquals("READY", api.arena("spleef", "a1").state());
        assertEquals(1, api.arenas("spleef").size());

        assertTrue(api.join(p1, "spleef").ok());
        assertTrue(api.join(p2, "spleef", "a1").ok());
        // The only arena made is the Spleef one, so a join to bedwars is expected to fail.
        assertFalse(api.join(p3, "bedwars").ok());
        MatchInfo match = api.matchOf(p1);
        assertEquals(2, match.players());
        assertEquals("spleef", api.gameOf(p2));
        assertEquals(1, api.matches("spleef").size());
        assertTrue(api.spectate(p3, match.id()).ok());
        assertTrue(api.isSpectating(p3));
        assertTrue(api.leave(p3).ok());
        // p3 has already left, so a second leave reports failure.
        assertFalse(api.leave(p3).ok());

        api.addStat(id1, "spleef", "blocks_dug", 3);
        api.addCoins(id1, 40, "test");
        // The balance is far below a million, so takeCoins must return false and take nothing.
        assertFalse(api.takeCoins(id1, 1_000_000, "test"));
        assertTrue(api.forceStart(match.id()).ok());
        // The ticks let the forced start run. p2 is then moved down, and more ticks let the match
        // end, after which p1 is no longer playing.
        host.tick(400);
        host.run("@p2 move 0 -5 0");
        host.tick(400);
        assertFalse(api.isPlaying(p1));

        String seen = String.join("\n", watcher.seen);
        assertTrue(seen.contains("create spleef/a1"), seen);
        assertTrue(seen.contains("join p2"), seen);
        assertTrue(seen.contains("state RUNNING"), seen);
        assertTrue(seen.contains("stat blocks_dug 3"), seen);
        assertTrue(seen.contains("reward p1"), seen);
        assertTrue(seen.contains("end"), seen);
        // Only 40 coins were added directly, so a balance above 1040 shows the listener's extra
        // 1000 was paid.
        assertTrue(api.coins(id1) > 1040, "coins " + api.coins(id1));
        // Stat reads return futures, and each wait is capped at five seconds.
        assertEquals(3L, api.stat(id1, "spleef", "blocks_dug").get(5, TimeUnit.SECONDS));
        assertEquals(3L, api.stats(id1, "spleef").get(5, TimeUnit.SECONDS).get("blocks_dug"));
        // p1 holds the 3 blocks_dug added above and is expected to rank first.
        assertEquals(1, api.rank(id1, "spleef", "blocks_dug").get(5, TimeUnit.SECONDS));

        api.registerPlaceholder("Title", p -> "Champion " + p.getName());
        // The placeholder is registered as Title but is reached through the lower-case key title.
        assertTrue(Host.text(host.run("papi p1 %shadowgames_title%")).contains("Champion p1"));
        api.registerEffect("sparkle", (target, label, amount, seconds) -> { });
        // The effect name sparkle is stored upper-cased.
        assertTrue(host.core().customEffects().containsKey("SPARKLE"));
        api.registerMarker("flag-pole", "where the flag stands");
        // The marker id flag-pole is looked up as FLAG_POLE.
        assertEquals("where the flag stands", MarkerType.of("FLAG_POLE").description());
        api.registerGame(new Boxing());
        assertEquals("Boxing", api.game("boxing").displayName());
        host.run("stop");
    }
}
