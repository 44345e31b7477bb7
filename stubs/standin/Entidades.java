// Stand-in for the Paper server (not the real server): makes entities and players, and ticks a world's entities.
package standin;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.event.entity.CreatureSpawnEvent;

public final class Entidades {
    private Entidades() { }

    private static final Set<EntityType> FALLING = EnumSet.of(EntityType.ITEM, EntityType.FALLING_BLOCK, EntityType.TNT,
            EntityType.EXPERIENCE_ORB, EntityType.ARROW, EntityType.SPLASH_POTION);

    /** The type whose interface is c (else the first whose interface extends c). */
    public static EntityType typeOf(Class<? extends Entity> c) {
        for (EntityType t : EntityType.values()) if (t.getEntityClass() == c) return t;
        for (EntityType t : EntityType.values()) if (c.isAssignableFrom(t.getEntityClass()) && t.isSpawnable()) return t;
        throw new IllegalArgumentException("Cannot spawn an entity for " + c.getName());
    }

    public static Entity spawn(World w, Location at, Class<? extends Entity> c) { return spawn(w, at, c, null); }

    public static Entity spawn(World w, Location at, EntityType t) { return make(w, at, t, null); }

    /** Spawns, running init before the entity joins the world and CreatureSpawnEvent is fired (as World.spawn does). */
    public static <T extends Entity> T spawn(World w, Location at, Class<T> c, Consumer<? super T> init) {
        return c.cast(make(w, at, typeOf(c), e -> { if (init != null) init.accept(c.cast(e)); }));
    }

    static Entity make(World w, Location at, EntityType t, Consumer<Entity> init) {
        if (t == null || !t.isSpawnable()) throw new IllegalArgumentException("Cannot spawn " + t);
        Entidad b = t.isAlive() ? new Vivo(t, UUID.randomUUID()) : new Entidad(t, UUID.randomUUID());
        Entity e = Proxies.make(t.getEntityClass(), b);
        b.self = e;
        b.gravity = FALLING.contains(t);
        b.loc = new Location(w, at.getX(), at.getY(), at.getZ(), at.getYaw(), at.getPitch());
        if (e instanceof TNTPrimed tnt) { tnt.setFuseTicks(80); tnt.setYield(4f); }
        if (init != null) init.accept(e);
        Mundo.of(w).add(e);
        Servidor.get().track(e);
        if (e instanceof LivingEntity le) {
            CreatureSpawnEvent ev = new CreatureSpawnEvent(le, CreatureSpawnEvent.SpawnReason.CUSTOM);
            Servidor.get().callEvent(ev);
            if (ev.isCancelled()) e.remove();
        }
        return e;
    }

    /** A player named so, in no world and not online yet (Servidor.join places it). */
    public static Player player(String name) {
        Jugador b = new Jugador(name);
        Player p = Proxies.make(Player.class, b);
        b.self = p;
        p.setFoodLevel(20);
        p.setSaturation(5f);
        return p;
    }

    /** The base of a player (messages(), titles(), respawn()). */
    public static Jugador of(Player p) { return (Jugador) Proxies.baseOf(p); }

    /** One tick of every entity in the world (called by Mundo.tickAll). */
    public static void tick(World w) {
        for (Entity e : new ArrayList<>(Mundo.of(w).entities())) {
            Entidad b = (Entidad) Proxies.baseOf(e);
            if (b != null && !b.removed) b.tick();
        }
    }
}
