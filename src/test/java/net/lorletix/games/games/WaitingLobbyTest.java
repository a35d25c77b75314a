/*
 * Checks the waiting lobby items: the config puts a compass in slot 0, a chest in slot 1, paper in
 * slot 4 and a red bed in slot 8. p1 uses them to choose team BLUE, the Default kit and a vote for
 * sky1. p3 uses the bed and leaves with the three diamonds held before /play. When the match
 * starts, p1 stands at the BLUE spawn with the Default kit's wooden sword, so the choices made
 * while waiting hold.
 */
package net.lorletix.games.games;

import static net.lorletix.games.Host.text;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import net.lorletix.games.Host;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The waiting items open the team, kit and vote menus; the bed leaves with the player restored. */
class WaitingLobbyTest {

    @TempDir
    File root;

    @Test
    void teamKitAndVoteMenusThenTheBedLeaves() throws Exception {
        Host host = Arenas.boot(root, "lobby:\n  waiting-items:\n    '0': {material: COMPASS}\n    '1': {material: CHEST}\n"
                        + "    '4': {material: PAPER}\n    '8': {material: RED_BED}\n", "skywars", "sky1",
                "region: {min: [-12, 90, -2], max: [12, 110, 2]}\npoints:\n  TEAM_SPAWN:\n"
                        + "  - {at: [-10, 101, 0], parameter: RED}\n  - {at: [10, 101, 0], parameter: BLUE}\n");
        host.run("@p1 join", "@p2 join", "@p3 join", "@p3 give DIAMOND 3", "@p1 /play skywars");
        host.tick(5);
        // Slot 0 is held at first, so the first right-click opens the Teams menu and click 10
        // picks BLUE. Holding slot 1 opens the kits and click 13 picks Default. Holding slot 4
        // opens the vote menu, where slot 10 is sky1.
        String menus = text(host.run("@p1 right", "@p1 click 10", "@p1 hold 1", "@p1 right", "@p1 click 13",
                "@p1 hold 4", "@p1 right", "@p1 click 10"));
        assertTrue(menus.contains("[open p1] Teams") && menus.contains("You chose team BLUE.")
                && menus.contains("[open p1] Kits: SkyWars") && menus.contains("Kit selected: Default")
                && menus.contains("10: MAP x1 \"sky1\"") && menus.contains("You voted for sky1."), menus);

        // The bed gives back what the player had before joining.
        host.run("@p2 /play skywars", "@p3 /play skywars");
        host.tick(5);
        // Slot 8 is the bed; using it takes p3 out of the match.
        String left = text(host.run("@p3 hold 8", "@p3 right", "@p3 inv"));
        assertTrue(left.contains("[inv p3] SURVIVAL") && left.contains("DIAMOND x3"), left);

        // The chosen team and kit hold at the start.
        host.tick(610);
        String start = text(host.run("@p1 inv"));
        // 10 101 0 is the TEAM_SPAWN given BLUE, the team p1 chose.
        assertTrue(start.contains("at world 10 101 0") && start.contains("WOODEN_SWORD"), start);
        host.run("stop");
    }
}
