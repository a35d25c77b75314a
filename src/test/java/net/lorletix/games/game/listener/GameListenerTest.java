/*
 * Exercises events routed to game code by scripting players against a booted host and reading the
 * messages and profile lines that come back. arena() writes a config with no grace period, then
 * builds oitc arena a1 in game: it sets the lobby, min, countdown and centre, and places four
 * spawn markers. running() adds p2 and p3 and ticks until the match starts. Each test gets its own
 * temp root. The profile and wand tests boot a bare host with no arena.
 */
package net.lorletix.games.game.listener;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import net.lorletix.games.Host;
import net.lorletix.games.game.MatchPlayer;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Events routed by GameListener: join, wand, lobby items, kills, signs (settings: SettingsTest; rejoin: RejoinTest). */
class GameListenerTest {

    @TempDir
    File root;

    /** Boots with no grace period, then p1 (op) sets the lobby and builds oitc arena a1 in game. */
    private Host arena() throws Exception {
        new File(root, "plugins/ShadowGames").mkdirs();
        // The config is written before boot so that grace-period 0s under defaults applies to a1,
        // letting hits count as soon as the match starts.
        Files.writeString(new File(root, "plugins/ShadowGames/config.yml").toPath(),
                "license:\n  resolve-public-ip: false\ndefaults:\n  grace-period: 0s\n");
        Host host = Host.boot(root);
        // The four sneaking right-clicks with the PLAYER_SPAWN marker place the spawns that /sg
        // finish takes in, at the corners around the centre.
        String out = Host.text(host.run("op p1", "@p1 join", "@p1 /sg lobby set", "@p1 /sg create oitc a1",
                "@p1 /sg set min 2", "@p1 /sg set countdown 2s", "@p1 /sg set center",
                "@p1 /sg marker give PLAYER_SPAWN", "@p1 sneak on", "@p1 right 5 100 5", "@p1 right 5 100 -5",
                "@p1 right -5 100 5", "@p1 right -5 100 -5", "@p1 sneak off", "@p1 /sg finish"));
        assertTrue(out.contains("Arena a1 is ready and enabled."), out);
        return host;
    }

    /** p1, p2 and p3 join oitc and the match runs. */
    private Host running() throws Exception {
        Host host = arena();
        host.run("@p2 join", "@p3 join", "@p1 /play oitc", "@p2 /play oitc", "@p3 /play oitc");
        // With min 2 and countdown 2s, three players start the match within 60 ticks.
        assertTrue(Host.text(host.tick(60)).contains("The match has started."));
        return host;
    }

    @Test
    void playerJoiningAfterStartHasAProfile() throws Exception {
        Host host = Host.boot(root);
        host.run("@p1 join");
        // The commands are repeated until Coins 250 shows up, since the profile of a just-joined
        // player may not be ready on the first try.
        String out = Host.text(host.until("Coins 250", "sg coins set p1 250", "sg profile p1"));
        assertTrue(out.contains("Coins 250"), out);
    }

    @Test
    void wandClickSetsPos1() throws Exception {
        Host host = Host.boot(root);
        // hold 0 selects the wand item in slot 0, and the left click on a block sets position 1 to
        // that block's coordinates.
        String out = Host.text(host.run("op p1", "@p1 join", "@p1 /sg create oitc a1", "@p1 hold 0",
                "@p1 left 3 70 -2"));
        assertTrue(out.contains("Position 1: 3,70,-2"), out);
    }

    @Test
    void waitingPlayersBedLeavesTheMatch() throws Exception {
        Host host = arena();
        // While the match is waiting, slot 8 holds the item whose right click leaves the match.
        host.run("@p2 join", "@p2 /play oitc", "@p2 hold 8");
        assertTrue(Host.text(host.run("sg profile p2")).contains("In match:  oitc/a1"));
        String out = Host.text(host.run("@p2 right", "sg profile p2"));
        assertTrue(out.contains("In match:  no"), out);
    }

    @Test
    void hitsAndKillsInARunningMatchAreCredited() throws Exception {
        Host host = running();
        // p1 kills p2 with a melee hit, and p3 kills p1 with a bow shot from slot 0.
        String out = Host.text(host.run("@p1 hit p2", "@p3 hold 0", "@p3 shoot p1"));
        assertTrue(out.contains("[to p1] You killed p2."), out);
        // the arrow's shooter is credited
        assertTrue(out.contains("[to p3] You killed p1."), out);
        // kills, and the mode's bow or sword kill by the cause recorded with the hit
        out = Host.text(host.run("papi p1 %shadowgames_stat_oitc_kills%/%shadowgames_stat_oitc_sword_kills%"));
        // Each placeholder pair reads kills and the kill type for that player: 1/1 means one kill,
        // recorded as the right weapon.
        assertTrue(out.contains("[papi] 1/1"), out);
        out = Host.text(host.run("papi p3 %shadowgames_stat_oitc_kills%/%shadowgames_stat_oitc_bow_kills%"));
        assertTrue(out.contains("[papi] 1/1"), out);
        // team colours reach the scoreboard once teams exist
        MatchPlayer p1 = host.core().matches().of(Bukkit.getPlayer("p1")).of(Bukkit.getPlayer("p1"));
        assertTrue(Bukkit.getPlayer("p1").getScoreboard().getTeam("sg_" + p1.team().id().toLowerCase())
                .hasEntry("p1"));
    }

    @Test
    void placedJoinSignJoinsItsGame() throws Exception {
        Host host = arena();
        // p1, an op, writes a join sign for oitc/a1. p2 writes one naming no arena and clicks it,
        // which leaves p2 out of any match.
        String out = Host.text(host.run("@p1 sign 10 64 10 [sg]|oitc|a1|", "@p2 join",
                "@p2 sign 12 64 10 [sg]|oitc||", "@p2 right 12 64 10", "sg profile p2"));
        // a player without shadowgames.admin.sign writes a plain sign
        assertTrue(out.contains("In match:  no"), out);
        // Clicking p1's sign joins p2 to the arena it names.
        out = Host.text(host.run("@p2 right 10 64 10", "sg profile p2"));
        assertTrue(out.contains("In match:  oitc/a1"), out);
    }
}
