// Stand-in for the Paper server (not the real server): base of living entities (health, damage, death, effects, walking).
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.damage.DamageSource;
import org.bukkit.damage.DamageType;
import org.bukkit.entity.*;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityResurrectEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public class Vivo extends Entidad {
    final Map<Attribute, AttributeInstance> attrs = new EnumMap<>(Attribute.class);
    final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    double health, absorption;
    boolean dead, ai = true;
    EntityEquipment equipment;
    Location goal;
    double speed;

    public Vivo(EntityType type, UUID id) { super(type, id); health = type.health; }

    public AttributeInstance getAttribute(Attribute a) {
        return attrs.computeIfAbsent(a, k -> {
            AttributeInstance i = Proxies.make(AttributeInstance.class, new Object());
            Proxies.props(i).put("Attribute", k);
            Proxies.props(i).put("BaseValue", k == Attribute.MAX_HEALTH ? type.health : k == Attribute.MOVEMENT_SPEED && type != EntityType.PLAYER ? 0.23 : k.base);
            return i;
        });
    }
    double max() { return getAttribute(Attribute.MAX_HEALTH).getValue(); }
    public double getHealth() { return dead ? 0 : Math.min(health, max()); }
    public void setHealth(double h) {
        if (h < 0 || h > max()) throw new IllegalArgumentException("Health must be between 0 and " + max() + ", but was " + h);
        health = h;
        if (h <= 0 && !dead) die(null);
    }
    public double getAbsorptionAmount() { return absorption; }
    public void setAbsorptionAmount(double a) { absorption = Math.max(0, a); }

    public void damage(double amount) { damage(amount, (DamageSource) null); }
    public void damage(double amount, Entity by) {
        damage(amount, DamageSource.builder(by instanceof TNTPrimed || by instanceof Creeper ? DamageType.EXPLOSION : by instanceof Player ? DamageType.PLAYER_ATTACK : DamageType.MOB_ATTACK).withCausingEntity(by).withDirectEntity(by).build());
    }
    public void damage(double amount, DamageSource s) {
        if (self.isDead() || self.isInvulnerable() || immune()) return;
        if (s == null) s = DamageSource.builder(DamageType.GENERIC).build();
        Entity by = s.getCausingEntity();
        EntityDamageEvent.DamageCause cause = switch (s.getDamageType()) {
            case LIGHTNING_BOLT -> EntityDamageEvent.DamageCause.LIGHTNING;
            case SONIC_BOOM -> EntityDamageEvent.DamageCause.SONIC_BOOM;
            case EXPLOSION -> by != null ? EntityDamageEvent.DamageCause.ENTITY_EXPLOSION : EntityDamageEvent.DamageCause.BLOCK_EXPLOSION;
            default -> by != null ? EntityDamageEvent.DamageCause.ENTITY_ATTACK : EntityDamageEvent.DamageCause.CUSTOM;
        };
        EntityDamageEvent ev = by != null ? new EntityDamageByEntityEvent(by, self, cause, amount) : new EntityDamageEvent(self, cause, amount);
        Servidor.get().callEvent(ev);
        if (ev.isCancelled()) return;
        // Only absorption soaks damage here; the real server also applies armor, resistance and
        // the no-damage ticks after a hit.
        double d = ev.getFinalDamage(), soak = Math.min(absorption, d);
        absorption -= soak;
        health = Math.max(0, getHealth() - (d - soak));
        if (health <= 0 && !totem()) die(s);
    }
    /** Lethal damage: EntityResurrectEvent (cancelled unless a hand holds a totem); if let through, a totem is used up and 1 health is left. */
    boolean totem() {
        EntityEquipment eq = getEquipment();
        ItemStack main = eq.getItemInMainHand(), off = eq.getItemInOffHand();
        boolean inMain = main != null && main.getType() == Material.TOTEM_OF_UNDYING, inOff = !inMain && off != null && off.getType() == Material.TOTEM_OF_UNDYING;
        EntityResurrectEvent ev = new EntityResurrectEvent((LivingEntity) self, inMain ? EquipmentSlot.HAND : inOff ? EquipmentSlot.OFF_HAND : null);
        Servidor.get().callEvent(ev);
        if (ev.isCancelled()) return false;
        ItemStack left = inMain || inOff ? (inMain ? main : off).clone() : null;
        if (left != null) left.setAmount(left.getAmount() - 1);
        if (left != null && left.getAmount() <= 0) left = null;
        if (inMain) eq.setItemInMainHand(left);
        if (inOff) eq.setItemInOffHand(left);
        // A real totem also gives regeneration, absorption and fire resistance; here only health
        // is restored to 1.
        health = 1;
        return true;
    }
    boolean immune() { return false; }

    void die(DamageSource s) {
        dead = true;
        health = 0;
        // Drops start empty with no experience, unlike the real server, which fills them from the
        // loot table and equipment.
        EntityDeathEvent ev = new EntityDeathEvent((LivingEntity) self, new ArrayList<>(), 0);
        Servidor.get().callEvent(ev);
        drop(ev.getDrops());
        // The entity is removed at once, players too; the real server keeps a dead player until
        // respawn.
        remove();
    }
    void drop(List<ItemStack> items) {
        for (ItemStack it : items) if (it != null && getWorld() != null) getWorld().dropItemNaturally(getLocation(), it);
    }
    @Override public boolean isDead() { return removed || dead; }

    public boolean addPotionEffect(PotionEffect e) {
        // Apart from absorption, effects are only stored and counted down here; speed or poison
        // have no effect on the entity.
        effects.put(e.getType(), e);
        if (e.getType() == PotionEffectType.ABSORPTION) absorption = Math.max(absorption, 4 * (e.getAmplifier() + 1));
        return true;
    }
    public void removePotionEffect(PotionEffectType t) {
        if (effects.remove(t) != null && t == PotionEffectType.ABSORPTION) absorption = 0;
    }
    public boolean hasPotionEffect(PotionEffectType t) { return effects.containsKey(t); }
    public PotionEffect getPotionEffect(PotionEffectType t) { return effects.get(t); }
    public Collection<PotionEffect> getActivePotionEffects() { return new ArrayList<>(effects.values()); }

    public EntityEquipment getEquipment() { return equipment != null ? equipment : (equipment = Inventarios.equipment((LivingEntity) self)); }
    /**
     * The eye is at 0.85 of the height for every type, 1.53 for a player, whose real eye height is
     * 1.62.
     */
    public Location getEyeLocation() { return loc.clone().add(0, self.getHeight() * 0.85, 0); }
    @Override public double getWidth() { return 0.6 * getAttribute(Attribute.SCALE).getValue(); }
    @Override public double getHeight() { return (type == EntityType.PLAYER ? 1.8 : 1.95) * getAttribute(Attribute.SCALE).getValue(); }
    public boolean hasAI() { return ai; }
    public void setAI(boolean b) { ai = b; }

    public <T extends Projectile> T launchProjectile(Class<? extends T> c, Vector v) {
        T p = c.cast(Entidades.spawn(getWorld(), getEyeLocation(), c));
        if (v != null) p.setVelocity(v);
        p.setShooter((LivingEntity) self);
        return p;
    }

    // Paper's Pathfinder (getPathfinder() is a proxy onto these): the mob walks straight to the goal in tick().
    public com.destroystokyo.paper.entity.Pathfinder getPathfinder() { return Proxies.make(com.destroystokyo.paper.entity.Pathfinder.class, this); }
    public boolean hasPath() { return goal != null; }
    /**
     * No path is searched, unlike Paper: moveTo always returns true and tick() walks straight
     * through anything in the way.
     */
    public boolean moveTo(Location to, double s) { goal = to.clone(); speed = s; return true; }
    public void stopPathfinding() { goal = null; }

    @Override public void tick() {
        super.tick();
        for (PotionEffect e : new ArrayList<>(effects.values())) {
            if (e.isInfinite()) continue;
            if (e.getDuration() <= 1) removePotionEffect(e.getType()); else effects.put(e.getType(), e.withDuration(e.getDuration() - 1));
        }
        if (goal != null && ai && !dead && goal.getWorld() == getWorld()) {
            Vector d = goal.toVector().subtract(loc.toVector());
            double step = getAttribute(Attribute.MOVEMENT_SPEED).getValue() * speed * 0.5;
            if (d.length() <= step) { move(goal); goal = null; }
            else { Location n = loc.clone().add(d.normalize().multiply(step)); n.setDirection(d); move(n); }
        }
    }
}
