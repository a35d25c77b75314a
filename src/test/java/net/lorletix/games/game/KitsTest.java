/*
 * Covers kit choice and purchase in a SkyWars waiting room, and kit abilities once the match runs.
 * Kits cost coins or money or need a stat; the menu shows the price, a shift-click buys once the
 * player can pay, and the chosen kit's items are handed out when the match starts. The second test
 * writes its own kit files, registers a custom effect through the public API and records each time
 * it runs, to check the cooldown and the use limit.
 */
package net.lorletix.games.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.lorletix.games.Host;
import net.lorletix.games.api.ShadowGamesAPI;
import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /gkit and the kit menu in a SkyWars lobby; a kit bought with coins, one with money, one unlocked by a stat; kit abilities. */
class KitsTest {

    @TempDir
    File root;

    @Test
    void kitsAreChosenAndBoughtBeforeTheMatchStarts() throws Exception {
        Host host = Arenas.boot(root, Arenas.SKYWARS);
        // /gkit before joining a match fails, and ninja is not a kit. Archer costs 500 coins and
        // Builder costs 100.0 money.
        String out = Host.text(host.run("@p1 join", "@p2 join", "@p1 /gkit",
                "@p1 /play skywars", "@p2 /play skywars", "@p1 /gkit ninja", "@p1 /gkit archer",
                "@p2 /gkit builder", "@p1 /gkit"));
        assertTrue(out.contains("[to p1] You are not in a match."), out);
        assertTrue(out.contains("[to p1] Unknown kit: ninja"), out);
        assertTrue(out.contains("[to p1] Costs 500 coins"), out);
        assertTrue(out.contains("[to p2] Costs 100.0 money"), out);
        assertTrue(out.contains("11: GRAY_DYE x1 \"Archer\""), out);

        // Without coins the purchase is refused. Once 600 coins are given, the shift-click buys
        // Archer, leaving 600 - 500 = 100.
        out = Host.text(host.run("@p1 click 11", "@p1 click 11 shift", "sg coins give p1 600",
                "@p1 click 11 shift"));
        assertTrue(out.contains("[to p1] You need 500 coins."), out);
        assertTrue(out.contains("[to p1] You unlocked the kit Archer."), out);
        assertEquals(100, host.core().profiles().coins(host.server.player("p1").getUniqueId()));

        Economy economy = Bukkit.getServicesManager().getRegistration(Economy.class).getProvider();
        // 150 money minus Builder's price of 100 leaves 50.
        economy.depositPlayer(host.server.player("p2"), 150);
        out = Host.text(host.run("@p2 /gkit", "@p2 click 12 shift"));
        assertTrue(out.contains("[to p2] Kit selected: Builder"), out);
        assertEquals(50, economy.getBalance(host.server.player("p2")));

        // 200 ticks outlast the 5 s countdown, after which each player's first slot holds their
        // kit's item.
        out = Host.text(host.tick(200));
        assertTrue(out.contains("The match has started"), out);
        assertEquals(Material.BOW, host.server.player("p1").getInventory().getItem(0).getType());
        assertEquals(Material.STONE_PICKAXE, host.server.player("p2").getInventory().getItem(0).getType());
        // Once the match runs, the kit can no longer be changed.
        assertTrue(Host.text(host.run("@p1 /gkit warrior")).contains("you cannot change kit now"));
        host.run("stop");
    }

    @Test
    void kitAbilitiesRunOnTheirTriggerWithinCooldownAndUses() throws Exception {
        File kits = new File(root, "plugins/ShadowGames/kits/skywars");
        kits.mkdirs();
        // mage heals 8 on a kill, and its zap fires on a right-click with the blaze rod, with a 2
        // s (40 tick) cooldown and 2 uses.
        Files.writeString(new File(kits, "mage.yml").toPath(), """
                id: mage
                items: {"0": BLAZE_ROD}
                abilities:
                - {id: feast, trigger: ON_KILL, effects: [{type: HEAL, amount: 8}], message: "Feast!"}
                - {id: zap, trigger: RIGHT_CLICK_ITEM, item: BLAZE_ROD, cooldown: 2s, uses: 2, effects: [{type: ZAP}]}
                """);
        // veteran needs at least 2 skywars wins.
        Files.writeString(new File(kits, "veteran.yml").toPath(), "unlock: {stat: {key: wins, min: 2}}\n");
        // With no grace period, hits count as soon as the match starts.
        Host host = Arenas.boot(root, Arenas.SKYWARS + "grace-period: 0s\n");
        List<String> zapped = new ArrayList<>();
        ShadowGamesAPI.getIfPresent().registerEffect("ZAP", (player, label, amount, ticks) -> zapped.add(player.getName()));
        String stat = Host.text(host.run("@p1 join", "@p2 join", "sg stats set p1 skywars wins 3", "@p1 /play skywars",
                "@p2 /play skywars", "@p1 /gkit veteran", "@p2 /gkit veteran", "@p1 /gkit mage"));
        // p1 has 3 wins and gets veteran, while p2 has none and is told the requirement. p1 then
        // switches to mage.
        assertTrue(stat.contains("[to p1] Kit selected: veteran") && stat.contains("[to p2] Needs 2 wins"), stat);
        // 140 ticks pass the 100-tick countdown, so the match is running.
        host.tick(140);
        // the second click is within the cooldown, the fourth past the two uses
        host.run("@p1 hold 0", "@p1 right", "@p1 right");
        // 45 ticks is more than the 40-tick cooldown, so the click after this wait gives the
        // second and last allowed zap.
        host.tick(45);
        host.run("@p1 right");
        host.tick(45);
        host.run("@p1 right");
        assertEquals(List.of("p1", "p1"), zapped);
        // p2 deals 9, leaving p1 at 11 of the default 20. p1's kill of p2 triggers Feast, which
        // heals 8 for 19.0.
        String kill = Host.text(host.run("@p2 hit p1 9", "@p1 hit p2 20", "@p1 inv"));
        assertTrue(kill.contains("[to p1] Feast!") && kill.contains("health 19.0"), kill);
        host.run("stop");
    }
}
