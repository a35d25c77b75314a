/*
 * Writes a one-block stone schematic into the schematics folder, then uses a SkyWars setup session
 * to add build components, give one of them a schematic and a weighted pool, and build a preview.
 * The preview world is checked for the pasted block. The components are then removed one at a time
 * and all at once.
 */
package net.lorletix.games.arena;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import net.lorletix.games.Host;
import net.lorletix.games.arena.schematic.SchematicWriter;
import net.lorletix.games.core.util.Vec3i;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Build components of a session's arena, their schematic pools and a preview. */
class BuildComponentsTest {

    @TempDir
    File root;

    @Test
    void editsComponentsAndBuildsAPreview() throws Exception {
        File schematics = new File(root, "plugins/ShadowGames/schematics");
        schematics.mkdirs();
        // The palette lists air then stone, and the single block uses index 1, so the schematic is
        // one stone block.
        SchematicWriter.write(new File(schematics, "rock.schem"), new SchematicWriter.Captured(1, 1, 1,
                Vec3i.ZERO, List.of("minecraft:air", "minecraft:stone"), new int[]{1}, List.of()));
        Host host = Host.boot(root);
        // The first build list runs before any setup is open and only gets a refusal. The isles
        // ring is given 20 and 4, and the listing then shows 4 backups. Pool commands on an
        // unknown component are refused.
        String out = Host.text(host.run("op p1", "@p1 join", "@p1 /sg build list",
                "@p1 /sg create skywars sky", "@p1 tp world 0 100 0", "@p1 /sg build add mid",
                "@p1 /sg build add isles ring 20 4", "@p1 /sg build list", "@p1 /sg build schem mid nope",
                "@p1 /sg build schem mid rock", "@p1 /sg build pool mid add rock 3", "@p1 /sg build pool mid list",
                "@p1 /sg build pool ghost add rock"));
        assertTrue(out.contains("You have no setup open."), out);
        assertTrue(out.contains("2 component(s):"), out);
        assertTrue(out.contains(" - isles (ring, 4 backups, 0 schematics)"), out);
        assertTrue(out.contains("Schematic nope not found."), out);
        assertTrue(out.contains("Added rock to the pool of mid (1 file(s))."), out);
        assertTrue(out.contains(" - rock weight 3"), out);
        assertTrue(out.contains("Component ghost not found."), out);
        assertFalse(out.contains("{"), out);
        // mid was added first, so it sits at index 0.
        BuildComponent mid = host.core().arenas().get("skywars", "sky").spec().components().get(0);
        assertEquals(3, mid.pool().get(0).weight());

        // The preview is built in the background, so the test waits for its message.
        host.await("Preview ready", "@p1 /sg build preview");
        // The player stood at 0,100,0 when mid was added, and that is where the stone block
        // appears in the preview world.
        assertEquals(Material.STONE, Bukkit.getWorld("sg_sky_1").getBlockAt(0, 100, 0).getType());
        // After isles is removed, clear removes the one component left.
        out = Host.text(host.run("@p1 /sg build remove isles", "@p1 /sg build clear", "@p1 /sg build list"));
        assertTrue(out.contains("Component isles removed."), out);
        assertTrue(out.contains("Removed 1 component(s)."), out);
        assertTrue(out.contains("0 component(s):"), out);
    }
}
