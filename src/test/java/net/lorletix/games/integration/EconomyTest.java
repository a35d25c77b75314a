/*
 * Checks money as a reward and as a price. With Vault present, a spleef.yml win reward of money
 * 150 is paid through Vault's Economy, and the balances are read back from the registered
 * provider. With the system property set so the server boots without Vault, buying the Builder kit
 * succeeds while economy.free-when-missing is true. Once that setting is false and the server is
 * booted again, the purchase is refused with the price of 100.0.
 */
package net.lorletix.games.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import net.lorletix.games.Host;
import net.lorletix.games.api.ApiTest;
import net.milkbowl.vault.economy.Economy;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Money through Vault's Economy (a reward block with money); without Vault, economy.free-when-missing. */
class EconomyTest {

    @TempDir
    File root;

    @Test
    void winnerIsPaidMoneyThroughVault() throws Exception {
        File games = new File(root, "plugins/ShadowGames/games");
        games.mkdirs();
        // The game file is written before the boot, so the spleef win reward includes money: 150.
        Files.writeString(new File(games, "spleef.yml").toPath(), "rewards:\n  win: {coins: 60, xp: 120, money: 150}\n");
        Host host = Host.boot(root);
        host.run(ApiTest.ARENA);
        assertTrue(Host.text(host.run("sg status")).contains("Vault ok"));
        // After tick 600 the match runs; p2 moving to y -5 falls out and p1 wins.
        host.run("@p1 /play spleef", "@p2 /play spleef", "tick 600", "@p2 move 0 -5 0");
        String out = Host.text(host.tick(100));
        assertTrue(out.contains("[to p1] Money: 150.00"), out);
        Economy vault = host.server.server().getServicesManager().getRegistration(Economy.class).getProvider();
        // The balance comes straight from Vault's registered Economy provider: 150 for the winner,
        // 0 for p2.
        assertEquals(150, vault.getBalance(host.server.player("p1")));
        assertEquals(0, vault.getBalance(host.server.player("p2")));
        host.run("stop");
    }

    @Test
    void withoutVaultMoneyPricesFollowFreeWhenMissing() throws Exception {
        // The property is cleared in finally, so a failed assertion cannot leave later tests
        // booting without Vault.
        System.setProperty("standin.without", "Vault");
        try {
            Host host = Host.boot(root);
            // Shift-clicking slot 12 in the SkyWars kit menu buys the Builder kit.
            String buy = Host.text(host.run("@p1 join", "@p1 /games kits skywars", "@p1 click 12 shift"));
            assertTrue(buy.contains("[to p1] You unlocked the kit Builder."), buy);
            host.run("stop");

            File config = new File(root, "plugins/ShadowGames/config.yml");
            // The config the first boot left in root is edited in place before the second boot
            // reads it.
            Files.writeString(config.toPath(), Files.readString(config.toPath())
                    .replace("free-when-missing: true", "free-when-missing: false"));
            host = Host.boot(root);
            buy = Host.text(host.run("@p2 join", "@p2 /games kits skywars", "@p2 click 12 shift"));
            assertTrue(buy.contains("[to p2] You need 100.0 money."), buy);
            host.run("stop");
        } finally {
            System.clearProperty("standin.without");
        }
    }
}
