/* Stand-in of the Paper server API (Paper cannot be had here): written from the plug-in's callers. */
package org.bukkit.block.data.type;

import java.util.Locale;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;

public class WallSign extends BlockData {
    public WallSign(Material material, Map<String, String> properties) {
        super(material, properties);
    }

    public BlockFace getFacing() {
        return BlockFace.valueOf(get("facing", "north").toUpperCase(Locale.ROOT));
    }
}
