// Stand-in for the Paper server API (not the real server): what caused some damage.
package org.bukkit.damage;

import org.bukkit.entity.Entity;

public interface DamageSource {
    DamageType getDamageType();
    Entity getCausingEntity();
    Entity getDirectEntity();

    static Builder builder(DamageType type) { return new Builder(type); }

    final class Builder {
        private final DamageSource source = standin.Proxies.make(DamageSource.class, new Object());
        Builder(DamageType type) { standin.Proxies.props(source).put("DamageType", type); }
        public Builder withCausingEntity(Entity e) { standin.Proxies.props(source).put("CausingEntity", e); return this; }
        public Builder withDirectEntity(Entity e) { standin.Proxies.props(source).put("DirectEntity", e); return this; }
        /**
         * Returns the one proxy this builder fills, so later with-calls still change it; Paper's
         * build() gives a separate source.
         */
        public DamageSource build() { return source; }
    }
}
