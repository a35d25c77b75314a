/*
 * Turns a world region into a Sponge schematic version 3 NBT file in two steps. capture, on the
 * main thread, snapshots block states into a string palette, an index array and sign data; write
 * serialises that snapshot under a root "Schematic" compound with the palette, varint-encoded
 * block data and block entities. Signs are the only block entities capture records.
 */
package net.lorletix.games.arena.schematic;

import net.lorletix.games.core.util.Cuboid;
import net.lorletix.games.core.util.Vec3i;

/**
 * Writes a captured region of the live world as a Sponge .schem file.
 *
 * Capturing reads every block of the region, which must happen on the main
 * thread; writing the file does not, so the two are split — {@link #capture}
 * touches the world, {@link #write} touches only disk. The block data strings
 * Bukkit returns are written into the palette verbatim.
 */
public final class SchematicWriter {

    /** A frozen copy of a region, safe to hand to an async writer. */
    public record Captured(int width, int height, int length, Vec3i offset,
                           java.util.List<String> palette, int[] blocks,
                           java.util.List<Schematic.BlockEntity> blockEntities) {
    }

    private SchematicWriter() {
    }

    /** Captures {@code region} relative to {@code origin}. Must run on the main thread. */
    public static Captured capture(org.bukkit.World world, Cuboid region, Vec3i origin) {
        int w = region.sizeX(), h = region.sizeY(), l = region.sizeZ();
        java.util.Map<String, Integer> palette = new java.util.LinkedHashMap<>();
        java.util.List<String> order = new java.util.ArrayList<>();
        int[] blocks = new int[w * h * l];
        java.util.List<Schematic.BlockEntity> tiles = new java.util.ArrayList<>();

        // Air is always palette index 0, so an all-air region has a one-entry palette and a blocks
        // array of zeros.
        palette.put("minecraft:air", 0);
        order.add("minecraft:air");

        // Iterating y, then z, then x assigns palette ids in first-seen order and fills blocks[]
        // sequentially. Example with w = 4, l = 3: local (1, 1, 1) goes to index (1 * 3 + 1) * 4 +
        // 1 = 17.
        for (int y = 0; y < h; y++) {
            for (int z = 0; z < l; z++) {
                for (int x = 0; x < w; x++) {
                    org.bukkit.block.Block block = world.getBlockAt(
                            region.min().x() + x, region.min().y() + y, region.min().z() + z);
                    String state = block.getBlockData().getAsString();
                    Integer id = palette.get(state);
                    if (id == null) {
                        id = order.size();
                        palette.put(state, id);
                        order.add(state);
                    }
                    blocks[(y * l + z) * w + x] = id;

                    if (block.getType() != org.bukkit.Material.AIR
                            && block.getState() instanceof org.bukkit.block.Sign sign) {
                        tiles.add(signEntity(new Vec3i(x, y, z), sign));
                    }
                }
            }
        }

        // The region's minimum relative to the origin.
        Vec3i offset = new Vec3i(region.min().x() - origin.x(),
                region.min().y() - origin.y(), region.min().z() - origin.z());
        // Example: origin (100, 64, 100) and region min (98, 63, 101) give offset (-2, -1, 1), so
        // the paste can place the origin block back on the target point.
        return new Captured(w, h, l, offset, order, blocks, tiles);
    }

    private static Schematic.BlockEntity signEntity(Vec3i at, org.bukkit.block.Sign sign) {
        net.lorletix.games.arena.schematic.nbt.NbtTag.NbtCompound data =
                new net.lorletix.games.arena.schematic.nbt.NbtTag.NbtCompound();
        // Hanging signs keep their own id; every other sign is written as a standing sign.
        String id = sign instanceof org.bukkit.block.HangingSign ? "minecraft:hanging_sign" : "minecraft:sign";
        data.putString("Id", id);
        // Only the front side is recorded, as plain text without formatting.
        org.bukkit.block.sign.SignSide front = sign.getSide(org.bukkit.block.sign.Side.FRONT);
        for (int i = 0; i < 4; i++) {
            String plain = net.lorletix.games.core.util.Text.plain(front.line(i));
            // The text is stored as a quoted string with backslashes and double quotes escaped:
            // a"b is stored as "a\"b".
            data.putString("Text" + (i + 1),
                    "\"" + plain.replace("\\", "\\\\").replace("\"", "\\\"") + "\"");
        }
        return new Schematic.BlockEntity(at, id, data);
    }

    public static void write(java.io.File file, Captured captured) throws java.io.IOException {
        net.lorletix.games.arena.schematic.nbt.NbtTag.NbtCompound schem =
                new net.lorletix.games.arena.schematic.nbt.NbtTag.NbtCompound();
        schem.putInt("Version", 3);
        // When the server can't report a data version, a fixed fallback is written instead.
        schem.putInt("DataVersion", currentDataVersion());
        // Dimensions are stored as NBT shorts.
        schem.putShort("Width", captured.width());
        schem.putShort("Height", captured.height());
        schem.putShort("Length", captured.length());
        schem.putIntArray("Offset", new int[]{
                captured.offset().x(), captured.offset().y(), captured.offset().z()});

        net.lorletix.games.arena.schematic.nbt.NbtTag.NbtCompound metadata =
                new net.lorletix.games.arena.schematic.nbt.NbtTag.NbtCompound();
        metadata.putString("Author", "ShadowGames");
        metadata.putString("Name", file.getName());
        schem.put("Metadata", metadata);

        net.lorletix.games.arena.schematic.nbt.NbtTag.NbtCompound palette =
                new net.lorletix.games.arena.schematic.nbt.NbtTag.NbtCompound();
        // Inverts the ordered list into state string to index, as the format stores it.
        for (int i = 0; i < captured.palette().size(); i++) {
            palette.putInt(captured.palette().get(i), i);
        }

        net.lorletix.games.arena.schematic.nbt.NbtTag.NbtCompound blocks =
                new net.lorletix.games.arena.schematic.nbt.NbtTag.NbtCompound();
        blocks.put("Palette", palette);
        blocks.putByteArray("Data", encodeVarints(captured.blocks()));

        // Tag type 10: a list of compounds.
        net.lorletix.games.arena.schematic.nbt.NbtTag.NbtList tiles =
                new net.lorletix.games.arena.schematic.nbt.NbtTag.NbtList((byte) 10);
        for (Schematic.BlockEntity tile : captured.blockEntities()) {
            net.lorletix.games.arena.schematic.nbt.NbtTag.NbtCompound tag =
                    new net.lorletix.games.arena.schematic.nbt.NbtTag.NbtCompound();
            tag.putIntArray("Pos", new int[]{
                    tile.position().x(), tile.position().y(), tile.position().z()});
            tag.putString("Id", tile.id());
            if (tile.data() != null) {
                net.lorletix.games.arena.schematic.nbt.NbtTag.NbtCompound data =
                        new net.lorletix.games.arena.schematic.nbt.NbtTag.NbtCompound();
                // Tile data is copied into a fresh compound, so the written tag does not share the
                // captured compound.
                data.values().putAll(tile.data().values());
                tag.put("Data", data);
            }
            tiles.add(tag);
        }
        blocks.put("BlockEntities", tiles);
        schem.put("Blocks", blocks);

        net.lorletix.games.arena.schematic.nbt.NbtTag.NbtCompound root =
                new net.lorletix.games.arena.schematic.nbt.NbtTag.NbtCompound();
        root.put("Schematic", schem);
        net.lorletix.games.arena.schematic.nbt.NbtIO.write(file, root);
    }

    /** The unsigned LEB128 varints palette indices are stored as. */
    private static byte[] encodeVarints(int[] values) {
        // Seven bits per byte, low bits first, with the high bit marking that more bytes follow.
        // Example: 300 becomes 0xAC then 0x02; values below 128 take one byte. The unsigned shift
        // lets a negative value still end after five bytes.
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream(values.length + 64);
        for (int value : values) {
            while ((value & ~0x7F) != 0) {
                out.write((value & 0x7F) | 0x80);
                value >>>= 7;
            }
            out.write(value);
        }
        return out.toByteArray();
    }

    private static int currentDataVersion() {
        try {
            return org.bukkit.Bukkit.getUnsafe().getDataVersion();
        } catch (Throwable t) {
            return 4189;
        }
    }
}
