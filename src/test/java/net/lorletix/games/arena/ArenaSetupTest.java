/*
 * Builds a SkyWars arena in game as an op would: it lays a stone floor, marks two corners with the
 * wand, picks a marker type from the menu, places and removes markers while sneaking, sets the
 * centre, lobby, minimum players and a team, then finishes. The collected chat output is checked
 * for each step's message, and the stored arena for its state and spec. A second test finishes an
 * arena with nothing in it and expects the finish to be refused, with the arena kept disabled.
 */
package net.lorletix.games.arena;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import net.lorletix.games.Host;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** An arena made in game with the wand, the marker menu, set, team, marker and finish. */
class ArenaSetupTest {

    @TempDir
    File root;

    @Test
    void makesAnArenaWithTheWandAndFinishesIt() throws Exception {
        Host host = Host.boot(root);
        // The stone floor gives the wand clicks at y 63 a block to hit.
        host.run("op p1", "@p1 join", "fill world -5 63 -5 5 63 5 STONE");
        // The first create lacks an id and only yields the usage line. The plain right click opens
        // the marker menu, and the click on slot 10 picks TEAM_SPAWN. The sneaking clicks place
        // markers, and the left click on a marker removes it.
        String out = Host.text(host.run("@p1 /sg create skywars", "@p1 /sg create skywars isle",
                "@p1 hold 0", "@p1 left 0 63 0", "@p1 right 4 63 4", "@p1 right", "@p1 click 10",
                "@p1 sneak on", "@p1 right 1 63 1", "@p1 right 3 63 3", "@p1 left 3 64 3", "@p1 right 2 63 2",
                "@p1 sneak off", "@p1 tp world 0 64 0", "@p1 /sg set center", "@p1 /sg set lobby",
                "@p1 /sg set min 3", "@p1 /sg team add RED", "@p1 /sg team list", "@p1 /sg marker list",
                "@p1 /sg finish"));
        assertTrue(out.contains("Usage: /sg create <game> <id>"), out);
        assertTrue(out.contains("Position 2: 4,63,4"), out);
        // the marker menu opens filled, and a click holds that type
        assertTrue(out.contains("10: BLUE_WOOL x1 \"TEAM_SPAWN\""), out);
        assertTrue(out.contains("Now placing TEAM_SPAWN"), out);
        assertTrue(out.contains("Marker removed."), out);
        // the session shows the team just added
        assertTrue(out.contains(" - RED (red, 1 slots) - Red"), out);
        assertTrue(out.contains("BEACON -> CENTER"), out);
        assertTrue(out.contains("Arena isle is ready and enabled."), out);
        // A leftover brace would show an unfilled message placeholder.
        assertFalse(out.contains("{"), out);

        Arena arena = host.core().arenas().get("skywars", "isle");
        assertEquals(Arena.State.READY, arena.state());
        assertEquals(3, arena.spec().minPlayers());
        assertEquals(4, arena.spec().manualPoints().size());
        // Position 1 was the left click at 0,63,0, which becomes the region's minimum corner.
        assertEquals("0,63,0", arena.spec().region().min().toString());

        // a session opens again on placed markers, also those without a marker block
        out = Host.text(host.run("@p1 /sg setup isle", "@p1 /sg discard"));
        assertTrue(out.contains("Setup of isle started"), out);
        assertTrue(out.contains("Setup discarded."), out);
    }

    @Test
    void finishRefusesAnEmptyArena() throws Exception {
        Host host = Host.boot(root);
        // Finish runs with no region and no markers set.
        String out = Host.text(host.run("op p1", "@p1 join", "@p1 /sg create skywars empty", "@p1 /sg finish"));
        assertTrue(out.contains("The arena is not complete yet."), out);
        assertTrue(out.contains("the arena is empty"), out);
        // A refused finish leaves the arena disabled, and check still reports on it.
        assertFalse(host.core().arenas().get("skywars", "empty").spec().enabled());
        assertTrue(Host.text(host.run("@p1 /sg check")).contains("Check of empty"));
    }
}
