/*
 * Runs diagnostic and settings commands from the console on a server that Admin has booted with p1
 * as an op. The first test checks help, version, status, debug timings and permission reports,
 * including a refused command from the non-op p2. It also reports an error directly and looks it
 * up by its id. The second test changes config keys, reloads languages and lists the keys missing
 * from a nearly empty language file, then reads config.yml from disk.
 */
package net.lorletix.games.command;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import net.lorletix.games.Host;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Diagnostics (help, status, version, error, debug, timings, perms), config and languages. */
class DiagnosticsTest {

    @TempDir
    File root;

    @Test
    void reportsStateTimingsErrorsAndPermissions() throws Exception {
        Host host = Admin.boot(root);
        host.run("@p2 join");
        // Timings are off before debug on. Once it is on, the status and timings calls that follow
        // are counted. p9 is never online, and p2 is online but is not an op.
        String out = Host.text(host.run("sg", "sg version", "sg bogus", "sg status", "sg debug off", "sg timings",
                "sg debug on", "sg status", "sg timings", "sg perms", "sg perms p9", "sg perms p2", "@p2 /sg status"));
        assertTrue(out.contains("ShadowGames - admin commands:"), out);
        assertTrue(out.contains("ShadowGames 1.0.0"), out);
        assertTrue(out.contains("Unknown subcommand bogus. Try /sg help."), out);
        assertTrue(out.contains("Games        32 registered, 32 enabled"), out);
        assertTrue(out.contains("Debug timings off."), out);
        assertTrue(out.contains("Timings are off. Turn them on with /sg debug on."), out);
        assertTrue(out.contains("command:shadowgames               2 calls"), out);
        assertTrue(out.contains("Name a player."), out);
        assertTrue(out.contains("Player p9 not found."), out);
        assertTrue(out.contains(" + shadowgames.player.play\n"), out);
        // p2 holds the play permission but not the admin one.
        assertTrue(out.contains(" - shadowgames.admin\n"), out);
        // Without the admin permission, p2's /sg is answered as an unknown command.
        assertTrue(out.contains("[to p2] Unknown or incomplete command"), out);

        // report returns the id under which the error is kept, and the lookups below use that id.
        String id = host.core().errors().report(new IllegalStateException("boom"), "test");
        out = Host.text(host.run("sg error", "sg error nope", "sg error " + id));
        assertTrue(out.contains("Recorded errors: " + id), out);
        assertTrue(out.contains("Error nope not found."), out);
        assertTrue(out.contains("boom"), out);
        assertFalse(out.contains("{"), out);
    }

    @Test
    void readsAndWritesConfigAndListsMissingKeys() throws Exception {
        Host host = Admin.boot(root);
        // The German file holds only a prefix, so it misses most keys.
        Files.writeString(new File(root, "plugins/ShadowGames/lang/de_DE.yml").toPath(), "prefix: ''\n");
        // The value FALSE is stored and shown as lower-case false.
        String out = Host.text(host.run("sg config", "sg config nope.key", "sg config vote.candidates 5",
                "sg config signs.enabled FALSE", "sg config signs.enabled", "sg reload lang", "sg lang",
                "sg lang missing de_DE"));
        assertTrue(out.contains("config.yml - 0 problem(s):"), out);
        assertTrue(out.contains("Key nope.key not found."), out);
        assertTrue(out.contains("Set vote.candidates to 5."), out);
        assertTrue(out.contains("Some settings apply only after a restart."), out);
        assertTrue(out.contains("signs.enabled = false"), out);
        assertTrue(out.contains("2 language(s):"), out);
        assertTrue(out.contains(" - en_US (0 missing)"), out);
        // The count must be at least 1, and admin.help-header must be among the missing keys.
        assertTrue(out.matches("(?s).*de_DE misses [1-9]\\d* key\\(s\\):\n.* - admin\\.help-header.*"), out);
        String config = Files.readString(new File(root, "plugins/ShadowGames/config.yml").toPath());
        assertTrue(config.contains("candidates: 5"), config);
        // The change reaches the file as a nested signs block.
        assertTrue(config.matches("(?s).*signs:\n  enabled: false.*"), config);
        assertFalse(out.contains("{"), out);
    }
}
