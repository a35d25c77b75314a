/* Stand-in of the Paper server API (Paper cannot be had here): written from the plug-in's callers. */
package org.bukkit;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Bed;
import org.bukkit.block.data.type.WallSign;

/**
 * Kinds: "" full opaque block (block, item, solid, occluding), "t" solid block that is not a full
 * opaque cube, "p" block one walks through (not solid), "n" such a block without an item form,
 * "i" item only, "a" air.
 */
public enum Material {
    // air and fluids
    AIR("a"), CAVE_AIR("a"), VOID_AIR("a"), WATER("n"), LAVA("n"), FIRE("n"), SOUL_FIRE("n"),
    /**
     * Only the constants listed here exist, far fewer than in Bukkit's Material, which also has
     * legacy entries and many more blocks and items, such as DEEPSLATE_DIAMOND_ORE; for such names
     * matchMaterial gives null and valueOf throws here.
     */
    NETHER_PORTAL("n"), END_PORTAL("n"), BUBBLE_COLUMN("n"), REDSTONE_WIRE("n"), TRIPWIRE("n"), WALL_TORCH("n"),
    // natural and building blocks
    STONE, COBBLESTONE, MOSSY_COBBLESTONE, STONE_BRICKS, MOSSY_STONE_BRICKS, SMOOTH_STONE, GRANITE, DIORITE,
    ANDESITE, DEEPSLATE, COBBLED_DEEPSLATE, TUFF, CALCITE, DIRT, COARSE_DIRT, GRASS_BLOCK, PODZOL, MYCELIUM,
    DIRT_PATH("t"), FARMLAND("t"), MUD, CLAY, GRAVEL, SAND, RED_SAND, SANDSTONE, RED_SANDSTONE,
    SMOOTH_SANDSTONE, BEDROCK, OBSIDIAN, CRYING_OBSIDIAN, NETHERRACK, SOUL_SAND, SOUL_SOIL, GLOWSTONE,
    END_STONE, END_STONE_BRICKS, PURPUR_BLOCK, PRISMARINE, SEA_LANTERN, BRICKS, NETHER_BRICKS, QUARTZ_BLOCK,
    BLACKSTONE, BASALT, MAGMA_BLOCK, ICE("t"), PACKED_ICE, BLUE_ICE, SNOW_BLOCK, SNOW("p"), SPONGE,
    HAY_BLOCK, MELON, PUMPKIN, CARVED_PUMPKIN, JACK_O_LANTERN, BOOKSHELF, TERRACOTTA, GLASS("t"),
    GLASS_PANE("t"), TINTED_GLASS("t"), IRON_BARS("t"), CHAIN("t"), COBBLESTONE_WALL("t"),
    STONE_SLAB("t"), SMOOTH_STONE_SLAB("t"), COBBLESTONE_SLAB("t"), STONE_STAIRS("t"),
    COBBLESTONE_STAIRS("t"), STONE_BRICK_STAIRS("t"), SANDSTONE_STAIRS("t"), QUARTZ_STAIRS("t"),
    // ores and mineral blocks
    COAL_ORE, IRON_ORE, GOLD_ORE, DIAMOND_ORE, EMERALD_ORE, LAPIS_ORE, REDSTONE_ORE, COPPER_ORE,
    COAL_BLOCK, IRON_BLOCK, GOLD_BLOCK, DIAMOND_BLOCK, EMERALD_BLOCK, LAPIS_BLOCK, REDSTONE_BLOCK,
    COPPER_BLOCK, NETHERITE_BLOCK, AMETHYST_BLOCK,
    // wood
    OAK_PLANKS, OAK_LOG, OAK_LEAVES("t"), OAK_SLAB("t"), OAK_STAIRS("t"), OAK_FENCE("t"), OAK_DOOR("t"),
        OAK_TRAPDOOR("t"), OAK_SIGN("p"), OAK_WALL_SIGN("n"), OAK_PRESSURE_PLATE("p"), OAK_BUTTON("p"), OAK_SAPLING("p"),
    SPRUCE_PLANKS, SPRUCE_LOG, SPRUCE_LEAVES("t"), SPRUCE_SLAB("t"), SPRUCE_STAIRS("t"), SPRUCE_FENCE("t"), SPRUCE_DOOR("t"),
        SPRUCE_TRAPDOOR("t"), SPRUCE_SIGN("p"), SPRUCE_WALL_SIGN("n"), SPRUCE_PRESSURE_PLATE("p"), SPRUCE_BUTTON("p"), SPRUCE_SAPLING("p"),
    BIRCH_PLANKS, BIRCH_LOG, BIRCH_LEAVES("t"), BIRCH_SLAB("t"), BIRCH_STAIRS("t"), BIRCH_FENCE("t"), BIRCH_DOOR("t"),
        BIRCH_TRAPDOOR("t"), BIRCH_SIGN("p"), BIRCH_WALL_SIGN("n"), BIRCH_PRESSURE_PLATE("p"), BIRCH_BUTTON("p"), BIRCH_SAPLING("p"),
    JUNGLE_PLANKS, JUNGLE_LOG, JUNGLE_LEAVES("t"), JUNGLE_SLAB("t"), JUNGLE_STAIRS("t"), JUNGLE_FENCE("t"), JUNGLE_DOOR("t"),
        JUNGLE_TRAPDOOR("t"), JUNGLE_SIGN("p"), JUNGLE_WALL_SIGN("n"), JUNGLE_PRESSURE_PLATE("p"), JUNGLE_BUTTON("p"), JUNGLE_SAPLING("p"),
    ACACIA_PLANKS, ACACIA_LOG, ACACIA_LEAVES("t"), ACACIA_SLAB("t"), ACACIA_STAIRS("t"), ACACIA_FENCE("t"), ACACIA_DOOR("t"),
        ACACIA_TRAPDOOR("t"), ACACIA_SIGN("p"), ACACIA_WALL_SIGN("n"), ACACIA_PRESSURE_PLATE("p"), ACACIA_BUTTON("p"), ACACIA_SAPLING("p"),
    DARK_OAK_PLANKS, DARK_OAK_LOG, DARK_OAK_LEAVES("t"), DARK_OAK_SLAB("t"), DARK_OAK_STAIRS("t"), DARK_OAK_FENCE("t"), DARK_OAK_DOOR("t"),
        DARK_OAK_TRAPDOOR("t"), DARK_OAK_SIGN("p"), DARK_OAK_WALL_SIGN("n"), DARK_OAK_PRESSURE_PLATE("p"), DARK_OAK_BUTTON("p"), DARK_OAK_SAPLING("p"),
    MANGROVE_PLANKS, MANGROVE_LOG, MANGROVE_LEAVES("t"), MANGROVE_SLAB("t"), MANGROVE_STAIRS("t"), MANGROVE_FENCE("t"), MANGROVE_DOOR("t"),
        MANGROVE_TRAPDOOR("t"), MANGROVE_SIGN("p"), MANGROVE_WALL_SIGN("n"), MANGROVE_PRESSURE_PLATE("p"), MANGROVE_BUTTON("p"), MANGROVE_SAPLING("p"),
    CHERRY_PLANKS, CHERRY_LOG, CHERRY_LEAVES("t"), CHERRY_SLAB("t"), CHERRY_STAIRS("t"), CHERRY_FENCE("t"), CHERRY_DOOR("t"),
        CHERRY_TRAPDOOR("t"), CHERRY_SIGN("p"), CHERRY_WALL_SIGN("n"), CHERRY_PRESSURE_PLATE("p"), CHERRY_BUTTON("p"), CHERRY_SAPLING("p"),
    // colours
    WHITE_WOOL, WHITE_TERRACOTTA, WHITE_GLAZED_TERRACOTTA, WHITE_CONCRETE, WHITE_CONCRETE_POWDER, WHITE_DYE("i"),
        WHITE_STAINED_GLASS("t"), WHITE_STAINED_GLASS_PANE("t"), WHITE_BED("t"), WHITE_CARPET("p"), WHITE_BANNER("p"),
        WHITE_WALL_BANNER("n"), WHITE_SHULKER_BOX("t"), WHITE_CANDLE("p"),
    ORANGE_WOOL, ORANGE_TERRACOTTA, ORANGE_GLAZED_TERRACOTTA, ORANGE_CONCRETE, ORANGE_CONCRETE_POWDER, ORANGE_DYE("i"),
        ORANGE_STAINED_GLASS("t"), ORANGE_STAINED_GLASS_PANE("t"), ORANGE_BED("t"), ORANGE_CARPET("p"), ORANGE_BANNER("p"),
        ORANGE_WALL_BANNER("n"), ORANGE_SHULKER_BOX("t"), ORANGE_CANDLE("p"),
    MAGENTA_WOOL, MAGENTA_TERRACOTTA, MAGENTA_GLAZED_TERRACOTTA, MAGENTA_CONCRETE, MAGENTA_CONCRETE_POWDER, MAGENTA_DYE("i"),
        MAGENTA_STAINED_GLASS("t"), MAGENTA_STAINED_GLASS_PANE("t"), MAGENTA_BED("t"), MAGENTA_CARPET("p"), MAGENTA_BANNER("p"),
        MAGENTA_WALL_BANNER("n"), MAGENTA_SHULKER_BOX("t"), MAGENTA_CANDLE("p"),
    LIGHT_BLUE_WOOL, LIGHT_BLUE_TERRACOTTA, LIGHT_BLUE_GLAZED_TERRACOTTA, LIGHT_BLUE_CONCRETE, LIGHT_BLUE_CONCRETE_POWDER, LIGHT_BLUE_DYE("i"),
        LIGHT_BLUE_STAINED_GLASS("t"), LIGHT_BLUE_STAINED_GLASS_PANE("t"), LIGHT_BLUE_BED("t"), LIGHT_BLUE_CARPET("p"), LIGHT_BLUE_BANNER("p"),
        LIGHT_BLUE_WALL_BANNER("n"), LIGHT_BLUE_SHULKER_BOX("t"), LIGHT_BLUE_CANDLE("p"),
    YELLOW_WOOL, YELLOW_TERRACOTTA, YELLOW_GLAZED_TERRACOTTA, YELLOW_CONCRETE, YELLOW_CONCRETE_POWDER, YELLOW_DYE("i"),
        YELLOW_STAINED_GLASS("t"), YELLOW_STAINED_GLASS_PANE("t"), YELLOW_BED("t"), YELLOW_CARPET("p"), YELLOW_BANNER("p"),
        YELLOW_WALL_BANNER("n"), YELLOW_SHULKER_BOX("t"), YELLOW_CANDLE("p"),
    LIME_WOOL, LIME_TERRACOTTA, LIME_GLAZED_TERRACOTTA, LIME_CONCRETE, LIME_CONCRETE_POWDER, LIME_DYE("i"),
        LIME_STAINED_GLASS("t"), LIME_STAINED_GLASS_PANE("t"), LIME_BED("t"), LIME_CARPET("p"), LIME_BANNER("p"),
        LIME_WALL_BANNER("n"), LIME_SHULKER_BOX("t"), LIME_CANDLE("p"),
    PINK_WOOL, PINK_TERRACOTTA, PINK_GLAZED_TERRACOTTA, PINK_CONCRETE, PINK_CONCRETE_POWDER, PINK_DYE("i"),
        PINK_STAINED_GLASS("t"), PINK_STAINED_GLASS_PANE("t"), PINK_BED("t"), PINK_CARPET("p"), PINK_BANNER("p"),
        PINK_WALL_BANNER("n"), PINK_SHULKER_BOX("t"), PINK_CANDLE("p"),
    GRAY_WOOL, GRAY_TERRACOTTA, GRAY_GLAZED_TERRACOTTA, GRAY_CONCRETE, GRAY_CONCRETE_POWDER, GRAY_DYE("i"),
        GRAY_STAINED_GLASS("t"), GRAY_STAINED_GLASS_PANE("t"), GRAY_BED("t"), GRAY_CARPET("p"), GRAY_BANNER("p"),
        GRAY_WALL_BANNER("n"), GRAY_SHULKER_BOX("t"), GRAY_CANDLE("p"),
    LIGHT_GRAY_WOOL, LIGHT_GRAY_TERRACOTTA, LIGHT_GRAY_GLAZED_TERRACOTTA, LIGHT_GRAY_CONCRETE, LIGHT_GRAY_CONCRETE_POWDER, LIGHT_GRAY_DYE("i"),
        LIGHT_GRAY_STAINED_GLASS("t"), LIGHT_GRAY_STAINED_GLASS_PANE("t"), LIGHT_GRAY_BED("t"), LIGHT_GRAY_CARPET("p"), LIGHT_GRAY_BANNER("p"),
        LIGHT_GRAY_WALL_BANNER("n"), LIGHT_GRAY_SHULKER_BOX("t"), LIGHT_GRAY_CANDLE("p"),
    CYAN_WOOL, CYAN_TERRACOTTA, CYAN_GLAZED_TERRACOTTA, CYAN_CONCRETE, CYAN_CONCRETE_POWDER, CYAN_DYE("i"),
        CYAN_STAINED_GLASS("t"), CYAN_STAINED_GLASS_PANE("t"), CYAN_BED("t"), CYAN_CARPET("p"), CYAN_BANNER("p"),
        CYAN_WALL_BANNER("n"), CYAN_SHULKER_BOX("t"), CYAN_CANDLE("p"),
    PURPLE_WOOL, PURPLE_TERRACOTTA, PURPLE_GLAZED_TERRACOTTA, PURPLE_CONCRETE, PURPLE_CONCRETE_POWDER, PURPLE_DYE("i"),
        PURPLE_STAINED_GLASS("t"), PURPLE_STAINED_GLASS_PANE("t"), PURPLE_BED("t"), PURPLE_CARPET("p"), PURPLE_BANNER("p"),
        PURPLE_WALL_BANNER("n"), PURPLE_SHULKER_BOX("t"), PURPLE_CANDLE("p"),
    BLUE_WOOL, BLUE_TERRACOTTA, BLUE_GLAZED_TERRACOTTA, BLUE_CONCRETE, BLUE_CONCRETE_POWDER, BLUE_DYE("i"),
        BLUE_STAINED_GLASS("t"), BLUE_STAINED_GLASS_PANE("t"), BLUE_BED("t"), BLUE_CARPET("p"), BLUE_BANNER("p"),
        BLUE_WALL_BANNER("n"), BLUE_SHULKER_BOX("t"), BLUE_CANDLE("p"),
    BROWN_WOOL, BROWN_TERRACOTTA, BROWN_GLAZED_TERRACOTTA, BROWN_CONCRETE, BROWN_CONCRETE_POWDER, BROWN_DYE("i"),
        BROWN_STAINED_GLASS("t"), BROWN_STAINED_GLASS_PANE("t"), BROWN_BED("t"), BROWN_CARPET("p"), BROWN_BANNER("p"),
        BROWN_WALL_BANNER("n"), BROWN_SHULKER_BOX("t"), BROWN_CANDLE("p"),
    GREEN_WOOL, GREEN_TERRACOTTA, GREEN_GLAZED_TERRACOTTA, GREEN_CONCRETE, GREEN_CONCRETE_POWDER, GREEN_DYE("i"),
        GREEN_STAINED_GLASS("t"), GREEN_STAINED_GLASS_PANE("t"), GREEN_BED("t"), GREEN_CARPET("p"), GREEN_BANNER("p"),
        GREEN_WALL_BANNER("n"), GREEN_SHULKER_BOX("t"), GREEN_CANDLE("p"),
    RED_WOOL, RED_TERRACOTTA, RED_GLAZED_TERRACOTTA, RED_CONCRETE, RED_CONCRETE_POWDER, RED_DYE("i"),
        RED_STAINED_GLASS("t"), RED_STAINED_GLASS_PANE("t"), RED_BED("t"), RED_CARPET("p"), RED_BANNER("p"),
        RED_WALL_BANNER("n"), RED_SHULKER_BOX("t"), RED_CANDLE("p"),
    BLACK_WOOL, BLACK_TERRACOTTA, BLACK_GLAZED_TERRACOTTA, BLACK_CONCRETE, BLACK_CONCRETE_POWDER, BLACK_DYE("i"),
        BLACK_STAINED_GLASS("t"), BLACK_STAINED_GLASS_PANE("t"), BLACK_BED("t"), BLACK_CARPET("p"), BLACK_BANNER("p"),
        BLACK_WALL_BANNER("n"), BLACK_SHULKER_BOX("t"), BLACK_CANDLE("p"),
    // functional blocks
    CRAFTING_TABLE, FURNACE, BLAST_FURNACE, SMOKER, DISPENSER, DROPPER, BARREL, NOTE_BLOCK, JUKEBOX, TNT,
    TARGET, OBSERVER, REDSTONE_LAMP, SPAWNER("t"), HOPPER("t"), CHEST("t"), TRAPPED_CHEST("t"),
    ENDER_CHEST("t"), SHULKER_BOX("t"), SLIME_BLOCK("t"), HONEY_BLOCK("t"), BEACON("t"), ANVIL("t"),
    ENCHANTING_TABLE("t"), BREWING_STAND("t"), CAULDRON("t"), LECTERN("t"), BELL("t"), LANTERN("t"),
    SCAFFOLDING("t"), CACTUS("t"), FLOWER_POT("t"), END_ROD("t"), END_PORTAL_FRAME("t"), DRAGON_EGG("t"),
    IRON_DOOR("t"), IRON_TRAPDOOR("t"), BARRIER("t"), CAKE("t"), COMPARATOR("t"), REPEATER("t"),
    DAYLIGHT_DETECTOR("t"), PISTON("t"), STICKY_PISTON("t"), PLAYER_HEAD("t"), SKELETON_SKULL("t"),
    WITHER_SKELETON_SKULL("t"), ZOMBIE_HEAD("t"), CREEPER_HEAD("t"), DRAGON_HEAD("t"),
    TORCH("p"), REDSTONE_TORCH("p"), LADDER("p"), VINE("p"), LEVER("p"), STONE_BUTTON("p"),
    STONE_PRESSURE_PLATE("p"), LIGHT_WEIGHTED_PRESSURE_PLATE("p"), HEAVY_WEIGHTED_PRESSURE_PLATE("p"),
    RAIL("p"), POWERED_RAIL("p"), TRIPWIRE_HOOK("p"), COBWEB("p"), SHORT_GRASS("p"), TALL_GRASS("p"),
    FERN("p"), DEAD_BUSH("p"), DANDELION("p"), POPPY("p"), BLUE_ORCHID("p"), CORNFLOWER("p"),
    WITHER_ROSE("p"), SUNFLOWER("p"), SUGAR_CANE("p"), LIGHT("p"), STRUCTURE_VOID("p"),
    // tools and weapons
    WOODEN_SWORD("i"), WOODEN_AXE("i"), WOODEN_PICKAXE("i"), WOODEN_SHOVEL("i"), WOODEN_HOE("i"),
    STONE_SWORD("i"), STONE_AXE("i"), STONE_PICKAXE("i"), STONE_SHOVEL("i"), STONE_HOE("i"),
    IRON_SWORD("i"), IRON_AXE("i"), IRON_PICKAXE("i"), IRON_SHOVEL("i"), IRON_HOE("i"),
    GOLDEN_SWORD("i"), GOLDEN_AXE("i"), GOLDEN_PICKAXE("i"), GOLDEN_SHOVEL("i"), GOLDEN_HOE("i"),
    DIAMOND_SWORD("i"), DIAMOND_AXE("i"), DIAMOND_PICKAXE("i"), DIAMOND_SHOVEL("i"), DIAMOND_HOE("i"),
    NETHERITE_SWORD("i"), NETHERITE_AXE("i"), NETHERITE_PICKAXE("i"), NETHERITE_SHOVEL("i"), NETHERITE_HOE("i"),
    BOW("i"), CROSSBOW("i"), TRIDENT("i"), SHIELD("i"), MACE("i"), ARROW("i"), SPECTRAL_ARROW("i"),
    TIPPED_ARROW("i"), FISHING_ROD("i"), FLINT_AND_STEEL("i"), SHEARS("i"), BRUSH("i"), SPYGLASS("i"),
    // armour
    LEATHER_HELMET("i"), LEATHER_CHESTPLATE("i"), LEATHER_LEGGINGS("i"), LEATHER_BOOTS("i"),
    CHAINMAIL_HELMET("i"), CHAINMAIL_CHESTPLATE("i"), CHAINMAIL_LEGGINGS("i"), CHAINMAIL_BOOTS("i"),
    IRON_HELMET("i"), IRON_CHESTPLATE("i"), IRON_LEGGINGS("i"), IRON_BOOTS("i"),
    GOLDEN_HELMET("i"), GOLDEN_CHESTPLATE("i"), GOLDEN_LEGGINGS("i"), GOLDEN_BOOTS("i"),
    DIAMOND_HELMET("i"), DIAMOND_CHESTPLATE("i"), DIAMOND_LEGGINGS("i"), DIAMOND_BOOTS("i"),
    NETHERITE_HELMET("i"), NETHERITE_CHESTPLATE("i"), NETHERITE_LEGGINGS("i"), NETHERITE_BOOTS("i"),
    TURTLE_HELMET("i"), ELYTRA("i"),
    // food
    APPLE("i"), GOLDEN_APPLE("i"), ENCHANTED_GOLDEN_APPLE("i"), BREAD("i"), BEEF("i"), COOKED_BEEF("i"),
    PORKCHOP("i"), COOKED_PORKCHOP("i"), CHICKEN("i"), COOKED_CHICKEN("i"), MUTTON("i"), COOKED_MUTTON("i"),
    COD("i"), COOKED_COD("i"), SALMON("i"), COOKED_SALMON("i"), POTATO("i"), BAKED_POTATO("i"),
    CARROT("i"), GOLDEN_CARROT("i"), MELON_SLICE("i"), COOKIE("i"), PUMPKIN_PIE("i"), MUSHROOM_STEW("i"),
    RABBIT_STEW("i"), ROTTEN_FLESH("i"), SPIDER_EYE("i"), SWEET_BERRIES("i"), HONEY_BOTTLE("i"),
    DRIED_KELP("i"), MILK_BUCKET("i"),
    // other items
    SNOWBALL("i"), EGG("i"), ENDER_PEARL("i"), ENDER_EYE("i"), FIRE_CHARGE("i"), FIREWORK_ROCKET("i"),
    FIREWORK_STAR("i"), EXPERIENCE_BOTTLE("i"), POTION("i"), SPLASH_POTION("i"), LINGERING_POTION("i"),
    GLASS_BOTTLE("i"), BUCKET("i"), WATER_BUCKET("i"), LAVA_BUCKET("i"), TOTEM_OF_UNDYING("i"),
    SADDLE("i"), LEAD("i"), NAME_TAG("i"), COMPASS("i"), RECOVERY_COMPASS("i"), CLOCK("i"), MAP("i"),
    FILLED_MAP("i"), BOOK("i"), WRITABLE_BOOK("i"), WRITTEN_BOOK("i"), ENCHANTED_BOOK("i"), PAPER("i"),
    FEATHER("i"), STRING("i"), STICK("i"), BONE("i"), BONE_MEAL("i"), LEATHER("i"), GUNPOWDER("i"),
    BLAZE_ROD("i"), BLAZE_POWDER("i"), SLIME_BALL("i"), MAGMA_CREAM("i"), GHAST_TEAR("i"), NETHER_STAR("i"),
    FLINT("i"), COAL("i"), CHARCOAL("i"), IRON_INGOT("i"), IRON_NUGGET("i"), GOLD_INGOT("i"),
    GOLD_NUGGET("i"), COPPER_INGOT("i"), DIAMOND("i"), EMERALD("i"), LAPIS_LAZULI("i"), REDSTONE("i"),
    QUARTZ("i"), NETHERITE_INGOT("i"), NETHERITE_SCRAP("i"), AMETHYST_SHARD("i"), BRICK("i"),
    CLAY_BALL("i"), WHEAT("i"), WHEAT_SEEDS("i"), SUGAR("i"), INK_SAC("i"), ARMOR_STAND("i"),
    MINECART("i"), OAK_BOAT("i"), ITEM_FRAME("i"), PAINTING("i"), HEART_OF_THE_SEA("i"),
    MUSIC_DISC_CAT("i"), MUSIC_DISC_13("i"), ZOMBIE_SPAWN_EGG("i"), SKELETON_SPAWN_EGG("i"),
    VILLAGER_SPAWN_EGG("i");

    /**
     * isAir, isBlock, isItem, isSolid and isOccluding all read this one letter, so every material
     * of one kind answers alike, where Bukkit answers per material from the game's block data.
     */
    private final String kind;

    Material() {
        this("");
    }

    Material(String kind) {
        this.kind = kind;
    }

    /** By name, any case, with or without "minecraft:"; null when unknown. */
    public static Material matchMaterial(String name) {
        // A null name gives null here, where Bukkit's matchMaterial rejects null with
        // IllegalArgumentException.
        if (name == null) return null;
        // Only single spaces become underscores and other characters stay, so "oak  log" turns
        // into OAK__LOG and matches nothing; Bukkit folds each run of whitespace into one
        // underscore and drops other non-word characters before the lookup.
        String bare = name.trim().toUpperCase(Locale.ROOT).replace(' ', '_');
        if (bare.startsWith("MINECRAFT:")) bare = bare.substring("MINECRAFT:".length());
        try {
            return valueOf(bare);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }

    public boolean isAir() {
        return kind.equals("a");
    }

    public boolean isBlock() {
        return !kind.equals("i");
    }

    public boolean isItem() {
        return !kind.equals("a") && !kind.equals("n");
    }

    public boolean isSolid() {
        return kind.isEmpty() || kind.equals("t");
    }

    public boolean isOccluding() {
        return kind.isEmpty();
    }

    public BlockData createBlockData() {
        return createBlockData(null);
    }

    /** Block data of this material with the properties of "[key=value,...]" (null or "" for none). */
    public BlockData createBlockData(String data) {
        if (!isBlock()) throw new IllegalArgumentException(name() + " is not a block");
        Map<String, String> properties = new LinkedHashMap<>();
        if (data != null && !data.isEmpty()) {
            if (!data.startsWith("[") || !data.endsWith("]"))
                throw new IllegalArgumentException("Bad block data: " + data);
            String inner = data.substring(1, data.length() - 1).trim();
            if (!inner.isEmpty()) {
                // Pairs are split on commas and at their first '=', and any key or value is kept
                // without a check against the block, so "[foo=bar]" on STONE is accepted here,
                // while Bukkit's parser rejects properties the block does not have.
                for (String pair : inner.split(",")) {
                    int eq = pair.indexOf('=');
                    if (eq <= 0) throw new IllegalArgumentException("Bad block data: " + data);
                    properties.put(pair.substring(0, eq).trim().toLowerCase(Locale.ROOT),
                            pair.substring(eq + 1).trim().toLowerCase(Locale.ROOT));
                }
            }
        }
        // Only beds and wall signs get a typed BlockData here; every other material, stairs and
        // doors included, gets plain BlockData, where Bukkit returns the matching subtype such as
        // Stairs or Door.
        if (name().endsWith("_BED")) return new Bed(this, properties);
        if (name().endsWith("_WALL_SIGN")) return new WallSign(this, properties);
        return new BlockData(this, properties);
    }
}
