// Stand-in for the Paper server API (not the real server): a world in memory (base of the World proxies), its blocks, block data/states, chunks and border.
package standin;

import java.io.File;
import java.io.IOException;
import java.util.*;
import java.util.function.Consumer;
import org.bukkit.*;
import org.bukkit.block.*;
import org.bukkit.block.data.Ageable;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Powerable;
import org.bukkit.block.data.type.SculkShrieker;
import org.bukkit.block.data.type.TNT;
import org.bukkit.entity.*;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public class Mundo {
    /** Run every tick after the worlds advanced (hook for other parts, e.g. fuses). */
    public static final List<Runnable> TICKERS = new ArrayList<>();
    private static final Set<String> BLAST_PROOF = Set.of("BEDROCK", "BARRIER", "OBSIDIAN", "CRYING_OBSIDIAN", "END_PORTAL_FRAME", "REINFORCED_DEEPSLATE");

    private static final Map<String, Mundo> ON_DISK = new HashMap<>();

    public record Pos(int x, int y, int z) { }

    private final String name;
    private final World.Environment env;
    private final WorldType type;
    private final ChunkGenerator gen;
    private final long seed;
    private final UUID uid = UUID.randomUUID();
    private World self;
    private final Map<Pos, BlockData> blocks = new HashMap<>();
    private final Map<Pos, java.lang.ref.WeakReference<Block>> blockObjs = new HashMap<>();   // one Block object per place while in use
    private final Map<Pos, Object[]> tiles = new HashMap<>();   // {PersistentDataContainer, Inventory}
    private final Map<Long, Chunk> chunks = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final Map<GameRule<?>, Object> rules = new HashMap<>();
    private final Set<Long> unloaded = new HashSet<>();
    private int topSet = Integer.MIN_VALUE, sweepAt = 50000;
    private Location spawn;
    private long fullTime;
    private WorldBorder border;

    private Mundo(WorldCreator c) {
        name = c.name(); env = c.environment(); type = c.type(); gen = c.generator(); seed = c.seed();
    }

    /** The world of that name if loaded, else a new one (folder and level.dat made, added to the server). */
    public static World create(WorldCreator c) {
        for (World w : Servidor.get().worlds()) if (w.getName().equals(c.name())) return w;
        Mundo old = ON_DISK.remove(c.name());
        if (old != null && new File(old.getWorldFolder(), "level.dat").isFile()) {
            Servidor.get().addWorld(old.self);
            for (Entity e : old.entities) if (!(e instanceof Player)) Servidor.get().track(e);
            return old.self;
        }
        Mundo m = new Mundo(c);
        World w = Proxies.make(World.class, m);
        m.self = w;
        Proxies.props(w).put("Difficulty", Difficulty.NORMAL);
        File dir = m.getWorldFolder();
        try {
            dir.mkdirs();
            new File(dir, "level.dat").createNewFile();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        Location fixed = m.gen == null ? null : m.gen.getFixedSpawnLocation(w, new Random(m.seed));
        m.spawn = fixed != null ? fixed : new Location(w, 0, m.gen == null ? m.getHighestBlockYAt(0, 0, HeightMap.MOTION_BLOCKING) + 1 : 64, 0);
        Servidor.get().addWorld(w);
        return w;
    }

    /** The base of a world made here. */
    public static Mundo of(World w) { return (Mundo) Proxies.baseOf(w); }

    /** Removes a world from the server (Bukkit.unloadWorld): false while players are in it or for the main world.
     *  Its blocks and entities stay "on disk": loading it again while its level.dat exists gives them back. */
    public static boolean unload(World w, boolean save) {
        // The save argument is ignored, unlike Bukkit, which skips saving when it is false.
        if (w == null || !w.getPlayers().isEmpty() || Servidor.get().worlds().iterator().next() == w) return false;
        Servidor.get().removeWorld(w);
        for (Entity e : of(w).entities) if (!(e instanceof Player)) Servidor.get().untrack(e);
        ON_DISK.put(w.getName(), of(w));
        return true;
    }

    /** One server tick for every world, then the TICKERS. */
    public static void tickAll() {
        for (World w : new ArrayList<>(Servidor.get().worlds())) {
            Mundo m = of(w);
            if (m != null && !Boolean.FALSE.equals(m.getGameRuleValue(GameRules.ADVANCE_TIME))) m.fullTime++;
            if (m != null) Entidades.tick(w);
        }
        for (Runnable r : new ArrayList<>(TICKERS)) r.run();
    }

    public void add(Entity e) { if (!entities.contains(e)) entities.add(e); }
    public void remove(Entity e) { entities.remove(e); }
    public List<Entity> entities() { return entities; }

    // --- identity ---
    public String getName() { return name; }
    public UUID getUID() { return uid; }
    public World.Environment getEnvironment() { return env; }
    public long getSeed() { return seed; }
    public File getWorldFolder() { return new File(Servidor.get().worldContainer(), name); }
    public int getMinHeight() { return env == World.Environment.NORMAL ? -64 : 0; }
    public int getMaxHeight() { return env == World.Environment.NORMAL ? 320 : 256; }
    public int getSeaLevel() { return env == World.Environment.NETHER ? 32 : 63; }
    public boolean hasCeiling() { return env == World.Environment.NETHER; }
    @Override public String toString() { return "World{" + name + "}"; }

    // --- terrain and blocks ---
    private Material generated(int x, int y, int z) {
        // With a custom generator the generator is never asked for terrain, so every unset block
        // reads as air, unlike the server, which fills chunks from the ChunkGenerator.
        if (gen != null) return Material.AIR;
        switch (env) {
            case NETHER: return y == 0 || y == 127 ? Material.BEDROCK : y <= 40 ? Material.NETHERRACK : Material.AIR;
            case THE_END: return y >= 40 && y <= 60 && x * x + z * z <= 3600 ? Material.END_STONE : Material.AIR;
            default:
                if (y == -64) return Material.BEDROCK;
                if (type == WorldType.FLAT) return y < -61 ? Material.DIRT : y == -61 ? Material.GRASS_BLOCK : Material.AIR;
                return y < 60 ? Material.STONE : y < 64 ? Material.DIRT : y == 64 ? Material.GRASS_BLOCK : Material.AIR;
        }
    }

    private int generatedTop() {
        if (gen != null) return getMinHeight() - 1;
        return switch (env) { case NETHER -> 127; case THE_END -> 60; default -> type == WorldType.FLAT ? -61 : 64; };
    }

    /** The material at a place (air outside the height range). */
    public Material type(int x, int y, int z) {
        if (y < getMinHeight() || y >= getMaxHeight()) return Material.AIR;
        BlockData d = blocks.get(new Pos(x, y, z));
        return d != null ? d.getMaterial() : generated(x, y, z);
    }

    public BlockData data(int x, int y, int z) {
        BlockData d = blocks.get(new Pos(x, y, z));
        return d != null ? d.clone() : blockData(type(x, y, z));
    }

    public void set(int x, int y, int z, BlockData d) {
        if (y < getMinHeight() || y >= getMaxHeight()) return;
        chunk(x >> 4, z >> 4);
        Pos p = new Pos(x, y, z);
        if (type(x, y, z) != d.getMaterial()) tiles.remove(p);
        blocks.put(p, d.clone());
        if (!d.getMaterial().isAir()) topSet = Math.max(topSet, y);
    }

    public Block getBlockAt(int x, int y, int z) {
        chunk(x >> 4, z >> 4);
        Pos p = new Pos(x, y, z);
        java.lang.ref.WeakReference<Block> r = blockObjs.get(p);
        Block b = r == null ? null : r.get();
        if (b != null) return b;
        if (blockObjs.size() > sweepAt) {
            blockObjs.values().removeIf(w -> w.get() == null);
            sweepAt = Math.max(50000, blockObjs.size() * 2);
        }
        b = Proxies.make(Block.class, new Bloque(this, p));
        blockObjs.put(p, new java.lang.ref.WeakReference<>(b));
        return b;
    }

    public int getHighestBlockYAt(int x, int z, HeightMap map) {
        for (int y = Math.min(getMaxHeight() - 1, Math.max(topSet, generatedTop())); y >= getMinHeight(); y--) {
            Material m = type(x, y, z);
            boolean hit = map == HeightMap.WORLD_SURFACE ? !m.isAir()
                    : (m.isSolid() || m == Material.WATER || m == Material.LAVA)
                    && !(map == HeightMap.MOTION_BLOCKING_NO_LEAVES && m.name().endsWith("_LEAVES"));
            if (hit) return y;
        }
        return getMinHeight();
    }

    public RayTraceResult rayTraceBlocks(Location start, Vector dir, double max, FluidCollisionMode fluids, boolean ignorePassable) {
        Vector step = dir.clone().normalize().multiply(0.05);
        Vector at = start.toVector();
        for (double d = 0; d <= max; d += 0.05, at.add(step)) {
            Material m = type(at.getBlockX(), at.getBlockY(), at.getBlockZ());
            boolean liquid = m == Material.WATER || m == Material.LAVA;
            // Samples the line every 0.05 blocks and treats any hit block as a full cube, unlike
            // the server, which traces against real block shapes, so slabs, fences and similar
            // blocks are hit where the server would miss them.
            if (m.isAir() || liquid && fluids == FluidCollisionMode.NEVER || ignorePassable && !m.isSolid() && !liquid) continue;
            return new RayTraceResult(getBlockAt(at.getBlockX(), at.getBlockY(), at.getBlockZ()));
        }
        return null;
    }

    /** Block entity data of a place: {PersistentDataContainer, Inventory or null}. */
    Object[] tile(Pos p) {
        Object[] t = tiles.get(p);
        if (t != null) return t;
        Material m = type(p.x(), p.y(), p.z());
        t = new Object[] {Datos.container(), null};
        tiles.put(p, t);
        InventoryType it = invType(m);
        if (it != null) t[1] = Inventarios.create((InventoryHolder) getBlockAt(p.x(), p.y(), p.z()).getState(false), it.getDefaultSize(), it, null);
        return t;
    }

    /** The inventory kind of a container block, or null. */
    private static InventoryType invType(Material m) {
        // A brewing stand gets a hopper inventory and a crafter a dispenser one here, unlike
        // Bukkit, which gives them the BREWING and CRAFTER inventory types.
        String n = m.name().replaceAll(".*SHULKER_BOX", "SHULKER_BOX").replace("TRAPPED_", "").replaceAll("BLAST_FURNACE|SMOKER", "FURNACE")
                .replaceAll("BREWING_STAND", "HOPPER").replaceAll("CRAFTER", "DISPENSER");
        try { return n.equals("ENDER_CHEST") ? null : InventoryType.valueOf(n); } catch (IllegalArgumentException e) { return null; }
    }

    /** The BlockState interface of a material. */
    static Class<? extends BlockState> stateType(Material m) {
        String n = m.name();
        if (n.equals("CHEST") || n.equals("TRAPPED_CHEST")) return Chest.class;
        if (invType(m) != null) return Container.class;
        if (n.endsWith("CAMPFIRE")) return Campfire.class;
        if (n.equals("BEEHIVE") || n.equals("BEE_NEST")) return Beehive.class;
        if (n.startsWith("SUSPICIOUS_")) return BrushableBlock.class;
        if (n.equals("CHISELED_BOOKSHELF")) return ChiseledBookshelf.class;
        if (n.equals("DECORATED_POT")) return DecoratedPot.class;
        if (n.equals("JUKEBOX")) return Jukebox.class;
        if (n.equals("LECTERN")) return Lectern.class;
        return n.matches(".*(_SIGN|_BANNER|_BED|_HEAD|_SKULL)|SPAWNER|BEACON|ENDER_CHEST|BELL|CONDUIT|ENCHANTING_TABLE")
                ? TileState.class : BlockState.class;
    }

    /** Base of a Block proxy. */
    public static final class Bloque {
        private final Mundo m;
        private final Pos p;

        Bloque(Mundo m, Pos p) { this.m = m; this.p = p; }
        public World getWorld() { return m.self; }
        public int getX() { return p.x(); }
        public int getY() { return p.y(); }
        public int getZ() { return p.z(); }
        public Material getType() { return m.type(p.x(), p.y(), p.z()); }
        /**
         * The physics flag is ignored, so neighbouring blocks never update, unlike the server when
         * physics is true.
         */
        public void setType(Material t, boolean physics) { m.set(p.x(), p.y(), p.z(), blockData(t)); }
        public BlockData getBlockData() { return m.data(p.x(), p.y(), p.z()); }
        public void setBlockData(BlockData d, boolean physics) { m.set(p.x(), p.y(), p.z(), d); }
        /**
         * The snapshot flag is ignored, so every call gives a new state with its own copy of the
         * block data.
         */
        public BlockState getState(boolean snapshot) {
            BlockData d = getBlockData();
            return Proxies.make(stateType(d.getMaterial()), new Estado(m, p, d));
        }
        /** Bone meal: a sapling becomes a small tree, a crop ages. */
        public boolean applyBoneMeal(BlockFace face) {
            String n = getType().name();
            // A sapling turns into a fixed tree of five logs on every use, unlike the server,
            // where bone meal only sometimes advances a sapling and tree shapes vary.
            if (n.endsWith("_SAPLING")) {
                Material log = material(n.replace("_SAPLING", "_LOG"), Material.OAK_LOG), leaves = material(n.replace("_SAPLING", "_LEAVES"), Material.OAK_LEAVES);
                int x = p.x(), y = p.y(), z = p.z();
                for (int dy = 2; dy <= 5; dy++) {
                    int r = dy < 4 ? 2 : 1;
                    for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++)
                        if ((Math.abs(dx) < r || Math.abs(dz) < r || dy < 4) && m.type(x + dx, y + dy, z + dz).isAir()) m.set(x + dx, y + dy, z + dz, blockData(leaves));
                }
                for (int dy = 0; dy < 5; dy++) m.set(x, y + dy, z, blockData(log));
                return true;
            }
            BlockData d = getBlockData();
            if (!(d instanceof Ageable a) || a.getAge() >= a.getMaximumAge()) return false;
            a.setAge(Math.min(a.getMaximumAge(), a.getAge() + 2 + new Random().nextInt(4)));
            setBlockData(a, true);
            return true;
        }
        @Override public String toString() { return "Block{" + m.name + "," + p.x() + "," + p.y() + "," + p.z() + "}"; }
    }

    /** Base of a BlockState proxy: its own block data; block entity data (PDC, inventory) is the block's live one. */
    public static final class Estado {
        private final Mundo m;
        private final Pos p;
        private final BlockData data;

        Estado(Mundo m, Pos p, BlockData data) { this.m = m; this.p = p; this.data = data; }
        public Block getBlock() { return m == null ? null : m.getBlockAt(p.x(), p.y(), p.z()); }
        public Material getType() { return data.getMaterial(); }
        public boolean update(boolean force, boolean physics) {
            if (m == null || !force && m.type(p.x(), p.y(), p.z()) != data.getMaterial()) return false;
            m.set(p.x(), p.y(), p.z(), data);
            return true;
        }
        private Object[] tile() { return m == null ? new Object[] {Datos.container(), null} : m.tile(p); }
        public PersistentDataContainer getPersistentDataContainer() { return (PersistentDataContainer) tile()[0]; }
        public Inventory getInventory() { return (Inventory) tile()[1]; }
        @Override public String toString() { return "BlockState{" + data.getAsString() + "@" + p + "}"; }
    }

    // --- block data ---
    private static final Map<String, Integer> AGES = Map.ofEntries(Map.entry("WHEAT", 7), Map.entry("CARROTS", 7),
            Map.entry("POTATOES", 7), Map.entry("BEETROOTS", 3), Map.entry("NETHER_WART", 3), Map.entry("MELON_STEM", 7),
            Map.entry("PUMPKIN_STEM", 7), Map.entry("SWEET_BERRY_BUSH", 3), Map.entry("COCOA", 2), Map.entry("SUGAR_CANE", 15),
            Map.entry("CACTUS", 15), Map.entry("CHORUS_FLOWER", 5), Map.entry("KELP", 25), Map.entry("BAMBOO", 1),
            Map.entry("TORCHFLOWER_CROP", 1), Map.entry("PITCHER_CROP", 4), Map.entry("FIRE", 15), Map.entry("FROSTED_ICE", 3));

    /** Fresh block data of a material (Material.createBlockData). */
    public static BlockData blockData(Material m) {
        String n = m.name();
        List<Class<?>> more = new ArrayList<>();
        if (AGES.containsKey(n)) more.add(Ageable.class);
        if (n.matches(".*(_BUTTON|_DOOR|_TRAPDOOR|_FENCE_GATE)|LEVER|REPEATER|COMPARATOR|OBSERVER|BELL|NOTE_BLOCK|LECTERN|TRIPWIRE(_HOOK)?")
                || n.endsWith("_PRESSURE_PLATE") && !n.contains("WEIGHTED")) more.add(Powerable.class);
        if (n.equals("SCULK_SHRIEKER")) more.add(SculkShrieker.class);
        if (n.equals("TNT")) more.add(TNT.class);
        Dato d = new Dato(m);
        d.self = Proxies.make(BlockData.class, d, more.toArray(new Class<?>[0]));
        return d.self;
    }

    private static Material material(String n, Material or) {
        try { return Material.valueOf(n); } catch (IllegalArgumentException e) { return or; }
    }

    /** Block data from its string form, e.g. "minecraft:chorus_flower[age=0]" (Bukkit.createBlockData). */
    public static BlockData blockData(String s) {
        int b = s.indexOf('[');
        String id = (b < 0 ? s : s.substring(0, b)).trim();
        Material m = Material.valueOf(id.substring(id.indexOf(':') + 1).toUpperCase(Locale.ROOT));
        BlockData d = blockData(m);
        if (b >= 0) for (String kv : s.substring(b + 1, s.lastIndexOf(']')).split(",")) {
            String[] p = kv.split("=", 2);
            if (p.length < 2) continue;
            StringBuilder k = new StringBuilder();
            for (String w : p[0].trim().split("_")) if (!w.isEmpty()) k.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
            String v = p[1].trim();
            Object val = v.equals("true") || v.equals("false") ? (Object) Boolean.valueOf(v) : v.matches("-?\\d+") ? (Object) Integer.valueOf(v) : v;
            Proxies.props(d).put(k.toString(), val);
        }
        return d;
    }

    /** Base of a BlockData proxy; its properties (age, powered, ...) are the proxy's properties. */
    public static final class Dato {
        private final Material material;
        BlockData self;

        Dato(Material m) { material = m; }
        public Material getMaterial() { return material; }
        public int getMaximumAge() { return AGES.getOrDefault(material.name(), 0); }
        public BlockData clone() {
            BlockData c = blockData(material);
            Proxies.props(c).putAll(Proxies.props(self));
            return c;
        }
        public boolean matches(BlockData o) { return o != null && o.getMaterial() == material && Proxies.props(o).equals(Proxies.props(self)); }
        public BlockState createBlockState() { return Proxies.make(stateType(material), new Estado(null, null, clone())); }
        public String getAsString() {
            StringJoiner j = new StringJoiner(",", "[", "]").setEmptyValue("");
            new TreeMap<>(Proxies.props(self)).forEach((k, v) -> j.add(k.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase(Locale.ROOT) + "=" + v));
            return "minecraft:" + material.name().toLowerCase(Locale.ROOT) + j;
        }
        @Override public String toString() { return getAsString(); }
    }

    // --- chunks ---
    private static long key(int x, int z) { return (long) x << 32 ^ (z & 0xffffffffL); }

    private Chunk chunk(int cx, int cz) {
        long k = key(cx, cz);
        Chunk c = chunks.get(k);
        if (c != null) { unloaded.remove(k); return c; }
        c = Proxies.make(Chunk.class, new Trozo(this, cx, cz));
        chunks.put(k, c);
        // The first access to any chunk fires ChunkLoadEvent with newChunk set to true, even for a
        // world that was loaded again.
        Servidor.get().callEvent(new ChunkLoadEvent(c, true));
        return c;
    }

    public Chunk getChunkAt(int x, int z) { return chunk(x, z); }
    public boolean isChunkGenerated(int x, int z) { return chunks.containsKey(key(x, z)) || isChunkLoaded(x, z); }
    public boolean isChunkLoaded(int x, int z) {
        if (chunks.containsKey(key(x, z)) && !unloaded.contains(key(x, z))) return true;
        // Besides chunks touched here, a chunk counts as loaded within 2 chunks of spawn or 8
        // chunks of any player in the world, fixed radii rather than the server's view and spawn
        // settings.
        if (Math.abs((spawn.getBlockX() >> 4) - x) <= 2 && Math.abs((spawn.getBlockZ() >> 4) - z) <= 2) return true;
        for (Player p : getPlayers()) {
            Location l = p.getLocation();
            if (Math.abs((l.getBlockX() >> 4) - x) <= 8 && Math.abs((l.getBlockZ() >> 4) - z) <= 8) return true;
        }
        return false;
    }

    /** Base of Chunk and ChunkSnapshot proxies (snapshots read the live world). */
    public static final class Trozo {
        private final Mundo m;
        private final int x, z;

        Trozo(Mundo m, int x, int z) { this.m = m; this.x = x; this.z = z; }
        public int getX() { return x; }
        public int getZ() { return z; }
        public World getWorld() { return m.self; }
        public ChunkSnapshot getChunkSnapshot(boolean a, boolean b, boolean c) { return Proxies.make(ChunkSnapshot.class, this); }
        public Material getBlockType(int bx, int y, int bz) { return m.type((x << 4) + bx, y, (z << 4) + bz); }
    }

    // --- spawn, time, rules, border ---
    public Location getSpawnLocation() { return spawn.clone(); }
    public boolean setSpawnLocation(Location l) { spawn = new Location(self, l.getX(), l.getY(), l.getZ(), l.getYaw(), l.getPitch()); return true; }
    public long getTime() { return fullTime % 24000; }
    public void setTime(long t) { long d = (t - fullTime) % 24000; fullTime += d < 0 ? d + 24000 : d; }

    @SuppressWarnings("unchecked")
    public <T> T getGameRuleValue(GameRule<T> r) { return rules.containsKey(r) ? (T) rules.get(r) : r.getDefaultValue(); }
    public <T> boolean setGameRule(GameRule<T> r, T v) { rules.put(r, v); return true; }

    public WorldBorder getWorldBorder() {
        if (border == null) border = Proxies.make(WorldBorder.class, new Borde(self));
        return border;
    }

    /** Base of a WorldBorder proxy. */
    public static final class Borde {
        private final World w;
        private double x, z, size = 5.9999968E7;

        Borde(World w) { this.w = w; }
        public Location getCenter() { return new Location(w, x, 0, z); }
        public void setCenter(double x, double z) { this.x = x; this.z = z; }
        public double getSize() { return size; }
        public void setSize(double s) { size = s; }
        public void reset() { x = z = 0; size = 5.9999968E7; }
    }

    // --- entities ---
    public List<Entity> getEntities() {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities) if (!(e instanceof Player)) out.add(e);
        out.addAll(getPlayers());
        return out;
    }

    public List<Player> getPlayers() {
        List<Player> out = new ArrayList<>();
        for (Player p : Servidor.get().players()) if (p.getWorld() == self) out.add(p);
        return out;
    }

    public List<LivingEntity> getLivingEntities() { return getEntitiesByClass(LivingEntity.class).stream().toList(); }

    public <T extends Entity> Collection<T> getEntitiesByClass(Class<T> c) {
        List<T> out = new ArrayList<>();
        for (Entity e : getEntities()) if (c.isInstance(e)) out.add(c.cast(e));
        return out;
    }

    public Collection<Entity> getNearbyEntities(Location at, double dx, double dy, double dz) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : getEntities()) {
            Location l = e.getLocation();
            if (Math.abs(l.getX() - at.getX()) <= dx && Math.abs(l.getY() - at.getY()) <= dy && Math.abs(l.getZ() - at.getZ()) <= dz) out.add(e);
        }
        return out;
    }

    public Collection<LivingEntity> getNearbyLivingEntities(Location at, double dx, double dy, double dz) {
        List<LivingEntity> out = new ArrayList<>();
        for (Entity e : getNearbyEntities(at, dx, dy, dz)) if (e instanceof LivingEntity le) out.add(le);
        return out;
    }

    public Entity getEntity(UUID id) {
        for (Entity e : getEntities()) if (e.getUniqueId().equals(id)) return e;
        return null;
    }

    public <T extends Entity> T spawn(Location at, Class<T> c, Consumer<? super T> init) {
        return Entidades.spawn(self, at, c, init);
    }

    public Entity spawnEntity(Location at, EntityType t) { return Entidades.spawn(self, at, t); }

    public Item dropItem(Location at, ItemStack stack) {
        Item i = spawn(at, Item.class, null);
        i.setItemStack(stack);
        return i;
    }

    public LightningStrike strikeLightningEffect(Location at) {
        LightningStrike s = spawn(at, LightningStrike.class, null);
        s.remove();
        return s;
    }

    public LightningStrike strikeLightning(Location at) {
        // Every living entity within 3 blocks across and 6 up or down takes a plain 5 damage and
        // none is set on fire, unlike the server, whose lightning also ignites entities.
        for (LivingEntity le : getNearbyLivingEntities(at, 3, 6, 3)) le.damage(5);
        return strikeLightningEffect(at);
    }

    /** Blocks an explosion of that power at that centre breaks. */
    public List<Block> blast(Location c, float power) {
        List<Block> out = new ArrayList<>();
        int r = (int) Math.ceil(power);
        for (int x = -r; x <= r; x++) for (int y = -r; y <= r; y++) for (int z = -r; z <= r; z++) {
            int bx = c.getBlockX() + x, by = c.getBlockY() + y, bz = c.getBlockZ() + z;
            double dx = bx + 0.5 - c.getX(), dy = by + 0.5 - c.getY(), dz = bz + 0.5 - c.getZ();
            Material m = type(bx, by, bz);
            // Every non-air block inside the sphere of radius power is broken unless it is listed
            // in BLAST_PROOF, so liquids and other strong blocks break too, unlike the server,
            // where block blast resistance and rays decide.
            if (dx * dx + dy * dy + dz * dz <= power * power && !m.isAir() && !BLAST_PROOF.contains(m.name())) out.add(getBlockAt(bx, by, bz));
        }
        return out;
    }

    /**
     * The setFire flag is ignored and broken blocks are set to air without dropping items, unlike
     * the server, and an explosion with no source entity fires no explode event here.
     */
    public boolean createExplosion(Location at, float power, boolean setFire, boolean breakBlocks, Entity source) {
        List<Block> hit = breakBlocks ? blast(at, power) : new ArrayList<>();
        if (source != null) {
            org.bukkit.event.entity.EntityExplodeEvent ev = new org.bukkit.event.entity.EntityExplodeEvent(source, at, hit, power);
            Servidor.get().callEvent(ev);
            if (ev.isCancelled()) return false;
            hit = ev.blockList();
        }
        for (Block b : hit) b.setType(Material.AIR, false);
        double reach = power * 2;
        for (LivingEntity le : getNearbyLivingEntities(at, reach, reach, reach)) {
            double d = le.getLocation().distance(at);
            if (d > reach || le == source) continue;
            double impact = 1 - d / reach;
            double dmg = (impact * impact + impact) / 2 * 7 * reach + 1;
            if (source == null) le.damage(dmg, org.bukkit.damage.DamageSource.builder(org.bukkit.damage.DamageType.EXPLOSION).build()); else le.damage(dmg, source);
        }
        return true;
    }
}
