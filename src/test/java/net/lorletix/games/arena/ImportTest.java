/*
 * Writes a SkyWarsReloaded map file into a folder outside the plugin and imports it with the
 * console. Bad usage, an unknown format and a missing folder are tried first. The test then
 * auto-detects the format, checks the written arena, and repeats the import to see it refuse to
 * overwrite the existing arena.
 */
package net.lorletix.games.arena;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import net.lorletix.games.Host;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A SkyWarsReloaded maps folder imported through the shipped map into a disabled arena. */
class ImportTest {

    @TempDir
    File root;

    @Test
    void importsAnotherPluginsMapFiles() throws Exception {
        // The folder path is given to the import commands relative to the server root.
        File maps = new File(root, "swr/maps");
        maps.mkdirs();
        // The map holds a lobby, a spectate spawn and two team spawns, with up to 4 players.
        Files.writeString(new File(maps, "skyisland.yml").toPath(), """
                name: SkyIsland
                displayname: Sky Island
                minplayers: 2
                maxplayers: 4
                lobby: "SkyIsland,0.5,100,0.5,90,0"
                spectateSpawn: "SkyIsland,0,110,0"
                teams:
                  red: {color: RED, spawn: "SkyIsland,10,100,0,90,0"}
                  blue: {color: BLUE, spawn: "SkyIsland,-10,100,0"}
                """);
        Host host = Host.boot(root);
        // The bare import lacks a folder and only prints usage.
        String out = Host.text(host.run("sg import list", "sg import skywarsreloaded", "sg import nope swr",
                "sg import auto nofolder"));
        assertTrue(out.contains(" - skywarsreloaded -> skywars"), out);
        assertTrue(out.contains("Usage: /sg import"), out);
        assertTrue(out.contains("Unknown import format: nope"), out);
        assertTrue(out.contains("nofolder not found."), out);

        // The import runs in the background, and await returns once its closing message appears.
        out = host.await("Imported arenas are disabled", "sg import auto swr");
        assertTrue(out.contains("Detected format skywarsreloaded."), out);
        assertTrue(out.contains("1 of 1 arena(s) written."), out);
        assertFalse(out.contains("{"), out);
        Arena arena = host.core().arenas().get("skywars", "skyisland");
        assertEquals(Arena.State.DISABLED, arena.state());
        assertEquals(4, arena.spec().maxPlayers());
        // Four points match the four positions in the map file.
        assertEquals(4, arena.spec().manualPoints().size());
        // A second import finds skyisland already present.
        assertTrue(host.await("written", "sg import skywarsreloaded swr").contains("already exists"));
    }
}
