/*
 * Keeps markers in a LinkedHashMap keyed by type, each type holding its own list in insertion
 * order. Every query goes through of(type), and filtering, first, count and has all build on that
 * result. shifted and rotated return new sets by transforming each marker while keeping both type
 * order and per-type order; the original set is left unchanged.
 */
package net.lorletix.games.arena.marker;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.lorletix.games.core.util.Vec3i;

/**
 * A collection of markers grouped by type, in insertion order.
 */
public final class MarkerSet {

    /**
     * A key appears only once a marker of that type has been added, so isEmpty can check the map
     * alone. MarkerType compares by id, so a type re-registered under the same id shares this
     * list.
     */
    private final Map<MarkerType, List<Marker>> byType = new LinkedHashMap<>();

    public void add(Marker marker) {
        // Null markers are skipped, so addAll tolerates null entries.
        if (marker == null) return;
        byType.computeIfAbsent(marker.type(), k -> new ArrayList<>()).add(marker);
    }

    public void addAll(Iterable<Marker> markers) {
        for (Marker m : markers) add(m);
    }

    public void addAll(MarkerSet other) {
        if (other == null) return;
        for (List<Marker> list : other.byType.values()) addAll(list);
    }

    /** Every marker of the type, any parameter. */
    public List<Marker> of(MarkerType type) {
        // Returns the stored list itself, so changes made through it alter this set; unknown types
        // get an immutable empty list.
        return byType.getOrDefault(type, List.of());
    }

    /** Only those with that parameter (ignoring case); a null parameter selects those without one. */
    public List<Marker> of(MarkerType type, String parameter) {
        List<Marker> out = new ArrayList<>();
        for (Marker m : of(type)) {
            // Example: given TEAM_SPAWN:red, TEAM_SPAWN:RED and a plain TEAM_SPAWN, asking for
            // "red" yields the first two, and null yields only the third. A blank parameter counts
            // as none.
            if (parameter == null ? !m.hasParameter() : m.parameterIs(parameter)) out.add(m);
        }
        return out;
    }

    /** Alias readable at call sites that do not filter by parameter. */
    public List<Marker> any(MarkerType type) {
        return of(type);
    }

    public Marker first(MarkerType type) {
        List<Marker> list = of(type);
        return list.isEmpty() ? null : list.get(0);
    }

    public Marker first(MarkerType type, String parameter) {
        List<Marker> list = of(type, parameter);
        return list.isEmpty() ? null : list.get(0);
    }

    public int count(MarkerType type) {
        return of(type).size();
    }

    public boolean has(MarkerType type) {
        return count(type) > 0;
    }

    public Set<MarkerType> types() {
        // A live view of the keys, in the order each type was first added.
        return byType.keySet();
    }

    public int total() {
        int sum = 0;
        for (List<Marker> list : byType.values()) sum += list.size();
        return sum;
    }

    /** The distinct parameters of a type, in order. */
    public List<String> parameters(MarkerType type) {
        List<String> out = new ArrayList<>();
        for (Marker m : of(type)) {
            // The check is case-sensitive, so "red" and "RED" are both listed.
            if (m.hasParameter() && !out.contains(m.parameter())) out.add(m.parameter());
        }
        return out;
    }

    /**
     * A new set with every position moved by the delta.
     */
    public MarkerSet shifted(Vec3i delta) {
        MarkerSet copy = new MarkerSet();
        for (List<Marker> list : byType.values()) {
            for (Marker m : list) copy.add(m.shift(delta));
        }
        return copy;
    }

    public MarkerSet rotated(int quarterTurns) {
        MarkerSet copy = new MarkerSet();
        for (List<Marker> list : byType.values()) {
            // Each marker turns both its position and its yaw; pitch is kept.
            for (Marker m : list) copy.add(m.rotate(quarterTurns));
        }
        return copy;
    }

    public List<Marker> all() {
        List<Marker> out = new ArrayList<>();
        for (List<Marker> list : byType.values()) out.addAll(list);
        return out;
    }

    public boolean isEmpty() {
        return byType.isEmpty();
    }

    public void clear() {
        byType.clear();
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();
        for (Map.Entry<MarkerType, List<Marker>> e : byType.entrySet()) {
            if (!out.isEmpty()) out.append(", ");
            // Produces text such as "TEAM_SPAWN 4, BED 2".
            out.append(e.getKey()).append(' ').append(e.getValue().size());
        }
        return out.toString();
    }
}
