package net.lorletix.games.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import net.lorletix.games.Host;
import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J30: /gkit and the kit menu in a SkyWars lobby; a kit bought with coins, one with money. */
class KitsTest {

    @TempDir
    File root;

    @Test
    void kitsAreChosenAndBoughtBeforeTheMatchStarts() throws Exception {
        Host host = Arenas.boot(root, Arenas.SKYWARS);
        String out = Host.text(host.run("@p1 join", "@p2 join", "@p1 /gkit",
                "@p1 /play skywars", "@p2 /play skywars", "@p1 /gkit ninja", "@p1 /gkit archer",
                "@p2 /gkit builder", "@p1 /gkit"));
        assertTrue(out.contains("[to p1] You are not in a match."), out);
        assertTrue(out.contains("[to p1] Unknown kit: ninja"), out);
        assertTrue(out.contains("[to p1] Costs 500 coins"), out);
        assertTrue(out.contains("[to p2] Costs 100.0 money"), out);
        assertTrue(out.contains("11: GRAY_DYE x1 \"Archer\""), out);

        out = Host.text(host.run("@p1 click 11", "@p1 click 11 shift", "sg coins give p1 600",
                "@p1 click 11 shift"));
        assertTrue(out.contains("[to p1] You need 500 coins."), out);
        assertTrue(out.contains("[to p1] You unlocked the kit Archer."), out);
        assertEquals(100, host.core().profiles().coins(host.server.player("p1").getUniqueId()));

        Economy economy = Bukkit.getServicesManager().getRegistration(Economy.class).getProvider();
        economy.depositPlayer(host.server.player("p2"), 150);
        out = Host.text(host.run("@p2 /gkit", "@p2 click 12 shift"));
        assertTrue(out.contains("[to p2] Kit selected: Builder"), out);
        assertEquals(50, economy.getBalance(host.server.player("p2")));

        out = Host.text(host.tick(200));
        assertTrue(out.contains("The match has started"), out);
        assertEquals(Material.BOW, host.server.player("p1").getInventory().getItem(0).getType());
        assertEquals(Material.STONE_PICKAXE, host.server.player("p2").getInventory().getItem(0).getType());
        assertTrue(Host.text(host.run("@p1 /gkit warrior")).contains("you cannot change kit now"));
        host.run("stop");
    }
}
