/*
 * Plays One in the Chamber on static arena ot1 with two lives, which the admin builds in world
 * from a stone floor, two corners and four spawn markers. running() is shared by both tests and
 * leaves p1 and p2 in a started match after 640 ticks. The first test takes p2's two lives with a
 * bow kill and a sword kill, then reads the stored stats for both players. The second checks that
 * a player who quit while waiting to respawn comes back alive.
 */
package net.lorletix.games.games;

import static net.lorletix.games.Host.text;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import net.lorletix.games.Host;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Bow and sword kills are credited, lives run out, the last one with lives wins. */
class OitcMatchTest {

    @TempDir
    File root;

    /** Arena ot1 (two lives) built by the admin; p1 and p2 play, the match runs. */
    private Host running() throws Exception {
        // Arenas.boot writes ot1.yml with mode STATIC, world name world and grace-period 0s, then
        // appends lives: 2.
        Host host = Arenas.boot(root, "", "oitc", "ot1", "lives: 2\n");
        // The stone fill at y 64 gives the spawns ground, and the admin's two teleports place pos1
        // and pos2 at opposite corners around it.
        host.run("fill world 20 64 -5 30 64 5 STONE", "@admin /sg setup ot1", "@admin tp world 20 60 -5",
                "@admin /sg pos1", "@admin tp world 30 70 5", "@admin /sg pos2",
                "@admin /sg marker give PLAYER_SPAWN", "@admin sneak on", "@admin right 21 64 -4",
                "@admin right 29 64 -4", "@admin right 21 64 4", "@admin right 29 64 4");
        assertTrue(text(host.run("@admin /sg finish")).contains("ot1 is ready"));
        host.run("@p1 join", "@p2 join", "@p1 /play oitc", "@p2 /play oitc");
        host.tick(640);
        return host;
    }

    @Test
    void bowAndSwordKillsTakeLivesAndTheLastOneWins() throws Exception {
        Host host = running();
        String kit = text(host.run("@p1 inv"));
        // The kit holds a bow in slot 0, a stone sword in slot 1 and one arrow in slot 8.
        assertTrue(kit.contains("0: BOW x1") && kit.contains("1: STONE_SWORD x1") && kit.contains("8: ARROW x1"), kit);

        // The bow kill takes one of p2's lives and starts a 3-second respawn. p1 gets an arrow
        // back, so slot 8 reads x2.
        String bow = text(host.run("@p1 hold 0", "@p1 shoot p2", "@p1 inv"));
        assertTrue(bow.contains("[to p1] You killed p2.") && bow.contains("[to p2] Respawning in 3 seconds")
                && bow.contains("8: ARROW x2"), bow);
        // 70 ticks let p2's respawn finish before the sword hit.
        host.tick(70);
        // A 20-damage hit takes p2's last life, and the extra 5 ticks let the match end and pay
        // p1's win reward.
        String sword = text(host.run("@p1 hold 1", "@p1 hit p2 20")) + text(host.tick(5));
        assertTrue(sword.contains("[to p2] You have been eliminated.") && sword.contains("[to p1] Victory! Winner:")
                && sword.contains("[to p1] +80 coins (win)"), sword);
        host.tick(220);
        // After 220 more ticks p2 is back at the lobby that Arenas.boot set at world 100 64 100,
        // healed and in survival.
        assertTrue(text(host.run("@p2 inv")).contains("SURVIVAL health 20.0 at world 100 64 100"));
        // The stats are waited for on sword_kills first. p1's two kills must then split into one
        // bow kill and one sword kill.
        String stats = Host.text(host.until("sword_kills: 1", "gstats p1 oitc"));
        assertTrue(stats.contains("bow_kills: 1") && stats.contains("]   kills: 2") && stats.contains("]   wins: 1"), stats);
        assertTrue(Host.text(host.until("lives_lost: 2", "gstats p2 oitc")).contains("losses: 1"));
        host.run("stop");
    }

    @Test
    void aPlayerWhoLeftWhileWaitingToRespawnRejoinsAlive() throws Exception {
        Host host = running();
        // p2 dies and quits while its respawn timer runs. The 80 ticks that follow pass before it
        // joins again.
        host.run("@p1 hold 1", "@p1 hit p2 20", "@p2 quit");
        host.tick(80);
        String back = text(host.run("@p2 join", "@p2 inv"));
        assertTrue(back.contains("[to p1] p2 rejoined the match.") && back.contains("[inv p2] SURVIVAL"), back);
        host.run("stop");
    }
}
