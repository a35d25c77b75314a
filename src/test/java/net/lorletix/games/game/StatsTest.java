package net.lorletix.games.game;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.lorletix.games.Host;

import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** After a TNT Run match, /gstats (menu for players, text for the console) and /gtop. */
class StatsTest {

    @TempDir
    File root;

    @Test
    void statsAndLeaderboardsShowThePlayedMatch() throws Exception {
        Host host = Arenas.boot(root, Arenas.TNTRUN);
        host.run("@p1 join", "@p2 join", "@p1 /play tntrun", "@p2 /play tntrun");
        host.tick(140);
        host.run("@p2 move 4 -5 0");
        host.tick(20);

        // The console reads the stored rows: once they show, the match end's flush has landed.
        String out = Host.text(host.until("  losses: 1", "gstats p2 tntrun"));
        assertTrue(Host.text(host.server.server().lines()).contains(
                "[console] Statistiche di " + host.server.player("p2").getUniqueId() + " (tntrun)"), out);
        out = Host.text(host.until(" 2. ", "@p1 /gtop tntrun played"));
        assertTrue(out.contains("[to p1] Top played in tntrun:"), out);
        out = Host.text(host.until("1. p1 - 1", "@p2 /gtop tntrun wins"));
        assertTrue(out.contains("[to p2] Top wins in tntrun:\n[to p2]  1. p1 - 1"), out);
        out = Host.text(host.run("@p1 /gtop", "@p1 /gtop tntrun wins abc", "gstats"));
        assertTrue(out.contains("[to p1] Usage: /gtop <game|*> [stat] [count]"), out);
        assertTrue(out.contains("[to p1] 'abc' is not a number."), out);
        assertTrue(out.contains("[console] Only players can use this command."), out);

        assertTrue(Host.text(host.run("@p1 /gstats")).contains("[open p1] Stats"));
        assertTrue(Arenas.await(host, () -> lore(host).contains("Wins: 1")), lore(host));
        assertTrue(lore(host).contains("Played: 1\nWins: 1"), lore(host));
        host.run("stop");
    }

    /** The lore of the player head at the top of the menu p1 has open. */
    private static String lore(Host host) {
        ItemStack head = host.server.player("p1").getOpenInventory().getItem(4);
        if (head == null || head.getItemMeta().lore() == null) return "";
        return String.join("\n", head.getItemMeta().lore().stream()
                .map(PlainTextComponentSerializer.plainText()::serialize).toList());
    }
}
