package net.lorletix.games.arena.marker;

import net.lorletix.games.core.util.Vec3i;

import org.bukkit.Location;
import org.bukkit.World;

/**
 * A point of interest with a position and, optionally, an orientation.
 *
 * <p>{@code parameter} is the part after the colon in {@code TYPE:PARAM}.</p>
 *
 * <p>Yaw and pitch are kept separately from the integer position; only the
 * position takes part in shifting, and both take part in rotation.</p>
 */
public record Marker(MarkerType type, String parameter, Vec3i position, float yaw, float pitch) {

    public static Marker of(MarkerType type, Vec3i position) {
        return new Marker(type, null, position, 0f, 0f);
    }

    public static Marker of(MarkerType type, String parameter, Vec3i position) {
        return new Marker(type, parameter, position, 0f, 0f);
    }

    /** From raw text: {@code TYPE} or {@code TYPE:PARAM}. */
    public static Marker parse(String raw, Vec3i position) {
        // Blank text gives null. MarkerType.of creates unknown types on demand, so a null type
        // comes back only when the part before the colon is blank, as in ":x".
        if (raw == null || raw.isBlank()) return null;
        String text = raw.trim();
        int colon = text.indexOf(':');
        if (colon < 0) {
            MarkerType type = MarkerType.of(text);
            return type == null ? null : new Marker(type, null, position, 0f, 0f);
        }
        MarkerType type = MarkerType.of(text.substring(0, colon));
        if (type == null) return null;
        // The parameter is trimmed and may end up empty, which hasParameter treats as absent.
        return new Marker(type, text.substring(colon + 1).trim(), position, 0f, 0f);
    }

    public boolean hasParameter() {
        return parameter != null && !parameter.isBlank();
    }

    public boolean parameterIs(String expected) {
        return parameter != null && parameter.equalsIgnoreCase(expected);
    }

    /** The parameter read as an integer, or {@code fallback} if it is missing or not a number. */
    public int parameterInt(int fallback) {
        if (parameter == null) return fallback;
        try {
            // Surrounding spaces are allowed. An empty or non-numeric parameter gives the
            // fallback.
            return Integer.parseInt(parameter.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** Moved: it stays the same kind of marker, it is only somewhere else. */
    public Marker at(Vec3i newPosition) {
        return new Marker(type, parameter, newPosition, yaw, pitch);
    }

    public Marker facing(float newYaw, float newPitch) {
        return new Marker(type, parameter, position, newYaw, newPitch);
    }

    public Marker shift(Vec3i delta) {
        return new Marker(type, parameter, position.add(delta), yaw, pitch);
    }

    public Marker rotate(int quarterTurns) {
        // For the yaw, quarterTurns is reduced to 0..3, so -1 adds 270. Float % keeps the sign:
        // yaw 270 turned once becomes 0, while yaw -180 becomes -90.
        Vec3i rotated = position.rotate(quarterTurns);
        // The orientation turns together with the position.
        float newYaw = (yaw + 90f * (((quarterTurns % 4) + 4) % 4)) % 360f;
        return new Marker(type, parameter, rotated, newYaw, pitch);
    }

    public Location toLocation(World world) {
        return position.toLocation(world, yaw, pitch);
    }

    /**
     * Centred on the block horizontally rather than at its corner.
     */
    public Location toStandLocation(World world) {
        return new Location(world, position.x() + 0.5, position.y(), position.z() + 0.5, yaw, pitch);
    }

    @Override
    public String toString() {
        return type + (hasParameter() ? ":" + parameter : "") + " @ " + position;
    }
}
