/* Stand-in of the Paper server API (Paper cannot be had here): written from the plug-in's callers. */
package org.bukkit.entity;

import java.util.Locale;

import org.bukkit.NamespacedKey;

/** Entity kinds; the class is the stand-in class an entity of that kind is made of. */
public enum EntityType {
    /**
     * Only these kinds exist here, while Paper's enum covers every entity kind, UNKNOWN included.
     */
    PLAYER(Player.class),
    ARMOR_STAND(ArmorStand.class),
    VILLAGER(Villager.class),
    HORSE(Horse.class),
    ARROW(Arrow.class),
    EGG(Egg.class),
    ENDER_PEARL(EnderPearl.class),
    SNOWBALL(Snowball.class),
    OAK_BOAT(Boat.class),
    ITEM(Item.class),
    TNT(TNTPrimed.class),
    TEXT_DISPLAY(TextDisplay.class),
    /**
     * These four give the plain Entity class here, where Paper gives LightningStrike, Firework,
     * ExperienceOrb and FallingBlock.
     */
    LIGHTNING_BOLT(Entity.class),
    FIREWORK_ROCKET(Entity.class),
    EXPERIENCE_ORB(Entity.class),
    FALLING_BLOCK(Entity.class),
    /**
     * Every mob from here on gives LivingEntity rather than its own interface, such as Zombie, as
     * in Paper.
     */
    ZOMBIE(LivingEntity.class),
    HUSK(LivingEntity.class),
    DROWNED(LivingEntity.class),
    ZOMBIE_VILLAGER(LivingEntity.class),
    SKELETON(LivingEntity.class),
    STRAY(LivingEntity.class),
    WITHER_SKELETON(LivingEntity.class),
    CREEPER(LivingEntity.class),
    SPIDER(LivingEntity.class),
    CAVE_SPIDER(LivingEntity.class),
    ENDERMAN(LivingEntity.class),
    WITCH(LivingEntity.class),
    SLIME(LivingEntity.class),
    MAGMA_CUBE(LivingEntity.class),
    BLAZE(LivingEntity.class),
    GHAST(LivingEntity.class),
    PHANTOM(LivingEntity.class),
    PILLAGER(LivingEntity.class),
    VINDICATOR(LivingEntity.class),
    EVOKER(LivingEntity.class),
    RAVAGER(LivingEntity.class),
    PIGLIN(LivingEntity.class),
    PIGLIN_BRUTE(LivingEntity.class),
    ZOMBIFIED_PIGLIN(LivingEntity.class),
    HOGLIN(LivingEntity.class),
    SILVERFISH(LivingEntity.class),
    ENDERMITE(LivingEntity.class),
    GUARDIAN(LivingEntity.class),
    BREEZE(LivingEntity.class),
    IRON_GOLEM(LivingEntity.class),
    SNOW_GOLEM(LivingEntity.class),
    WOLF(LivingEntity.class),
    CAT(LivingEntity.class),
    PIG(LivingEntity.class),
    COW(LivingEntity.class),
    SHEEP(LivingEntity.class),
    CHICKEN(LivingEntity.class),
    RABBIT(LivingEntity.class),
    BEE(LivingEntity.class),
    FOX(LivingEntity.class),
    GOAT(LivingEntity.class),
    WANDERING_TRADER(LivingEntity.class),
    WITHER(LivingEntity.class),
    ENDER_DRAGON(LivingEntity.class),
    WARDEN(LivingEntity.class);

    private final Class<? extends Entity> entityClass;

    EntityType(Class<? extends Entity> entityClass) {
        this.entityClass = entityClass;
    }

    public Class<? extends Entity> getEntityClass() {
        return entityClass;
    }

    public boolean isAlive() {
        return LivingEntity.class.isAssignableFrom(entityClass);
    }

    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }

    /** A new entity of this kind, not yet in any world (World.spawnEntity places it). */
    public Entity create() {
        if (entityClass == LivingEntity.class) return new LivingEntity(this);
        if (entityClass == Entity.class) return new Entity(this);
        if (entityClass == Player.class) throw new IllegalArgumentException("Players are not spawned");
        try {
            return entityClass.getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
