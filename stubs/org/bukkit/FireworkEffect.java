// Stand-in for the Paper server API (not the real server): a firework explosion (visual only, nothing reads it).
package org.bukkit;

public final class FireworkEffect {
    public enum Type { BALL, BALL_LARGE, STAR, BURST, CREEPER }

    public static Builder builder() { return new Builder(); }

    public static final class Builder {
        private boolean colored;
        public Builder with(Type t) { return this; }
        public Builder withColor(Color... c) { colored |= c.length > 0; return this; }
        public Builder withFade(Color... c) { return this; }
        public Builder withFlicker() { return this; }
        public Builder trail(boolean t) { return this; }
        public FireworkEffect build() {
            if (!colored) throw new IllegalStateException("Cannot make FireworkEffect without any color");
            return new FireworkEffect();
        }
    }
}
