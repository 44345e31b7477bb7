// Stand-in for the Paper server API (not the real server): entity types, each with the interface its entities have.
package org.bukkit.entity;

import java.util.Locale;
import org.bukkit.NamespacedKey;

/**
 * Several types report a broader interface than Paper's, for example HUSK gives Zombie rather than
 * Husk, and SLIME gives Mob rather than Slime.
 */
public enum EntityType {
    PLAYER(Player.class), ZOMBIE(Zombie.class), HUSK(Zombie.class), DROWNED(Zombie.class), ZOMBIE_VILLAGER(Zombie.class),
    ZOMBIFIED_PIGLIN(PigZombie.class), GIANT(Monster.class), SKELETON(AbstractSkeleton.class), STRAY(Stray.class),
    BOGGED(AbstractSkeleton.class), PARCHED(AbstractSkeleton.class), WITHER_SKELETON(AbstractSkeleton.class),
    CREEPER(Creeper.class), SPIDER(Monster.class), CAVE_SPIDER(Monster.class), ENDERMAN(Monster.class),
    SILVERFISH(Monster.class), ENDERMITE(Monster.class), WITCH(Monster.class), BLAZE(Monster.class),
    PILLAGER(Monster.class), VINDICATOR(Monster.class), EVOKER(Monster.class), VEX(Monster.class),
    RAVAGER(Monster.class, 100), PIGLIN(PiglinAbstract.class, 16), PIGLIN_BRUTE(PiglinAbstract.class, 50),
    WARDEN(Warden.class, 500), WITHER(Monster.class, 300), BREEZE(Monster.class, 30), GUARDIAN(Monster.class, 30),
    SLIME(Mob.class, 16), MAGMA_CUBE(Mob.class, 16), PHANTOM(Mob.class), GHAST(Mob.class, 10), SHULKER(Mob.class, 30),
    ENDER_DRAGON(EnderDragon.class, 200), IRON_GOLEM(IronGolem.class, 100), SNOW_GOLEM(Mob.class, 4),
    BEE(Bee.class, 10), CHICKEN(Chicken.class, 4), COW(Ageable.class, 10), PIG(Ageable.class, 10),
    SHEEP(Ageable.class, 8), WOLF(Ageable.class, 8), VILLAGER(Ageable.class), ZOMBIE_NAUTILUS(Ageable.class, 15),
    HORSE(AbstractHorse.class, 25), ZOMBIE_HORSE(AbstractHorse.class, 25), SKELETON_HORSE(SkeletonHorse.class, 15),
    CAMEL_HUSK(AbstractHorse.class, 32), ARMOR_STAND(ArmorStand.class), MANNEQUIN(Mannequin.class),
    ITEM(Item.class), FALLING_BLOCK(FallingBlock.class), TNT(TNTPrimed.class), FIREWORK_ROCKET(Firework.class),
    ARROW(Arrow.class), SPLASH_POTION(ThrownPotion.class), SMALL_FIREBALL(SmallFireball.class),
    DRAGON_FIREBALL(DragonFireball.class), EVOKER_FANGS(EvokerFangs.class), EXPERIENCE_ORB(ExperienceOrb.class),
    TEXT_DISPLAY(TextDisplay.class), LIGHTNING_BOLT(LightningStrike.class), PAINTING(Hanging.class), ITEM_FRAME(Hanging.class);

    private final Class<? extends Entity> type;
    /** Default MAX_HEALTH of living types. */
    public final double health;

    /**
     * A type given no health gets 20; the public health field has no counterpart in Paper's
     * EntityType.
     */
    EntityType(Class<? extends Entity> type) { this(type, 20); }
    EntityType(Class<? extends Entity> type, double health) { this.type = type; this.health = health; }

    public Class<? extends Entity> getEntityClass() { return type; }
    public boolean isSpawnable() { return this != PLAYER; }
    public boolean isAlive() { return LivingEntity.class.isAssignableFrom(type); }
    public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT)); }
}
