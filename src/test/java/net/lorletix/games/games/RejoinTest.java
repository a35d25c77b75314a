/*
 * Checks the rejoin window of a TNT Run match on a TNT floor with one spawn marker, whose arena
 * settings give allow-rejoin: 2s. Three players start a match, then p3 quits and joins again.
 * Within the window, p3 keeps the seat, the spawn position and the alive count of 3. After a
 * second quit and a wait past the window, p3 is at the lobby point with the inventory held before
 * /play, and the match counts 2.
 */
package net.lorletix.games.games;

import static net.lorletix.games.Host.text;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import net.lorletix.games.Host;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A player who disconnects mid-match keeps the seat for allow-rejoin; later they are back in the lobby. */
class RejoinTest {

    @TempDir
    File root;

    @Test
    void rejoinWithinTheWindowThenTooLate() throws Exception {
        Host host = Arenas.boot(root, "", "tntrun", "tr1", "allow-rejoin: 2s\n");
        host.run("fill world -5 64 -5 5 64 5 TNT", "@admin /sg setup tr1", "@admin tp world -5 60 -5",
                "@admin /sg pos1", "@admin tp world 5 70 5", "@admin /sg pos2",
                "@admin /sg marker give PLAYER_SPAWN", "@admin sneak on", "@admin right 0 64 0");
        assertTrue(text(host.run("@admin /sg finish")).contains("tr1 is ready"));
        host.run("@p1 join", "@p2 join", "@p3 join", "@p3 give DIRT 3",
                "@p1 /play tntrun", "@p2 /play tntrun", "@p3 /play tntrun");
        // 640 ticks carry the match through its countdown, so the quits below happen in a running
        // match.
        host.tick(640);

        // p3 steps off the spawn to 4 65 4, yet after the rejoin stands at 0 65 0 again.
        String back = text(host.run("@p3 move 4 65 4", "@p3 quit", "@p3 join", "@p3 inv", "sg matches"));
        assertTrue(back.contains("[to p1] p3 disconnected and has 2s to rejoin.")
                && back.contains("[to p1] p3 rejoined the match.")
                && back.contains("[inv p3] SURVIVAL health 20.0 at world 0 65 0")
                && back.contains("RUNNING (3/8, alive 3"), back);

        host.run("@p3 quit");
        // The wait is wall-clock time, not ticks: 2100 ms passes the 2s window with no tick in
        // between.
        Thread.sleep(2100);
        String late = text(host.run("@p3 join", "@p3 inv", "sg matches"));
        // The three DIRT given before /play come back only once the seat is lost, and the player
        // count drops from 3 to 2.
        assertTrue(!late.contains("rejoined") && late.contains("at world 100 64 100\n  0: DIRT x3")
                && late.contains("RUNNING (2/8, alive 2"), late);
        host.run("stop");
    }
}
