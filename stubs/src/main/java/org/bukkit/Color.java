/* Stand-in of the Paper server API (Paper cannot be had here): written from the plug-in's callers. */
package org.bukkit;

public final class Color {
    public static final Color WHITE = fromRGB(0xFFFFFF);
    public static final Color RED = fromRGB(0xFF0000);
    public static final Color ORANGE = fromRGB(0xFFA500);
    public static final Color YELLOW = fromRGB(0xFFFF00);
    public static final Color LIME = fromRGB(0x00FF00);
    public static final Color AQUA = fromRGB(0x00FFFF);
    public static final Color FUCHSIA = fromRGB(0xFF00FF);

    private final int rgb;

    private Color(int rgb) {
        // Bits above the low 24 are masked off here, so 0x1FF0000 gives red; Bukkit's fromRGB
        // throws IllegalArgumentException instead.
        this.rgb = rgb & 0xFFFFFF;
    }

    public static Color fromRGB(int rgb) {
        return new Color(rgb);
    }

    public static Color fromRGB(int red, int green, int blue) {
        // Each component is masked to 0 to 255, so 256 gives 0; Bukkit throws for values outside
        // that range.
        return new Color((red & 0xFF) << 16 | (green & 0xFF) << 8 | blue & 0xFF);
    }

    public int getRed() {
        return rgb >> 16 & 0xFF;
    }

    public int getGreen() {
        return rgb >> 8 & 0xFF;
    }

    public int getBlue() {
        return rgb & 0xFF;
    }

    public int asRGB() {
        return rgb;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Color c && c.rgb == rgb;
    }

    @Override
    public int hashCode() {
        return rgb;
    }

    @Override
    public String toString() {
        return String.format("Color[#%06X]", rgb);
    }
}
