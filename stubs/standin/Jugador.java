// Stand-in for the Paper server (not the real server): base of a player (records what it is sent).
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.command.CommandSender;
import org.bukkit.damage.DamageSource;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.scoreboard.Scoreboard;

public class Jugador extends Vivo {
    /** When true every recorded message/title is also printed as "[name] text". */
    public static boolean echo;
    final String nombre;
    final List<String> messages = new ArrayList<>(), titles = new ArrayList<>();
    GameMode mode = GameMode.SURVIVAL;
    PlayerInventory inv;
    Inventory ender, open;
    Location respawn;
    Scoreboard board;

    public Jugador(String name) {
        super(EntityType.PLAYER, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
        nombre = name;
    }

    Player p() { return (Player) self; }
    public List<String> messages() { return messages; }
    public List<String> titles() { return titles; }
    void record(List<String> to, String text) {
        to.add(text);
        if (echo) System.out.println("[" + nombre + "] " + text);
    }

    @Override public String getName() { return nombre; }
    public boolean isOnline() { return Servidor.get().players().contains(self); }
    public void sendMessage(String m) { record(messages, m); }
    public void sendMessage(Component m) { record(messages, plain(m)); }
    public void sendActionBar(Component m) { record(titles, plain(m)); }
    final List<net.kyori.adventure.bossbar.BossBar> bars = new ArrayList<>();
    final List<net.kyori.adventure.resource.ResourcePackInfo> packs = new ArrayList<>();
    /** Boss bars shown to the player; resource packs it was offered (and not removed). */
    public List<net.kyori.adventure.bossbar.BossBar> bars() { return bars; }
    public List<net.kyori.adventure.resource.ResourcePackInfo> packs() { return packs; }
    public void showBossBar(net.kyori.adventure.bossbar.BossBar b) { if (!bars.contains(b)) bars.add(b); }
    public void hideBossBar(net.kyori.adventure.bossbar.BossBar b) { bars.remove(b); }
    public void sendResourcePacks(net.kyori.adventure.resource.ResourcePackRequest r) { packs.addAll(r.packs()); }
    public void removeResourcePacks(UUID id, UUID... others) {
        List<UUID> ids = new ArrayList<>(List.of(others));
        ids.add(id);
        packs.removeIf(i -> ids.contains(i.id()));
    }
    public void showTitle(Title t) {
        String sub = plain(t.subtitle());
        record(titles, plain(t.title()) + (sub.isEmpty() ? "" : " | " + sub));
    }
    public boolean performCommand(String line) { return Servidor.get().dispatch((CommandSender) self, line); }
    /**
     * Every permission is granted exactly when the player is an operator, whatever the node,
     * unlike Bukkit, where a permission's defaults and attachments decide.
     */
    public boolean hasPermission(String perm) { return p().isOp(); }

    public GameMode getGameMode() { return mode; }
    public void setGameMode(GameMode m) {
        if (m == mode) return;
        PlayerGameModeChangeEvent ev = new PlayerGameModeChangeEvent(p(), m);
        Servidor.get().callEvent(ev);
        if (ev.isCancelled()) return;
        mode = m;
        boolean fly = m == GameMode.CREATIVE || m == GameMode.SPECTATOR;
        p().setAllowFlight(fly);
        p().setFlying(m == GameMode.SPECTATOR || fly && p().isFlying());
    }
    @Override boolean immune() { return mode == GameMode.CREATIVE || mode == GameMode.SPECTATOR; }

    public PlayerInventory getInventory() { return inv != null ? inv : (inv = Inventarios.player(p())); }
    /** As on a server, a player's equipment is his inventory's hands and armour. */
    @Override public EntityEquipment getEquipment() { return equipment != null ? equipment : (equipment = Proxies.make(EntityEquipment.class, Proxies.baseOf(getInventory()))); }
    public Inventory getEnderChest() { return ender != null ? ender : (ender = Inventarios.create(p(), 27, InventoryType.ENDER_CHEST, null)); }
    /**
     * No InventoryOpenEvent is fired and the view is rebuilt on each call, unlike Bukkit, which
     * fires the event and can cancel the opening.
     */
    public InventoryView openInventory(Inventory i) { open = i; return getOpenInventory(); }
    /**
     * Only forgets the open inventory; no InventoryCloseEvent is fired here, unlike Bukkit.
     */
    public void closeInventory() { open = null; }
    public InventoryView getOpenInventory() {
        InventoryView v = Proxies.make(InventoryView.class, new Object());
        Proxies.props(v).put("TopInventory", open != null ? open : getInventory());
        Proxies.props(v).put("BottomInventory", getInventory());
        Proxies.props(v).put("Player", self);
        return v;
    }

    public Location getRespawnLocation() { return respawn == null ? null : respawn.clone(); }
    public Location getRespawnLocation(boolean load) { return getRespawnLocation(); }
    public void setRespawnLocation(Location l) { setRespawnLocation(l, false); }
    /** As Paper: PlayerSetSpawnEvent first; a cancelled event keeps the old point. */
    public void setRespawnLocation(Location l, boolean force) {
        com.destroystokyo.paper.event.player.PlayerSetSpawnEvent ev = new com.destroystokyo.paper.event.player.PlayerSetSpawnEvent(p(), l == null ? null : l.clone(), force);
        Servidor.get().callEvent(ev);
        if (!ev.isCancelled()) respawn = l == null ? null : l.clone();
    }
    public Scoreboard getScoreboard() { return board != null ? board : Bukkit.getScoreboardManager().getMainScoreboard(); }
    public void setScoreboard(Scoreboard s) { board = s; }
    public com.destroystokyo.paper.profile.PlayerProfile getPlayerProfile() {
        com.destroystokyo.paper.profile.PlayerProfile pr = Proxies.make(com.destroystokyo.paper.profile.PlayerProfile.class, new Object());
        Proxies.props(pr).put("Id", id);
        Proxies.props(pr).put("Name", nombre);
        return pr;
    }

    /** Teleports with PlayerTeleportEvent (none while the player is in no world yet). */
    @Override public boolean teleport(Location to) {
        if (getWorld() == null) { move(to); return true; }
        if (removed || dead) return false;
        PlayerTeleportEvent ev = new PlayerTeleportEvent(p(), getLocation(), to.clone(), PlayerTeleportEvent.TeleportCause.PLUGIN);
        Servidor.get().callEvent(ev);
        if (ev.isCancelled()) return false;
        leaveVehicle();
        move(ev.getTo());
        return true;
    }
    @Override public void move(Location to) {
        World from = getWorld();
        super.move(to);
        if (from != null && from != getWorld()) Servidor.get().callEvent(new PlayerChangedWorldEvent(p(), from));
    }

    @Override void die(DamageSource s) {
        dead = true;
        health = 0;
        List<ItemStack> drops = new ArrayList<>();
        for (ItemStack it : getInventory().getContents()) if (it != null) drops.add(it);
        // The death event always offers 0 dropped experience and the fixed message "NAME died",
        // whatever the damage source, unlike the server's cause-specific death messages.
        PlayerDeathEvent ev = new PlayerDeathEvent(p(), drops, 0, Component.text(nombre + " died"));
        Servidor.get().callEvent(ev);
        if (!ev.getKeepInventory()) { getInventory().clear(); drop(ev.getDrops()); }
        if (!ev.getKeepLevel()) { p().setLevel(0); p().setExp(0); }
        effects.clear();
        fire = 0;
        leaveVehicle();
    }

    /** Back to life at the respawn location (else the main world's spawn), firing PlayerRespawnEvent. */
    public void respawn() {
        dead = false;
        health = getAttribute(Attribute.MAX_HEALTH).getValue();
        absorption = 0;
        p().setFoodLevel(20);
        p().setSaturation(5f);
        Location at = respawn != null ? respawn : Servidor.get().worlds().iterator().next().getSpawnLocation();
        PlayerRespawnEvent ev = new PlayerRespawnEvent(p(), at, respawn != null, false, PlayerRespawnEvent.RespawnReason.DEATH);
        Servidor.get().callEvent(ev);
        move(ev.getRespawnLocation());
    }
    @Override public void tick() {
        if (dead && isOnline()) respawn();
        super.tick();
    }
    @Override public void remove() {
        if (getWorld() != null) Mundo.of(getWorld()).remove(self);
    }
}
