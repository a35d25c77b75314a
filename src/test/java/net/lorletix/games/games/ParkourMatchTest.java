/*
 * Builds parkour arena pk1 on a stone strip with a start, two ordered checkpoints and a finish,
 * then runs a two-player race. p1 touches checkpoint 2 too early, then crosses 1, the finish and
 * 2, showing that only the strict order counts. Once p1 has won, p2's moves score nothing. The
 * stats are read with until twice because the counters and the best time are stored separately.
 */
package net.lorletix.games.games;

import static net.lorletix.games.Host.text;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import net.lorletix.games.Host;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Checkpoints in order, the first to finish wins the race (games/parkour.yml), best time kept. */
class ParkourMatchTest {

    @TempDir
    File root;

    @Test
    void checkpointsInOrderThenTheFirstFinisherWins() throws Exception {
        // Empty config and arena extras give a plain parkour arena with grace-period 0s and mode
        // STATIC.
        Host host = Arenas.boot(root, "", "parkour", "pk1", "");
        // All markers lie on z 0 along x: start at 40, checkpoint 1 at 47, checkpoint 2 at 53 and
        // finish at 59.
        host.run("fill world 40 64 -1 60 64 1 STONE", "@admin /sg setup pk1", "@admin tp world 40 60 -1",
                "@admin /sg pos1", "@admin tp world 60 70 1", "@admin /sg pos2", "@admin sneak on",
                "@admin /sg marker give START", "@admin right 40 64 0",
                "@admin /sg marker give CHECKPOINT 1", "@admin right 47 64 0",
                "@admin /sg marker give CHECKPOINT 2", "@admin right 53 64 0",
                "@admin /sg marker give FINISH", "@admin right 59 64 0");
        assertTrue(text(host.run("@admin /sg finish")).contains("pk1 is ready"));
        host.run("@p1 join", "@p2 join", "@p1 /play parkour", "@p2 /play parkour");
        host.tick(640);
        // Players spawn one block above the start marker, at y 65.
        assertTrue(text(host.run("@p1 inv")).contains("SURVIVAL health 20.0 at world 40 65 0"));

        // In strict order a later checkpoint counts only after the earlier ones.
        assertFalse(text(host.run("@p1 move 53 65 0")).contains("Checkpoint"));
        // Reaching the finish at 59 before checkpoint 2 does not end the run. The index check
        // proves that the finish message comes only after Checkpoint 2/2.
        String run = text(host.run("@p1 move 47 65 0", "@p1 move 59 65 0", "@p1 move 53 65 0", "@p1 move 58 65 0"));
        assertTrue(run.contains("Checkpoint 1/2") && run.contains("Checkpoint 2/2")
                && run.indexOf("Checkpoint 2/2") < run.indexOf("[to p1] You finished in")
                && run.contains("[to p1] +50 coins (finish)"), run);
        // The 5 ticks let the race close before p2 runs the course.
        String end = text(host.tick(5)) + text(host.run("@p2 move 47 65 0", "@p2 move 53 65 0", "@p2 move 59 65 0"));
        // Once the race is over, moves reach no checkpoint and no finish.
        assertTrue(end.contains("[to p1] Victory! Winner:") && end.contains("[to p2] Defeat.")
                && !end.contains("Checkpoint") && !end.contains("p2 finished"), end);
        host.tick(220);
        // After 220 ticks the loser is also returned to the lobby at world 100 64 100.
        assertTrue(text(host.run("@p2 inv")).contains("SURVIVAL health 20.0 at world 100 64 100"));
        host.until("parkour_completed: 1", "gstats p1 parkour");
        // The best time is written on its own, apart from the counters.
        String stats = Host.text(host.until("best_time: ", "gstats p1 parkour"));
        assertTrue(stats.contains("best_time: ") && stats.contains("]   wins: 1"), stats);
        host.run("stop");
    }
}
