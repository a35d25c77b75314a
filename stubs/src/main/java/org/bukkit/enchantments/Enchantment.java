/* Stand-in of the Paper server API (Paper cannot be had here): written from the plug-in's callers. */
package org.bukkit.enchantments;

import java.util.List;

import org.bukkit.inventory.ItemStack;

/** The vanilla enchantments; Registry.ENCHANTMENT finds them by key ("minecraft:sharpness" -> SHARPNESS). */
public final class Enchantment {

    /** What kind of item an enchantment fits, judged from the material name. */
    private enum Target {
        ARMOR, ARMOR_FEET, ARMOR_HEAD, ARMOR_LEGS, SWORD, SWORD_OR_AXE, TOOL, BOW, CROSSBOW, TRIDENT,
        FISHING_ROD, MACE, BREAKABLE, VANISHABLE
    }

    public static final Enchantment PROTECTION = define("protection", 4, Target.ARMOR);
    public static final Enchantment FIRE_PROTECTION = define("fire_protection", 4, Target.ARMOR);
    public static final Enchantment FEATHER_FALLING = define("feather_falling", 4, Target.ARMOR_FEET);
    public static final Enchantment BLAST_PROTECTION = define("blast_protection", 4, Target.ARMOR);
    public static final Enchantment PROJECTILE_PROTECTION = define("projectile_protection", 4, Target.ARMOR);
    public static final Enchantment RESPIRATION = define("respiration", 3, Target.ARMOR_HEAD);
    public static final Enchantment AQUA_AFFINITY = define("aqua_affinity", 1, Target.ARMOR_HEAD);
    public static final Enchantment THORNS = define("thorns", 3, Target.ARMOR);
    public static final Enchantment DEPTH_STRIDER = define("depth_strider", 3, Target.ARMOR_FEET);
    public static final Enchantment FROST_WALKER = define("frost_walker", 2, Target.ARMOR_FEET);
    public static final Enchantment BINDING_CURSE = define("binding_curse", 1, Target.ARMOR);
    public static final Enchantment SOUL_SPEED = define("soul_speed", 3, Target.ARMOR_FEET);
    public static final Enchantment SWIFT_SNEAK = define("swift_sneak", 3, Target.ARMOR_LEGS);
    public static final Enchantment SHARPNESS = define("sharpness", 5, Target.SWORD_OR_AXE);
    public static final Enchantment SMITE = define("smite", 5, Target.SWORD_OR_AXE);
    public static final Enchantment BANE_OF_ARTHROPODS = define("bane_of_arthropods", 5, Target.SWORD_OR_AXE);
    public static final Enchantment KNOCKBACK = define("knockback", 2, Target.SWORD);
    public static final Enchantment FIRE_ASPECT = define("fire_aspect", 2, Target.SWORD);
    public static final Enchantment LOOTING = define("looting", 3, Target.SWORD);
    public static final Enchantment SWEEPING_EDGE = define("sweeping_edge", 3, Target.SWORD);
    public static final Enchantment EFFICIENCY = define("efficiency", 5, Target.TOOL);
    public static final Enchantment SILK_TOUCH = define("silk_touch", 1, Target.TOOL);
    public static final Enchantment UNBREAKING = define("unbreaking", 3, Target.BREAKABLE);
    public static final Enchantment FORTUNE = define("fortune", 3, Target.TOOL);
    public static final Enchantment POWER = define("power", 5, Target.BOW);
    public static final Enchantment PUNCH = define("punch", 2, Target.BOW);
    public static final Enchantment FLAME = define("flame", 1, Target.BOW);
    public static final Enchantment INFINITY = define("infinity", 1, Target.BOW);
    public static final Enchantment LUCK_OF_THE_SEA = define("luck_of_the_sea", 3, Target.FISHING_ROD);
    public static final Enchantment LURE = define("lure", 3, Target.FISHING_ROD);
    public static final Enchantment LOYALTY = define("loyalty", 3, Target.TRIDENT);
    public static final Enchantment IMPALING = define("impaling", 5, Target.TRIDENT);
    public static final Enchantment RIPTIDE = define("riptide", 3, Target.TRIDENT);
    public static final Enchantment CHANNELING = define("channeling", 1, Target.TRIDENT);
    public static final Enchantment MULTISHOT = define("multishot", 1, Target.CROSSBOW);
    public static final Enchantment QUICK_CHARGE = define("quick_charge", 3, Target.CROSSBOW);
    public static final Enchantment PIERCING = define("piercing", 4, Target.CROSSBOW);
    public static final Enchantment DENSITY = define("density", 5, Target.MACE);
    public static final Enchantment BREACH = define("breach", 4, Target.MACE);
    public static final Enchantment WIND_BURST = define("wind_burst", 3, Target.MACE);
    public static final Enchantment MENDING = define("mending", 1, Target.BREAKABLE);
    public static final Enchantment VANISHING_CURSE = define("vanishing_curse", 1, Target.VANISHABLE);

    private final String key;
    private final int maxLevel;
    private final Target target;

    private Enchantment(String key, int maxLevel, Target target) {
        this.key = key;
        this.maxLevel = maxLevel;
        this.target = target;
    }

    private static Enchantment define(String name, int maxLevel, Target target) {
        return new Enchantment("minecraft:" + name, maxLevel, target);
    }

    public int getMaxLevel() {
        return maxLevel;
    }

    /**
     * Fit is judged only from suffixes and exact names of the material, while the server checks
     * the enchantment's supported-items tag, so results can differ for items outside these name
     * patterns.
     */
    public boolean canEnchantItem(ItemStack item) {
        if (item == null) return false;
        String name = item.getType().name();
        boolean armour = name.endsWith("_HELMET") || name.endsWith("_CHESTPLATE") || name.endsWith("_LEGGINGS")
                || name.endsWith("_BOOTS");
        boolean sword = name.endsWith("_SWORD");
        boolean axe = name.endsWith("_AXE");
        boolean tool = name.endsWith("_PICKAXE") || axe || name.endsWith("_SHOVEL") || name.endsWith("_HOE");
        boolean breakable = armour || sword || tool || List.of("BOW", "CROSSBOW", "TRIDENT", "FISHING_ROD", "SHEARS",
                "FLINT_AND_STEEL", "SHIELD", "ELYTRA", "MACE", "CARROT_ON_A_STICK", "WARPED_FUNGUS_ON_A_STICK",
                "BRUSH").contains(name);
        return switch (target) {
            case ARMOR -> armour;
            case ARMOR_FEET -> name.endsWith("_BOOTS");
            case ARMOR_HEAD -> name.endsWith("_HELMET");
            case ARMOR_LEGS -> name.endsWith("_LEGGINGS");
            case SWORD -> sword;
            case SWORD_OR_AXE -> sword || axe;
            case TOOL -> tool || (this == EFFICIENCY && name.equals("SHEARS"));
            case BOW -> name.equals("BOW");
            case CROSSBOW -> name.equals("CROSSBOW");
            case TRIDENT -> name.equals("TRIDENT");
            case FISHING_ROD -> name.equals("FISHING_ROD");
            case MACE -> name.equals("MACE");
            case BREAKABLE -> breakable;
            case VANISHABLE -> breakable || name.equals("COMPASS") || name.endsWith("_HEAD")
                    || name.equals("CARVED_PUMPKIN");
        };
    }

    @Override
    public String toString() {
        return "Enchantment[" + key + "]";
    }
}
