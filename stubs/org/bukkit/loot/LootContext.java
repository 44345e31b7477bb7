// Stand-in for the Paper server API (not the real server): where and for whom loot is rolled.
package org.bukkit.loot;

import org.bukkit.Location;

public final class LootContext {
    private final Location location;

    private LootContext(Location location) { this.location = location; }

    public Location getLocation() { return location; }

    public static class Builder {
        private final Location location;

        public Builder(Location location) { this.location = location; }

        public LootContext build() { return new LootContext(location); }
    }
}
