// Stand-in for the Paper server API (not the real server): a namespaced key ("namespace:key").
package org.bukkit;

import java.util.Locale;
import org.bukkit.plugin.Plugin;

public final class NamespacedKey {
    private final String namespace, key;

    public NamespacedKey(String namespace, String key) {
        if (!namespace.matches("[a-z0-9._-]+") || !key.matches("[a-z0-9/._-]+")) throw new IllegalArgumentException("Invalid key " + namespace + ":" + key);
        this.namespace = namespace; this.key = key;
    }
    public NamespacedKey(Plugin plugin, String key) { this(plugin.getName().toLowerCase(Locale.ROOT), key.toLowerCase(Locale.ROOT)); }
    public static NamespacedKey minecraft(String key) { return new NamespacedKey("minecraft", key); }
    /** "ns:key" or "key" (minecraft namespace); null when not a valid key. */
    public static NamespacedKey fromString(String s) {
        // Null or empty input gives null in this stub, unlike Bukkit, which throws
        // IllegalArgumentException.
        if (s == null || s.isEmpty()) return null;
        int i = s.indexOf(':');
        try { return i < 0 ? minecraft(s) : new NamespacedKey(i == 0 ? "minecraft" : s.substring(0, i), s.substring(i + 1)); }
        catch (IllegalArgumentException e) { return null; }
    }
    public String getNamespace() { return namespace; }
    public String getKey() { return key; }
    @Override public boolean equals(Object o) { return o instanceof NamespacedKey k && k.namespace.equals(namespace) && k.key.equals(key); }
    @Override public int hashCode() { return toString().hashCode(); }
    @Override public String toString() { return namespace + ":" + key; }
}
