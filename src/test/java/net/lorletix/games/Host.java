package net.lorletix.games;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import standin.StandIn;

/** Boots the stand-in server in a folder with the plug-in from the test classpath. */
public final class Host {

    public final File root;
    public final StandIn server;
    private int mark;

    private Host(File root) throws Exception {
        this.root = root;
        File config = new File(root, "plugins/ShadowGames/config.yml");
        if (!config.exists()) {
            config.getParentFile().mkdirs();
            // The licence's public-address lookup is an outbound call: tests keep it off.
            Files.writeString(config.toPath(), "license:\n  resolve-public-ip: false\n");
        }
        this.server = StandIn.boot(root, Host.class.getClassLoader());
    }

    public static Host boot(File root) throws Exception {
        return new Host(root);
    }

    /** Runs console lines; returns what they printed. */
    public List<String> run(String... lines) {
        mark();
        for (String line : lines) server.run(line);
        return since();
    }

    /**
     * Runs the lines every 100 ms, a tick apart, until one round's output (late async replies
     * included) holds the text: async work such as profile loads, stats writes and leaderboards
     * lands meanwhile. At most 5 seconds; returns the last round's output.
     */
    public List<String> until(String expected, String... lines) throws InterruptedException {
        List<String> out;
        long end = System.currentTimeMillis() + 5000;
        do {
            mark();
            for (String line : lines) server.run(line);
            Thread.sleep(100);
            server.tick(1);
            out = List.copyOf(since());
        } while (!text(out).contains(expected) && System.currentTimeMillis() < end);
        return out;
    }

    /** Runs one line whose reply comes from async work, ticking until it holds the text (at most 5 s). */
    public String await(String expected, String line) throws InterruptedException {
        int from = server.server().lines().size();
        server.run(line);
        for (long end = System.currentTimeMillis() + 5000; !text(from).contains(expected)
                && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            server.tick(1);
        }
        return text(from);
    }

    private String text(int from) {
        List<String> all = server.server().lines();
        return text(all.subList(from, all.size()));
    }

    /** Advances n ticks; returns what was printed meanwhile. */
    public List<String> tick(int n) {
        mark();
        server.tick(n);
        return since();
    }

    public void mark() {
        mark = server.server().lines().size();
    }

    public List<String> since() {
        List<String> all = server.server().lines();
        return all.subList(mark, all.size());
    }

    public static String text(List<String> lines) {
        return String.join("\n", lines);
    }

    public GamesCore core() {
        return ((ShadowGamesPlugin) server.plugin()).core();
    }
}
