package net.lorletix.games.core.util;

import org.bukkit.Location;
import org.bukkit.World;

/**
 * An immutable block position (or offset). Value equality, so it can key a map.
 *
 * <p>{@link #toString()} gives {@code "x,y,z"}, the form {@link #parse(String)} reads back.
 */
public record Vec3i(int x, int y, int z) {

    public static final Vec3i ZERO = new Vec3i(0, 0, 0);

    /** The block coordinates of a location (floored, so -0.5 gives -1). */
    public static Vec3i of(Location location) {
        return new Vec3i(location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    /**
     * Reads {@code "x,y,z"} (spaces allowed, decimals floored), or null when the text is not
     * exactly three numbers: {@code "null"} and {@code "[1, 2]"} both give null.
     */
    public static Vec3i parse(String raw) {
        if (raw == null || raw.isBlank()) return null;
        String[] parts = raw.trim().split("\\s*,\\s*");
        if (parts.length != 3) return null;
        try {
            return new Vec3i(
                    (int) Math.floor(Double.parseDouble(parts[0])),
                    (int) Math.floor(Double.parseDouble(parts[1])),
                    (int) Math.floor(Double.parseDouble(parts[2])));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public Vec3i add(int dx, int dy, int dz) {
        return new Vec3i(x + dx, y + dy, z + dz);
    }

    public Vec3i add(Vec3i other) {
        return add(other.x, other.y, other.z);
    }

    public Vec3i subtract(Vec3i other) {
        return add(-other.x, -other.y, -other.z);
    }

    /**
     * Turns around the Y axis through the origin. One quarter turn maps (x, z) to (-z, x), the
     * way a yaw grows by 90: south (+z) becomes west (-x). Negative turns go the other way.
     */
    public Vec3i rotate(int quarterTurns) {
        return switch (Math.floorMod(quarterTurns, 4)) {
            case 1 -> new Vec3i(-z, y, x);
            case 2 -> new Vec3i(-x, y, -z);
            case 3 -> new Vec3i(z, y, -x);
            default -> this;
        };
    }

    public double distanceSquared(Vec3i other) {
        double dx = x - other.x, dy = y - other.y, dz = z - other.z;
        return dx * dx + dy * dy + dz * dz;
    }

    /** The block's corner, not its centre. */
    public Location toLocation(World world) {
        return new Location(world, x, y, z);
    }

    public Location toLocation(World world, float yaw, float pitch) {
        return new Location(world, x, y, z, yaw, pitch);
    }

    @Override
    public String toString() {
        return x + "," + y + "," + z;
    }
}
