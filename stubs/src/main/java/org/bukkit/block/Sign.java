/* Stand-in of the Paper server API (Paper cannot be had here): written from the plug-in's callers. */
package org.bukkit.block;

import java.util.EnumMap;
import java.util.Map;

import net.kyori.adventure.text.Component;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;

/** A sign snapshot: the text of both sides is copied from the world and written back by update. */
public class Sign extends BlockState {
    private final Map<Side, SignSide> sides = new EnumMap<>(Side.class);

    public Sign(Block block) {
        super(block);
        Component[][] stored = block.getWorld().signText(block.getX(), block.getY(), block.getZ());
        for (Side side : Side.values()) sides.put(side, new SignSide(stored[side.ordinal()].clone()));
    }

    public SignSide getSide(Side side) {
        return sides.get(side);
    }

    @Override
    public boolean update(boolean force, boolean applyPhysics) {
        if (!super.update(force, applyPhysics)) return false;
        Component[][] stored = getWorld().signText(getX(), getY(), getZ());
        for (Side side : Side.values())
            for (int i = 0; i < 4; i++) stored[side.ordinal()][i] = sides.get(side).line(i);
        return true;
    }
}
