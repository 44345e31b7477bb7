// Stand-in for the Paper server (not the real server): base of every entity (location, motion, riders, removal).
package standin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.*;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

public class Entidad {
    private static int ids;
    /** The proxy this is the base of. */
    public Entity self;
    public final EntityType type;
    final UUID id;
    final int eid = ++ids;
    Location loc;
    Vector vel = new Vector();
    boolean removed, gravity, inBlock;
    int ticks, fire;
    Component name;
    final Set<String> tags = new HashSet<>();
    final List<Entity> riders = new ArrayList<>();
    Entity vehicle;
    PersistentDataContainer pdc;

    public Entidad(EntityType type, UUID id) { this.type = type; this.id = id; }

    static Entidad of(Entity e) { return (Entidad) Proxies.baseOf(e); }
    static String plain(Component c) { return c == null ? "" : PlainTextComponentSerializer.plainText().serialize(c); }

    public Location getLocation() { return loc == null ? null : loc.clone(); }
    public World getWorld() { return loc == null ? null : loc.getWorld(); }
    /**
     * The server refuses to teleport an entity with passengers; here it moves and riders follow.
     */
    public boolean teleport(Location to) {
        if (removed) return false;
        leaveVehicle();
        move(to);
        return true;
    }
    /** Moves with no event, changing the world's entity lists when the world changes; riders follow. */
    public void move(Location to) {
        World from = getWorld();
        loc = new Location(to.getWorld() != null ? to.getWorld() : from, to.getX(), to.getY(), to.getZ(), to.getYaw(), to.getPitch());
        if (from != null && from != loc.getWorld()) Mundo.of(from).remove(self);
        if (!removed && !isInWorld()) Mundo.of(loc.getWorld()).add(self);
        for (Entity r : riders) of(r).move(loc);
    }
    public void setRotation(float yaw, float pitch) { loc.setYaw(yaw); loc.setPitch(pitch); }
    public Vector getVelocity() { return vel.clone(); }
    public void setVelocity(Vector v) { vel = v.clone(); inBlock = false; }
    /**
     * Decided here by whether the block 0.05 below is passable, not by server physics.
     */
    public boolean isOnGround() { return loc != null && getWorld() != null && !loc.clone().add(0, -0.05, 0).getBlock().isPassable(); }
    public UUID getUniqueId() { return id; }
    public int getEntityId() { return eid; }
    public EntityType getType() { return type; }
    public String getName() {
        if (name != null) return plain(name);
        String n = type.name().replace('_', ' ').toLowerCase();
        return Character.toUpperCase(n.charAt(0)) + n.substring(1);
    }

    public void remove() {
        if (removed) return;
        leaveVehicle();
        for (Entity r : new ArrayList<>(riders)) removePassenger(r);
        removed = true;
        if (getWorld() != null) Mundo.of(getWorld()).remove(self);
        Servidor.get().untrack(self);
    }
    public boolean isDead() { return removed; }
    public boolean isInWorld() { return getWorld() != null && Mundo.of(getWorld()).entities().contains(self); }
    public boolean isValid() { return !self.isDead() && isInWorld(); }

    public Component customName() { return name; }
    public void customName(Component c) { name = c; }
    public Set<String> getScoreboardTags() { return tags; }
    public boolean addScoreboardTag(String t) { return tags.add(t); }
    public boolean removeScoreboardTag(String t) { return tags.remove(t); }

    public List<Entity> getPassengers() { return new ArrayList<>(riders); }
    public boolean addPassenger(Entity p) {
        if (p == self || riders.contains(p)) return false;
        p.leaveVehicle();
        riders.add(p);
        of(p).vehicle = self;
        of(p).move(loc);
        return true;
    }
    public boolean removePassenger(Entity p) {
        if (!riders.remove(p)) return false;
        of(p).vehicle = null;
        return true;
    }
    public Entity getVehicle() { return vehicle; }
    public boolean isInsideVehicle() { return vehicle != null; }
    public boolean leaveVehicle() { return vehicle != null && of(vehicle).removePassenger(self); }

    public int getFireTicks() { return fire; }
    public void setFireTicks(int t) { fire = t; }
    public int getTicksLived() { return ticks; }
    public boolean hasGravity() { return gravity; }
    public void setGravity(boolean g) { gravity = g; }
    public boolean isInBlock() { return inBlock; }

    public List<Entity> getNearbyEntities(double x, double y, double z) {
        List<Entity> out = new ArrayList<>();
        if (getWorld() == null) return out;
        for (Entity e : getWorld().getEntities()) {
            Location l = e.getLocation();
            if (e != self && Math.abs(l.getX() - loc.getX()) <= x && Math.abs(l.getY() - loc.getY()) <= y && Math.abs(l.getZ() - loc.getZ()) <= z) out.add(e);
        }
        return out;
    }
    public PersistentDataContainer getPersistentDataContainer() { return pdc != null ? pdc : (pdc = Datos.container()); }
    /**
     * Always false here; the server checks its metadata store.
     */
    public boolean hasMetadata(String key) { return false; }
    /**
     * Fixed 0.98 for every type here; the server sizes each type.
     */
    public double getWidth() { return 0.98; }
    public double getHeight() { return 0.98; }
    public BoundingBox getBoundingBox() {
        double w = self.getWidth() / 2;
        return new BoundingBox(loc.getX() - w, loc.getY(), loc.getZ() - w, loc.getX() + w, loc.getY() + self.getHeight(), loc.getZ() + w);
    }

    /** One server tick: falling and flying things move, TNT fuses burn, fireworks go off, falling blocks land. */
    public void tick() {
        ticks++;
        if (fire > 0) fire--;
        if (self instanceof LivingEntity || getWorld() == null) return;
        if (!inBlock && vehicle == null && (gravity || vel.lengthSquared() > 0)) {
            // No drag here, unlike the server: speed changes only by 0.04 gravity per tick,
            // falling at most 3.9.
            if (gravity) vel.setY(Math.max(vel.getY() - 0.04, -3.9));
            int pasos = (int) Math.ceil(vel.length() / 0.5); // half a block at most, so nothing passes a solid block
            Vector paso = vel.clone().multiply(1.0 / pasos);
            for (int i = 0; i < pasos && !inBlock; i++) {
                Location next = loc.clone().add(paso);
                if (!next.getBlock().isPassable()) { inBlock = true; vel = new Vector(); land(); }
                else move(next);
            }
        }
        if (removed) return;
        // Fireworks go off after a fixed 30 ticks here, whatever their power, which sets the
        // lifetime on the server.
        if (self instanceof TNTPrimed t) {
            t.setFuseTicks(t.getFuseTicks() - 1);
            if (t.getFuseTicks() <= 0) { getWorld().createExplosion(getLocation(), t.getYield(), false, true, self); remove(); }
        } else if (self instanceof Firework && ticks >= 30) remove();
    }

    void land() {
        // Non-arrow projectiles hitting a block are removed without the ProjectileHitEvent the
        // server fires.
        if (self instanceof FallingBlock f) {
            Block b = loc.getBlock();
            if (f.getBlockData() != null) {
                EntityChangeBlockEvent ev = new EntityChangeBlockEvent(self, b, f.getBlockData());
                Servidor.get().callEvent(ev);
                if (!ev.isCancelled()) b.setBlockData(f.getBlockData());
            }
            remove();
        } else if (self instanceof Projectile && !(self instanceof AbstractArrow)) remove();
    }

    @Override public String toString() { return getName() + "[" + id + "]"; }
}
