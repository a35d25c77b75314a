/* Stand-in of the Paper server API (Paper cannot be had here): written from the plug-in's callers. */
package org.bukkit.block.data;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;
import java.util.TreeMap;

import org.bukkit.Material;
import org.bukkit.block.structure.StructureRotation;

/** A material plus its block-state properties (name -> value, lower case). */
public class BlockData implements Cloneable {
    private static final List<String> HORIZONTAL = List.of("north", "east", "south", "west");

    private final Material material;
    protected Map<String, String> properties;

    public BlockData(Material material, Map<String, String> properties) {
        this.material = material;
        this.properties = new TreeMap<>(properties);
    }

    public Material getMaterial() {
        return material;
    }

    /** "minecraft:oak_sign[rotation=4,waterlogged=false]" (properties sorted by name). */
    public String getAsString() {
        String id = material.getKey().toString();
        if (properties.isEmpty()) return id;
        StringJoiner out = new StringJoiner(",", id + "[", "]");
        properties.forEach((k, v) -> out.add(k + "=" + v));
        return out.toString();
    }

    /** Turns facing, rotation and axis properties clockwise by the rotation. */
    public void rotate(StructureRotation rotation) {
        // Only facing, rotation and axis turn in this stub; the game's own block rotation also
        // turns other properties, such as the north, east, south and west connections of fences
        // and panes.
        int turns = rotation.ordinal();
        if (turns == 0) return;
        int facing = HORIZONTAL.indexOf(properties.getOrDefault("facing", ""));
        if (facing >= 0) properties.put("facing", HORIZONTAL.get((facing + turns) % 4));
        String rot = properties.get("rotation");
        if (rot != null) properties.put("rotation", String.valueOf((Integer.parseInt(rot) + 4 * turns) % 16));
        String axis = properties.get("axis");
        if (axis != null && turns % 2 == 1 && !axis.equals("y")) properties.put("axis", axis.equals("x") ? "z" : "x");
    }

    protected String get(String property, String fallback) {
        return properties.getOrDefault(property, fallback);
    }

    protected void set(String property, String value) {
        properties.put(property, value.toLowerCase(Locale.ROOT));
    }

    @Override
    public BlockData clone() {
        try {
            BlockData copy = (BlockData) super.clone();
            copy.properties = new TreeMap<>(properties);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlockData d && d.material == material && d.properties.equals(properties);
    }

    @Override
    public int hashCode() {
        return material.hashCode() * 31 + properties.hashCode();
    }

    @Override
    public String toString() {
        return getAsString();
    }
}
