/*
 * Fills the only instance of a single oitc arena, then checks three things. A third /play is
 * queued with a chat line and an action bar. One /leave takes the player out of the queue. A
 * second /leave finds neither queue nor match.
 */
package net.lorletix.games.game.queue;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import net.lorletix.games.Host;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /play with no free place queues the player; /leave steps out of the queue. */
class QueueTest {

    @TempDir
    File root;

    @Test
    void playWithNoFreeArenaQueuesAndLeaveStepsOut() throws Exception {
        new File(root, "plugins/ShadowGames").mkdirs();
        // max-instances-per-arena 1 keeps a second copy of a1 from being made, so p3 has no place
        // to go.
        Files.writeString(new File(root, "plugins/ShadowGames/config.yml").toPath(),
                "license:\n  resolve-public-ip: false\nworlds:\n  max-instances-per-arena: 1\n");
        Host host = Host.boot(root);
        host.run("op p1", "@p1 join", "@p1 /sg lobby set", "@p1 /sg create oitc a1", "@p1 /sg set min 2",
                "@p1 /sg set countdown 1s", "@p1 /sg marker give PLAYER_SPAWN", "@p1 sneak on",
                "@p1 right 5 100 5", "@p1 right 5 100 -5", "@p1 right -5 100 5", "@p1 right -5 100 -5",
                "@p1 sneak off", "@p1 /sg finish",
                "@p2 join", "@p3 join", "@p1 /play oitc", "@p2 /play oitc");
        assertTrue(Host.text(host.tick(60)).contains("The match has started."));
        // the only instance of the only arena is in use
        String out = Host.text(host.run("@p3 /play oitc", "tick 20"));
        assertTrue(out.contains("[to p3] You are queued for oitc (position 1/1)."), out);
        assertTrue(out.contains("[actionbar p3] Queue oitc: position 1/1"), out);
        // The second /leave shows that the first one removed p3 from the queue entirely.
        out = Host.text(host.run("@p3 /leave", "@p3 /leave"));
        assertTrue(out.contains("[to p3] You left the queue."), out);
        assertTrue(out.contains("[to p3] You are not in a match."), out);
    }
}
