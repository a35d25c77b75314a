package net.lorletix.games.integration;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import net.lorletix.games.Host;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** %shadowgames_...% through the stand-in PlaceholderAPI, answered from the plug-in's own data. */
class PlaceholdersTest {

    @TempDir
    File root;

    @Test
    void placeholdersAnswerFromProfilesStatsAndLeaderboards() throws Exception {
        Host host = Host.boot(root);
        host.run("@p1 join", "@p2 join");
        // The joins load profiles and stats asynchronously: the values are set once they are in.
        host.until("sg_players          2 rows", "sg storage");
        host.run("sg coins set p1 250", "sg level set p1 4",
                "sg stats set p1 skywars wins 7", "sg stats set p2 skywars wins 3", "sg stats set p1 skywars losses 2");
        String out = Host.text(host.run("papi p1 %shadowgames_coins% %shadowgames_level% %shadowgames_games% "
                + "%shadowgames_arenas_skywars% %shadowgames_playing_skywars% %shadowgames_wlr_skywars% %shadowgames_nope%"));
        assertTrue(out.contains("[papi] 250 4 32 0 0 3.50 %shadowgames_nope%"), out);

        // The writes are asynchronous: the board is asked for once both are stored.
        host.until("wins: 7", "gstats p1 skywars");
        host.until("wins: 3", "gstats p2 skywars");
        String top = "papi p2 %shadowgames_top_skywars_wins_1_name%=%shadowgames_top_skywars_wins_1_value% "
                + "%shadowgames_top_skywars_wins_2_name%=%shadowgames_top_skywars_wins_2_value% "
                + "%shadowgames_top_skywars_wins_3_name%=%shadowgames_top_skywars_wins_3_value% %shadowgames_top_skywars_wins_x_name%";
        out = Host.text(host.until("p1=7", top));
        assertTrue(out.contains("[papi] p1=7 p2=3 ---=0 %shadowgames_top_skywars_wins_x_name%"), out);
        // Personal keys need an online player; global ones do not.
        out = Host.text(host.run("@p1 quit", "papi p1 %shadowgames_coins% %shadowgames_games%"));
        assertTrue(out.contains("[papi] %shadowgames_coins% 32"), out);
        host.run("stop");
    }
}
