/*
 * Checks that the free edition refuses premium features. A config enabling MySQL is written before
 * the boot, and the boot log shows MySQL turned off and local H2 used instead. Player p2 then
 * tries BedWars, Capture the Flag, both tournament commands, cosmetics and achievements. Each is
 * answered with a premium message, and no menu opens for p2.
 */
package net.lorletix.games.license;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import net.lorletix.games.Host;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Premium games, premium player features and MySQL on the free edition: each premium feature is tried and refused at its gate. */
class PremiumGateTest {

    @TempDir
    File root;

    @Test
    void premiumGamesFeaturesAndMysqlAreRefused() throws Exception {
        File config = new File(root, "plugins/ShadowGames/config.yml");
        config.getParentFile().mkdirs();
        // The config exists before the first boot, so the server reads mysql enabled from the
        // start; public IP resolution is off.
        Files.writeString(config.toPath(), "license:\n  resolve-public-ip: false\n"
                + "storage:\n  mysql: {enabled: true, host: 127.0.0.1}\n");
        Host host = Host.boot(root);
        // The boot log lines are read from the server rather than from a run command.
        String boot = Host.text(host.server.server().lines());
        assertTrue(boot.contains("[Premium] MySQL is off in the free edition"), boot);
        assertTrue(boot.contains("Storage      local H2"), boot);

        // p1 is made op to set the lobby; p2, not op, tries each premium entry point in turn.
        String out = Host.text(host.run("op p1", "@p1 join", "@p1 /sg lobby set", "@p2 join",
                "@p2 /play bedwars", "@p2 /play ctf arena1", "@p2 /tournament", "@p2 /tournament join",
                "@p2 /games cosmetics", "@p2 /games achievements skywars"));
        assertTrue(out.contains("[to p2] BedWars needs the Premium edition."), out);
        assertTrue(out.contains("[to p2] Capture the Flag needs the Premium edition."), out);
        // Both /tournament and /tournament join give the same refusal, one right after the other
        // in the output.
        assertTrue(out.contains("[to p2] Tournaments is a Premium feature.\n> @p2 /tournament join\n"
                + "[to p2] Tournaments is a Premium feature."), out);
        assertTrue(out.contains("[to p2] Cosmetics is a Premium feature."), out);
        assertTrue(out.contains("[to p2] Achievements is a Premium feature."), out);
        // No "[open p2]" anywhere means none of the refused commands opened a menu.
        assertFalse(out.contains("[open p2]"), out);
        host.run("stop");
    }
}
