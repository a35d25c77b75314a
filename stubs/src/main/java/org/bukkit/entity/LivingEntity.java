/* Stand-in of the Paper server API (Paper cannot be had here): written from the plug-in's callers. */
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.util.Vector;

/** A mob or player: health (max from the MAX_HEALTH attribute), effects, attributes, flags. */
public class LivingEntity extends Entity implements ProjectileSource {
    private final Map<Attribute, AttributeInstance> attributes = new EnumMap<>(Attribute.class);
    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    private final EntityEquipment equipment = new EntityEquipment();
    private double health = Attribute.MAX_HEALTH.getDefaultValue();
    private double lastDamage;
    private Player killer;
    private boolean removeWhenFarAway = true;
    private boolean ai = true;
    private boolean collidable = true;
    private boolean gliding;

    public LivingEntity(EntityType type) {
        super(type);
    }

    protected LivingEntity(EntityType type, UUID uuid) {
        super(type, uuid);
    }

    public AttributeInstance getAttribute(Attribute attribute) {
        return attributes.computeIfAbsent(attribute, a -> new AttributeInstance(a, a.getDefaultValue()));
    }

    public double getHealth() { return health; }

    /** Between 0 and the max health (else IllegalArgumentException); 0 is dead. */
    public void setHealth(double health) {
        double max = getAttribute(Attribute.MAX_HEALTH).getValue();
        if (health < 0 || health > max) {
            throw new IllegalArgumentException("Health must be between 0 and " + max + "(" + health + ")");
        }
        this.health = health;
    }

    public void damage(double amount) {
        damage(amount, null);
    }

    /** Takes health off (never below 0); a player source (or a player's projectile) becomes the killer. */
    public void damage(double amount, Entity source) {
        if (amount <= 0 || isDead() || isInvulnerable()) return;
        if (source instanceof Projectile projectile && projectile.getShooter() instanceof Entity shooter) source = shooter;
        if (source instanceof Player player) killer = player;
        lastDamage = amount;
        health = Math.max(0, health - amount);
    }

    public double getLastDamage() { return lastDamage; }

    /** The player who last hurt this entity, or null. */
    public Player getKiller() { return killer; }

    public void setKiller(Player killer) { this.killer = killer; }

    @Override
    public boolean isDead() { return super.isDead() || health <= 0; }

    public double getEyeHeight() { return 1.62; }

    public Location getEyeLocation() {
        Location at = getLocation();
        return at == null ? null : at.add(0, getEyeHeight(), 0);
    }

    // ---- potion effects ----

    /** Adds or replaces the effect of that type. */
    public boolean addPotionEffect(PotionEffect effect) {
        if (effect == null) return false;
        effects.put(effect.getType(), effect);
        return true;
    }

    public void removePotionEffect(PotionEffectType type) { effects.remove(type); }

    public boolean hasPotionEffect(PotionEffectType type) { return effects.containsKey(type); }

    public PotionEffect getPotionEffect(PotionEffectType type) { return effects.get(type); }

    public Collection<PotionEffect> getActivePotionEffects() { return new ArrayList<>(effects.values()); }

    public boolean clearActivePotionEffects() {
        boolean had = !effects.isEmpty();
        effects.clear();
        return had;
    }

    /** What a mob wears and holds (a player's gear is its inventory). */
    public EntityEquipment getEquipment() { return equipment; }

    // ---- flags ----

    public boolean getRemoveWhenFarAway() { return removeWhenFarAway; }

    public void setRemoveWhenFarAway(boolean remove) { this.removeWhenFarAway = remove; }

    public boolean hasAI() { return ai; }

    public void setAI(boolean ai) { this.ai = ai; }

    public boolean isCollidable() { return collidable; }

    public void setCollidable(boolean collidable) { this.collidable = collidable; }

    public boolean isGliding() { return gliding; }

    public void setGliding(boolean gliding) { this.gliding = gliding; }

    // ---- projectiles ----

    /** Spawns the projectile at the eyes with this velocity and shooter; ProjectileLaunchEvent may cancel it. */
    public <T extends Projectile> T launchProjectile(Class<? extends T> type, Vector velocity) {
        T projectile = getWorld().spawn(getEyeLocation(), type);
        projectile.setShooter(this);
        if (velocity != null) projectile.setVelocity(velocity);
        ProjectileLaunchEvent event = new ProjectileLaunchEvent(projectile);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) projectile.remove();
        return projectile;
    }

    /** Effects count down one tick; finished ones go (infinite ones stay). */
    @Override
    public void tick() {
        super.tick();
        for (Iterator<Map.Entry<PotionEffectType, PotionEffect>> it = effects.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<PotionEffectType, PotionEffect> entry = it.next();
            PotionEffect effect = entry.getValue();
            if (effect.isInfinite() || effect.getDuration() == Integer.MAX_VALUE) continue;
            if (effect.getDuration() <= 1) it.remove();
            else entry.setValue(effect.withDuration(effect.getDuration() - 1));
        }
    }
}
