// Stand-in for the Paper server API (not the real server): inventories, equipment, item metas, enchanting and loot.
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import net.kyori.adventure.text.Component;
import org.bukkit.FireworkEffect;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.LeatherArmorMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.loot.LootContext;
import org.bukkit.persistence.PersistentDataContainer;

/** Base of an Inventory, a PlayerInventory (0-35 storage, 36 boots .. 39 helmet, 40 off hand) or an EntityEquipment. */
public class Inventarios {
    private final ItemStack[] slots;
    private final Object owner;
    private final InventoryType type;
    private final Component title;
    private final int store;
    private final boolean equipo;
    private int held;

    private Inventarios(Object owner, int size, InventoryType type, Component title, int store, boolean equipo) {
        slots = new ItemStack[size];
        this.owner = owner; this.type = type; this.title = title; this.store = store; this.equipo = equipo;
    }

    public static Inventory create(InventoryHolder holder, int size, InventoryType type, Component title) {
        if (type == null) type = InventoryType.CHEST;
        if (type == InventoryType.CHEST && (size <= 0 || size > 54 || size % 9 != 0))
            throw new IllegalArgumentException("Chests must have a size that is a multiple of 9, between 9 and 54 slots (got " + size + ")");
        return Proxies.make(Inventory.class, new Inventarios(holder, size, type, title, size, false));
    }

    public static PlayerInventory player(Player p) {
        return Proxies.make(PlayerInventory.class, new Inventarios(p, 41, InventoryType.PLAYER, null, 36, false));
    }

    public static EntityEquipment equipment(LivingEntity e) {
        return Proxies.make(EntityEquipment.class, new Inventarios(e, 41, null, null, 36, true));
    }

    public static ItemFactory itemFactory() { return Proxies.make(ItemFactory.class, new Object()); }

    public Component title() { return title; }

    // ---- Inventory ----
    public int getSize() { return slots.length; }

    public ItemStack getItem(int i) { return slots[i]; }

    public void setItem(int i, ItemStack it) { slots[i] = empty(it) ? null : it.clone(); }

    private static boolean empty(ItemStack it) { return it == null || it.getType().isAir() || it.getAmount() <= 0; }

    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int n = 0; n < items.length; n++) {
            ItemStack it = items[n];
            if (empty(it)) continue;
            int rest = it.getAmount(), max = it.getMaxStackSize();
            for (int i = 0; i < store && rest > 0; i++) {
                ItemStack s = slots[i];
                if (s != null && s.getAmount() < max && s.isSimilar(it)) {
                    int k = Math.min(rest, max - s.getAmount());
                    s.setAmount(s.getAmount() + k);
                    rest -= k;
                }
            }
            for (int i = 0; i < store && rest > 0; i++) {
                if (slots[i] != null) continue;
                ItemStack s = it.clone();
                s.setAmount(Math.min(rest, max));
                slots[i] = s;
                rest -= s.getAmount();
            }
            if (rest > 0) { ItemStack s = it.clone(); s.setAmount(rest); left.put(n, s); }
        }
        return left;
    }

    public ItemStack[] getContents() { return slots.clone(); }

    public void setContents(ItemStack[] items) {
        if (items.length > slots.length) throw new IllegalArgumentException("Invalid inventory size (" + items.length + "); expected " + slots.length + " or less");
        for (int i = 0; i < slots.length; i++) setItem(i, i < items.length ? items[i] : null);
    }

    public void clear() { Arrays.fill(slots, null); }

    public InventoryType getType() { return type; }

    public InventoryHolder getHolder() { return owner instanceof InventoryHolder h ? h : null; }

    /**
     * useSnapshot is ignored here; Paper uses it to decide whether a block holder is returned as a
     * snapshot.
     */
    public InventoryHolder getHolder(boolean useSnapshot) { return getHolder(); }

    // ---- PlayerInventory / EntityEquipment ----
    public int getHeldItemSlot() { return held; }

    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
        held = slot;
    }

    /** Hands read empty as AIR; armour as null in a player's inventory, AIR on a mob. */
    private ItemStack worn(int i) {
        ItemStack s = slots[i];
        return s != null ? s : equipo || i == held || i == 40 ? new ItemStack(Material.AIR) : null;
    }

    public ItemStack getItemInMainHand() { return worn(held); }
    public void setItemInMainHand(ItemStack it) { setItem(held, it); }
    public ItemStack getItemInOffHand() { return worn(40); }
    public void setItemInOffHand(ItemStack it) { setItem(40, it); }
    public ItemStack getHelmet() { return worn(39); }
    public void setHelmet(ItemStack it) { setItem(39, it); }
    public ItemStack getChestplate() { return worn(38); }
    public void setChestplate(ItemStack it) { setItem(38, it); }
    public ItemStack getLeggings() { return worn(37); }
    public void setLeggings(ItemStack it) { setItem(37, it); }
    public ItemStack getBoots() { return worn(36); }
    public void setBoots(ItemStack it) { setItem(36, it); }

    // ---- materials ----
    private static final String GEAR = ".*_(SWORD|AXE|PICKAXE|SHOVEL|HOE|SPEAR|HELMET|CHESTPLATE|LEGGINGS|BOOTS)|BOW|CROSSBOW|TRIDENT|ELYTRA|SHIELD|FISHING_ROD|MACE";

    /**
     * Guessed from the name here, not from server data: any material matching no pattern gets 64,
     * so CAKE and MUSHROOM_STEW, which the server stacks to 1, get 64.
     */
    public static int maxStack(Material m) {
        String n = m.name();
        if (n.matches(GEAR + "|.*_BUCKET|.*POTION|TOTEM_OF_UNDYING|ENCHANTED_BOOK|SADDLE|.*_BED|.*_BOAT|.*_HORSE_ARMOR|.*SHULKER_BOX|MUSIC_DISC_.*|FLINT_AND_STEEL|SHEARS")) return 1;
        if (n.matches("ENDER_PEARL|SNOWBALL|EGG|BUCKET|HONEY_BOTTLE|ARMOR_STAND|WRITTEN_BOOK|.*_SIGN|.*_BANNER")) return 16;
        return 64;
    }

    private static Material mat(String name) {
        for (Material m : Material.values()) if (m.name().equals(name)) return m;
        return null;
    }

    // ---- metas ----
    /** A new, empty meta of the kind the material takes (null for air). */
    public static ItemMeta meta(Material m) {
        if (m == null || m.isAir()) return null;
        String n = m.name();
        // Only these five meta kinds exist here; others, such as a player head, get a plain
        // ItemMeta where the server gives a SkullMeta.
        Class<? extends ItemMeta> k = n.equals("ENCHANTED_BOOK") ? EnchantmentStorageMeta.class
            : n.startsWith("LEATHER_") ? LeatherArmorMeta.class
            : n.endsWith("POTION") || n.equals("TIPPED_ARROW") ? PotionMeta.class
            : n.equals("FIREWORK_ROCKET") ? FireworkMeta.class : ItemMeta.class;
        return new Meta(k).make();
    }

    public static boolean same(ItemMeta a, ItemMeta b) {
        return Proxies.baseOf(a) instanceof Meta x && Proxies.baseOf(b) instanceof Meta y && x.same(y);
    }

    /** Base of every ItemMeta; plain properties (unbreakable, colour, power, potion type...) live in the proxy. */
    public static class Meta {
        private final Class<? extends ItemMeta> kind;
        private ItemMeta self;
        private Component name;
        private List<Component> lore;
        private final Map<Enchantment, Integer> ench = new LinkedHashMap<>(), stored = new LinkedHashMap<>();
        private final List<FireworkEffect> effects = new ArrayList<>();
        private PersistentDataContainer pdc;

        Meta(Class<? extends ItemMeta> kind) { this.kind = kind; }

        ItemMeta make() { return self = Proxies.make(kind, this); }

        public Component displayName() { return name; }
        public void displayName(Component c) { name = c; }
        public boolean hasDisplayName() { return name != null; }
        public List<Component> lore() { return lore == null ? null : new ArrayList<>(lore); }
        public void lore(List<? extends Component> l) { lore = l == null || l.isEmpty() ? null : new ArrayList<>(l); }
        public boolean hasLore() { return lore != null; }

        private static boolean put(Map<Enchantment, Integer> m, Enchantment e, int level, boolean any) {
            // Without the ignore flag the server also rejects a level below the enchantment's
            // start level; this stub only checks the maximum, so level 0 is stored.
            if (!any && level > e.getMaxLevel()) return false;
            return !Objects.equals(m.put(e, level), level);
        }

        public boolean addEnchant(Enchantment e, int level, boolean any) { return put(ench, e, level, any); }
        public boolean removeEnchant(Enchantment e) { return ench.remove(e) != null; }
        public Map<Enchantment, Integer> getEnchants() { return new LinkedHashMap<>(ench); }
        public boolean addStoredEnchant(Enchantment e, int level, boolean any) { return put(stored, e, level, any); }
        public boolean removeStoredEnchant(Enchantment e) { return stored.remove(e) != null; }
        public Map<Enchantment, Integer> getStoredEnchants() { return new LinkedHashMap<>(stored); }
        public void addEffect(FireworkEffect f) { effects.add(f); }
        public List<FireworkEffect> getEffects() { return new ArrayList<>(effects); }

        public PersistentDataContainer getPersistentDataContainer() {
            if (pdc == null) pdc = Datos.container();
            return pdc;
        }

        public ItemMeta clone() {
            Meta m = new Meta(kind);
            m.name = name;
            m.lore = lore == null ? null : new ArrayList<>(lore);
            m.ench.putAll(ench);
            m.stored.putAll(stored);
            m.effects.addAll(effects);
            if (pdc != null) m.pdc = Datos.copy(pdc);
            ItemMeta p = m.make();
            Proxies.props(p).putAll(Proxies.props(self));
            return p;
        }

        boolean same(Meta o) {
            return kind == o.kind && Objects.equals(name, o.name) && Objects.equals(lore, o.lore) && ench.equals(o.ench)
                && stored.equals(o.stored) && effects.equals(o.effects) && Proxies.props(self).equals(Proxies.props(o.self))
                && Objects.equals(Proxies.baseOf(pdc), Proxies.baseOf(o.pdc));
        }
    }

    // ---- enchanting ----
    private static final String ARMOR = ".*_(HELMET|CHESTPLATE|LEGGINGS|BOOTS)", SWORD = ".*_SWORD", TOOL = ".*_(PICKAXE|AXE|SHOVEL|HOE)";
    private static final Map<Enchantment, String> FITS = Map.ofEntries(
        Map.entry(Enchantment.SHARPNESS, ".*_(SWORD|AXE)"), Map.entry(Enchantment.FIRE_ASPECT, SWORD),
        Map.entry(Enchantment.KNOCKBACK, SWORD), Map.entry(Enchantment.LOOTING, SWORD), Map.entry(Enchantment.SWEEPING_EDGE, SWORD),
        Map.entry(Enchantment.EFFICIENCY, TOOL), Map.entry(Enchantment.FORTUNE, TOOL),
        Map.entry(Enchantment.PROTECTION, ARMOR), Map.entry(Enchantment.THORNS, ARMOR), Map.entry(Enchantment.BINDING_CURSE, ARMOR),
        Map.entry(Enchantment.RESPIRATION, ".*_HELMET"), Map.entry(Enchantment.AQUA_AFFINITY, ".*_HELMET"),
        Map.entry(Enchantment.FEATHER_FALLING, ".*_BOOTS"), Map.entry(Enchantment.DEPTH_STRIDER, ".*_BOOTS"),
        Map.entry(Enchantment.POWER, "BOW"), Map.entry(Enchantment.PUNCH, "BOW"), Map.entry(Enchantment.FLAME, "BOW"),
        Map.entry(Enchantment.INFINITY, "BOW"), Map.entry(Enchantment.QUICK_CHARGE, "CROSSBOW"), Map.entry(Enchantment.IMPALING, "TRIDENT"));

    /** ItemFactory.enchantWithLevels: 1 to 1+levels/10 fitting enchantments, levels scaled by levels/30; a BOOK becomes an ENCHANTED_BOOK. */
    public static ItemStack enchant(ItemStack item, int levels, boolean treasure, Random r) {
        String n = item.getType().name();
        Material book = n.equals("BOOK") ? mat("ENCHANTED_BOOK") : null;
        List<Enchantment> fit = new ArrayList<>();
        for (Enchantment e : Enchantment.values())
            if ((treasure || !(e.isCursed() || e == Enchantment.MENDING)) && (book != null || n.matches(FITS.getOrDefault(e, GEAR)))) fit.add(e);
        if (fit.isEmpty()) return item;
        ItemStack out = book != null ? new ItemStack(book, item.getAmount()) : item.clone();
        ItemMeta meta = out.getItemMeta();
        for (int c = 1 + r.nextInt(1 + Math.max(0, levels) / 10); c > 0 && !fit.isEmpty(); c--) {
            Enchantment e = fit.remove(r.nextInt(fit.size()));
            // Levels here are simply scaled, not drawn by the server's enchanting algorithm:
            // levels 30 and a maximum of 5 give round(5 x 0.75..1.25), so 4 to 6, capped at 5.
            int level = (int) Math.max(1, Math.min(e.getMaxLevel(), Math.round(e.getMaxLevel() * levels / 30.0 * (0.75 + r.nextDouble() / 2))));
            if (meta instanceof EnchantmentStorageMeta s) s.addStoredEnchant(e, level, true);
            else meta.addEnchant(e, level, true);
        }
        out.setItemMeta(meta);
        return out;
    }

    // ---- loot ----
    /** Base of a LootTable: a few stacks from a common or (rich tables) treasure pool. */
    public static class Botin {
        private final boolean rich;

        public Botin(boolean rich) { this.rich = rich; }

        /**
         * The context is ignored and stacks come from one of two fixed pools, not the table's own
         * entries as on the server: 3 to 7 stacks of 1 to 8 each (1 for single-stack items).
         */
        public Collection<ItemStack> populateLoot(Random r, LootContext context) {
            List<Material> pool = new ArrayList<>();
            for (String s : (rich ? "DIAMOND GOLD_INGOT EMERALD ENCHANTED_GOLDEN_APPLE NETHERITE_INGOT DIAMOND_SWORD GOLDEN_APPLE"
                    : "IRON_INGOT GOLD_INGOT BREAD ROTTEN_FLESH BONE STRING ARROW COAL GOLDEN_APPLE DIAMOND").split(" "))
                if (mat(s) != null) pool.add(mat(s));
            List<ItemStack> out = new ArrayList<>();
            for (int i = 3 + r.nextInt(5); i > 0 && !pool.isEmpty(); i--) {
                Material m = pool.get(r.nextInt(pool.size()));
                out.add(new ItemStack(m, 1 + r.nextInt(Math.min(maxStack(m), 8))));
            }
            return out;
        }

        public void fillInventory(Inventory inv, Random r, LootContext context) {
            for (ItemStack s : populateLoot(r, context)) {
                List<Integer> free = new ArrayList<>();
                for (int i = 0; i < inv.getSize(); i++) if (inv.getItem(i) == null) free.add(i);
                if (free.isEmpty()) inv.addItem(s);
                else inv.setItem(free.get(r.nextInt(free.size())), s);
            }
        }
    }
}
