/*
 * Plays SkyWars matches from /play to the end. The first test builds sky1 by commands: two stone
 * islands, red and blue spawns, a center and a loot chest marker. It runs a two-player match
 * through cages, the opening, a kill, rewards and stats, then starts a second match on the same
 * arena. The second test gives the arena YAML directly, with one SOLO team for both spawns and
 * friendly fire on, so a kill inside that team still ends the match with the killer named.
 */
package net.lorletix.games.games;

import static net.lorletix.games.Host.text;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import net.lorletix.games.Host;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A SkyWars arena set up by commands, a match from join to the lobby, then a second one. */
class SkyWarsMatchTest {

    @TempDir
    File root;

    @Test
    void cagesChestsKillWinRewardsStatsAndASecondMatch() throws Exception {
        Host host = Arenas.boot(root, "", "skywars", "sky1", "");
        host.run("fill world -12 100 -2 -8 100 2 STONE", "fill world 8 100 -2 12 100 2 STONE",
                "@admin /sg setup sky1", "@admin tp world -12 90 -2", "@admin /sg pos1",
                "@admin tp world 12 110 2", "@admin /sg pos2",
                "@admin tp world -10 101 0", "@admin /sg set spawn red",
                "@admin tp world 10 101 0", "@admin /sg set spawn blue",
                "@admin tp world 0 101 0", "@admin /sg set center",
                "@admin /sg marker give LOOT_CHEST island", "@admin sneak on", "@admin right -10 100 2");
        assertTrue(text(host.run("@admin /sg finish")).contains("sky1 is ready"));

        // The three diamonds p1 holds before /play are checked again after the match.
        host.run("@p1 join", "@p1 give DIAMOND 3", "@p2 join", "@p1 /play skywars");
        host.tick(5);
        host.run("@p2 /play skywars");
        // Ticks 5 + 610 reach the prepared phase; the 30 ticks below open the cages, 645 in all.
        host.tick(610);
        // Prepared: each player stands in a cage of team glass, feet and head free, with the kit.
        String cage = text(host.run("@p1 inv", "block world 10 102 1", "block world 10 101 0", "block world 10 100 0"));
        assertTrue(cage.contains("STONE_SWORD x1") && cage.contains("world 10 102 1 BLUE_STAINED_GLASS")
                && cage.contains("world 10 101 0 AIR") && cage.contains("world 10 100 0 STONE"), cage);
        String running = text(host.tick(30)) + text(host.run("block world 10 102 1", "@p1 right -10 101 2"));
        assertTrue(running.contains("The match has started") && running.contains("world 10 102 1 AIR"), running);
        // The regex needs a Chest menu for p1 with at least one numbered slot line, so the marked
        // chest holds loot.
        assertTrue(running.matches("(?s).*\\[open p1] Chest\n  \\d+: .*"), running);

        // Three hits of 8 add up to 24 against a player with 20 health; the 5 ticks let the end
        // messages and rewards come out.
        String end = text(host.run("@p1 hit p2 8", "@p1 hit p2 8", "@p1 hit p2 8")) + text(host.tick(5));
        assertTrue(end.contains("[to p1] You killed p2.") && end.contains("[to p1] Victory!")
                && end.contains("[to p2] Defeat.") && end.contains("[to p1] +100 coins (win)"), end);
        // 220 ticks let the end phase run out, so p1 is back at the lobby point 100 64 100 with
        // the diamonds.
        host.tick(220);
        String back = text(host.run("@p1 inv"));
        assertTrue(back.contains("SURVIVAL health 20.0 at world 100 64 100") && back.contains("DIAMOND x3"), back);
        // until repeats gstats until wins: 1 shows, since the stats are stored after the match
        // ends.
        String stats = text(host.until("]   wins: 1", "gstats p1 skywars"));
        assertTrue(stats.contains("]   played: 1") && stats.contains("]   kills: 1") && stats.contains("chests_opened: 1"), stats);

        // The same STATIC arena takes the next match.
        host.tick(40);
        // A second /play on the same arena, with no rebuild in between, must reach the start.
        host.run("@p1 /play skywars");
        host.tick(5);
        host.run("@p2 /play skywars");
        assertTrue(text(host.tick(630)).contains("The match has started"));
        host.run("stop");
    }

    @Test
    void theLastPlayerOfALoneTeamWinsAlone() throws Exception {
        // Both TEAM_SPAWN points name the SOLO team of size 8, so p1 and p2 are teammates and
        // friendly fire lets p1 hurt p2.
        Host host = Arenas.boot(root, "", "skywars", "solo", "friendly-fire: true\nteams:\n  SOLO: {size: 8}\n"
                + "region: {min: [-12, 90, -2], max: [12, 110, 2]}\npoints:\n  TEAM_SPAWN:\n"
                + "  - {at: [-10, 101, 0], parameter: SOLO}\n  - {at: [10, 101, 0], parameter: SOLO}\n");
        host.run("@p1 join", "@p2 join", "@p1 /play skywars");
        host.tick(5);
        host.run("@p2 /play skywars");
        host.tick(630);
        String end = text(host.run("@p1 hit p2 8", "@p1 hit p2 8", "@p1 hit p2 8")) + text(host.tick(5));
        // The message names the player p1 as winner even though the team has more than one member.
        assertTrue(end.contains("[to p1] Victory! Winner: p1") && end.contains("[to p2] Defeat."), end);
        host.run("stop");
    }
}
