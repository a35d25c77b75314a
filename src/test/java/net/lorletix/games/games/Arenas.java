package net.lorletix.games.games;

import java.io.File;
import java.nio.file.Files;

import net.lorletix.games.Host;

/**
 * Boots a host with a lobby and an arena file of a STATIC arena in "world" (world.name has no
 * command: it is written by hand, as the importer asks). The stand-in's ticks run faster than
 * the clock, so stats count from the first second and the arena has no grace period.
 */
final class Arenas {

    private Arenas() {
    }

    static Host boot(File root, String config, String game, String id, String arena) throws Exception {
        File data = new File(root, "plugins/ShadowGames");
        new File(data, "arenas/" + game).mkdirs();
        Files.writeString(new File(data, "config.yml").toPath(),
                "license:\n  resolve-public-ip: false\nstats:\n  min-duration: 0s\n" + config);
        Files.writeString(new File(data, "arenas/" + game + "/" + id + ".yml").toPath(),
                "world:\n  mode: STATIC\n  name: world\ngrace-period: 0s\n" + arena);
        Host host = Host.boot(root);
        host.run("op admin", "@admin join", "@admin tp world 100 64 100", "@admin /sg lobby set");
        return host;
    }
}
