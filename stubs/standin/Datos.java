// Stand-in for the Paper server API (not the real server): the base of PersistentDataContainer objects (values in a map).
package standin;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public class Datos {
    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    /** A new empty container. */
    public static PersistentDataContainer container() { return Proxies.make(PersistentDataContainer.class, new Datos()); }

    /** A new container with the same entries as src. */
    public static PersistentDataContainer copy(PersistentDataContainer src) {
        PersistentDataContainer c = container();
        if (Proxies.baseOf(src) instanceof Datos d) ((Datos) Proxies.baseOf(c)).values.putAll(d.values);
        return c;
    }

    public Map<NamespacedKey, Object> values() { return values; }

    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        values.put(Objects.requireNonNull(key), type.getComplexType().cast(Objects.requireNonNull(value, "value")));
    }

    /** Null when absent; IllegalArgumentException when stored with another type, as the server does. */
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object v = values.get(key);
        if (v == null) return null;
        if (!type.getComplexType().isInstance(v)) throw new IllegalArgumentException("The found tag instance (" + v.getClass().getSimpleName() + ") cannot store " + type.getComplexType().getSimpleName());
        return type.getComplexType().cast(v);
    }

    public <P, C> C getOrDefault(NamespacedKey key, PersistentDataType<P, C> type, C def) {
        C v = get(key, type);
        return v != null ? v : def;
    }

    public boolean has(NamespacedKey key) { return values.containsKey(key); }
    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) { return type.getComplexType().isInstance(values.get(key)); }
    public void remove(NamespacedKey key) { values.remove(key); }
    @Override public boolean equals(Object o) { return o instanceof Datos d && d.values.equals(values); }
    @Override public int hashCode() { return values.hashCode(); }
    @Override public String toString() { return values.toString(); }

    /** The PersistentDataType constants: values stored as they are. */
    public static final class Tipo<T> implements PersistentDataType<T, T> {
        private final Class<T> type;
        public Tipo(Class<T> type) { this.type = type; }
        public Class<T> getPrimitiveType() { return type; }
        public Class<T> getComplexType() { return type; }
    }
}
