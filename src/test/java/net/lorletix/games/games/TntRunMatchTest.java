/*
 * Plays a two-player TNT Run on an 11 by 11 TNT floor at y 64 with spawns at x -3 and 3. A tile
 * under a runner drops after a few ticks while its neighbour stays. A fall below the world ends
 * the match: p1 wins and gets coins, and the inventory held before /play comes back. p2's
 * longest_survival is seeded at 50 to show that a one-second run does not lower a higher best. The
 * floor is refilled and the same arena starts a second match.
 */
package net.lorletix.games.games;

import static net.lorletix.games.Host.text;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import net.lorletix.games.Host;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The floor drops under runners, a fall is out, the last one standing wins; the arena plays again. */
class TntRunMatchTest {

    @TempDir
    File root;

    @Test
    void floorDropsFallIsOutLastOneWinsAndTheArenaPlaysAgain() throws Exception {
        Host host = Arenas.boot(root, "", "tntrun", "tr1", "");
        host.run("fill world -5 64 -5 5 64 5 TNT", "@admin /sg setup tr1", "@admin tp world -5 60 -5",
                "@admin /sg pos1", "@admin tp world 5 70 5", "@admin /sg pos2",
                "@admin /sg marker give PLAYER_SPAWN", "@admin sneak on", "@admin right -3 64 0", "@admin right 3 64 0");
        assertTrue(text(host.run("@admin /sg finish")).contains("tr1 is ready"));
        // longest_survival 50 for p2 is set before the match, so the check at the end sees whether
        // the short run replaces it.
        host.run("@p1 join", "@p2 join", "@p1 give DIRT 5", "sg stats set p2 tntrun longest_survival 50",
                "@p1 /play tntrun", "@p2 /play tntrun");
        host.tick(640);
        String start = text(host.run("@p1 inv", "@p2 inv"));
        // Players stand at y 65, one block above their spawn markers at y 64.
        assertTrue(start.contains("SURVIVAL health 20.0 at world -3 65 0") && start.contains("at world 3 65 0"), start);

        host.run("@p1 move 0 65 1");
        // 12 ticks after p1 steps to 0 65 1, the TNT below is gone but 0 64 2 next to it is still
        // TNT.
        host.tick(12);
        String floor = text(host.run("block world 0 64 1", "block world 0 64 2"));
        assertTrue(floor.contains("0 64 1 AIR") && floor.contains("0 64 2 TNT"), floor);
        // Survival counts whole seconds of the clock: p2 falls after one, below the best of 50.
        Thread.sleep(1100);
        // y -1 is below the floor at 64, so p2 is out and p1, the one left, wins.
        String end = text(host.run("@p2 move 0 -1 0")) + text(host.tick(5));
        assertTrue(end.contains("p2 was eliminated. 1 left.") && end.contains("[to p1] Victory! Winner:")
                && end.contains("[to p2] Defeat.") && end.contains("[to p1] +60 coins (win)"), end);
        // 260 ticks let the end phase finish before p1's lobby inventory is read.
        host.tick(260);
        // The five DIRT given before /play are back in slot 0 after the match.
        assertTrue(text(host.run("@p1 inv")).contains("SURVIVAL health 20.0 at world 100 64 100\n  0: DIRT x5"));
        String stats = Host.text(host.until("tntrun_wins: 1", "gstats p1 tntrun"));
        assertTrue(stats.contains("]   played: 1") && stats.contains("]   wins: 1"), stats);
        // p2 lasted about one second, below the seeded 50, so 50 stays.
        assertTrue(Host.text(host.until("losses: 1", "gstats p2 tntrun")).contains("longest_survival: 50"));

        // The first match removed tiles, so the floor is filled again before the second /play.
        host.run("fill world -5 64 -5 5 64 5 TNT");
        String again = text(host.run("@p1 /play tntrun", "@p2 /play tntrun")) + text(host.tick(640));
        assertTrue(again.contains("You joined TNT Run on tr1.") && again.contains("[to p2] The match has started."), again);
        host.run("stop");
    }
}
