/*
 * Boots a host with no extra config and checks that the shipped premium game files load cleanly
 * and hold what the game code reads. It first requires zero problems in the boot log, the sg
 * config report and core.configs(). It then walks every non-free game for rewards and default kits
 * and parses named loot tables. Next it opens the bedwars and eggwars shops. Last, it spot-checks
 * generator, zone, event, theme and bingo item sections and two music tracks.
 */
package net.lorletix.games.games;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Map;

import net.lorletix.games.GamesCore;
import net.lorletix.games.Host;
import net.lorletix.games.core.config.ConfigFile;
import net.lorletix.games.game.loot.LootTable;
import net.lorletix.games.game.shop.ShopService;
import net.lorletix.games.license.Limits;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The shipped content of the premium games loads at start and is what their code reads. */
class PremiumContentTest {

    @TempDir
    File root;

    @Test
    void premiumGameFilesShopsKitsAndMusicLoadWithoutProblems() throws Exception {
        Host host = Host.boot(root);
        // The boot log must count 30 kits and 2 shops and contain none of the problem, not loaded
        // or skipped markers.
        String boot = Host.text(host.server.server().lines());
        assertTrue(boot.contains("Kits         30   Shops 2"), boot);
        assertFalse(boot.contains("problemi di configurazione") || boot.contains("not loaded")
                || boot.contains("skipped"), boot);
        String config = Host.text(host.run("sg config"));
        assertTrue(config.contains("0 problem(s)"), config);

        GamesCore core = host.core();
        assertTrue(core.configs().problems().isEmpty(), core.configs().problems().toString());
        List<String> premium = core.games().ids().stream().filter(id -> !Limits.FREE_GAMES.contains(id)).toList();
        // Premium ids are the game ids missing from Limits.FREE_GAMES, and exactly 27 of them are
        // expected.
        assertEquals(27, premium.size());
        for (String id : premium) {
            ConfigFile file = core.configs().game(id);
            // Each premium file must exist and define a rewards.win section.
            assertTrue(file.exists() && file.section("rewards.win") != null, id);
            // A game that turns kits on offers its default kit.
            if (file.getBool("kits.enabled", false)) {
                // The id named by kits.default must match the id of the kit defaultKit returns for
                // that game.
                assertEquals(file.getString("kits.default", null), core.kits().defaultKit(id).id(), id);
            }
        }

        // Every loot entry parses, so chests are filled.
        Map<String, List<String>> loot = Map.of("battleroyale", List.of("loot.common", "loot.rare"),
                "hungergames", List.of("loot.tier1", "loot.tier2", "loot.feast"), "luckywars", List.of("loot.island"));
        loot.forEach((id, keys) -> keys.forEach(key -> {
            ConfigFile file = core.configs().game(id);
            LootTable table = LootTable.parse(file, key);
            // The raw entries list and the parsed table must have the same size, so an entry that
            // fails to parse lowers the count and fails the check.
            assertEquals(file.raw().getList(key + ".entries").size(), table.size(), id + " " + key);
        }));

        // Both shops need at least one category, and every category needs at least one entry.
        for (String id : List.of("bedwars", "eggwars")) {
            ShopService.Shop shop = core.shops().of(id);
            assertFalse(shop.categories().isEmpty(), id);
            for (ShopService.Category category : shop.categories()) assertFalse(category.entries().isEmpty(), id);
        }
        // The bedwars shop offers four upgrades, and both generator paths must resolve to a
        // section.
        assertEquals(4, core.shops().of("bedwars").upgrades().size());
        assertNotNull(core.configs().game("bedwars").section("generators.neutral.diamond"));
        assertNotNull(core.configs().game("eggwars").section("generators.upgrades.iron.2.cost"));

        // Battle royale defines four zone phases, and the uhc event list includes PVP_ON.
        assertEquals(4, core.configs().game("battleroyale").getMapList("zone.phases").size());
        assertTrue(core.configs().game("uhc").getMapList("events").toString().contains("PVP_ON"));
        assertFalse(core.configs().game("buildbattle").getStringList("themes.medium").isEmpty());
        ConfigFile bingo = core.configs().game("bingo");
        for (String tier : List.of("easy", "medium", "hard")) {
            assertFalse(bingo.getStringList("items." + tier).isEmpty());
            // Every bingo tier must name items, and each name must resolve through
            // Material.matchMaterial, which returns null for an unknown name.
            bingo.getStringList("items." + tier).forEach(name -> assertNotNull(Material.matchMaterial(name), name));
        }
        // The party and victory tracks must each carry a melody.
        assertTrue(core.music().get("party").hasMelody() && core.music().get("victory").hasMelody());
        host.run("stop");
    }
}
