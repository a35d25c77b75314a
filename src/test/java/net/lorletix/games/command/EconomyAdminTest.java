/*
 * Changes coins, xp, level, a personal booster and the global reward multiplier from the console.
 * It checks the replies, the profile view and the stored values. The test then restarts the server
 * and gives coins right after p1 joins, checking that they add to the stored balance instead of
 * replacing it.
 */
package net.lorletix.games.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.UUID;

import net.lorletix.games.Host;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Coins, xp, level, booster, multiplier and profile from the console; coins given while the profile loads are kept. */
class EconomyAdminTest {

    @TempDir
    File root;

    @Test
    void changesCoinsLevelsAndBoosters() throws Exception {
        Host host = Admin.boot(root);
        UUID p1 = host.server.player("p1").getUniqueId();
        // Giving 100 and taking 30 leaves 70. The coins command with bogus is refused, 5000 xp
        // yields level 4, level set overrides that with 7, and soon is not accepted as a duration.
        String out = Host.text(host.run("sg coins give p1 100", "sg coins take p1 30", "sg coins bogus p1 5",
                "sg coins give p9 5", "sg xp p1 5000", "sg level set p1 7", "sg level",
                "sg booster give p1 3 30m", "sg booster give p1 2 soon", "sg profile p1"));
        assertTrue(out.contains("p1 now has 70 coins."), out);
        assertTrue(out.contains("Usage: /sg coins give|take|set"), out);
        assertTrue(out.contains("Player p9 not found."), out);
        assertTrue(out.contains("p1 is now level 4."), out);
        assertTrue(out.contains("p1 is now level 7."), out);
        assertTrue(out.contains("Usage: /sg level set"), out);
        assertTrue(out.contains("Gave p1 a x3.0 booster for 30m."), out);
        assertTrue(out.contains("'soon' is not a duration"), out);
        assertTrue(out.contains("Level 7"), out);
        assertTrue(out.contains("Coins 70"), out);
        // The x3 booster makes the multiplier 3.
        assertTrue(out.contains("Multiplier 3.00"), out);
        assertEquals(70, host.core().profiles().coins(p1));
        assertEquals(7, host.core().profiles().level(p1));

        out = Host.text(host.run("sg booster clear p1", "sg multiplier 1.5 10m", "sg profile p1",
                "sg multiplier off", "sg profile p1"));
        assertTrue(out.contains("Booster of p1 cleared."), out);
        assertTrue(out.contains("Reward multiplier x1.5 for 10m."), out);
        // With the booster cleared, only the global 1.5 applies.
        assertTrue(out.contains("Multiplier 1.50"), out);
        assertTrue(out.contains("Reward multiplier turned off."), out);
        // The last line of the profile view shows whether p1 is in a match.
        assertTrue(out.endsWith("In match:  no"), out);
        assertTrue(out.contains("Multiplier 1.00"), out);
        assertFalse(out.contains("{"), out);

        // coins given before the stored profile is read add to the stored ones
        host.run("stop");
        Host again = Host.boot(root);
        again.run("@p1 join", "sg coins give p1 5");
        // until keeps querying until the stored 70 plus the 5 just given show as 75.
        out = Host.text(again.until("Coins 75", "sg profile p1"));
        assertTrue(out.contains("Coins 75"), out);
    }
}
