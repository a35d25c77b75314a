/*
 * Runs arena upkeep commands from the console and checks both the messages and the files under
 * plugins/ShadowGames/arenas. The first test walks one arena through info, check, enable, disable,
 * clone, delete and reload. The second fills up the free edition's arena limit.
 */
package net.lorletix.games.arena;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import net.lorletix.games.Host;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** List, info, check, enable/disable, clone, delete and reload from the console. */
class ArenaUpkeepTest {

    @TempDir
    File root;

    @Test
    void keepsArenasFromTheConsole() throws Exception {
        Host host = Host.boot(root);
        // isle has no region or markers, so enable is refused and the list shows it as INCOMPLETE.
        // The first clone lacks the new id, and the second copies the disabled isle.
        String out = Host.text(host.run("sg create skywars isle", "sg info nope", "sg info isle",
                "sg check isle", "sg enable isle", "sg list", "sg disable isle", "sg clone isle",
                "sg clone isle isle2", "sg list skywars"));
        assertTrue(out.contains("Arena nope not found."), out);
        assertTrue(out.contains("Players: 2-8   Team size 1"), out);
        assertTrue(out.contains("the arena is empty"), out);
        assertTrue(out.contains("The arena is not complete yet."), out);
        assertTrue(out.contains("skywars/isle - INCOMPLETE"), out);
        assertTrue(out.contains("Missing argument: new-id"), out);
        assertTrue(out.contains("skywars/isle2 - DISABLED"), out);
        assertFalse(out.contains("{"), out);
        File arenas = new File(root, "plugins/ShadowGames/arenas");
        // Each arena is stored as arenas/<game>/<id>.yml.
        assertTrue(new File(arenas, "skywars/isle2.yml").isFile());

        // The second delete finds nothing left to delete.
        out = Host.text(host.run("sg delete isle2", "sg delete isle2", "sg reload", "sg list"));
        assertTrue(out.contains("Arena isle2 deleted"), out);
        assertTrue(out.contains("Arena isle2 not found."), out);
        // the deleted file waits in arenas/.trash, which is no game folder
        assertEquals(1, new File(arenas, ".trash").list().length);
        assertTrue(out.contains("1 arena(s):"), out);
        // The disable survives the reload.
        assertEquals(Arena.State.DISABLED, host.core().arenas().get("skywars", "isle").state());
    }

    @Test
    void theFreeEditionAddsNoSeventhArena() throws Exception {
        Host host = Host.boot(root);
        // Four arenas are made here. a5 and the clone a6 bring the count to six, so a7 and a8 are
        // each refused.
        host.run("sg create spleef a1", "sg create spleef a2", "sg create spleef a3", "sg create spleef a4");
        String out = Host.text(host.run("sg create spleef a5", "sg clone a5 a6", "sg create spleef a7",
                "sg clone a1 a8"));
        assertTrue(out.contains("Arena a5 created") && out.contains("Arena cloned as a6."), out);
        // Splitting on the refusal message counts how often it appears: two refusals give three
        // parts.
        assertEquals(2, out.split("The free edition allows up to 6 arenas.", -1).length - 1, out);
        // Only the six accepted arenas have a file.
        assertEquals(6, new File(root, "plugins/ShadowGames/arenas/spleef").list().length);
    }
}
