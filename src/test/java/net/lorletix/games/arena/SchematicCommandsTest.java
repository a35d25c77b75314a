/*
 * Builds a small hut of stone, a gold block and two signs, saves it as a schematic with the
 * standing point as origin, and reads its info back. It then pastes the schematic elsewhere,
 * undoes the paste, pastes it with a quarter turn, and runs the list, convert and cache commands.
 * The block checks trace each block's offset from the origin to its pasted position.
 */
package net.lorletix.games.arena;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.lorletix.games.Host;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Save a selection, read it back, paste it where the saved origin says, undo, convert, cache. */
class SchematicCommandsTest {

    @TempDir
    File root;

    @Test
    void savesPastesAtTheOriginAndUndoes() throws Exception {
        Host host = Host.boot(root);
        World world = Bukkit.getWorld("world");
        // The selection spans 0,64,0 to 2,65,1, which is 3x2x2 or 12 blocks. The player ends at
        // 1,64,0, which becomes the saved origin.
        host.run("op p1", "@p1 join", "fill world 0 64 0 2 64 1 STONE", "block world 2 65 1 GOLD_BLOCK",
                "@p1 sign 0 65 0 Hello|World", "@p1 sign 1 65 0 [sg]|CENTER",
                "@p1 tp world 0 64 0", "@p1 /sg pos1", "@p1 tp world 2 65 1", "@p1 /sg pos2", "@p1 tp world 1 64 0");
        assertTrue(Host.text(host.run("@p1 /sg schem save")).contains("Missing argument: name"));
        String out = host.await("Saved hut.schem", "@p1 /sg schem save hut");
        assertTrue(out.contains("(3x2x2, 12 blocks)"), out);
        out = host.await("Tile", "sg schem info hut");
        assertTrue(out.contains("SPONGE_V3"), out);
        // The two signs are the two tile entities.
        assertTrue(out.contains("Tile       2"), out);

        // the block the player stood on (1,64,0) lands on the paste point (20,70,20)
        host.run("@p1 tp world 20 70 20");
        out = host.await("Pasted", "@p1 /sg schem paste hut");
        assertTrue(out.contains("1 marker(s)"), out);
        // The offset from origin 1,64,0 to paste point 20,70,20 is 19,6,20. Stone at 0,64,0
        // therefore lands at 19,70,20, and gold at 2,65,1 lands at 21,71,21.
        assertEquals(Material.STONE, world.getBlockAt(19, 70, 20).getType());
        assertEquals(Material.GOLD_BLOCK, world.getBlockAt(21, 71, 21).getType());
        // The Hello sign at 0,65,0 moves to 19,71,20.
        Sign sign = (Sign) world.getBlockAt(19, 71, 20).getState();
        assertEquals("Hello", PlainTextComponentSerializer.plainText().serialize(sign.getSide(Side.FRONT).line(0)));
        // the [sg] sign became a marker and left no block
        assertEquals(Material.AIR, world.getBlockAt(20, 71, 20).getType());

        out = host.await("Undo done", "@p1 /sg schem undo");
        // Undo restores all 12 blocks of the pasted box.
        assertTrue(out.contains("12 blocks restored"), out);
        assertEquals(Material.AIR, world.getBlockAt(21, 71, 21).getType());
        // a quarter turn turns the box about the origin too
        host.await("Pasted", "@p1 /sg schem paste hut 90");
        // The gold block's offset from the origin is 1,1,1, and the turn moves it to -1,1,1, so it
        // lands at 19,71,21. The origin block itself stays at 20,70,20.
        assertEquals(Material.GOLD_BLOCK, world.getBlockAt(19, 71, 21).getType());
        assertEquals(Material.STONE, world.getBlockAt(20, 70, 20).getType());

        // Convert without a file name only reports the missing argument.
        out = Host.text(host.run("sg schem list", "sg schem convert", "sg schem cache"));
        assertTrue(out.contains(" - hut.schem"), out);
        assertTrue(out.contains("Missing argument: file"), out);
        assertTrue(out.contains("Schematic cache cleared."), out);
        out = host.await("Sponge v3", "sg schem convert hut");
        assertFalse(out.contains("{"), out);
    }
}
