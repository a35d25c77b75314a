/*
 * Checks lobby parkour courses laid out by admin commands or read from a course file. c1 runs
 * along x from 100 to 120 at y 64 with one checkpoint at 110. It covers starting from the menu, a
 * checkpoint, a fall, reset and restart, finishing with a record, and leaving. c2 in PERSISTENT
 * mode keeps the reached checkpoint across a server restart on the same root. c3 gives SPEED from
 * its file; a mode change and a server stop both take it away.
 */
package net.lorletix.games.lobby;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.UUID;

import net.lorletix.games.Host;

import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A course built with /sg parkour set, run by players from the command and the menu. */
class LobbyParkourTest {

    @TempDir
    File root;

    @Test
    void courseIsRunWithCheckpointsFallsAndABestTime() throws Exception {
        Host host = Host.boot(root);
        // Start at x 100, checkpoint at 110 and finish at 120, all at y 64. p1 tries an unknown
        // course, then opens the menu and clicks slot 10.
        String out = Host.text(host.run("op admin", "@admin join", "@admin tp world 100 64 0",
                "@admin /sg parkour set c1 start", "@admin tp world 110 64 0", "@admin /sg parkour set c1 checkpoint",
                "@admin tp world 120 64 0", "@admin /sg parkour set c1 finish",
                "@p1 join", "@p2 join", "@p1 /parkour nope", "@p1 /parkour", "@p1 click 10"));
        assertTrue(out.contains("[to admin] Course c1: finish set."), out);
        assertTrue(out.contains("[to p1] Unknown course: nope"), out);
        assertTrue(out.contains("[open p1] Parkour"), out);
        assertTrue(out.contains("  10: FEATHER x1 \"c1\""), out);
        // The start line shows one checkpoint, no time limit and "-" as no best time exists yet.
        assertTrue(out.contains("[to p1] Started c1. Checkpoints: 1, limit: no limit, best: -"), out);

        host.run("@p1 move 110 64 0");
        assertTrue(Host.text(host.tick(10)).contains("[to p1] Checkpoint 1/1"));
        // y 40 is far below the course at 64, so this counts as a fall, and p1 is sent to the
        // checkpoint at x 110.
        host.run("@p1 move 105 40 0");
        assertTrue(Host.text(host.tick(10)).contains("[to p1] You fell: back to the last checkpoint."));
        assertEquals(110, host.server.player("p1").getLocation().getBlockX());
        // reset goes back to the last checkpoint, restart back to the start, so p1 ends at x 100.
        out = Host.text(host.run("@p1 /parkour reset", "@p1 /parkour restart"));
        assertTrue(out.contains("[to p1] Back to the last checkpoint."), out);
        assertTrue(out.contains("[to p1] Course restarted."), out);
        assertEquals(100, host.server.player("p1").getLocation().getBlockX());

        // Reaching the checkpoint again, then the finish at 120, completes the course with a first
        // time, which is a new record.
        host.run("@p1 move 110 64 0");
        host.tick(10);
        host.run("@p1 move 120 64 0");
        out = Host.text(host.tick(10));
        assertTrue(out.contains("[to p1] You finished c1 in "), out);
        assertTrue(out.contains("[to p1] New record: "), out);
        // until repeats the list until the stored best of 1s appears.
        out = Host.text(host.until("best 1s", "@p1 /parkour list"));
        assertTrue(out.contains("[to p1]  - c1 (c1) [CHECKPOINT] level 1 | Easy | 1 checkpoints | time no limit | best 1s"), out);

        out = Host.text(host.run("@p2 /parkour c1", "@p2 /parkour leave", "@p2 /parkour leave", "parkour list"));
        assertTrue(out.contains("[to p2] Started c1."), out);
        // The output ends with the second leave and no reply to it, so leaving when not on a
        // course prints nothing. The console's list shows best "-".
        assertTrue(out.endsWith("[to p2] You left the parkour.\n> @p2 /parkour leave\n> parkour list\n[console] 1 parkour course(s):\n"
                + "[console]  - c1 (c1) [CHECKPOINT] level 1 | Easy | 1 checkpoints | time no limit | best -"), out);
        host.run("stop");
    }

    @Test
    void persistentCourseResumesAtTheSavedCheckpointAfterARestart() throws Exception {
        Host host = Host.boot(root);
        // c2 has two checkpoints at x 110 and 115. The mode WRONG is refused before PERSISTENT is
        // set.
        String out = Host.text(host.run("op admin", "@admin join", "@admin tp world 100 64 0",
                "@admin /sg parkour set c2 start", "@admin tp world 110 64 0", "@admin /sg parkour set c2 checkpoint",
                "@admin tp world 115 64 0", "@admin /sg parkour set c2 checkpoint",
                "@admin tp world 120 64 0", "@admin /sg parkour set c2 finish",
                "@admin /sg parkour mode c2 WRONG", "@admin /sg parkour mode c2 PERSISTENT",
                "@p1 join", "@p1 /parkour c2", "@p1 move 110 64 0"));
        assertTrue(out.contains("[to admin] Unknown mode. Use CHECKPOINT, PERSISTENT or ONESHOT."), out);
        assertTrue(Host.text(host.tick(10)).contains("[to p1] Checkpoint 1/2"));
        // p1 reached checkpoint 1 of 2 and then left; the stop ends this server before a second
        // one boots on the same root.
        host.run("@p1 /parkour leave", "stop");

        Host again = Host.boot(root);
        again.run("@p1 join");
        UUID p1 = again.server.player("p1").getUniqueId();
        // The saved progress (checkpoint index + 1) reaches the stats cache asynchronously.
        for (int i = 0; i < 250 && again.core().stats().cached(p1, "parkour", "progress_c2") != 1; i++) {
            Thread.sleep(20);
            again.tick(1);
        }
        out = Host.text(again.run("@p1 /parkour c2"));
        assertTrue(out.contains("[to p1] Resumed c2 at checkpoint 1/2"), out);
        // Resuming puts p1 on checkpoint 1 at x 110, not on the start at 100.
        assertEquals(110, again.server.player("p1").getLocation().getBlockX());
        again.run("stop");
    }

    @Test
    void courseEffectsEndWhenTheCoursesReloadOrTheServerStops() throws Exception {
        File course = new File(root, "plugins/ShadowGames/parkour/c3.yml");
        course.getParentFile().mkdirs();
        // The course file is written before the boot, with only a start, a finish and a SPEED
        // effect of level 2.
        Files.writeString(course.toPath(), "start: world,100.0,64.0,0.0,0.0,0.0\n"
                + "finish: world,120.0,64.0,0.0,0.0,0.0\neffects:\n  SPEED: 2\n");
        Host host = Host.boot(root);
        host.run("op admin", "@admin join", "@p1 join", "@p1 /parkour c3");
        Player p1 = host.server.player("p1");
        assertTrue(p1.hasPotionEffect(PotionEffectType.SPEED));
        // Changing the mode reloads the courses, and the SPEED from the running course ends with
        // it.
        host.run("@admin /sg parkour mode c3 ONESHOT");
        assertFalse(p1.hasPotionEffect(PotionEffectType.SPEED));
        host.run("@p1 /parkour c3");
        assertTrue(p1.hasPotionEffect(PotionEffectType.SPEED));
        host.run("stop");
        // Stopping the server takes the course effect off p1 as well.
        assertFalse(p1.hasPotionEffect(PotionEffectType.SPEED));
    }
}
