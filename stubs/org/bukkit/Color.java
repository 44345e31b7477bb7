// Stand-in for the Paper server API (not the real server): an RGB colour.
package org.bukkit;

public final class Color {
    public static final Color WHITE = fromRGB(0xFFFFFF), RED = fromRGB(0xFF0000), GREEN = fromRGB(0x008000), BLUE = fromRGB(0x0000FF),
        YELLOW = fromRGB(0xFFFF00), AQUA = fromRGB(0x00FFFF), ORANGE = fromRGB(0xFFA500), PURPLE = fromRGB(0x800080);
    private final int rgb;

    private Color(int rgb) { this.rgb = rgb; }
    public static Color fromRGB(int rgb) {
        if ((rgb & 0xFF000000) != 0) throw new IllegalArgumentException("Extraneous data in: " + rgb);
        return new Color(rgb);
    }
    public int asRGB() { return rgb; }
    @Override public boolean equals(Object o) { return o instanceof Color c && c.rgb == rgb; }
    @Override public int hashCode() { return rgb; }
    @Override public String toString() { return "Color:[rgb0x" + Integer.toHexString(rgb).toUpperCase() + "]"; }
}
