package net.lorletix.games.game;

import java.util.Locale;

import org.bukkit.Material;

/** The macro-category a game mode belongs to, with its default label, icon and color. */
public enum GameCategory {

    /**
     * The label shown can differ from the constant name, as with PVP, whose default label is
     * "Combat".
     */
    WARS("Wars", Material.DRAGON_EGG, "&b"),
    SURVIVAL("Survival", Material.CAKE, "&6"),
    PVP("Combat", Material.DIAMOND_SWORD, "&c"),
    ARCADE("Arcade", Material.FIREWORK_ROCKET, "&d"),
    CREATIVE("Creative", Material.BRUSH, "&a");

    private final String defaultName;
    private final Material icon;
    private final String color;

    GameCategory(String defaultName, Material icon, String color) {
        this.defaultName = defaultName;
        this.icon = icon;
        this.color = color;
    }

    /** The fallback label of the category. */
    public String defaultName() {
        return defaultName;
    }

    public Material icon() {
        return icon;
    }

    public String color() {
        return color;
    }

    /**
     * Locale.ROOT keeps the key stable under any server locale, so PVP always gives "pvp" and
     * ARCADE gives "arcade".
     */
    public String key() {
        return name().toLowerCase(Locale.ROOT);
    }
}
