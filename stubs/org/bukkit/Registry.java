// Stand-in for the Paper server API (not the real server): registries of keyed game values.
package org.bukkit;

import java.util.Locale;
import org.bukkit.entity.EntityType;

public interface Registry<T> {
    T get(NamespacedKey key);

    Registry<EntityType> ENTITY_TYPE = k -> {
        for (EntityType t : EntityType.values()) if (NamespacedKey.minecraft(t.name().toLowerCase(Locale.ROOT)).equals(k)) return t;
        return null;
    };
}
