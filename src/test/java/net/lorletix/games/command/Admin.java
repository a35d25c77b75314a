package net.lorletix.games.command;

import net.lorletix.games.Host;

/** An op (p1) online with the lobby set; a SkyWars arena made through /sg as an admin makes one. */
final class Admin {

    private Admin() {
    }

    static Host boot(java.io.File root) throws Exception {
        Host host = Host.boot(root);
        host.run("op p1", "@p1 join", "@p1 /sg lobby set");
        return host;
    }

    /** Arena s1: two island spawns and a centre in a generated void world. */
    static void skywars(Host host) {
        host.run("@p1 /sg create skywars s1", "@p1 tp world 0 100 0", "@p1 /sg set spawn red",
                "@p1 tp world 10 100 0", "@p1 /sg set spawn blue", "@p1 tp world 5 100 5",
                "@p1 /sg set center", "@p1 /sg finish", "@p1 tp world 0 64 0");
    }
}
