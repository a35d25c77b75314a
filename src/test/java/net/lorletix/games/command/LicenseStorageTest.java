/*
 * Covers the licence, storage and backup commands. A made-up key is refused and the edition stays
 * FREE, with an empty key written to license.yml. A configured key that is unusable is named in
 * the start banner. The storage report shows local H2, and a backup zip holding the config and the
 * database file is written to the backups folder.
 */
package net.lorletix.games.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import net.lorletix.games.Host;
import net.lorletix.games.license.LicenseService;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Licence (a made-up key is refused, the edition stays free), storage and backups. */
class LicenseStorageTest {

    @TempDir
    File root;

    @Test
    void refusesAMadeUpKeyAndStaysFree() throws Exception {
        Host host = Host.boot(root);
        // Each subcommand is also tried without its argument, which yields the usage line. The
        // bogus key is refused as MALFORMED.
        String out = Host.text(host.run("sg license", "sg license activate", "sg license activate SG1.bogus.key",
                "sg license claim", "sg license claim ABC-123", "sg license refresh"));
        assertTrue(out.contains("Edition:   FREE"), out);
        assertTrue(out.contains("State:     no key (free edition)"), out);
        // The free edition offers 5 of the 32 games.
        assertTrue(out.contains("Games:     5 of 32"), out);
        assertTrue(out.contains("Usage: /sg license activate <key>"), out);
        assertTrue(out.contains("The key was refused: MALFORMED"), out);
        assertTrue(out.contains("Usage: /sg license claim <code>"), out);
        assertTrue(out.contains("No activation server is configured."), out);
        assertTrue(out.contains("Licence checked again: FREE"), out);
        assertEquals(LicenseService.Tier.FREE, host.core().license().tier());
        // The refused key leaves the stored key empty.
        assertEquals("key: ''", Files.readString(new File(root, "plugins/ShadowGames/license.yml").toPath()).trim());
        assertFalse(out.contains("{"), out);
    }

    @Test
    void startBannerNamesWhyAConfiguredKeyIsUnusable() throws Exception {
        File config = new File(root, "plugins/ShadowGames/config.yml");
        config.getParentFile().mkdirs();
        // The key is placed in config.yml before boot, with public-IP lookup turned off.
        Files.writeString(config.toPath(), "license:\n  resolve-public-ip: false\n  key: SG1.AAAA.BBBB\n");
        Host host = Host.boot(root);
        // The banner is read from the lines the server wrote while booting.
        String banner = Host.text(host.server.server().lines());
        assertTrue(banner.contains("Key not usable: the key is not genuine"), banner);
        // No licence message may be left with an unfilled placeholder.
        assertFalse(banner.contains("{license."), banner);
        assertEquals(LicenseService.Tier.FREE, host.core().license().tier());
    }

    @Test
    void showsStorageAndWritesBackups() throws Exception {
        Host host = Admin.boot(root);
        // until waits for the storage report to count p1's row in sg_players.
        String out = Host.text(host.until("sg_players          1 rows", "sg storage"))
                + Host.text(host.run("sg storage bogus", "sg storage migrate"));
        assertTrue(out.contains("Type     local H2"), out);
        assertTrue(out.contains("Usage: /sg storage [info] | migrate"), out);
        // Migrating to MySQL is refused on the free edition.
        assertTrue(out.contains("MySQL needs the Premium edition."), out);

        // The backup runs in the background, and await returns once its written message appears.
        out = host.await("written", "sg backup") + Host.text(host.run("sg backup list"));
        assertTrue(out.contains("Backing up the data folder..."), out);
        assertTrue(out.contains("1 backup(s):"), out);
        File[] zips = new File(root, "plugins/ShadowGames/backups").listFiles();
        assertEquals(1, zips.length);
        // The zip must hold config.yml and the H2 database file.
        try (ZipFile zip = new ZipFile(zips[0])) {
            assertNotNull(zip.getEntry("config.yml"));
            assertNotNull(zip.getEntry("data/shadowgames.mv.db"));
        }
        assertFalse(out.contains("{"), out);
    }
}
