/*
 * Exercises the match control subcommands from the console and from a player: listing, force
 * start, spectating, moving, kicking, stopping one match or all, and joining a running match with
 * --force. Each test boots a fresh host with the skywars setup, then checks the replies and which
 * match each player ends up in.
 */
package net.lorletix.games.command;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import net.lorletix.games.Host;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Start, stop, stopall, matches, kick, watch, join [--force] and move from /sg. */
class MatchControlTest {

    @TempDir
    File root;

    @Test
    void controlsMatchesFromTheConsole() throws Exception {
        Host host = Admin.boot(root);
        Admin.skywars(host);
        // p2 joins s1, while p3 only connects, leaving one waiting player. A bare "start" lacks an
        // argument, and "nope" matches nothing.
        host.run("@p2 join", "@p3 join", "@p2 /play skywars s1");
        String out = Host.text(host.run("sg matches", "sg start", "sg start nope", "sg start s1"));
        assertTrue(out.contains("#1 skywars/s1 - WAITING (1/8"), out);
        assertTrue(out.contains("Missing argument: arena or id"), out);
        assertTrue(out.contains("No match found for nope."), out);
        assertTrue(out.contains("Match 1 force-started."), out);
        // 40 ticks after the force start, p2 is told that the match began.
        assertTrue(Host.text(host.tick(40)).contains("[to p2] The match has started."));

        // p1 watches and then leaves the spectate. "move" rejects an unknown arena and places p3
        // in the running match.
        out = Host.text(host.run("@p1 /sg watch s1", "sg matches", "@p1 /leave", "sg move p3 nope", "sg move p3 s1"));
        assertTrue(out.contains("[to p1] You are spectating."), out);
        assertTrue(out.contains("#1 skywars/s1 - RUNNING"), out);
        assertTrue(out.contains("[to p1] You left the match."), out);
        assertTrue(out.contains("Arena nope not found."), out);
        assertTrue(out.contains("Moved p3 to s1."), out);
        assertNotNull(host.core().matches().of(host.server.player("p3")));

        // p9 never connected, and p1 is in no match after leaving. p3 is kicked before match 1 is
        // stopped.
        out = Host.text(host.run("sg kick p9", "sg kick p1", "sg kick p3", "sg stop 1", "sg matches"));
        assertTrue(out.contains("Player p9 not found."), out);
        assertTrue(out.contains("p1 is not in a match."), out);
        assertTrue(out.contains("Kicked p3 from the match."), out);
        assertTrue(out.contains("Match 1 stopped."), out);
        // A new match is opened so that stopall has something to stop and the listing ends empty.
        host.run("@p3 /play skywars s1");
        out = Host.text(host.run("sg stopall", "sg matches"));
        assertTrue(out.contains("Stopped "), out);
        assertTrue(out.contains("0 match(es):"), out);
        assertFalse(out.contains("{"), out);
    }

    @Test
    void forcedJoinIsFoundByLeaveAndKickAndXpKickComplete() throws Exception {
        Host host = Admin.boot(root);
        Admin.skywars(host);
        host.run("@p2 join", "@p2 /play skywars s1", "sg start s1");
        host.tick(40);
        Player admin = host.server.player("p1");
        // Without --force, the running match refuses p1; with it, p1 is placed in.
        String out = Host.text(host.run("@p1 /sg join s1", "@p1 /sg join s1 --force"));
        assertTrue(out.contains("You cannot join this match."), out);
        assertTrue(out.contains("Joined the match on s1."), out);
        assertNotNull(host.core().matches().of(admin));
        // After the kick, the forced rejoin must still be found by /leave, which leaves p1 in no
        // match.
        out = Host.text(host.run("sg kick p1", "@p1 /sg join s1 --force", "@p1 /leave"));
        assertTrue(out.contains("Kicked p1 from the match."), out);
        assertTrue(out.contains("[to p1] You left the match."), out);
        assertNull(host.core().matches().of(admin));

        // Both completions offer the connected players p1 and p2: the contains check covers the xp
        // completion and endsWith covers the kick completion.
        out = Host.text(host.run("@p1 tab sg xp ", "@p1 tab sg kick p"));
        assertTrue(out.contains("[tab p1] p1, p2\n"), out);
        assertTrue(out.endsWith("[tab p1] p1, p2"), out);
    }
}
