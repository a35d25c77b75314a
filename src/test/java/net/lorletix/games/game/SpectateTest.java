/*
 * Runs a two-player TNT Run and has a third player watch it by player name, teleport through the
 * compass menu and leave with the bed item. The player then watches again by arena id and leaves
 * with /leave. Each step moves p3's state on for the next one: spectator mode, then a teleport,
 * then survival again outside any match.
 */
package net.lorletix.games.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import net.lorletix.games.Host;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /spectate a player or an arena, the compass teleport menu, leaving with the bed or /leave. */
class SpectateTest {

    @TempDir
    File root;

    @Test
    void watchesTeleportsAndLeaves() throws Exception {
        Host host = Arenas.boot(root, Arenas.TNTRUN);
        host.run("@p1 join", "@p2 join", "@p3 join", "@p1 /play tntrun", "@p2 /play tntrun");
        host.tick(140);
        // An unknown name gives no match. hold 0 then right uses the hotbar slot 0 item, which
        // opens the Spectate menu.
        String out = Host.text(host.run("@p3 /spectate nobody", "@p3 /spectate p1", "@p3 hold 0",
                "@p3 right"));
        assertTrue(out.contains("[to p3] No running match found for nobody."), out);
        assertTrue(out.contains("[to p3] You are spectating."), out);
        assertTrue(out.contains("[open p3] Spectate"), out);
        // The player heads sit in slots 10 and 11, so clicking slot 10 below teleports p3 to p1.
        assertTrue(out.contains("  10: PLAYER_HEAD x1 \"p1\"\n  11: PLAYER_HEAD x1 \"p2\""), out);
        Player p1 = host.server.player("p1");
        Player p3 = host.server.player("p3");
        assertEquals(GameMode.SPECTATOR, p3.getGameMode());

        host.run("@p3 click 10");
        assertEquals(p1.getLocation().getX(), p3.getLocation().getX());
        assertEquals(p1.getWorld(), p3.getWorld());

        // The slot 8 item takes p3 out of the match and puts it back in survival.
        host.run("@p3 hold 8", "@p3 right");
        assertNull(host.core().matches().of(p3));
        assertEquals(GameMode.SURVIVAL, p3.getGameMode());

        // The arena id given in upper case still finds t1's match.
        out = Host.text(host.run("@p3 /spectate T1", "@p3 /leave"));
        assertTrue(out.contains("[to p3] You are spectating."), out);
        assertTrue(out.contains("[to p3] You left the match."), out);
        host.run("stop");
    }
}
