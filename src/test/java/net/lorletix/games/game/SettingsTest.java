/*
 * Checks that per-player toggles from the /games settings menu are stored and then obeyed by a
 * match. The first test flips the scoreboard toggle through menu clicks. It restarts on the same
 * temp root, waits for the saved value, and plays TNT Run to see the sidebar missing for p1 alone.
 * The second sets toggles for p1 and p3 before a SkyWars match. It checks that the boss bar, match
 * sound, kept seat and death line reach only the players who kept them.
 */
package net.lorletix.games.game;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.UUID;

import net.lorletix.games.Host;

import org.bukkit.scoreboard.DisplaySlot;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A toggle of /games settings is kept across a restart and honoured: no sidebar, boss bar, death line, match sound or kept seat. */
class SettingsTest {

    @TempDir
    File root;

    @Test
    void scoreboardToggleSticksAndHidesTheSidebar() throws Exception {
        Host host = Arenas.boot(root, Arenas.TNTRUN);
        String out = Host.text(host.run("@p1 join", "@p1 /games settings", "@p1 click 5", "@p1 click 10"));
        assertTrue(out.contains("[open p1] Settings"), out);
        // Slot 10 of the settings menu holds the Scoreboard sign, so the second click hits that
        // toggle.
        assertTrue(out.contains("  10: OAK_SIGN x1 \"Scoreboard\""), out);
        UUID p1 = host.server.player("p1").getUniqueId();
        // setting(uuid, key, default) is asked with a default of true, so a false result can only
        // come from the stored toggle.
        assertFalse(host.core().profiles().setting(p1, "scoreboard", true));
        host.run("stop");

        // A second boot on the same root reads what the first one saved before stop.
        Host again = Arenas.boot(root, Arenas.TNTRUN);
        again.run("@p1 join", "@p2 join");
        // The condition is polled rather than checked once, because right after join the profile
        // may not yet show the saved value.
        assertTrue(Arenas.await(again, () -> !again.core().profiles().setting(p1, "scoreboard", true)));
        again.run("@p1 /play tntrun", "@p2 /play tntrun");
        again.tick(140);
        // After 140 ticks the match has started, which is when a sidebar would be shown.
        assertNull(again.server.player("p1").getScoreboard().getObjective(DisplaySlot.SIDEBAR));
        // the team colours still reach the board without a sidebar
        MatchPlayer seat = again.core().matches().of(again.server.player("p2")).of(again.server.player("p2"));
        // The team name is sg_ plus the lower-cased team id. p2 listed on p1's board shows that
        // team colours are set up even with no sidebar.
        assertTrue(again.server.player("p1").getScoreboard().getTeam("sg_" + seat.team().id().toLowerCase())
                .hasEntry("p2"));
        assertNotNull(again.server.player("p2").getScoreboard().getObjective(DisplaySlot.SIDEBAR));
        again.run("stop");
    }

    @Test
    void deathMessageAndBossBarTogglesLeaveOutOnlyThatPlayer() throws Exception {
        // grace-period 0s is appended to the SkyWars arena text so the later hit counts at once.
        Host host = Arenas.boot(root, Arenas.SKYWARS + "grace-period: 0s\n");
        // p1 clicks three toggles and p3 one. The assertions below show their effect: p1 gets no
        // boss bar, match sound or death line, and p3's seat is not kept. p3 is given three dirt
        // first so its own inventory can be seen after it leaves.
        String start = Host.text(host.run("@p1 join", "@p2 join", "@p3 join", "@p3 give DIRT 3", "@p1 /games settings",
                "@p1 click 14", "@p1 click 11", "@p1 click 12", "@p1 close", "@p3 /games settings", "@p3 click 16",
                "@p3 close", "@p1 /play skywars", "@p2 /play skywars", "@p3 /play skywars"))
                + Host.text(host.tick(140));
        assertTrue(start.contains("[bossbar p2]") && !start.contains("[bossbar p1]"), start);
        assertTrue(start.contains("[sound p2] ENTITY_ENDER_DRAGON_GROWL") && !start.contains("[sound p1]"), start);
        // p3 quits and joins again. With its kept seat turned off, the match reports the quit but
        // no rejoin, and p3's inventory is its own dirt in slot 0. p2 kept the defaults and
        // rejoins.
        String back = Host.text(host.run("@p3 quit", "@p3 join", "@p3 inv", "@p2 quit", "@p2 join"));
        assertTrue(back.contains("[to p1] p3 quit the match.") && !back.contains("p3 rejoined")
                && back.contains("\n  0: DIRT x3") && back.contains("[to p1] p2 rejoined the match."), back);
        String kill = Host.text(host.run("@p1 hit p2 20"));
        // p2 still sees its own death line. p1, who turned death messages off, gets neither the
        // line nor a sound.
        assertTrue(kill.contains("[to p2] p2 was killed by p1.") && !kill.contains("[to p1] p2 was killed"), kill);
        assertFalse(kill.contains("[sound p1]"), kill);
        host.run("stop");
    }
}
