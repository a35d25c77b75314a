/* Stand-in of the Paper server API (Paper cannot be had here): written from the plug-in's callers. */
package org.bukkit.block.data.type;

import java.util.Locale;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;

public class Bed extends BlockData {
    public enum Part { HEAD, FOOT }

    public Bed(Material material, Map<String, String> properties) {
        super(material, properties);
    }

    public Part getPart() {
        return Part.valueOf(get("part", "foot").toUpperCase(Locale.ROOT));
    }

    public void setPart(Part part) {
        set("part", part.name());
    }

    public BlockFace getFacing() {
        return BlockFace.valueOf(get("facing", "north").toUpperCase(Locale.ROOT));
    }

    public void setFacing(BlockFace facing) {
        set("facing", facing.name());
    }
}
