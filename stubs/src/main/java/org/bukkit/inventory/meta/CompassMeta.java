/* Stand-in of the Paper server API (Paper cannot be had here): written from the plug-in's callers. */
package org.bukkit.inventory.meta;

import java.util.Objects;

import org.bukkit.Location;

public class CompassMeta extends ItemMeta {

    private Location lodestone;
    private boolean lodestoneTracked;

    public void setLodestone(Location lodestone) {
        this.lodestone = lodestone == null ? null : lodestone.clone();
    }

    public void setLodestoneTracked(boolean tracked) {
        this.lodestoneTracked = tracked;
    }

    @Override
    public CompassMeta clone() {
        return (CompassMeta) super.clone();
    }

    @Override
    public boolean equals(Object other) {
        if (!super.equals(other)) return false;
        CompassMeta meta = (CompassMeta) other;
        return lodestoneTracked == meta.lodestoneTracked && Objects.equals(lodestone, meta.lodestone);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + Objects.hash(lodestone, lodestoneTracked);
    }
}
