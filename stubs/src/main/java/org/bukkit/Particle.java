/* Stand-in of the Paper server API (Paper cannot be had here): written from the plug-in's callers. */
package org.bukkit;

public enum Particle {
    ANGRY_VILLAGER, ASH, BLOCK, BUBBLE, BUBBLE_POP, CAMPFIRE_COSY_SMOKE, CHERRY_LEAVES, CLOUD, COMPOSTER,
    CRIT, DAMAGE_INDICATOR, DRAGON_BREATH, DRIPPING_HONEY, DRIPPING_LAVA, DRIPPING_WATER, DUST,
    DUST_PLUME, EFFECT, ELECTRIC_SPARK, ENCHANT, ENCHANTED_HIT, END_ROD, ENTITY_EFFECT, EXPLOSION,
    EXPLOSION_EMITTER, FALLING_DUST, FIREWORK, FISHING, FLAME, GLOW, HAPPY_VILLAGER, HEART,
    INSTANT_EFFECT, ITEM, ITEM_SLIME, ITEM_SNOWBALL, LARGE_SMOKE, LAVA, NOTE, POOF, PORTAL, RAIN,
    REVERSE_PORTAL, SCRAPE, SMOKE, SNOWFLAKE, SONIC_BOOM, SOUL, SOUL_FIRE_FLAME, SPLASH, SQUID_INK,
    SWEEP_ATTACK, TOTEM_OF_UNDYING, TRIAL_SPAWNER_DETECTION, WAX_OFF, WAX_ON, WHITE_ASH, WITCH;

    /** The data DUST needs: a colour and a size. */
    public static class DustOptions {
        private final Color color;
        private final float size;

        public DustOptions(Color color, float size) {
            this.color = color;
            this.size = size;
        }

        public Color getColor() {
            return color;
        }

        public float getSize() {
            return size;
        }
    }
}
