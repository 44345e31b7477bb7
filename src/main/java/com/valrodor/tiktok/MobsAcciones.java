/*
 * Listens for zombies and skeletons spawned by a command and stops them burning in daylight. When
 * such a mob has a custom name but nothing else worth keeping, it is swapped one tick later for a
 * freshly spawned mob of the same type and name. sinQuemarse is shared by the spawn handler and
 * the replacement, so both the original and the copy get the flag and the PDC mark. alSol then
 * cancels sun combustion for any entity carrying that mark. The key is created in the constructor,
 * so the listener must be constructed before sinQuemarse can write the mark.
 */
package com.valrodor.tiktok;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.AbstractSkeleton;
import org.bukkit.entity.Ageable;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Zombie;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityCombustEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Acciones sobre zombis y esqueletos que llegan con {@code /summon}:
 *
 *  - No se queman al sol: se desactiva {@code setShouldBurnInDay} y se marcan
 *    en el PDC para cancelar tambien su combustion por sol.
 *
 *  - Los que llegan con nombre, sin equipo y sin datos se reemplazan un tick
 *    despues por uno nuevo con el mismo nombre, y se quita el viejo.
 */
final class MobsAcciones implements Listener {

    /** Marca de "ya le quite que se queme". */
    private static NamespacedKey sinSol;

    /**
     * Owner handed to the scheduler so the deferred replacement runs as a task of this plugin.
     */
    private final JavaPlugin plugin;

    MobsAcciones(JavaPlugin plugin) {
        this.plugin = plugin;
        // The key is static and reassigned on each construction; before the first construction it
        // is null, and sinQuemarse then skips writing the mark.
        sinSol = new NamespacedKey(plugin, "accion_sin_sol");
    }

    static boolean esZombiOEsqueleto(Entity e) {
        return e instanceof Zombie || e instanceof AbstractSkeleton;
    }

    /**
     * Le quita que se queme de dia y lo marca en el PDC para que
     * {@link #alSol} cancele su combustion.
     */
    static void sinQuemarse(Entity mob) {
        // Only zombies and skeleton variants have setShouldBurnInDay; any other entity returns
        // without the mark, so alSol never cancels its fire.
        if (mob instanceof Zombie z) z.setShouldBurnInDay(false);
        else if (mob instanceof AbstractSkeleton sk) sk.setShouldBurnInDay(false);
        else return;
        if (sinSol != null)
            mob.getPersistentDataContainer().set(sinSol, PersistentDataType.BYTE, (byte) 1);
    }

    /**
     * MONITOR with ignoreCancelled runs this last and only for spawns no other listener cancelled,
     * so the mob is certain to be in the world.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void alSummon(CreatureSpawnEvent e) {
        if (e.getSpawnReason() != CreatureSpawnEvent.SpawnReason.COMMAND) return;
        LivingEntity mob = e.getEntity();
        if (!esZombiOEsqueleto(mob)) return;

        sinQuemarse(mob);

        // An unnamed mob keeps its original entity and only gets the sun protection.
        if (mob.customName() == null) return;   // nada que reparar
        // con equipo o datos, un reemplazo los perderia: se deja tal cual
        if (tieneEquipo(mob) || traeDatos(mob)) return;

        // se reemplaza un tick despues, fuera del evento de spawn
        Bukkit.getScheduler().runTask(plugin, () -> reemplazar(mob));
    }

    /** Cancela la combustion por sol de los mobs marcados. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void alSol(EntityCombustEvent e) {
        // EXACTO, no instanceof: las subclases son combustion por bloque o por entidad
        if (e.getClass() != EntityCombustEvent.class) return;
        // Only the base combust event reaches this point; the mark is stored as byte 1, but only
        // its presence is tested.
        if (e.getEntity().getPersistentDataContainer().has(sinSol, PersistentDataType.BYTE))
            e.setCancelled(true);
    }

    /**
     * Si el mob trae algo que un reemplazo perderia: tags, IA apagada, efectos,
     * montura o pasajeros, o ser cria.
     */
    private static boolean traeDatos(LivingEntity m) {
        // Each check returns true early; a baby with no tags, AI on, no effects and no vehicle,
        // for example, passes the first four and is caught by the Ageable test.
        if (!m.getScoreboardTags().isEmpty()) return true;
        if (!m.hasAI()) return true;
        if (!m.getActivePotionEffects().isEmpty()) return true;
        if (m.isInsideVehicle() || !m.getPassengers().isEmpty()) return true;
        return m instanceof Ageable a && !a.isAdult();
    }

    /**
     * Si el mob lleva algun objeto equipado; tambien cuando no se puede leer
     * su equipo.
     */
    private static boolean tieneEquipo(LivingEntity m) {
        EntityEquipment eq = m.getEquipment();
        // Missing equipment counts as equipped, so a mob whose gear can't be read is never
        // replaced.
        if (eq == null) return true;
        // Covers both hands and the four armour slots; a slot reported as null or as AIR counts as
        // empty.
        for (ItemStack it : new ItemStack[]{
                eq.getItemInMainHand(), eq.getItemInOffHand(), eq.getHelmet(),
                eq.getChestplate(), eq.getLeggings(), eq.getBoots()})
            if (it != null && it.getType() != Material.AIR) return true;
        return false;
    }

    /**
     * Runs one tick after the spawn; if the old mob died or was removed in between, nothing is
     * spawned.
     */
    private static void reemplazar(LivingEntity viejo) {
        if (!viejo.isValid() || viejo.isDead()) return;
        Location loc = viejo.getLocation();
        if (loc.getWorld() == null) return;

        // Same entity type at the same location; the true flag lets the server randomise the new
        // mob's data, and only the name and its visibility are copied over.
        Entity nuevo = loc.getWorld().spawnEntity(loc, viejo.getType(), true);
        if (!nuevo.isValid()) return;

        nuevo.customName(viejo.customName());
        nuevo.setCustomNameVisible(viejo.isCustomNameVisible());
        sinQuemarse(nuevo);
        // The old mob is removed last, after the new one has been checked as valid and given the
        // name and sun protection.
        viejo.remove();
    }
}
