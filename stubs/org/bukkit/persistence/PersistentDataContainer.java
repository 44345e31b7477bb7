// Stand-in for the Paper server API (not the real server): tagged values kept on an entity, item or block (base: standin.Datos).
package org.bukkit.persistence;

import org.bukkit.NamespacedKey;

public interface PersistentDataContainer {
    <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value);
    <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type);
    <P, C> C getOrDefault(NamespacedKey key, PersistentDataType<P, C> type, C defaultValue);
    boolean has(NamespacedKey key);
    <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type);
    void remove(NamespacedKey key);
}
