/*
 * Drives the lobby, leaderboard hologram, NPC, join sign and lobby parkour admin commands through
 * scripted lines, then checks both the replies and what was saved under the plugin data folder.
 * Each test boots its own host on a fresh temporary folder, so no config or data file carries over
 * from one test to the next. Script lines starting with @name run as that player, and the others
 * run from the console, which is why a player-only subcommand answers differently there. Host.text
 * joins the replies into one string that the assertions search, so the order of the assertions
 * does not matter.
 */
package net.lorletix.games.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.lorletix.games.Host;

import org.bukkit.Bukkit;
import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.entity.TextDisplay;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Lobby, leaderboard holograms, NPCs, join signs, lobby parkour admin. */
class LobbyAdminTest {

    /**
     * A new folder is made for each test, and the data helper and every saved file resolve under
     * it.
     */
    @TempDir
    File root;

    /**
     * Reads a saved file relative to the plugin data folder. Files.readString throws if the file
     * was never written, so a missing save fails the test instead of quietly matching nothing.
     */
    private String data(String path) throws Exception {
        return Files.readString(new File(root, "plugins/ShadowGames/" + path).toPath());
    }

    @Test
    void setsListsRoutesAndRemovesLobbies() throws Exception {
        Host host = Admin.boot(root);
        // The lobby id is stored lower-cased, so "set Second" is reported and listed as "second".
        // The console "sg lobby set" has no location to take, and "tp" with no name goes to main,
        // the lobby the boot already holds at 0.5,64,0.5.
        String out = Host.text(host.run("@p1 tp world 20 70 20", "@p1 /sg lobby set Second", "sg lobby set",
                "sg lobby", "sg lobby game skywars second", "sg lobby game nogame x", "@p1 /sg lobby tp nope",
                "@p1 /sg lobby tp", "sg lobby remove nope", "sg lobby remove second"));
        assertTrue(out.contains("Lobby second set here."), out);
        assertTrue(out.contains("Only players can use this command."), out);
        // Two entries: the main lobby from the boot, plus second.
        assertTrue(out.contains("2 lobby location(s):"), out);
        assertTrue(out.contains("second @ world 20,70,20"), out);
        assertTrue(out.contains("Players of skywars return to lobby second."), out);
        assertTrue(out.contains("Unknown game: nogame"), out);
        assertTrue(out.contains("Lobby nope not found."), out);
        assertTrue(out.contains("Teleported to lobby main."), out);
        assertTrue(out.contains("Lobby second removed."), out);
        // The tp to main brought p1 back from block x 20 to block x 0.
        assertEquals(0, host.server.player("p1").getLocation().getBlockX());
        String config = data("config.yml");
        assertTrue(config.contains("main: world,0.5,64.0,0.5"), config);
        // Removing the lobby drops its location but keeps the skywars mapping to it, as the next
        // assertion shows.
        assertFalse(config.contains("second: world"), config);
        assertTrue(config.contains("skywars: second"), config);
        // A literal brace in any reply would mean a message template went out with a placeholder
        // left unfilled.
        assertFalse(out.contains("{"), out);
    }

    @Test
    void hologramShowsTheLeaderboard() throws Exception {
        Host host = Admin.boot(root);
        // The wait on the storage report makes sure both rows exist before the hologram reads
        // them; without it the board could paint with one entry or none.
        host.run("@p2 join", "sg stats set p1 spleef wins 7", "sg stats set p2 spleef wins 3");
        host.until("sg_stats            2 rows", "sg storage");
        // The first create has no arguments and the second names an unknown game. The third
        // succeeds with a size of 5. The fourth reuses the id and is refused, even though it
        // leaves the size out.
        String out = Host.text(host.run("@p1 tp world 3 70 3", "@p1 /sg holo create", "@p1 /sg holo create top1 nogame",
                "@p1 /sg holo create top1 spleef wins 5", "@p1 /sg holo create top1 spleef"));
        assertTrue(out.contains("Usage: /sg holo create"), out);
        assertTrue(out.contains("Unknown game: nogame"), out);
        assertTrue(out.contains("Hologram top1 created (spleef, wins)."), out);
        assertTrue(out.contains("Hologram top1 already exists."), out);
        String board = "";
        // the boards repaint 60 ticks after the start, then every minute (1200 ticks)
        for (int i = 0; i < 140 && !board.contains("2. p2 - 3"); i++) {
            // The short sleep gives work done outside the ticks time to finish between rounds.
            Thread.sleep(10);
            host.tick(10);
            // The board text is rebuilt from scratch each round, so text from an earlier paint
            // cannot satisfy the check.
            board = "";
            for (TextDisplay display : Bukkit.getWorld("world").getEntitiesByClass(TextDisplay.class)) {
                board += PlainTextComponentSerializer.plainText().serialize(display.text());
            }
        }
        // p1, with 7 wins, ranks above p2, with 3.
        assertTrue(board.contains("SPLEEF\nWins\n\n1. p1 - 7\n2. p2 - 3"), board);

        out = Host.text(host.run("@p1 tp world 8 70 8", "@p1 /sg holo move top1", "@p1 /sg holo move nope", "sg holo list"));
        assertTrue(out.contains("Hologram top1 moved here."), out);
        assertTrue(out.contains("Hologram nope not found."), out);
        // The list shows the new block position 8,70,8 and the size of 5 given at create.
        assertTrue(out.contains("top1 - spleef/wins x5 @ world 8,70,8"), out);
        // The move is saved at once, as exact coordinates.
        assertTrue(data("data/holograms.yml").contains("world,8.0,70.0,8.0"));
        out = Host.text(host.run("sg holo remove top1", "sg holo list"));
        assertTrue(out.contains("0 hologram(s):"), out);
        // Removing the hologram also takes its display entities out of the world.
        assertTrue(Bukkit.getWorld("world").getEntitiesByClass(TextDisplay.class).isEmpty());
        assertFalse(out.contains("{"), out);
    }

    @Test
    void npcClickJoinsItsGame() throws Exception {
        Host host = Admin.boot(root);
        Admin.skywars(host);
        // Create fails with no game and with an unknown game. The third call makes skywars_1 for
        // arena s1, which is listed at 0,64,0.
        String out = Host.text(host.run("@p1 /sg npc create", "@p1 /sg npc create nogame",
                "@p1 /sg npc create skywars s1", "sg npc list"));
        assertTrue(out.contains("Missing argument: game"), out);
        assertTrue(out.contains("Unknown game: nogame"), out);
        assertTrue(out.contains("NPC skywars_1 created for skywars."), out);
        assertTrue(out.contains("skywars_1 - skywars/s1 @ world 0,64,0"), out);
        // The armor stand's entity id is taken from the reply so that p2 can interact with that
        // exact entity.
        Matcher stand = Pattern.compile("\\[entity (\\d+)] ARMOR_STAND").matcher(out);
        assertTrue(stand.find(), out);

        // Interacting with the stand puts p2 into the skywars match, shown as 1 of 8 players.
        out = Host.text(host.run("@p2 join", "@p2 entity " + stand.group(1), "sg npc refresh", "sg npc remove nope",
                "sg npc remove skywars_1"));
        assertTrue(out.contains("[to p2] p2 joined (1/8)"), out);
        assertNotNull(host.core().matches().of(host.server.player("p2")));
        assertTrue(out.contains("Refreshed 1 NPC(s)."), out);
        assertTrue(out.contains("NPC nope not found."), out);
        assertTrue(out.contains("NPC skywars_1 removed."), out);
        // The removal is saved to disk, not only applied in memory.
        assertFalse(data("data/npcs.yml").contains("skywars_1"));
        assertFalse(out.contains("{"), out);
    }

    @Test
    void joinSignIsPaintedClickedAndBroken() throws Exception {
        Host host = Admin.boot(root);
        Admin.skywars(host);
        // Sign lines are separated by |. Only the first sign is registered: the second names an
        // unknown game, and the third, placed by p2, is not counted either.
        host.run("@p2 join", "@p1 sign 3 64 3 [sg]|skywars|s1|", "@p1 sign 4 64 3 [sg]|nogame|",
                "@p2 sign 5 64 3 [sg]|skywars|");
        assertTrue(data("data/signs.yml").contains("world,3.0,64.0,3.0"));
        assertEquals(1, host.core().lobby().signCount());
        // After 25 ticks the sign has been rewritten, with the header and game name reformatted as
        // [SG] and SkyWars.
        host.tick(25);
        assertEquals("[SG]|SkyWars|s1|0/8 Waiting", lines(3));

        // Right-clicking the sign puts p2 into the match, and after the next repaint the count
        // reads 1/8.
        host.run("@p2 right 3 64 3");
        assertNotNull(host.core().matches().of(host.server.player("p2")));
        host.tick(25);
        assertEquals("[SG]|SkyWars|s1|1/8 Waiting", lines(3));
        // Breaking the sign unregisters it and removes it from the saved file.
        host.run("@p1 break 3 64 3");
        assertEquals(0, host.core().lobby().signCount());
        assertFalse(data("data/signs.yml").contains("world,3.0"));
    }

    /**
     * Reads the four front lines of the sign at block (x, 64, 3) as plain text joined by |, the
     * same shape the script uses to write a sign.
     */
    private static String lines(int x) {
        Sign sign = (Sign) Bukkit.getWorld("world").getBlockAt(x, 64, 3).getState();
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            out.append(i == 0 ? "" : "|").append(PlainTextComponentSerializer.plainText().serialize(sign.getSide(Side.FRONT).line(i)));
        }
        return out.toString();
    }

    @Test
    void buildsAndManagesAParkourCourse() throws Exception {
        Host host = Admin.boot(root);
        // Course c1 is built by moving p1 along x: start at 0, checkpoint at 5, finish at 10.
        // "set" without an id gives the usage. Mode names are matched regardless of case
        // ("persistent" becomes PERSISTENT) while BOGUS is refused, and "abc" is not a time while
        // "2m" is.
        String out = Host.text(host.run("@p1 tp world 0 70 0", "@p1 /sg parkour set", "@p1 /sg parkour set c1 start",
                "@p1 tp world 5 70 0", "@p1 /sg parkour set c1 checkpoint", "@p1 tp world 10 70 0",
                "@p1 /sg parkour set c1 finish", "sg parkour mode c1 BOGUS", "sg parkour mode c1 persistent",
                "sg parkour time c1 abc", "sg parkour time c1 2m", "sg parkour list"));
        assertTrue(out.contains("Usage: /sg parkour set <id>"), out);
        assertTrue(out.contains("Course c1: finish set."), out);
        assertTrue(out.contains("Unknown mode. Use CHECKPOINT, PERSISTENT or ONESHOT."), out);
        assertTrue(out.contains("Course c1 now uses mode PERSISTENT."), out);
        assertTrue(out.contains("That time limit is not valid."), out);
        // The listing counts the one checkpoint and shows the time limit as it was entered.
        assertTrue(out.contains("c1 [PERSISTENT] lvl 1 | Easy | 1 checkpoint | time 2m"), out);
        String course = data("parkour/c1.yml");
        assertTrue(course.contains("PERSISTENT") && course.contains("2m"), course);

        // A time of 0 clears the limit, and progress needs a known course. tp brings p1 from x 10
        // back to the start at 0. The second delete runs after c1 is already gone.
        out = Host.text(host.run("sg parkour time c1 0", "sg parkour progress p1 nope", "sg parkour progress p1 c1",
                "@p1 /sg parkour tp c1", "sg parkour reload", "sg parkour delete c1", "sg parkour delete c1"));
        assertTrue(out.contains("Course c1 has no time limit."), out);
        assertTrue(out.contains("Unknown course: nope"), out);
        assertTrue(out.contains("Progress of p1 on c1 cleared."), out);
        assertTrue(out.contains("Teleported to the start of c1."), out);
        assertEquals(0, host.server.player("p1").getLocation().getBlockX());
        assertTrue(out.contains("Reloaded 1 course(s)."), out);
        assertTrue(out.contains("Course c1 deleted."), out);
        // Deleting removes both the course file and the loaded course.
        assertFalse(new File(root, "plugins/ShadowGames/parkour/c1.yml").exists());
        assertFalse(out.contains("{"), out);
        assertNull(host.core().parkour().get("c1"));
    }
}
