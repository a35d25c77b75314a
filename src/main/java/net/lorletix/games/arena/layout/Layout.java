package net.lorletix.games.arena.layout;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.lorletix.games.core.util.Vec3i;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Deterministic placement of arena copies.
 *
 * <p>The same configuration always yields the same placements, in the same order.</p>
 */
public sealed interface Layout permits Layout.Single, Layout.Ring, Layout.Grid, Layout.Listed {

    /**
     * A single placed arena: where it goes and how many quarter-turns it is
     * rotated by. {@code index} is its position among all arenas of the layout.
     */
    record Placement(Vec3i at, int rotation, int index) {
    }

    /** One arena at a fixed point. */
    record Single(Vec3i at) implements Layout {
        @Override public List<Placement> placements() {
            return List.of(new Placement(at, 0, 0));
        }
        @Override public int count() { return 1; }
        @Override public Vec3i center() { return at; }
    }

    /**
     * Several arenas around a centre, placed at {@code radius} from it, at equal angles.
     *
     * @param yJitter    half-range of the vertical wobble; 0 means all on the same plane
     * @param faceCenter rotate every arena by the quarter-turn nearest to its angle around the centre
     */
    record Ring(Vec3i center, int radius, int count, boolean faceCenter, int yJitter,
                double startAngle) implements Layout {

        /**
         * Arena i sits at startAngle + i·360/count degrees; with count 4 and start 0 that is 0,
         * 90, 180 and 270. The record components count and center also serve as count() and
         * center(). parse keeps count at least 1, so the division is always defined.
         */
        @Override public List<Placement> placements() {
            List<Placement> out = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                double angle = Math.toRadians(startAngle) + (2 * Math.PI * i) / count;
                int x = center.x() + (int) Math.round(Math.cos(angle) * radius);
                int z = center.z() + (int) Math.round(Math.sin(angle) * radius);
                // (i·37) mod (2·yJitter+1), minus yJitter, stays within -yJitter..yJitter and
                // depends only on the index, so the wobble repeats exactly. With yJitter 2, i=1
                // gives 37 mod 5 = 2, an offset of 0; i=2 gives 74 mod 5 = 4, an offset of +2.
                int y = center.y() + (yJitter == 0 ? 0 : ((i * 37) % (yJitter * 2 + 1)) - yJitter);

                int rotation = 0;
                if (faceCenter) {
                    // For 135 degrees, 135/90 = 1.5 rounds to 2. A start angle of -90 gives -1,
                    // which the double modulo brings back to 3.
                    double facing = Math.toDegrees(angle);
                    // From the angle to the nearest quarter-turn, kept in 0..3.
                    rotation = ((int) Math.round(facing / 90.0) % 4 + 4) % 4;
                }
                out.add(new Placement(new Vec3i(x, y, z), rotation, i));
            }
            return out;
        }
    }

    /** A rectangular grid of arenas. */
    record Grid(Vec3i origin, int rows, int columns, int stepX, int stepZ) implements Layout {

        @Override public List<Placement> placements() {
            List<Placement> out = new ArrayList<>(rows * columns);
            int i = 0;
            for (int r = 0; r < rows; r++) {
                for (int c = 0; c < columns; c++) {
                    // Row-major order: columns step along x and rows along z. Indices run across a
                    // row first, so a grid with 3 columns numbers its first row 0, 1, 2.
                    out.add(new Placement(origin.add(c * stepX, 0, r * stepZ), 0, i++));
                }
            }
            return out;
        }

        @Override public int count() { return rows * columns; }
        @Override public Vec3i center() {
            // This is the midpoint between the first and last cell, truncated by integer division.
            // With 2 columns at step 33 it lands 16 along x, not 16.5.
            return origin.add((columns - 1) * stepX / 2, 0, (rows - 1) * stepZ / 2);
        }
    }

    /** Explicit positions — for maps whose arenas are not regular at all. */
    record Listed(List<Vec3i> positions, List<Integer> rotations) implements Layout {

        @Override public List<Placement> placements() {
            List<Placement> out = new ArrayList<>(positions.size());
            for (int i = 0; i < positions.size(); i++) {
                // A null rotation list, or one shorter than the positions, gives 0 for the missing
                // entries, and extra rotations are ignored. Values are used as given, not reduced
                // to 0..3.
                int rotation = rotations != null && i < rotations.size() ? rotations.get(i) : 0;
                out.add(new Placement(positions.get(i), rotation, i));
            }
            return out;
        }

        @Override public int count() { return positions.size(); }

        @Override public Vec3i center() {
            // parse never builds a Listed with no positions, so this case is only reached through
            // direct construction.
            if (positions.isEmpty()) return Vec3i.ZERO;
            // The sums are long so that many large coordinates cannot overflow int before the
            // division. The average truncates toward zero.
            long sx = 0, sy = 0, sz = 0;
            for (Vec3i p : positions) { sx += p.x(); sy += p.y(); sz += p.z(); }
            int n = positions.size();
            return new Vec3i((int) (sx / n), (int) (sy / n), (int) (sz / n));
        }
    }

    /**
     * Indices run from 0 to count()-1, in list order.
     */
    List<Placement> placements();

    int count();

    /** The point the layout refers to. */
    Vec3i center();

    // --- configuration -------------------------------------------------------

    static Layout parse(ConfigurationSection section, Vec3i fallbackCenter) {
        // A missing section gives null, as does a LIST with no readable position. Any unknown or
        // missing type falls back to SINGLE.
        if (section == null) return null;
        // Locale.ROOT keeps the upper-casing independent of the server's locale.
        String type = section.getString("type", "SINGLE").toUpperCase(Locale.ROOT);
        return switch (type) {
            case "RING" -> new Ring(
                    readVec(section, "center", fallbackCenter),
                    section.getInt("radius", 100),
                    Math.max(1, section.getInt("count", 8)),
                    section.getBoolean("face-center", true),
                    section.getInt("y-jitter", 0),
                    section.getDouble("start-angle", 0.0));
            // origin falls back to at, then to fallbackCenter. step-x and step-z each fall back to
            // step, then to 32.
            case "GRID" -> new Grid(
                    readVec(section, "origin", readVec(section, "at", fallbackCenter)),
                    Math.max(1, section.getInt("rows", 2)),
                    Math.max(1, section.getInt("columns", 2)),
                    section.getInt("step-x", section.getInt("step", 32)),
                    section.getInt("step-z", section.getInt("step", 32)));
            case "LIST" -> {
                List<Vec3i> positions = new ArrayList<>();
                for (Object o : section.getList("positions", List.of())) {
                    Vec3i p = parseAny(o);
                    // Unreadable entries are skipped, and rotations are still matched by index to
                    // the positions that were kept.
                    if (p != null) positions.add(p);
                }
                List<Integer> rotations = section.getIntegerList("rotations");
                yield positions.isEmpty() ? null : new Listed(positions, rotations);
            }
            default -> new Single(readVec(section, "at", fallbackCenter));
        };
    }

    private static Vec3i readVec(ConfigurationSection s, String key, Vec3i fallback) {
        // An absent key and an unreadable value both give the fallback.
        if (!s.contains(key)) return fallback;
        Vec3i v = parseAny(s.get(key));
        return v != null ? v : fallback;
    }

    private static Vec3i parseAny(Object o) {
        if (o == null) return null;
        // Accepts a list of three or more numbers or numeric strings and ignores any extra
        // elements. floor is used rather than a cast, so -0.5 becomes -1, the block that contains
        // it.
        if (o instanceof List<?> list && list.size() >= 3) {
            try {
                return new Vec3i(
                        (int) Math.floor(Double.parseDouble(String.valueOf(list.get(0)))),
                        (int) Math.floor(Double.parseDouble(String.valueOf(list.get(1)))),
                        (int) Math.floor(Double.parseDouble(String.valueOf(list.get(2)))));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return Vec3i.parse(String.valueOf(o));
    }

    /**
     * The smallest radius that keeps {@code count} arenas of the given footprint from
     * touching one another.
     */
    static int minimumRingRadius(int footprint, int count, int gap) {
        // With a single arena there is no neighbour, so the footprint is returned as it is.
        if (count <= 1) return footprint;
        // Neighbouring centres are a chord of 2·r·sin(π/count) apart, and that chord must be at
        // least footprint + gap. For footprint 30, gap 2 and count 4: 32 / (2·0.707) = 22.6,
        // rounded up to 23.
        double needed = footprint + gap;
        double angle = Math.PI / count;
        return (int) Math.ceil(needed / (2 * Math.sin(angle)));
    }
}
