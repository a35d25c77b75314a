package net.lorletix.games.core.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.bukkit.Location;

/**
 * An inclusive block box. Any two opposite corners may be given; they are sorted into
 * {@link #min()} and {@link #max()}, so both corners belong to the box.
 */
public record Cuboid(Vec3i min, Vec3i max) {

    public Cuboid {
        Vec3i a = min, b = max;
        min = new Vec3i(Math.min(a.x(), b.x()), Math.min(a.y(), b.y()), Math.min(a.z(), b.z()));
        max = new Vec3i(Math.max(a.x(), b.x()), Math.max(a.y(), b.y()), Math.max(a.z(), b.z()));
    }

    public int sizeX() {
        return max.x() - min.x() + 1;
    }

    public int sizeY() {
        return max.y() - min.y() + 1;
    }

    public int sizeZ() {
        return max.z() - min.z() + 1;
    }

    /** Number of blocks; a long, since a large selection overflows int. */
    public long volume() {
        return (long) sizeX() * sizeY() * sizeZ();
    }

    public boolean contains(Vec3i p) {
        return p.x() >= min.x() && p.x() <= max.x()
                && p.y() >= min.y() && p.y() <= max.y()
                && p.z() >= min.z() && p.z() <= max.z();
    }

    /** By block coordinates; the world is not checked. */
    public boolean contains(Location location) {
        return contains(Vec3i.of(location));
    }

    /** The middle block, rounded down. */
    public Vec3i center() {
        return new Vec3i(Math.floorDiv(min.x() + max.x(), 2), Math.floorDiv(min.y() + max.y(), 2),
                Math.floorDiv(min.z() + max.z(), 2));
    }

    /** Every position in the box, x fastest, then z, then y. Built lazily, one at a time. */
    public Iterable<Vec3i> blocks() {
        return () -> new Iterator<>() {
            private long index;

            @Override
            public boolean hasNext() {
                return index < volume();
            }

            @Override
            public Vec3i next() {
                if (!hasNext()) throw new NoSuchElementException();
                long i = index++;
                int x = (int) (i % sizeX());
                int z = (int) (i / sizeX() % sizeZ());
                int y = (int) (i / ((long) sizeX() * sizeZ()));
                return min.add(x, y, z);
            }
        };
    }

    @Override
    public String toString() {
        return "(" + min + ") - (" + max + ")";
    }
}
