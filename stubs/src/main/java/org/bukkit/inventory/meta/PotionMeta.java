/* Stand-in of the Paper server API (Paper cannot be had here): written from the plug-in's callers. */
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.bukkit.Color;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionType;

public class PotionMeta extends ItemMeta {

    private PotionType basePotionType;
    private Color color;
    private List<PotionEffect> customEffects = new ArrayList<>();

    public void setBasePotionType(PotionType type) {
        this.basePotionType = type;
    }

    public Color getColor() {
        return color;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    /** Adds an effect; with overwrite an existing effect of the same type is replaced, else it is kept. */
    public boolean addCustomEffect(PotionEffect effect, boolean overwrite) {
        for (int i = 0; i < customEffects.size(); i++) {
            if (customEffects.get(i).getType().equals(effect.getType())) {
                if (!overwrite) return false;
                // Here a replacement always reports true, unlike the server's potion meta, which
                // returns false when the new effect has the same amplifier, duration and ambient
                // flag as the one it replaces.
                customEffects.set(i, effect);
                return true;
            }
        }
        customEffects.add(effect);
        return true;
    }

    @Override
    public PotionMeta clone() {
        PotionMeta copy = (PotionMeta) super.clone();
        copy.customEffects = new ArrayList<>(customEffects);
        return copy;
    }

    @Override
    public boolean equals(Object other) {
        if (!super.equals(other)) return false;
        PotionMeta meta = (PotionMeta) other;
        return Objects.equals(basePotionType, meta.basePotionType) && Objects.equals(color, meta.color)
                && customEffects.equals(meta.customEffects);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + Objects.hash(basePotionType, color, customEffects);
    }
}
