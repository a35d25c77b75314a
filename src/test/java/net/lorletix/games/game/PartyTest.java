/*
 * Drives a three-player party through one scripted host session and checks the text each player is
 * sent. Three batches of commands run in order on the same host, and each batch relies on the
 * party state the one before left behind. The first batch covers creation, invites, info and chat.
 * The second covers a kick, a leader change and a party /play into one match. The third covers
 * leaving the match and the party, a second party and its disband. Host.text joins the output
 * lines, so one assertion can match a fragment that spans several messages.
 */
package net.lorletix.games.game;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import net.lorletix.games.Host;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A party is made, chats, changes leader, follows its leader into one match, then ends. */
class PartyTest {

    @TempDir
    File root;

    @Test
    void partyFollowsItsLeaderIntoTheSameMatch() throws Exception {
        Host host = Arenas.boot(root, Arenas.TNTRUN);
        // p1 invites itself and an unknown name to get both error replies. p2 first accepts from
        // p3, who sent no invite, before accepting p1's invite.
        String out = Host.text(host.run("@p1 join", "@p2 join", "@p3 join", "@p1 /party create",
                "@p1 /party invite p1", "@p1 /party invite nobody", "@p1 /party invite p2",
                "@p1 /party invite p3", "@p2 /party accept p3", "@p2 /party accept p1",
                "@p3 /party accept p1", "@p1 /party info", "@p2 /party chat hello team"));
        assertTrue(out.contains("[to p1] p1 is already in a party."), out);
        assertTrue(out.contains("[to p1] Player nobody not found."), out);
        assertTrue(out.contains("[to p2] p1 invited you to a party. Type /party accept p1"), out);
        // This is the reply to p2's accept of p3: an invite is looked up by who sent it.
        assertTrue(out.contains("[to p2] You have no party invite."), out);
        assertTrue(out.contains("[to p1] Party (3):\n[to p1]  - p1 (capo)\n[to p1]  - p2\n[to p1]  - p3"), out);
        assertTrue(out.contains("[to p3] [PARTY] p2: hello team"), out);

        // p2 is not the leader yet, so its kick is refused. p1 then kicks p3 and hands the lead to
        // p2, whose /party play moves the party.
        out = Host.text(host.run("@p2 /party kick p3", "@p1 /party kick p3", "@p1 /party leader p2",
                "@p1 /party play tntrun", "@p2 /party play tntrun"));
        assertTrue(out.contains("[to p2] Only the party leader can do that."), out);
        assertTrue(out.contains("[to p3] You were kicked from the party."), out);
        assertTrue(out.contains("[to p1] p2 is now the party leader."), out);
        // The join message reaching p1 shows that the leader's play pulled p1 into the same
        // instance.
        assertTrue(out.contains("[to p1] You joined TNT Run on t1."), out);
        Match match = host.core().matches().of(host.server.player("p2"));
        assertSame(match, host.core().matches().of(host.server.player("p1")));
        // p3 was kicked before the play, so it alone stays outside the match the other two share.
        assertNull(host.core().matches().of(host.server.player("p3")));

        // Leaving the match does not leave the party. Once p1 leaves the party, p2 can still
        // invite p3 and so forms a new party, which p2 then disbands.
        out = Host.text(host.run("@p1 /leave", "@p2 /leave", "@p1 /party leave", "@p2 /party info",
                "@p2 /party invite p3", "@p3 /party accept p2", "@p2 /party disband", "@p3 /party chat hi"));
        // With p1 gone, a party of one is disbanded at once.
        assertTrue(out.contains("[to p2] p1 left the party.\n[to p2] The party was disbanded."), out);
        assertTrue(out.contains("[to p3] p3 joined the party."), out);
        assertTrue(out.contains("[to p3] The party was disbanded.\n"), out);
        // The chat refusal is the last output, so nothing else follows the disband.
        assertTrue(out.endsWith("[to p3] You are not in a party."), out);
        host.run("stop");
    }
}
