/* Stand-in of the Paper server API (Paper cannot be had here): written from the plug-in's callers. */
package org.bukkit.block.structure;

/** Constants in clockwise order: ordinal() is the number of clockwise quarter turns. */
public enum StructureRotation {
    NONE, CLOCKWISE_90, CLOCKWISE_180, COUNTERCLOCKWISE_90
}
