// Stand-in for the Paper server API (not the real server): a stack of items: type, amount and meta (enchantments live in the meta).
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import standin.Inventarios;

public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) { this(type, 1); }

    public ItemStack(Material type, int amount) { this.type = type; this.amount = amount; }

    public Material getType() { return type; }

    public int getAmount() { return amount; }

    public void setAmount(int amount) { this.amount = amount; }

    public int getMaxStackSize() {
        Object m = meta == null ? null : standin.Proxies.props(meta).get("MaxStackSize");
        return m instanceof Integer i ? i : Inventarios.maxStack(type);
    }

    public boolean hasItemMeta() { return meta != null; }

    public ItemMeta getItemMeta() { return meta != null ? meta.clone() : Inventarios.meta(type); }

    /**
     * Always reports true and stores a copy of any meta; Bukkit returns false when the meta does
     * not fit the item's type.
     */
    public boolean setItemMeta(ItemMeta m) { meta = m == null ? null : m.clone(); return true; }

    public PersistentDataContainer getPersistentDataContainer() { return meta().getPersistentDataContainer(); }

    private ItemMeta meta() {
        if (meta == null) meta = Inventarios.meta(type);
        return meta;
    }

    public void addUnsafeEnchantment(Enchantment ench, int level) { meta().addEnchant(ench, level, true); }

    public int removeEnchantment(Enchantment ench) {
        int level = getEnchantmentLevel(ench);
        if (meta != null) meta.removeEnchant(ench);
        return level;
    }

    public Map<Enchantment, Integer> getEnchantments() { return meta == null ? Map.of() : meta.getEnchants(); }

    public int getEnchantmentLevel(Enchantment ench) { return getEnchantments().getOrDefault(ench, 0); }

    public boolean containsEnchantment(Enchantment ench) { return getEnchantments().containsKey(ench); }

    public boolean isSimilar(ItemStack o) {
        return o != null && o.type == type && (meta == null ? o.meta == null : o.meta != null && Inventarios.same(meta, o.meta));
    }

    @Override public boolean equals(Object o) { return o instanceof ItemStack s && s.amount == amount && isSimilar(s); }

    /**
     * Hashes only type and amount, while Bukkit's hash also covers the meta.
     */
    @Override public int hashCode() { return Objects.hash(type, amount); }

    @Override public ItemStack clone() {
        ItemStack s = new ItemStack(type, amount);
        s.meta = meta == null ? null : meta.clone();
        return s;
    }

    @Override public String toString() { return "ItemStack{" + type + " x " + amount + (meta == null ? "" : ", " + getEnchantments()) + "}"; }

    /** Plain values for YAML: type, amount, enchantments, name and lore as plain text, unbreakable, persistent data ("Type:value"). */
    public Map<String, Object> serialize() {
        // Unlike Bukkit, which stores the meta object itself, this writes a flat map: name and
        // lore keep only plain text, and only String or Number data values are kept, each as class
        // name, colon, value.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("type", type.name());
        m.put("amount", amount);
        if (meta == null) return m;
        Map<String, Object> e = new LinkedHashMap<>();
        getEnchantments().forEach((k, v) -> e.put(k.toString(), v));
        if (!e.isEmpty()) m.put("enchants", e);
        PlainTextComponentSerializer p = PlainTextComponentSerializer.plainText();
        if (meta.displayName() != null) m.put("name", p.serialize(meta.displayName()));
        if (meta.lore() != null) m.put("lore", meta.lore().stream().map(p::serialize).toList());
        if (meta.isUnbreakable()) m.put("unbreakable", true);
        Map<String, String> d = new LinkedHashMap<>();
        if (standin.Proxies.baseOf(meta.getPersistentDataContainer()) instanceof standin.Datos pdc)
            pdc.values().forEach((k, v) -> { if (v instanceof String || v instanceof Number) d.put(k.toString(), v.getClass().getSimpleName() + ":" + v); });
        if (!d.isEmpty()) m.put("pdc", d);
        return m;
    }

    @SuppressWarnings("unchecked")
    public static ItemStack deserialize(Map<String, Object> m) {
        ItemStack s = new ItemStack(Material.valueOf((String) m.get("type")), ((Number) m.getOrDefault("amount", 1)).intValue());
        if (m.get("enchants") instanceof Map<?, ?> e)
            for (Enchantment en : Enchantment.values())
                if (e.get(en.toString()) instanceof Number n) s.addUnsafeEnchantment(en, n.intValue());
        if (!m.containsKey("name") && !m.containsKey("lore") && !m.containsKey("unbreakable") && !m.containsKey("pdc")) return s;
        ItemMeta im = s.meta();
        if (m.get("pdc") instanceof Map<?, ?> d) d.forEach((k, v) -> {
            // Splits at the first colon only, so "String:a:b" gives type String and value "a:b";
            // an unlisted type name keeps the text.
            String[] t = String.valueOf(v).split(":", 2);
            Object val = switch (t[0]) {
                case "Byte" -> Byte.valueOf(t[1]); case "Short" -> Short.valueOf(t[1]); case "Integer" -> Integer.valueOf(t[1]);
                case "Long" -> Long.valueOf(t[1]); case "Float" -> Float.valueOf(t[1]); case "Double" -> Double.valueOf(t[1]);
                default -> t[1];
            };
            ((standin.Datos) standin.Proxies.baseOf(im.getPersistentDataContainer())).values().put(NamespacedKey.fromString(String.valueOf(k)), val);
        });
        if (m.get("name") instanceof String n) im.displayName(Component.text(n));
        if (m.get("lore") instanceof List<?> l) im.lore(l.stream().map(x -> Component.text(String.valueOf(x))).toList());
        if (Boolean.TRUE.equals(m.get("unbreakable"))) im.setUnbreakable(true);
        return s;
    }
}
