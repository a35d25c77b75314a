/*
 * Sets stats from the console and waits for them to be stored. It then exports them as CSV and
 * JSON, reports kit pick and win rates, and resets one player's stats for a game. Storage is
 * checked through the row count in the storage report, and the export files are read back from the
 * exports folder.
 */
package net.lorletix.games.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import net.lorletix.games.Host;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Stats set, export (csv, json), kit totals and reset from the console. */
class StatsAdminTest {

    @TempDir
    File root;

    @Test
    void setsExportsAndResetsStats() throws Exception {
        Host host = Admin.boot(root);
        // A bare "stats" prints the usage, and "set" for an unknown player fails. Three values are
        // stored for p1 in spleef, two of them per-kit counters under kit.shovel.
        String out = Host.text(host.run("sg stats", "sg stats set p9", "sg stats set p1 spleef wins 7",
                "sg stats set p1 spleef kit.shovel.played 4", "sg stats set p1 spleef kit.shovel.wins 1",
                "sg stats kit", "sg stats kit nogame"));
        assertTrue(out.contains("Usage: /sg stats reset"), out);
        assertTrue(out.contains("Player p9 not found."), out);
        assertTrue(out.contains("Stat of p1 set."), out);
        assertTrue(out.contains("Missing argument: game"), out);
        assertTrue(out.contains("Unknown game: nogame"), out);
        // Waits until all three rows are stored, so that the export and the kit report see every
        // value.
        host.until("sg_stats            3 rows", "sg storage");

        out = host.await("Exported", "sg stats export") + host.await("Exported", "sg stats export json")
                + host.await("picked", "sg stats kit spleef");
        assertTrue(out.contains("Exported 3 rows to stats-"), out);
        assertTrue(out.contains("Kits of spleef (4 played):"), out);
        // shovel was picked in all 4 played matches (100.0%) and won 1 of those 4 (25.0%).
        assertTrue(out.contains("shovel             picked 100.0% (4)  wins  25.0%"), out);
        File[] files = new File(root, "plugins/ShadowGames/exports").listFiles();
        // One export file per format.
        assertEquals(2, files.length);
        for (File file : files) {
            String data = Files.readString(file.toPath());
            assertTrue(data.contains(file.getName().endsWith(".json")
                    ? "{\"player\":\"p1\",\"game\":\"spleef\",\"stat\":\"wins\",\"amount\":7}" : "p1,spleef,wins,7"), data);
        }

        out = Host.text(host.run("sg stats reset p1 spleef"));
        assertTrue(out.contains("Stats of p1 reset."), out);
        // The reset clears all three of p1's spleef rows.
        host.until("sg_stats            0 rows", "sg storage");
        assertFalse(out.contains("{"), out);
    }
}
