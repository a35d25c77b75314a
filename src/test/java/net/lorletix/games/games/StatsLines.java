package net.lorletix.games.games;

import java.util.List;

import net.lorletix.games.Host;

/** Console {@code gstats} reads the database on another thread after an asynchronous flush. */
final class StatsLines {

    private StatsLines() {
    }

    /** Asks again every 100 ms until a reply holds the text (at most 5 s); returns the last reply. */
    static String await(Host host, String expected, String line) throws InterruptedException {
        String out = "";
        for (int i = 0; i < 50 && !out.contains(expected); i++) {
            host.mark();
            host.server.run(line);
            Thread.sleep(100);
            host.server.tick(1);
            out = Host.text(List.copyOf(host.since()));
        }
        return out;
    }
}
