// Stand-in for the Paper server API (not the real server): particles (spawning one does nothing).
package org.bukkit;

public enum Particle {
    ANGRY_VILLAGER, BLOCK, CAMPFIRE_SIGNAL_SMOKE, CLOUD, DRAGON_BREATH, DUST, ENCHANT, END_ROD, EXPLOSION,
    EXPLOSION_EMITTER, HAPPY_VILLAGER, HEART, LARGE_SMOKE, LAVA, POOF, PORTAL, SMOKE, SNOWFLAKE, SONIC_BOOM, SOUL,
    SWEEP_ATTACK, TOTEM_OF_UNDYING, WITCH;

    public static class DustOptions {
        public DustOptions(Color color, float size) { }
    }
}
