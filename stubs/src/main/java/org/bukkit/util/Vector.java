/* Stand-in of the Paper server API (Paper cannot be had here): written from the plug-in's callers. */
package org.bukkit.util;

public class Vector implements Cloneable {
    private double x;
    private double y;
    private double z;

    public Vector() {
    }

    public Vector(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public Vector setY(double y) {
        this.y = y;
        return this;
    }

    public Vector add(Vector v) {
        x += v.x;
        y += v.y;
        z += v.z;
        return this;
    }

    public Vector subtract(Vector v) {
        x -= v.x;
        y -= v.y;
        z -= v.z;
        return this;
    }

    public Vector multiply(double factor) {
        x *= factor;
        y *= factor;
        z *= factor;
        return this;
    }

    public double lengthSquared() {
        return x * x + y * y + z * z;
    }

    public double length() {
        return Math.sqrt(lengthSquared());
    }

    /** Scales to length 1 (a zero vector becomes NaN, as on the server). */
    public Vector normalize() {
        return multiply(1.0 / length());
    }

    @Override
    public Vector clone() {
        return new Vector(x, y, z);
    }

    /**
     * Compares components exactly, so 0.1 + 0.2 and 0.3 differ, whereas Bukkit counts components
     * within 0.000001 of each other as equal.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof Vector v && Double.compare(v.x, x) == 0 && Double.compare(v.y, y) == 0
                && Double.compare(v.z, z) == 0;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(x) * 961 + Double.hashCode(y) * 31 + Double.hashCode(z);
    }

    @Override
    public String toString() {
        return x + "," + y + "," + z;
    }
}
