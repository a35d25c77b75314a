package net.lorletix.games.game;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import net.lorletix.games.Host;

/** Boots a server with a small arena file written as an admin writes one, and a lobby set by an op. */
final class Arenas {

    static final String TNTRUN = """
            id: t1
            game: tntrun
            enabled: true
            players: {min: 2, max: 8}
            world: {mode: GENERATED, generator: VOID}
            countdown: 5s
            points:
              PLAYER_SPAWN:
              - at: [0, 100, 0]
              - at: [4, 100, 0]
            """;

    static final String SKYWARS = """
            id: s1
            game: skywars
            enabled: true
            players: {min: 2, max: 4}
            world: {mode: GENERATED, generator: VOID}
            countdown: 5s
            points:
              TEAM_SPAWN:
              - at: [0, 100, 0]
              - at: [10, 100, 0]
              CENTER:
              - at: [5, 100, 5]
            """;

    /** Writes the arena (its game and id read from the text), counts even short matches, boots. */
    static Host boot(File root, String arena) throws Exception {
        return boot(root, arena, "");
    }

    /** The same, with more lines for config.yml. */
    static Host boot(File root, String arena, String config) throws Exception {
        String game = arena.split("game: ")[1].split("\n")[0];
        String id = arena.split("id: ")[1].split("\n")[0];
        File dir = new File(root, "plugins/ShadowGames/arenas/" + game);
        dir.mkdirs();
        Files.writeString(new File(dir, id + ".yml").toPath(), arena);
        Files.writeString(new File(root, "plugins/ShadowGames/config.yml").toPath(),
                "license:\n  resolve-public-ip: false\nstats:\n  min-duration: 0s\n" + config);
        Host host = Host.boot(root);
        host.run("op admin", "@admin join", "@admin /sg lobby set");
        return host;
    }

    /** Ticks, a little apart for async work, until the condition holds (at most 5 seconds). */
    static boolean await(Host host, BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean()
                && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            host.tick(1);
        }
        return condition.getAsBoolean();
    }
}
