/*
 * Reads a schematic file into the shared Schematic model, picking a reader by probing which keys
 * the root NBT compound holds. Each reader checks the dimensions, builds a palette and a flat
 * array of palette indices in (y * length + z) * width + x order, and counts the non-AIR cells.
 * The Sponge and Structure readers turn block-state text into BlockData through parseState, and
 * the MCEdit reader passes legacy ids to LegacyBlocks. Both record unresolvable states in the
 * caller's Report, so one Report collects the problems of the whole read. The Sponge and MCEdit
 * readers share the block-entity helper, and only the Sponge reader keeps entities.
 */
package net.lorletix.games.arena.schematic;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.lorletix.games.arena.schematic.nbt.NbtIO;
import net.lorletix.games.arena.schematic.nbt.NbtTag;
import net.lorletix.games.core.util.Vec3i;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

/**
 * Reads .schem / .schematic / .nbt and normalises them to {@link Schematic}.
 * Supports the Sponge v1/v2/v3, the MCEdit-classic and the vanilla Structure format.
 * Unknown block states do not crash the read: they are replaced with AIR and
 * recorded in the "unknown" set.
 */
public final class SchematicReader {

    /** Summary of the problems encountered during the read (missing states, unknowns). */
    public static final class Report {
        /**
         * The set keeps each failed state text once, in first-seen order, while replacedWithAir is
         * incremented on every fallback, so the count can exceed the set size.
         */
        public final Set<String> unknown = new LinkedHashSet<>();
        public int replacedWithAir;
    }

    private SchematicReader() {}

    public static Schematic read(File file) throws IOException {
        // The report is created here and then dropped, so callers that need the list of unknown
        // states must use the two-argument overload.
        return read(file, new Report());
    }

    public static Schematic read(File file, Report report) throws IOException {
        NbtTag.NbtCompound root = NbtIO.read(file);
        String name = file.getName();

        // The probe order matters: a root holding both "Blocks" and "Data" is read as MCEdit
        // before the looser Sponge test, which would also match on "Blocks" alone.
        NbtTag.NbtCompound sponge = root.getCompound("Schematic");
        if (sponge != null) {
            return readSponge(name, sponge, 3, report);
        }
        if (root.has("Blocks") && root.has("Data")) {
            return readMcEdit(name, root, report);
        }
        if (root.has("Palette") || root.has("BlockData") || root.has("Blocks")) {
            // A missing Version is taken as 2; versions 1 and 2 both end up as SPONGE_V2, and only
            // 3 or more gives SPONGE_V3.
            int version = root.getInt("Version", 2);
            return readSponge(name, root, version, report);
        }
        if (root.has("size") && root.has("palette") && root.has("blocks")) {
            return readStructure(name, root, report);
        }
        // This last fallback sends files that have only dimension keys to the MCEdit reader, which
        // throws if its "Blocks" array is absent.
        if (root.has("Width") && root.has("Height") && root.has("Length")) {
            return readMcEdit(name, root, report);
        }
        throw new IOException("unrecognised schematic format in " + name);
    }

    // --- Sponge v1/v2/v3 ----------------------------------------------------

    private static Schematic readSponge(String name, NbtTag.NbtCompound c, int version, Report report)
            throws IOException {
        // A missing key reads as 0, so it fails the size check below just like a negative value.
        int width = c.getInt("Width", 0);
        int height = c.getInt("Height", 0);
        int length = c.getInt("Length", 0);
        if (width <= 0 || height <= 0 || length <= 0) {
            throw new IOException("invalid size: " + width + "x" + height + "x" + length);
        }
        int[] offArr = c.getIntArray("Offset");
        // An offset array shorter than three ints is ignored and the origin stays at zero.
        Vec3i offset = (offArr != null && offArr.length >= 3)
                ? new Vec3i(offArr[0], offArr[1], offArr[2]) : Vec3i.ZERO;

        // v3 nests blocks/palette in "Blocks"; v1/v2 leave them at the root.
        NbtTag.NbtCompound blocksC = c.getCompound("Blocks");
        NbtTag.NbtCompound paletteC;
        byte[] data;
        NbtTag.NbtList blockEntities;
        if (blocksC != null) {
            paletteC = blocksC.getCompound("Palette");
            data = blocksC.getByteArray("Data");
            blockEntities = blocksC.getList("BlockEntities");
        } else {
            paletteC = c.getCompound("Palette");
            data = c.getByteArray("BlockData");
            blockEntities = c.getList("BlockEntities");
            if (blockEntities == null) blockEntities = c.getList("TileEntities");
        }
        if (paletteC == null || data == null) {
            throw new IOException("palette or block data missing");
        }

        // Entries whose id reads as -1 (missing or not an int) are skipped; the TreeMap keeps the
        // rest in ascending id order.
        int maxId = 0;
        Map<Integer, BlockData> byId = new TreeMap<>();
        for (Map.Entry<String, NbtTag> e : paletteC.values().entrySet()) {
            int id = paletteC.getInt(e.getKey(), -1);
            if (id > maxId) maxId = id;
            if (id >= 0) {
                byId.put(id, parseState(e.getKey(), report));
            }
        }
        // Palette ids may have gaps: they are packed densely and unused ids resolve to AIR.
        List<BlockData> paletteList = new ArrayList<>(byId.size() + 1);
        // Example: {stone:0, dirt:2} gives maxId 2 and dense indices 0→0 and 2→1. Two entries is
        // not more than maxId 2, so AIR is appended at index 2, and a stored value of 1 resolves
        // to it.
        Map<Integer, Integer> denseIndex = new HashMap<>();
        for (Map.Entry<Integer, BlockData> e : byId.entrySet()) {
            denseIndex.put(e.getKey(), paletteList.size());
            paletteList.add(e.getValue());
        }
        int airIdx = -1;
        // Fewer ids than maxId + 1 means some id in 0..maxId is unused; only then is AIR appended.
        // So any value without a dense entry always has airIdx ≥ 0 to fall back on.
        if (byId.size() <= maxId) {
            airIdx = paletteList.size();
            paletteList.add(Material.AIR.createBlockData());
        }
        BlockData[] palette = paletteList.toArray(new BlockData[0]);

        // varint-encoded block array (LEB128 like Java varint)
        int volume = volumeOf(width, height, length);
        // Cells beyond the end of the data keep the default 0, which is the lowest palette id.
        int[] blocks = new int[volume];
        int idx = 0;
        int p = 0;
        int solid = 0;
        // Each value is a little-endian base-128 varint: bytes 0xAC 0x02 give 0x2C | (0x02 << 7) =
        // 300. A truncated final varint keeps the bits read so far.
        while (p < data.length && idx < volume) {
            int value = 0;
            int shift = 0;
            while (true) {
                if (p >= data.length) break;
                byte b = data[p++];
                value |= (b & 0x7F) << shift;
                if ((b & 0x80) == 0) break;
                shift += 7;
                // Continuation bits are allowed on five bytes; a sixth byte that still sets the
                // continuation bit throws.
                if (shift > 35) throw new IOException("varint corrotto nella schematic");
            }
            // Values outside 0..maxId are remapped to 0 and then resolved through the dense map
            // like any other value.
            if (value < 0 || value > maxId) value = 0;
            Integer dense = denseIndex.get(value);
            int index = dense != null ? dense : airIdx;
            blocks[idx++] = index;
            BlockData bd = palette[index];
            // Only Material.AIR is excluded, so other air-like materials count as solid.
            if (bd != null && bd.getMaterial() != Material.AIR) solid++;
        }

        List<Schematic.BlockEntity> bes = readBlockEntities(blockEntities);
        List<Schematic.EntityData> ents = readEntities(c.getList("Entities"));

        return new Schematic(name, version >= 3 ? Schematic.Format.SPONGE_V3 : Schematic.Format.SPONGE_V2,
                width, height, length, offset, palette, blocks, bes, ents, solid);
    }

    private static int volumeOf(int width, int height, int length) throws IOException {
        try {
            // Overflow is reported as a bad size, for example 2000×2000×1000, which exceeds the
            // int range.
            return Math.multiplyExact(Math.multiplyExact(width, height), length);
        } catch (ArithmeticException e) {
            throw new IOException("invalid size: " + width + "x" + height + "x" + length, e);
        }
    }

    private static List<Schematic.BlockEntity> readBlockEntities(NbtTag.NbtList list) {
        List<Schematic.BlockEntity> out = new ArrayList<>();
        if (list == null) return out;
        for (int i = 0; i < list.size(); i++) {
            NbtTag.NbtCompound e = list.compound(i);
            if (e == null) continue;
            // "Id" is preferred over "id", and a missing id becomes the empty string.
            String id = e.getString("Id", e.getString("id", ""));
            int[] pos = e.getIntArray("Pos");
            // Sponge stores the position as an int array "Pos"; MCEdit tile entities use separate
            // x, y and z ints, each defaulting to 0.
            Vec3i p = (pos != null && pos.length >= 3)
                    ? new Vec3i(pos[0], pos[1], pos[2])
                    : new Vec3i(e.getInt("x", 0), e.getInt("y", 0), e.getInt("z", 0));
            // Sponge v3 nests the block entity's own tags under "Data"; older formats keep the
            // whole compound, position keys included.
            NbtTag.NbtCompound data = e.firstCompound("Data");
            out.add(new Schematic.BlockEntity(p, id, data != null ? data : e));
        }
        return out;
    }

    private static List<Schematic.EntityData> readEntities(NbtTag.NbtList list) {
        List<Schematic.EntityData> out = new ArrayList<>();
        if (list == null) return out;
        for (int i = 0; i < list.size(); i++) {
            NbtTag.NbtCompound e = list.compound(i);
            if (e == null) continue;
            // A "Pos" list with fewer than three items leaves the entity at 0,0,0; the full
            // compound is kept as its data.
            NbtTag.NbtList pos = e.getList("Pos");
            double x = 0, y = 0, z = 0;
            if (pos != null && pos.size() >= 3) {
                x = doubleOf(pos.items().get(0));
                y = doubleOf(pos.items().get(1));
                z = doubleOf(pos.items().get(2));
            }
            out.add(new Schematic.EntityData(x, y, z, e.getString("Id", e.getString("id", "")), e));
        }
        return out;
    }

    private static double doubleOf(NbtTag t) {
        // Double, float and int tags are widened to double; any other tag type, or null, reads as
        // 0.
        return switch (t) {
            case NbtTag.NbtDouble d -> d.value();
            case NbtTag.NbtFloat f -> f.value();
            case NbtTag.NbtInt i -> i.value();
            case null, default -> 0.0;
        };
    }

    // --- MCEdit classic (byte ids + AddBlocks nibble) ----------------------

    private static Schematic readMcEdit(String name, NbtTag.NbtCompound c, Report report) throws IOException {
        int width = c.getInt("Width", 0);
        int height = c.getInt("Height", 0);
        int length = c.getInt("Length", 0);
        // Missing dimension keys read as 0 and are rejected here.
        if (width <= 0 || height <= 0 || length <= 0) throw new IOException("invalid size in an MCEdit file");
        int volume = volumeOf(width, height, length);

        byte[] ids = c.getByteArray("Blocks");
        byte[] meta = c.getByteArray("Data");
        byte[] add = c.getByteArray("AddBlocks");
        // Only "Blocks" is required; missing "Data" gives data value 0 and missing "AddBlocks"
        // leaves ids at 8 bits.
        if (ids == null) throw new IOException("array Blocks mancante");

        int[] blocks = new int[volume];
        // Build a local palette (legacy id/data key -> palette index).
        List<BlockData> palette = new ArrayList<>();
        Map<Integer, Integer> paletteIdx = new HashMap<>();
        int solid = 0;
        // If "Blocks" is shorter than the volume, the remaining cells keep index 0, the first
        // palette entry created.
        for (int i = 0; i < volume && i < ids.length; i++) {
            int id = ids[i] & 0xFF;
            if (add != null) {
                // AddBlocks packs two 4-bit values per byte and supplies bits 8–11 of the id. For
                // i = 5, a = 2 and the high nibble is used, so add[2] = 0x30 with ids[5] = 1 gives
                // id 0x301 = 769.
                int a = i >> 1;
                if (a < add.length) {
                    int nib = (i & 1) == 0 ? (add[a] & 0x0F) : ((add[a] >> 4) & 0x0F);
                    id |= (nib << 8);
                }
            }
            int d = (meta != null && i < meta.length) ? (meta[i] & 0x0F) : 0;
            // id 35 with data 14 gives key 35 << 4 | 14 = 574; each distinct id/data pair is
            // resolved once and gets the next palette index.
            int key = (id << 4) | d;
            Integer existing = paletteIdx.get(key);
            if (existing == null) {
                BlockData bd = LegacyBlocks.resolve(id, d, report);
                palette.add(bd);
                existing = palette.size() - 1;
                paletteIdx.put(key, existing);
            }
            blocks[i] = existing;
            BlockData bd = palette.get(existing);
            if (bd != null && bd.getMaterial() != Material.AIR) solid++;
        }

        // Each missing WEOffset component defaults to 0.
        Vec3i offset = new Vec3i(c.getInt("WEOffsetX", 0), c.getInt("WEOffsetY", 0), c.getInt("WEOffsetZ", 0));
        List<Schematic.BlockEntity> bes = readBlockEntities(c.getList("TileEntities"));

        return new Schematic(name, Schematic.Format.MCEDIT, width, height, length, offset,
                palette.toArray(new BlockData[0]), blocks, bes, List.of(), solid);
    }

    // --- Vanilla Structure (.nbt) -------------------------------------------

    private static Schematic readStructure(String name, NbtTag.NbtCompound c, Report report) throws IOException {
        NbtTag.NbtList size = c.getList("size");
        if (size == null || size.size() < 3) throw new IOException("size missing in a .nbt file");
        // Size entries may be int, short or byte tags; anything else reads as 0 and fails the size
        // check.
        int width = intOf(size.items().get(0));
        int height = intOf(size.items().get(1));
        int length = intOf(size.items().get(2));
        if (width <= 0 || height <= 0 || length <= 0) throw new IOException("invalid size in a .nbt file");

        NbtTag.NbtList palList = c.getList("palette");
        if (palList == null) throw new IOException("palette missing in a .nbt file");
        BlockData[] palette = new BlockData[palList.size()];
        for (int i = 0; i < palList.size(); i++) {
            NbtTag.NbtCompound p = palList.compound(i);
            // A non-compound palette entry becomes AIR so that later entries keep their indices.
            if (p == null) { palette[i] = Material.AIR.createBlockData(); continue; }
            palette[i] = parseState(stateString(p), report);
        }
        int volume = volumeOf(width, height, length);
        int[] blocks = new int[volume];
        // default state: air
        int airIdx = -1;
        // The first AIR entry becomes the fill value for every cell the block list does not
        // mention.
        for (int i = 0; i < palette.length; i++) if (palette[i] != null && palette[i].getMaterial() == Material.AIR) { airIdx = i; break; }
        if (airIdx < 0) {
            // the Structure format may omit air from the palette: add it as the last entry
            BlockData[] np = new BlockData[palette.length + 1];
            System.arraycopy(palette, 0, np, 0, palette.length);
            np[palette.length] = Material.AIR.createBlockData();
            airIdx = palette.length;
            palette = np;
        }
        // The Structure block list may leave cells out, so every cell starts as AIR and listed
        // blocks overwrite it.
        Arrays.fill(blocks, airIdx);

        NbtTag.NbtList blocksList = c.getList("blocks");
        List<Schematic.BlockEntity> bes = new ArrayList<>();
        int solid = 0;
        if (blocksList != null) {
            for (int i = 0; i < blocksList.size(); i++) {
                NbtTag.NbtCompound b = blocksList.compound(i);
                if (b == null) continue;
                NbtTag.NbtList posL = b.getList("pos");
                if (posL == null || posL.size() < 3) continue;
                int x = intOf(posL.items().get(0));
                int y = intOf(posL.items().get(1));
                int z = intOf(posL.items().get(2));
                // Positions outside the declared size are dropped rather than written.
                if (x < 0 || y < 0 || z < 0 || x >= width || y >= height || z >= length) continue;
                // A block without "state" stays AIR, and the solid count only includes states
                // below the palette length that are not AIR.
                int state = b.getInt("state", airIdx);
                blocks[(y * length + z) * width + x] = state;
                if (state < palette.length && palette[state] != null && palette[state].getMaterial() != Material.AIR) solid++;
                // Only blocks with an "nbt" compound become block entities, at their local
                // position and with the id taken from inside that compound.
                NbtTag.NbtCompound nbt = b.getCompound("nbt");
                if (nbt != null) {
                    bes.add(new Schematic.BlockEntity(new Vec3i(x, y, z),
                            nbt.getString("id", ""), nbt));
                }
            }
        }
        return new Schematic(name, Schematic.Format.STRUCTURE, width, height, length, Vec3i.ZERO,
                palette, blocks, bes, List.of(), solid);
    }

    /** Rebuilds the textual state "minecraft:red_bed[part=head,facing=west]" from a Structure palette entry. */
    private static String stateString(NbtTag.NbtCompound entry) {
        // A missing "Name" falls back to minecraft:air, and an entry without properties returns
        // the bare name.
        String nameS = entry.getString("Name", "minecraft:air");
        NbtTag.NbtCompound props = entry.getCompound("Properties");
        if (props == null || props.values().isEmpty()) return nameS;
        StringBuilder sb = new StringBuilder(nameS).append('[');
        boolean first = true;
        for (Map.Entry<String, NbtTag> e : props.values().entrySet()) {
            if (!first) sb.append(',');
            first = false;
            sb.append(e.getKey()).append('=');
            // Properties are joined in the compound's iteration order, and non-string values use
            // their toString form.
            sb.append(e.getValue() instanceof NbtTag.NbtString s ? s.value() : String.valueOf(e.getValue()));
        }
        return sb.append(']').toString();
    }

    private static int intOf(NbtTag t) {
        // Like doubleOf, any other tag type or null reads as 0.
        return switch (t) {
            case NbtTag.NbtInt i -> i.value();
            case NbtTag.NbtShort s -> s.value();
            case NbtTag.NbtByte b -> b.value();
            case null, default -> 0;
        };
    }

    // --- BlockData parsing --------------------------------------------------

    /**
     * Parses a textual state. Unknown namespaces/properties make Bukkit throw:
     * first the property part is dropped, and as a last resort AIR is used,
     * recording the state in the report.
     */
    private static BlockData parseState(String state, Report report) {
        // Blank or null text becomes AIR without touching the report.
        if (state == null || state.isBlank()) return Material.AIR.createBlockData();
        try {
            return Bukkit.createBlockData(state);
        } catch (Exception first) {
            // degrade: strip the property bracket if it contains something unrecognised
            int lb = state.indexOf('[');
            // Requiring lb > 0 skips the retry when the bracket is at position 0, since no block
            // name would remain. "minecraft:stone[bogus=1]" retries as "minecraft:stone"; a name
            // Bukkit does not know fails both attempts.
            if (lb > 0) {
                try {
                    return Bukkit.createBlockData(state.substring(0, lb));
                } catch (Exception ignored) {
                    // continue the downgrade
                }
            }
            // The report may be null here, in which case the fallback is silent.
            if (report != null) {
                report.unknown.add(state);
                report.replacedWithAir++;
            }
            return Material.AIR.createBlockData();
        }
    }
}
