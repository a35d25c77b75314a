/*
 * Runs a three-player Spleef match on a snow floor at y 100 with two spawn markers and kill-below
 * 90. While the match runs, a placed block does not stay, a dug block and a block hit by p3's
 * arrow turn to air, and a hit between players does no damage. Two falls below 90 eliminate p2 and
 * p3. p1 is named winner, paid 60 coins and sent back to the lobby, and the stats count the win
 * and the block dug.
 */
package net.lorletix.games.games;

import static net.lorletix.games.Host.text;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import net.lorletix.games.Host;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Digging, an arrow breaking the floor, falls out, the last player wins by name. */
class SpleefMatchTest {

    @TempDir
    File root;

    @Test
    void digShootFallAndTheLastOneWins() throws Exception {
        // kill-below 90 sits 10 blocks under the snow floor, so moving to y 80 counts as a fall
        // out.
        Host host = Arenas.boot(root, "", "spleef", "spleef1", "rules:\n  kill-below: 90\n");
        host.run("fill world 40 100 -5 50 100 5 SNOW_BLOCK",
                "@admin /sg setup spleef1", "@admin tp world 40 90 -5", "@admin /sg pos1",
                "@admin tp world 50 110 5", "@admin /sg pos2",
                "@admin /sg marker give PLAYER_SPAWN", "@admin sneak on",
                "@admin right 42 100 0", "@admin right 48 100 0");
        assertTrue(text(host.run("@admin /sg finish")).contains("spleef1 is ready"));
        host.run("@p1 join", "@p2 join", "@p3 join", "@p1 /play spleef");
        host.tick(5);
        // p3 chooses the bow kit while waiting; hold 1 below selects the bow from it.
        host.run("@p2 /play spleef", "@p3 /play spleef", "@p3 /gkit bow");
        host.tick(630);

        String play = text(host.run("@p1 inv", "@p1 place 44 101 0 DIRT", "@p1 break 44 100 0",
                "@p3 hold 1", "@p3 shoot 45 100 3", "block world 44 101 0", "block world 44 100 0",
                "block world 45 100 3", "@p2 hit p1 4", "@p1 inv"));
        // 44 101 0 is still AIR after p1 places DIRT there, so the placed block does not stand. No
        // "health 16" means p2's hit of 4 did not take p1 from 20 to 16.
        assertTrue(play.contains("DIAMOND_SHOVEL") && play.contains("world 44 101 0 AIR")
                && play.contains("world 44 100 0 AIR") && play.contains("world 45 100 3 AIR")
                && !play.contains("health 16"), play);
        // Each fall is followed by 5 ticks so the kill-below check runs; p2's fall leaves 2, p3's
        // leaves p1 alone.
        String falls = text(host.run("@p2 move 44 80 0")) + text(host.tick(5))
                + text(host.run("@p3 move 45 80 3")) + text(host.tick(5));
        // a free-for-all game names its winner, not the palette team of one
        assertTrue(falls.contains("p2 was eliminated. 2 left.") && falls.contains("[to p1] Victory! Winner: p1")
                && falls.contains("[to p3] Defeat. Winner: p1") && !falls.contains("has been eliminated")
                && falls.contains("[to p1] +60 coins (win)"), falls);
        host.tick(220);
        // 220 ticks end the match phase and return p1 to the lobby point.
        assertTrue(text(host.run("@p1 inv")).contains("SURVIVAL health 20.0 at world 100 64 100"));
        // blocks_dug: 1 counts the one block p1 broke; until polls until spleef_wins: 1 has been
        // stored.
        String stats = text(host.until("spleef_wins: 1", "gstats p1 spleef"));
        assertTrue(stats.contains("]   played: 1") && stats.contains("]   wins: 1") && stats.contains("blocks_dug: 1"), stats);
        host.run("stop");
    }
}
