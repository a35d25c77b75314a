package net.lorletix.games.arena.schematic;

import java.util.List;

import net.lorletix.games.arena.schematic.nbt.NbtTag;
import net.lorletix.games.core.util.Vec3i;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

/**
 * An immutable, format-agnostic in-memory schematic. The blocks are stored as a
 * palette + array of indices (index = (y * length + z) * width + x).
 * The readers normalise Sponge v1/v2/v3, MCEdit and Structure to this model.
 */
public record Schematic(
        String name,
        Format format,
        int width,            // X  (Sponge v2/v3 -> Width)
        int height,           // Y
        int length,           // Z
        /** Origin offset within the file. */
        Vec3i offset,
        /** Palette: index -> BlockData. */
        BlockData[] palette,
        /** One entry per block (length == width*height*length), values = palette indices. */
        int[] blocks,
        List<BlockEntity> blockEntities,
        List<EntityData> entities,
        /** Precomputed count of non-AIR blocks. */
        int solidCount) {

    /**
     * There is no v1 constant: the reader tags Sponge v1 and v2 files as SPONGE_V2.
     */
    public enum Format { SPONGE_V3, SPONGE_V2, MCEDIT, STRUCTURE }

    /** Data of a block entity: position relative to the cuboid + id + NBT to restore. */
    public record BlockEntity(Vec3i position, String id, NbtTag.NbtCompound data) {}

    /** Entity data (position + original NBT). */
    public record EntityData(double x, double y, double z, String id, NbtTag.NbtCompound data) {}

    public int volume() {
        // The readers reject sizes whose product overflows int, so schematics they build always
        // fit.
        return width * height * length;
    }

    public int indexOf(int x, int y, int z) {
        // X varies fastest, then Z, then Y. With width 4 and length 3, (x=1,y=2,z=1) gives
        // (2*3+1)*4+1 = 29. There is no bounds check here.
        return (y * length + z) * width + x;
    }

    /** BlockData at local coordinates, or null outside the cuboid. */
    public BlockData blockAt(int x, int y, int z) {
        if (x < 0 || y < 0 || z < 0 || x >= width || y >= height || z >= length) return null;
        int idx = blocks[indexOf(x, y, z)];
        // A stored index outside the palette yields null instead of throwing.
        return (idx >= 0 && idx < palette.length) ? palette[idx] : null;
    }

    public BlockData paletteEntry(int index) {
        return (index >= 0 && index < palette.length) ? palette[index] : null;
    }

    /** Dimensions as seen after a rotation of {@code quarterTurns*90°} on Y. */
    public int rotatedWidth(int quarterTurns)  { return (quarterTurns % 2 == 0) ? width : length; }
    /**
     * Odd turns swap the sides. For example, width 5 and length 8 after 1 turn give width 8 and
     * length 5.
     */
    public int rotatedLength(int quarterTurns) { return (quarterTurns % 2 == 0) ? length : width; }

    /** Largest horizontal side: side of the smallest square containing the footprint in every orientation. */
    public int footprint() {
        // Rotation only swaps X and Z, so the larger of the two covers all four orientations.
        return Math.max(width, length);
    }

    /** Compact description for an admin. */
    public String describe() {
        return name + "  " + width + "x" + height + "x" + length
                + "  (" + volume() + " blocchi, " + solidCount + " non-aria)"
                + "  palette " + palette.length
                + "  format " + format;
    }

    /** Copies of a single material in the schematic. */
    public int countOf(Material material) {
        if (material == null) return 0;
        // Each palette entry is tested once, so the block scan is one array lookup per cell.
        // Several states of the same material all count.
        boolean[] marked = new boolean[palette.length];
        boolean any = false;
        for (int i = 0; i < palette.length; i++) {
            marked[i] = palette[i] != null && palette[i].getMaterial() == material;
            if (marked[i]) any = true;
        }
        // Skips the full block scan when no palette entry has this material.
        if (!any) return 0;
        int n = 0;
        for (int b : blocks) if (b >= 0 && b < marked.length && marked[b]) n++;
        return n;
    }
}
