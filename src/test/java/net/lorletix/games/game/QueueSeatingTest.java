package net.lorletix.games.game;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import net.lorletix.games.Host;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** With the only arena full, /play queues; a freed place seats the head of the queue, not who left it. */
class QueueSeatingTest {

    @TempDir
    File root;

    @Test
    void queuedPlayerIsSeatedWhenAPlaceFreesUp() throws Exception {
        Host host = Arenas.boot(root, Arenas.TNTRUN.replace("max: 8", "max: 2"),
                "worlds:\n  max-instances-per-arena: 1\n");
        String out = Host.text(host.run("@p1 join", "@p2 join", "@p3 join", "@p4 join",
                "@p1 /play tntrun", "@p2 /play tntrun", "@p3 /play tntrun"));
        assertTrue(out.contains("[to p3] You are queued for tntrun (position 1/1)."), out);
        out = Host.text(host.run("@p2 /leave")) + Host.text(host.tick(40));
        assertTrue(out.contains("[to p3] A place was found: joining t1."), out);

        // Out of the queue means not seated when the next place frees up.
        out = Host.text(host.run("@p4 /play tntrun", "@p4 /leave", "@p3 /leave"));
        assertTrue(out.contains("[to p4] You left the queue."), out);
        host.tick(40);
        assertNull(host.core().matches().of(host.server.player("p4")));
        host.run("stop");
    }
}
