package net.lorletix.games.arena;

import java.util.List;

import net.lorletix.games.Host;

/** Runs a console line whose reply comes from asynchronous work and waits for it (at most 5 s). */
final class Await {

    private Await() {
    }

    static String run(Host host, String expected, String line) throws InterruptedException {
        host.mark();
        host.server.run(line);
        for (long end = System.currentTimeMillis() + 5000; !Host.text(host.since()).contains(expected)
                && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            host.server.tick(1);
        }
        return Host.text(List.copyOf(host.since()));
    }
}
