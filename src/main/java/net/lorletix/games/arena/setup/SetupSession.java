package net.lorletix.games.arena.setup;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.lorletix.games.arena.Arena;
import net.lorletix.games.arena.marker.Marker;
import net.lorletix.games.arena.marker.MarkerType;
import net.lorletix.games.core.util.Cuboid;
import net.lorletix.games.core.util.Vec3i;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * One admin editing one arena: its working marker list, the selection and
 * the last-held marker type for quick repeat. Changes stay in memory until
 * explicitly saved ({@link #dirty()}).
 */
public final class SetupSession {

    private final UUID editor;
    private Arena arena;
    /**
     * Wall-clock milliseconds at construction; age() is measured from this.
     */
    private final long started = System.currentTimeMillis();

    private Vec3i pos1;
    private Vec3i pos2;

    /** What a sneaking right-click places. */
    private MarkerType lastType = MarkerType.TEAM_SPAWN;
    private String lastParameter;

    /** Working markers: seeded from the arena's current manual points. */
    private final List<Marker> markers = new ArrayList<>();
    /** Positions currently shown to the client as icon blocks, for restore. */
    private final Map<Vec3i, Marker> shown = new LinkedHashMap<>();
    /** Changes not yet written to disk. */
    private boolean dirty;

    public SetupSession(Player editor, Arena arena) {
        this.editor = editor.getUniqueId();
        this.arena = arena;
        // Seeded with manual points only. Schematic markers never enter this list, so save writes
        // only manual points.
        markers.addAll(arena.spec().manualPoints());
    }

    public UUID editor() { return editor; }
    public Arena arena() { return arena; }
    public void arena(Arena value) { this.arena = value; }
    public long age() { return System.currentTimeMillis() - started; }

    /**
     * Returns the live list. Changes made through it do not set dirty.
     */
    public List<Marker> markers() { return markers; }
    /**
     * Live map, filled and cleared by SetupService when it shows or restores client blocks.
     */
    public Map<Vec3i, Marker> shown() { return shown; }
    public boolean dirty() { return dirty; }
    public void clean() { this.dirty = false; }

    // ---- selection --------------------------------------------------------

    public Vec3i pos1() { return pos1; }
    public Vec3i pos2() { return pos2; }

    /**
     * Setting a corner always marks the session dirty, even when the value is unchanged.
     */
    public void pos1(Vec3i value) { pos1 = value; dirty = true; }
    public void pos2(Vec3i value) { pos2 = value; dirty = true; }

    public boolean hasSelection() {
        return pos1 != null && pos2 != null;
    }

    public Cuboid selection() {
        return hasSelection() ? new Cuboid(pos1, pos2) : null;
    }

    // ---- marker editing ---------------------------------------------------

    public MarkerType lastType() { return lastType; }
    public String lastParameter() { return lastParameter; }

    /**
     * Changing the held type is not an edit and leaves dirty unchanged.
     */
    public void hold(MarkerType type, String parameter) {
        this.lastType = type;
        this.lastParameter = parameter;
    }

    /**
     * Places {@code type} at {@code location}. When the requirement is a
     * singleton ({@code unique}), any earlier instance with the same type and
     * parameter is replaced; otherwise any marker at the same position is.
     */
    public Marker place(MarkerType type, String parameter, Location location, boolean unique) {
        Vec3i position = Vec3i.of(location);
        Marker marker = new Marker(type, parameter, position, location.getYaw(), location.getPitch());
        // In unique mode a different marker already at this position stays, so two markers can
        // share a block. shown then keeps only the new one.
        if (unique) {
            markers.removeIf(existing -> existing.type().equals(type)
                    && Objects.equals(existing.parameter(), parameter));
        } else {
            markers.removeIf(existing -> existing.position().equals(position));
        }
        markers.add(marker);
        // Recording the marker in shown lets at() and refresh find it at this position.
        shown.put(position, marker);
        dirty = true;
        return marker;
    }

    /** Removes the marker at the given location, if any. */
    public boolean removeAt(Location location) {
        Vec3i position = Vec3i.of(location);
        // Removes every marker at the position, whatever its type.
        boolean removed = markers.removeIf(marker -> marker.position().equals(position));
        if (removed) {
            dirty = true;
        }
        // An icon left behind by a unique marker placed elsewhere is cleared too, so refresh
        // sends the real block back.
        return shown.remove(position) != null || removed;
    }

    public int removeAll(MarkerType type) {
        int before = markers.size();
        markers.removeIf(marker -> marker.type().equals(type));
        // This only updates the map; nothing is sent to the client here.
        shown.values().removeIf(marker -> marker.type().equals(type));
        // dirty is set only when at least one marker was removed.
        dirty = dirty || markers.size() != before;
        return before - markers.size();
    }

    public int count(MarkerType type) {
        int count = 0;
        for (Marker marker : markers) if (marker.type().equals(type)) count++;
        return count;
    }

    /** Marker shown at the given location, if any. */
    public Marker at(Location location) {
        // Looks in shown, not in markers, so a marker that was never shown is not found.
        return shown.get(Vec3i.of(location));
    }

    public List<Marker> of(MarkerType type) {
        List<Marker> out = new ArrayList<>();
        for (Marker marker : markers) if (marker.type().equals(type)) out.add(marker);
        return out;
    }
}
