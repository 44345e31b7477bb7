// Stand-in for the Paper server API (not the real server): a potion effect (plain value).
package org.bukkit.potion;

public class PotionEffect {
    public static final int INFINITE_DURATION = -1;
    private final PotionEffectType type;
    private final int duration, amplifier;
    private final boolean ambient, particles, icon;

    public PotionEffect(PotionEffectType type, int duration, int amplifier) { this(type, duration, amplifier, false); }
    public PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient) { this(type, duration, amplifier, ambient, true); }
    public PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient, boolean particles) { this(type, duration, amplifier, ambient, particles, particles); }
    /**
     * Accepts a null type, where Bukkit's constructor throws.
     */
    public PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient, boolean particles, boolean icon) {
        this.type = type; this.duration = duration; this.amplifier = amplifier; this.ambient = ambient; this.particles = particles; this.icon = icon;
    }

    public PotionEffectType getType() { return type; }
    public int getDuration() { return duration; }
    public int getAmplifier() { return amplifier; }
    public boolean isAmbient() { return ambient; }
    public boolean hasParticles() { return particles; }
    public boolean hasIcon() { return icon; }
    public boolean isInfinite() { return duration == INFINITE_DURATION; }
    public PotionEffect withDuration(int d) { return new PotionEffect(type, d, amplifier, ambient, particles, icon); }
    /**
     * Leaves out the brackets Bukkit puts around the duration and amplifier of an ambient effect.
     */
    @Override public String toString() { return type.getName() + ":" + duration + "t-x" + amplifier; }
}
