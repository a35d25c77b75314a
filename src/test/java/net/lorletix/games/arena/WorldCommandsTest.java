/*
 * Hand-writes a SkyWars arena that takes its world from a template called base. It then saves the
 * main world as that template, reloads the arenas and preloads one. The preloaded world is checked
 * for a block copied from the template. The test ends by listing match worlds, cleaning them and
 * trying an unknown subcommand.
 */
package net.lorletix.games.arena;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import net.lorletix.games.Host;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A world saved as a template, an arena preloaded from it, match worlds listed and cleaned. */
class WorldCommandsTest {

    @TempDir
    File root;

    @Test
    void savesATemplateAndPreloadsAnArenaFromIt() throws Exception {
        File arena = new File(root, "plugins/ShadowGames/arenas/skywars/t1.yml");
        arena.getParentFile().mkdirs();
        // The file gives the arena two team spawns and one centre point.
        Files.writeString(arena.toPath(), """
                world: {mode: TEMPLATE, template: base}
                points:
                  TEAM_SPAWN: [{at: [1, 64, 1]}, {at: [2, 64, 2]}]
                  CENTER: [{at: [0, 64, 0]}]
                """);
        Host host = Host.boot(root);
        // The gold block marks the template copy. The one-argument save treats nope as the world
        // name, and preload fails because base does not exist yet.
        String out = Host.text(host.run("block world 5 60 5 GOLD_BLOCK", "sg world template save nope",
                "sg world preload t1"));
        assertTrue(out.contains("World nope not found."), out);
        assertTrue(out.contains("No arena of skywars is free right now."), out);

        host.await("Template base saved.", "sg world template save world base");
        // Reloading the arenas lets t1 see the newly saved template.
        out = Host.text(host.run("sg world template list", "sg reload arenas"));
        assertTrue(out.contains("1 template(s):"), out);
        assertTrue(out.contains(" - base"), out);
        out = host.await("Preview ready", "sg world preload t1");
        assertTrue(out.contains("World: sg_t1_1 marker: TEAM_SPAWN 2, CENTER 1"), out);
        // The gold block placed in the main world before saving shows up in the new match world.
        assertEquals(Material.GOLD_BLOCK, Bukkit.getWorld("sg_t1_1").getBlockAt(5, 60, 5).getType());

        out = Host.text(host.run("sg world", "sg world clean", "sg world bogus"));
        assertTrue(out.contains("1 match world(s):"), out);
        // The preloaded world has no players in it.
        assertTrue(out.contains(" - sg_t1_1 (0 players, 0 entities)"), out);
        assertTrue(out.contains("Leftover match worlds removed."), out);
        assertTrue(out.contains("Usage: /sg world"), out);
        assertFalse(out.contains("{"), out);
    }
}
