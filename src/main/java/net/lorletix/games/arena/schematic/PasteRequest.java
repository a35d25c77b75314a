package net.lorletix.games.arena.schematic;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.lorletix.games.arena.marker.Marker;
import net.lorletix.games.arena.marker.MarkerSet;
import net.lorletix.games.core.util.Cuboid;
import net.lorletix.games.core.util.Vec3i;

import org.bukkit.Material;
import org.bukkit.World;

/**
 * A single paste instruction: which schematic, at which position and rotation,
 * whether AIR is ignored (the default, settable), which materials are "markers",
 * the recolouring and the default parameter for markers without one.
 */
public final class PasteRequest {

    /**
     * The result of a completed operation: the extracted markers, the bounds of
     * the pasted area, how many blocks were written and the elapsed time.
     */
    public record Result(MarkerSet markers, Cuboid bounds, int blocksPlaced, long millis) {}

    final Schematic schematic;
    final World world;
    final Vec3i at;
    final int rotation;          // 0..3 quarter turns on the Y axis

    boolean ignoreAir = true;
    boolean placeMarkerBlocks = false;   // default: marker blocks are not placed
    boolean copyBlockEntities = true;
    Map<Material, String> markerRules = Map.of();

    String recolorFrom;
    String recolorTo;
    /** Default parameter for markers without one. */
    String defaultMarkerParameter;

    /**
     * Created once per request, so every call to future() returns this same instance.
     */
    final CompletableFuture<Result> future = new CompletableFuture<>();

    public PasteRequest(Schematic schematic, World world, Vec3i at, int rotation) {
        this.schematic = schematic;
        this.world = world;
        this.at = at;
        // Java's % keeps the sign of the dividend, so the +4 is needed to bring negatives into
        // 0..3. For example, -1 becomes 3 and 5 becomes 1.
        this.rotation = ((rotation % 4) + 4) % 4;
    }

    // ---- fluent options ----

    /** Whether AIR in the schematic is ignored (default true). */
    public PasteRequest ignoreAir(boolean ignoreAir) { this.ignoreAir = ignoreAir; return this; }

    /**
     * Material → marker rule. The materials listed here are the markers and are
     * turned into {@link Marker}s. A null map clears the rules.
     */
    public PasteRequest markers(Map<Material, String> markerRules) {
        // A null map becomes an empty map, so readers never need a null check. A non-null map is
        // stored by reference, not copied.
        this.markerRules = markerRules == null ? Map.of() : markerRules;
        return this;
    }

    /** Whether the marker blocks are also placed (default false). */
    public PasteRequest placeMarkerBlocks(boolean place) { this.placeMarkerBlocks = place; return this; }

    /** Recoloring: "from" is replaced with "to". */
    public PasteRequest recolor(String from, String to) { this.recolorFrom = from; this.recolorTo = to; return this; }

    /** Default parameter assigned to markers that have none. */
    public PasteRequest defaultParameter(String defaultParameter) { this.defaultMarkerParameter = defaultParameter; return this; }

    /** Whether to copy any block entities (containers, signs...). */
    public PasteRequest copyBlockEntities(boolean copy) { this.copyBlockEntities = copy; return this; }

    public CompletableFuture<Result> future() { return future; }

    // ---- derived geometry ----

    /** World bounds of the paste area (base position + rotated schematic dimensions, on XZ). */
    public Cuboid bounds() {
        // Odd rotations swap the X and Z extents, so the footprint follows the turned schematic.
        int w = schematic.rotatedWidth(rotation);
        int l = schematic.rotatedLength(rotation);
        // The schematic's origin (at -offset inside the box) lands on at, turned like the blocks.
        Vec3i o = schematic.offset();
        Vec3i origin = at.subtract(switch (rotation) {
            case 1 -> new Vec3i(w - 1 + o.z(), -o.y(), -o.x());
            case 2 -> new Vec3i(w - 1 + o.x(), -o.y(), l - 1 + o.z());
            case 3 -> new Vec3i(-o.z(), -o.y(), l - 1 + o.x());
            default -> new Vec3i(-o.x(), -o.y(), -o.z());
        });
        // The corners are inclusive, hence the -1. For example, 5x3x2 at rotation 1 gives w=2 and
        // l=5, so the far corner is at + (1,2,4).
        return new Cuboid(origin, origin.add(w - 1, schematic.height() - 1, l - 1));
    }

    /** Builds the {@link Marker} from a marker rule + position. */
    static Marker toMarker(String rule, Vec3i pos, String defaultParameter) {
        Marker m = Marker.parse(rule, pos);
        // An unparseable rule yields null, and callers must skip it.
        if (m == null) return null;
        // The default only fills a missing parameter; it never overrides one from the rule. Type,
        // yaw and pitch are kept.
        if (!m.hasParameter() && defaultParameter != null) {
            return new Marker(m.type(), defaultParameter, pos, m.yaw(), m.pitch());
        }
        return m;
    }
}
