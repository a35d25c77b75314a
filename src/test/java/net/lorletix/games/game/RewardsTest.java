package net.lorletix.games.game;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import net.lorletix.games.Host;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Coins, xp and a level-up at match end, times booster and event multiplier; kept across a restart. */
class RewardsTest {

    @TempDir
    File root;

    @Test
    void matchEndPaysWithMultipliersAndProgressSurvivesRestart() throws Exception {
        Host host = Arenas.boot(root, Arenas.TNTRUN);
        String out = Host.text(host.run("@p1 join", "@p2 join", "sg multiplier 2 10m",
                "sg booster give nobody 2 1h", "sg booster give p1 2 1h", "@p1 /play tntrun", "@p2 /play tntrun"));
        assertTrue(out.contains("[console] Player nobody not found."), out);
        host.tick(140);
        host.run("@p2 move 4 -5 0");
        out = Host.text(host.tick(20));
        assertTrue(out.contains("[to p1] Level up! You are now level 2."), out);
        assertTrue(out.contains("[to p1] Multiplier: x4.00\n[to p1] Total: 260 coins 520 xp"), out);
        assertTrue(out.contains("[to p2] Multiplier: x2.00\n[to p2] Total: 30 coins 60 xp"), out);
        // Stopped right away: the final profile saves must land before the database closes.
        host.run("stop");

        Host again = Host.boot(root);
        again.run("@p1 join");
        // The load fills the profile field by field, the settings (booster) last.
        again.until("Booster 2.0x", "sg profile p1");
        out = Host.text(again.run("sg profile p1"));
        assertTrue(out.contains("Level 2 (xp 20)\n[console]   Coins 260"), out);
        assertTrue(out.contains("Booster 2.0x for another 59m"), out);
        again.run("stop");
    }
}
