/*
 * Covers game discovery and joining for a free game: /games list and info, the /play menu of
 * categories and then games, joining by game and arena, and leaving. The second test shows that a
 * restricted arena admits only players with its permission, and that /play sends a player without
 * it to another open arena of the same game.
 */
package net.lorletix.games.game;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import net.lorletix.games.Host;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /games list|info, the /play selector (category, then game), /play game arena, /leave. */
class GameSelectorTest {

    @TempDir
    File root;

    @Test
    void selectorAndCommandsJoinAndLeaveAFreeGame() throws Exception {
        Host host = Arenas.boot(root, Arenas.TNTRUN);
        // Slot 16 of the /play menu is the Arcade category, whose menu shows TNT Run at slot 10.
        String out = Host.text(host.run("@p1 join", "@p1 /games list", "@p1 /games info tntrun",
                "@p1 /games info nope", "@p1 /play", "@p1 click 16"));
        assertTrue(out.contains("[to p1] TNT Run (tntrun) - maps: 1"), out);
        assertTrue(out.contains("[to p1] Maps: 1/1 ready"), out);
        assertTrue(out.contains("[to p1] Unknown game: nope"), out);
        assertTrue(out.contains("16: FIREWORK_ROCKET x1 \"Arcade\""), out);
        assertTrue(out.contains("10: TNT x1 \"TNT Run\""), out);

        // The second /leave finds no match. The direct /play then joins again, so the join message
        // appears twice.
        out = Host.text(host.run("@p1 click 10", "@p1 /leave", "@p1 /leave", "@p1 /play tntrun t1"));
        assertTrue(out.contains("[to p1] You joined TNT Run on t1."), out);
        assertTrue(out.contains("[to p1] You left the match."), out);
        assertTrue(out.contains("[to p1] You are not in a match."), out);
        assertTrue(out.indexOf("You joined TNT Run on t1.") != out.lastIndexOf("You joined TNT Run on t1."), out);
        host.run("stop");
    }

    @Test
    void anOpenMatchOfARestrictedArenaTakesOnlyPlayersWithItsPermission() throws Exception {
        // A second tntrun arena, t2, with no permission flag is written before boot so that both
        // arenas load.
        File open = new File(root, "plugins/ShadowGames/arenas/tntrun/t2.yml");
        open.getParentFile().mkdirs();
        Files.writeString(open.toPath(), Arenas.TNTRUN.replace("id: t1", "id: t2"));
        Host host = Arenas.boot(root, Arenas.TNTRUN + "permission: true\n");
        // p1 holds the permission for t1, but p2 does not, so p2's /play tntrun lands in t2.
        String out = Host.text(host.run("@p1 join", "@p2 join", "perm p1 shadowgames.arena.tntrun.t1",
                "@p1 /play tntrun t1"));
        assertTrue(out.contains("[to p1] You joined TNT Run on t1."), out);
        out = Host.text(host.run("@p2 /play tntrun"));
        assertTrue(out.contains("[to p2] You joined TNT Run on t2."), out);
        host.run("stop");
    }
}
