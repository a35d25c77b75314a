/*
 * On the free edition, premium admin commands either refuse with a Premium notice or only keep
 * records. The achievement and cosmetic lists come back empty while lookups still report unknown
 * ids, and a tournament can be created and started yet stays OPEN.
 */
package net.lorletix.games.command;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import net.lorletix.games.Host;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Ranked, network, achievement, cosmetic and tournament admin on the free edition. */
class PremiumGatesTest {

    @TempDir
    File root;

    @Test
    void premiumAdminStopsAtTheLicence() throws Exception {
        Host host = Admin.boot(root);
        // The last line runs as player p1, so its refusal is prefixed with [to p1].
        String out = Host.text(host.run("sg ranked", "sg ranked set p1 skywars 1500", "sg network", "sg achievement",
                "sg achievement give p1 nope", "sg cosmetic", "sg cosmetic give p9 x", "sg cosmetic give p1 nope",
                "sg tournament create", "sg tournament create t1 skywars", "sg tournament start t1",
                "sg tournament info t1", "@p1 /tournament"));
        assertTrue(out.contains("Ranked is a Premium feature."), out);
        assertTrue(out.contains("The network is a Premium feature."), out);
        assertTrue(out.contains("0 achievement(s), 0 tier(s):"), out);
        assertTrue(out.contains("Achievement nope not found."), out);
        assertTrue(out.contains("0 cosmetic(s):"), out);
        assertTrue(out.contains("Player p9 not found."), out);
        assertTrue(out.contains("Cosmetic nope not found."), out);
        assertTrue(out.contains("Usage: /sg tournament create"), out);
        assertTrue(out.contains("Tournament t1 created for skywars"), out);
        // started on paper only: the free edition never runs it
        host.tick(100);
        // Asked after 100 ticks, so that a start that did run would have had time to move the
        // tournament past OPEN.
        assertTrue(Host.text(host.run("sg tournament info t1")).contains("State    OPEN"));
        assertTrue(out.contains("[to p1] Tournaments is a Premium feature."), out);
        assertFalse(out.contains("{"), out);
    }
}
