// Stand-in for the Paper server API (not the real server): a 3D vector (plain class).
package org.bukkit.util;

public class Vector implements Cloneable {
    protected double x, y, z;

    public Vector() { }
    public Vector(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public int getBlockX() { return (int) Math.floor(x); }
    public int getBlockY() { return (int) Math.floor(y); }
    public int getBlockZ() { return (int) Math.floor(z); }
    public Vector setX(double v) { x = v; return this; }
    public Vector setY(double v) { y = v; return this; }
    public Vector add(Vector v) { x += v.x; y += v.y; z += v.z; return this; }
    public Vector subtract(Vector v) { x -= v.x; y -= v.y; z -= v.z; return this; }
    public Vector multiply(double m) { x *= m; y *= m; z *= m; return this; }
    public double lengthSquared() { return x * x + y * y + z * z; }
    public double length() { return Math.sqrt(lengthSquared()); }
    public double distanceSquared(Vector v) { double a = x - v.x, b = y - v.y, c = z - v.z; return a * a + b * b + c * c; }
    public double dot(Vector v) { return x * v.x + y * v.y + z * v.z; }
    /**
     * A zero vector stays unchanged here; Bukkit's Vector divides by the zero length and gets NaN
     * parts.
     */
    public Vector normalize() { double l = length(); return l == 0 ? this : multiply(1 / l); }

    @Override public Vector clone() { return new Vector(x, y, z); }
    @Override public boolean equals(Object o) {
        return o instanceof Vector v && Math.abs(x - v.x) < 1e-6 && Math.abs(y - v.y) < 1e-6 && Math.abs(z - v.z) < 1e-6;
    }
    @Override public int hashCode() { return java.util.Objects.hash(Math.round(x * 1e5), Math.round(y * 1e5), Math.round(z * 1e5)); }
    @Override public String toString() { return x + "," + y + "," + z; }
}
