// Stand-in for the Paper server API (not the real server): a YAML configuration (snakeyaml); ItemStacks are stored as their serialize() map tagged "==".
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration implements ConfigurationSection {
    private static final String ITEM = "org.bukkit.inventory.ItemStack";
    private Map<String, Object> map;

    public YamlConfiguration() { this(new LinkedHashMap<>()); }
    private YamlConfiguration(Map<String, Object> map) { this.map = map; }

    /** Empty when the file is missing or cannot be read (the error is logged). */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration y = new YamlConfiguration();
        try { y.loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8)); }
        catch (java.nio.file.NoSuchFileException e) { }
        catch (Exception e) { java.util.logging.Logger.getLogger("Minecraft").severe("Cannot load " + file + ": " + e); }
        return y;
    }

    /** Replaces the contents; IllegalArgumentException when the text is not a YAML map. */
    public void loadFromString(String text) {
        Object o;
        // Bad text raises the unchecked IllegalArgumentException in this stub, unlike Bukkit,
        // which throws the checked InvalidConfigurationException.
        try { o = new Yaml().load(text); } catch (RuntimeException e) { throw new IllegalArgumentException("Invalid YAML: " + e.getMessage(), e); }
        if (o != null && !(o instanceof Map)) throw new IllegalArgumentException("Top level is not a Map.");
        map = o == null ? new LinkedHashMap<>() : (Map<String, Object>) read(o);
    }

    public String saveToString() {
        DumperOptions d = new DumperOptions();
        d.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        d.setIndent(2);
        d.setWidth(4096);
        return map.isEmpty() ? "" : new Yaml(d).dump(write(map));
    }

    public void save(File file) throws IOException {
        if (file.getParentFile() != null) file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    /** Loaded value -> stored value: String keys, tagged ItemStack maps turned back into items. */
    private static Object read(Object o) {
        if (o instanceof Map<?, ?> m) {
            Map<String, Object> out = new LinkedHashMap<>();
            m.forEach((k, v) -> out.put(String.valueOf(k), read(v)));
            if (ITEM.equals(out.get("=="))) { out.remove("=="); return ItemStack.deserialize(out); }
            return out;
        }
        if (o instanceof List<?> l) { List<Object> out = new ArrayList<>(); for (Object e : l) out.add(read(e)); return out; }
        return o;
    }

    /** Stored value -> plain YAML value. */
    private static Object write(Object o) {
        if (o instanceof ItemStack i) { Map<String, Object> m = new LinkedHashMap<>(); m.put("==", ITEM); m.putAll(i.serialize()); return write(m); }
        if (o instanceof Map<?, ?> m) { Map<String, Object> out = new LinkedHashMap<>(); m.forEach((k, v) -> out.put(String.valueOf(k), write(v))); return out; }
        if (o instanceof Collection<?> l) { List<Object> out = new ArrayList<>(); for (Object e : l) out.add(write(e)); return out; }
        if (o instanceof Object[] a) return write(Arrays.asList(a));
        if (o instanceof Enum<?> e) return e.name();
        return o;
    }

    public Set<String> getKeys(boolean deep) {
        Set<String> out = new LinkedHashSet<>();
        map.forEach((k, v) -> {
            out.add(k);
            if (deep && v instanceof Map) for (String s : section(v).getKeys(true)) out.add(k + "." + s);
        });
        return out;
    }

    private static YamlConfiguration section(Object v) { return new YamlConfiguration((Map<String, Object>) v); }

    public Object get(String path) {
        Object o = map;
        for (String k : path.split("\\.", -1)) {
            if (!(o instanceof Map<?, ?> m)) return null;
            o = m.get(k);
        }
        return o;
    }

    public boolean isSet(String path) { return get(path) != null; }

    /** Null removes the value; a Map becomes a section. */
    public void set(String path, Object value) {
        String[] ks = path.split("\\.", -1);
        Map<String, Object> m = map;
        for (int i = 0; i < ks.length - 1; i++) {
            Object n = m.get(ks[i]);
            if (!(n instanceof Map)) { if (value == null) return; m.put(ks[i], n = new LinkedHashMap<String, Object>()); }
            m = (Map<String, Object>) n;
        }
        if (value == null) m.remove(ks[ks.length - 1]);
        else m.put(ks[ks.length - 1], value instanceof Map<?, ?> v ? read(v) : value instanceof ConfigurationSection s ? ((YamlConfiguration) s).map : value);
    }

    public String getString(String path) { return getString(path, null); }
    public String getString(String path, String def) { Object v = get(path); return v == null || v instanceof Map ? def : v.toString(); }
    public int getInt(String path) { return getInt(path, 0); }
    public int getInt(String path, int def) { return get(path) instanceof Number n ? n.intValue() : def; }
    public double getDouble(String path) { return getDouble(path, 0); }
    public double getDouble(String path, double def) { return get(path) instanceof Number n ? n.doubleValue() : def; }
    public boolean getBoolean(String path) { return getBoolean(path, false); }
    public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean b ? b : def; }
    public List<?> getList(String path) { return get(path) instanceof List<?> l ? l : null; }
    public boolean isList(String path) { return get(path) instanceof List; }

    /** The list's strings, numbers, booleans and characters as text; empty when not a list. */
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (get(path) instanceof List<?> l) for (Object o : l)
            if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) out.add(o.toString());
        return out;
    }

    /** A view of the section (changes go to this configuration), or null. */
    public ConfigurationSection getConfigurationSection(String path) { Object v = get(path); return v instanceof Map ? section(v) : null; }
    public boolean isConfigurationSection(String path) { return get(path) instanceof Map; }
    @Override public String toString() { return "YamlConfiguration" + map; }
}
