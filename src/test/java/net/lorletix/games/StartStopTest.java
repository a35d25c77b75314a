/*
 * Boots the plug-in in a temporary folder and checks the startup banner, the registered API
 * service and that console replies hold no "{". It then sets a player's coins, stops, boots the
 * same folder again and polls the profile until 250 shows. A second test boots with an unreadable
 * games file and checks the error is printed and the file left unchanged.
 */
package net.lorletix.games;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import net.lorletix.games.api.ShadowGamesAPI;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Start and stop, then a second start that finds the same data. */
class StartStopTest {

    @TempDir
    File root;

    @Test
    void startsWithBannerAndServiceThenKeepsDataAcrossStop() throws Exception {
        Host host = Host.boot(root);
        String banner = Host.text(host.server.server().lines());
        assertTrue(banner.contains("Storage      "), banner);
        assertTrue(banner.contains("H2"), banner);
        assertTrue(banner.contains("Languages    1"), banner);
        assertTrue(banner.contains("Games        32 registered"), banner);
        assertTrue(banner.contains("LOBBY NOT SET"), banner);
        assertFalse(banner.contains("{"), banner);
        assertNotNull(host.server.server().getServicesManager().getRegistration(ShadowGamesAPI.class));

        String status = Host.text(host.run("sg status", "sg version", "op p1", "@p1 join", "@p1 /games list"));
        assertFalse(status.contains("{"), status);
        assertTrue(status.contains("[to p1]"), status);
        host.run("sg coins set p1 250");
        host.run("stop");
        assertTrue(host.server.stopped());

        // Same root as the first boot, so the data it stored is read back.
        Host again = Host.boot(root);
        again.run("@p1 join");
        // The profile loads asynchronously after join, so until re-runs the command each tick
        // until 250 appears or 5 seconds pass.
        String profile = Host.text(again.until("250", "sg profile p1"));
        assertTrue(profile.contains("250"), profile);
        again.run("stop");
    }

    @Test
    void aSettingsFileThatDoesNotParseIsLeftAsItIs() throws Exception {
        File spleef = new File(root, "plugins/ShadowGames/games/spleef.yml");
        spleef.getParentFile().mkdirs();
        // An unclosed YAML sequence, which cannot parse.
        Files.writeString(spleef.toPath(), "rewards: [\n");
        Host host = Host.boot(root);
        assertTrue(Host.text(host.server.server().lines()).contains("cannot read games/spleef.yml"));
        assertEquals("rewards: [\n", Files.readString(spleef.toPath()));
        host.run("stop");
    }
}
