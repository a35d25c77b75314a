/*
 * Converts a legacy numeric block id and 4-bit data value into a Bukkit BlockData by building a
 * "minecraft:" state string and parsing it. state tries the stair ids first, then a switch over
 * ids whose data encodes facing, slab half, fluid level or wood species, and finally TABLE, which
 * holds variant names indexed by data value. TABLE is filled once in the static initializer
 * through one, by and suffixed and is only read afterwards. resolve turns an unmapped id or a
 * string the server rejects into null, meaning air, and records it in the optional report.
 */
package net.lorletix.games.arena.schematic;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.block.data.BlockData;

/**
 * Numeric 1.12 block ids and data values, as MCEdit {@code .schematic} files store them,
 * turned into modern block states. Covers the blocks arenas are built from; anything else is
 * recorded in the report and becomes air.
 */
public final class LegacyBlocks {

    /**
     * Ordered by data value 0 to 15, so suffixed arrays index by data directly: id 35 with data 14
     * gives red_wool.
     */
    private static final String[] COLOURS = {"white", "orange", "magenta", "light_blue", "yellow", "lime",
            "pink", "gray", "light_gray", "cyan", "purple", "blue", "brown", "green", "red", "black"};
    /**
     * Species index 0 to 5; logs and leaves with ids 162 and 161 add 4 to reach acacia and
     * dark_oak.
     */
    private static final String[] WOODS = {"oak", "spruce", "birch", "jungle", "acacia", "dark_oak"};
    /** Chests, furnaces, ladders and wall signs: data 2 to 5. */
    private static final String[] FACING = {"north", "north", "north", "south", "west", "east"};
    /** Stairs: data 0 to 3 is the side they rise towards. */
    private static final String[] STAIRS = {"east", "west", "south", "north"};
    /** Beds and pumpkins: data 0 to 3. */
    private static final String[] TURN = {"south", "west", "north", "east"};
    /** Stone slabs (43/44) by data & 7. */
    private static final String[] SLABS = {"smooth_stone", "sandstone", "oak", "cobblestone", "brick",
            "stone_brick", "nether_brick", "quartz"};
    /** Stair blocks by id. */
    private static final Map<Integer, String> STAIR_IDS = Map.ofEntries(
            Map.entry(53, "oak"), Map.entry(67, "cobblestone"), Map.entry(108, "brick"),
            Map.entry(109, "stone_brick"), Map.entry(114, "nether_brick"), Map.entry(128, "sandstone"),
            Map.entry(134, "spruce"), Map.entry(135, "birch"), Map.entry(136, "jungle"),
            Map.entry(156, "quartz"), Map.entry(163, "acacia"), Map.entry(164, "dark_oak"),
            Map.entry(180, "red_sandstone"));

    /** Blocks whose state depends on the data value only by index (one entry: any data). */
    private static final Map<Integer, String[]> TABLE = new HashMap<>();

    static {
        // one stores a single-entry array, used for any data value; by stores an array indexed by
        // data, and data past its end maps to nothing: id 3 with data 2 is podzol, with data 3 it
        // is unmapped.
        one(0, "air"); by(1, "stone", "granite", "polished_granite", "diorite", "polished_diorite",
                "andesite", "polished_andesite");
        one(2, "grass_block"); by(3, "dirt", "coarse_dirt", "podzol"); one(4, "cobblestone");
        by(5, suffixed(WOODS, "_planks")); by(6, suffixed(WOODS, "_sapling")); one(7, "bedrock");
        by(12, "sand", "red_sand"); one(13, "gravel"); one(14, "gold_ore"); one(15, "iron_ore");
        one(16, "coal_ore"); by(19, "sponge", "wet_sponge"); one(20, "glass"); one(21, "lapis_ore");
        one(22, "lapis_block"); by(24, "sandstone", "chiseled_sandstone", "cut_sandstone");
        one(30, "cobweb"); by(31, "dead_bush", "short_grass", "fern"); one(32, "dead_bush");
        by(35, suffixed(COLOURS, "_wool")); one(37, "dandelion");
        by(38, "poppy", "blue_orchid", "allium", "azure_bluet", "red_tulip", "orange_tulip",
                "white_tulip", "pink_tulip", "oxeye_daisy");
        one(39, "brown_mushroom"); one(40, "red_mushroom"); one(41, "gold_block"); one(42, "iron_block");
        one(45, "bricks"); one(46, "tnt"); one(47, "bookshelf"); one(48, "mossy_cobblestone");
        one(49, "obsidian"); one(51, "fire"); one(52, "spawner"); one(56, "diamond_ore");
        one(57, "diamond_block"); one(58, "crafting_table"); one(60, "farmland"); one(73, "redstone_ore");
        one(74, "redstone_ore"); one(79, "ice"); one(80, "snow_block"); one(81, "cactus"); one(82, "clay");
        one(85, "oak_fence"); one(87, "netherrack"); one(88, "soul_sand"); one(89, "glowstone");
        by(95, suffixed(COLOURS, "_stained_glass"));
        by(98, "stone_bricks", "mossy_stone_bricks", "cracked_stone_bricks", "chiseled_stone_bricks");
        one(101, "iron_bars"); one(102, "glass_pane"); one(103, "melon"); one(110, "mycelium");
        one(112, "nether_bricks"); one(113, "nether_brick_fence"); one(116, "enchanting_table");
        one(121, "end_stone"); one(122, "dragon_egg"); one(129, "emerald_ore"); one(133, "emerald_block");
        one(138, "beacon"); by(139, "cobblestone_wall", "mossy_cobblestone_wall"); one(152, "redstone_block");
        one(153, "nether_quartz_ore"); by(155, "quartz_block", "chiseled_quartz_block", "quartz_pillar");
        by(159, suffixed(COLOURS, "_terracotta")); by(160, suffixed(COLOURS, "_stained_glass_pane"));
        one(165, "slime_block"); by(168, "prismarine", "prismarine_bricks", "dark_prismarine");
        one(169, "sea_lantern"); one(170, "hay_block"); by(171, suffixed(COLOURS, "_carpet"));
        one(172, "terracotta"); one(173, "coal_block"); one(174, "packed_ice");
        by(179, "red_sandstone", "chiseled_red_sandstone", "cut_red_sandstone");
        by(251, suffixed(COLOURS, "_concrete")); by(252, suffixed(COLOURS, "_concrete_powder"));
    }

    private LegacyBlocks() {
    }

    /**
     * The block for a legacy id (0-4095) and data value (0-15), or null (air) when it has no
     * mapping; a miss is recorded in the report as {@code "id:data"}.
     */
    public static BlockData resolve(int id, int data, SchematicReader.Report report) {
        // Only the low four bits of data are used for the lookup, while a miss is reported with
        // the data value as passed.
        String state = state(id, data & 0x0F);
        if (state != null) {
            // A state string the server cannot parse throws here; catching it sends that block
            // down the same air-and-report path as an unmapped id.
            try {
                return Bukkit.createBlockData("minecraft:" + state);
            } catch (Exception ignored) {
                // Reported below like an unmapped id.
            }
        }
        // The report is optional; with null the block still becomes air, only the bookkeeping is
        // skipped.
        if (report != null) {
            report.unknown.add(id + ":" + data);
            report.replacedWithAir++;
        }
        return null;
    }

    private static String state(int id, int d) {
        // Stair ids share one encoding: the low two bits pick the direction from STAIRS and bit 4
        // flips it upside down; id 67 with data 6 gives d&3 = 2, south, and bit 4 set, top, so
        // "cobblestone_stairs[facing=south,half=top]".
        String stair = STAIR_IDS.get(id);
        if (stair != null) {
            return stair + "_stairs[facing=" + STAIRS[d & 3] + ",half=" + ((d & 4) != 0 ? "top" : "bottom") + "]";
        }
        // Computed for every id even when unused; data outside 2 to 5 falls back to index 2,
        // north, so data 5 gives east and data 0 gives north.
        String facing = FACING[d >= 2 && d <= 5 ? d : 2];
        // Bit 8 marks an upper slab for ids 44 and 126.
        String half = (d & 8) != 0 ? "top" : "bottom";
        return switch (id) {
            case 8, 9 -> "water[level=" + d + "]";
            case 10, 11 -> "lava[level=" + d + "]";
            // Logs: species in the low bits, axis above; axis 3 is bark on every side.
            case 17, 162 -> {
                // Example: id 162 with data 5 gives species 1 + 4 = 5, dark_oak, and axis 5 >> 2 =
                // 1, 'x', so "dark_oak_log[axis=x]"; id 162 with d&3 of 2 or 3 exceeds 5 and is
                // unmapped.
                int species = (d & 3) + (id == 162 ? 4 : 0);
                if (species > 5) yield null;
                int axis = d >> 2;
                yield axis == 3 ? WOODS[species] + "_wood" : WOODS[species] + "_log[axis=" + "yxz".charAt(axis) + "]";
            }
            // Leaves placed by a builder must not decay.
            case 18, 161 -> {
                int species = (d & 3) + (id == 161 ? 4 : 0);
                yield species > 5 ? null : WOODS[species] + "_leaves[persistent=true]";
            }
            // Bit 8 separates head from foot; every bed comes out red since no colour is read
            // here.
            case 26 -> "red_bed[facing=" + TURN[d & 3] + ",part=" + ((d & 8) != 0 ? "head" : "foot") + "]";
            // d & 7 covers all eight SLABS entries, so this index is always in range.
            case 43 -> SLABS[d & 7] + "_slab[type=double]";
            case 44 -> SLABS[d & 7] + "_slab[type=" + half + "]";
            // Wood slab data 6 and 7 has no species and is unmapped.
            case 125 -> (d & 7) > 5 ? null : WOODS[d & 7] + "_slab[type=double]";
            case 126 -> (d & 7) > 5 ? null : WOODS[d & 7] + "_slab[type=" + half + "]";
            // Data 1 to 4 is a wall torch facing STAIRS[d - 1], so data 3 gives south; 0 and 5 or
            // more give a standing torch.
            case 50 -> d >= 1 && d <= 4 ? "wall_torch[facing=" + STAIRS[d - 1] + "]" : "torch";
            case 54 -> "chest[facing=" + facing + "]";
            case 146 -> "trapped_chest[facing=" + facing + "]";
            case 130 -> "ender_chest[facing=" + facing + "]";
            case 61 -> "furnace[facing=" + facing + "]";
            case 62 -> "furnace[facing=" + facing + ",lit=true]";
            case 65 -> "ladder[facing=" + facing + "]";
            // The sign rotation takes the full 0 to 15 data value unchanged.
            case 63 -> "oak_sign[rotation=" + d + "]";
            case 68 -> "oak_wall_sign[facing=" + facing + "]";
            // Low three bits give 1 to 8 layers: data 0 is one layer, data 7 is eight.
            case 78 -> "snow[layers=" + ((d & 7) + 1) + "]";
            case 86 -> "carved_pumpkin[facing=" + TURN[d & 3] + "]";
            case 91 -> "jack_o_lantern[facing=" + TURN[d & 3] + "]";
            default -> {
                // Ids in no table give null here and end up as air in resolve; id 1 with data 7 is
                // also null since stone has seven variants.
                String[] variants = TABLE.get(id);
                if (variants == null) yield null;
                if (variants.length == 1) yield variants[0];
                yield d < variants.length ? variants[d] : null;
            }
        };
    }

    /**
     * A later one or by for the same id replaces the earlier entry.
     */
    private static void one(int id, String state) {
        TABLE.put(id, new String[]{state});
    }

    private static void by(int id, String... states) {
        TABLE.put(id, states);
    }

    /**
     * Builds a new array in the order of names, so data indexes stay aligned with COLOURS or
     * WOODS.
     */
    private static String[] suffixed(String[] names, String suffix) {
        String[] out = new String[names.length];
        for (int i = 0; i < names.length; i++) out[i] = names[i] + suffix;
        return out;
    }
}
