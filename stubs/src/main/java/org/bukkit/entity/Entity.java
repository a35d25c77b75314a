/* Stand-in of the Paper server API (Paper cannot be had here): written from the plug-in's callers. */
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.Vector;

/**
 * An entity: id from a server-wide counter, kind, location (world inside), velocity and flags.
 * World.spawn places it (teleport) and lists it; remove() marks it removed.
 */
public class Entity {
    private static final AtomicInteger IDS = new AtomicInteger();

    private final int id = IDS.incrementAndGet();
    private final EntityType type;
    private final UUID uuid;
    private Location location;
    private Vector velocity = new Vector(0, 0, 0);
    private Component customName;
    private boolean customNameVisible;
    private boolean glowing;
    private boolean gravity = true;
    private boolean silent;
    private boolean invulnerable;
    private boolean persistent = true;
    private boolean removed;
    private int fireTicks;
    private int ticksLived;
    private float fallDistance;
    private final List<Entity> passengers = new ArrayList<>();
    private Entity vehicle;
    private final PersistentDataContainer data = new PersistentDataContainer();

    public Entity(EntityType type) {
        this(type, UUID.randomUUID());
    }

    protected Entity(EntityType type, UUID uuid) {
        this.type = type;
        this.uuid = uuid;
    }

    public int getEntityId() { return id; }

    public UUID getUniqueId() { return uuid; }

    public EntityType getType() { return type; }

    /** A copy of the position; null before the entity is placed. */
    public Location getLocation() {
        return location == null ? null : location.clone();
    }

    public World getWorld() {
        return location == null ? null : location.getWorld();
    }

    /** Moves the entity (and its passengers); false when it is removed or the target is null. */
    public boolean teleport(Location to) {
        if (to == null || removed) return false;
        location = to.clone();
        fallDistance = 0;
        for (Entity passenger : passengers) passenger.location = to.clone();
        return true;
    }

    public Vector getVelocity() { return velocity.clone(); }

    public void setVelocity(Vector velocity) { this.velocity = velocity.clone(); }

    /** On a solid block: the block just under the feet is solid. */
    public boolean isOnGround() {
        World world = getWorld();
        if (world == null) return false;
        return world.getBlockAt(location.getBlockX(), (int) Math.floor(location.getY() - 0.05), location.getBlockZ())
                .getType().isSolid();
    }

    public Component customName() { return customName; }

    public void customName(Component name) { this.customName = name; }

    public boolean isCustomNameVisible() { return customNameVisible; }

    public void setCustomNameVisible(boolean visible) { this.customNameVisible = visible; }

    public boolean isGlowing() { return glowing; }

    public void setGlowing(boolean glowing) { this.glowing = glowing; }

    public boolean hasGravity() { return gravity; }

    public void setGravity(boolean gravity) { this.gravity = gravity; }

    public boolean isSilent() { return silent; }

    public void setSilent(boolean silent) { this.silent = silent; }

    public boolean isInvulnerable() { return invulnerable; }

    public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }

    public boolean isPersistent() { return persistent; }

    public void setPersistent(boolean persistent) { this.persistent = persistent; }

    public int getFireTicks() { return fireTicks; }

    public void setFireTicks(int ticks) { this.fireTicks = ticks; }

    public float getFallDistance() { return fallDistance; }

    public void setFallDistance(float distance) { this.fallDistance = distance; }

    public int getTicksLived() { return ticksLived; }

    public PersistentDataContainer getPersistentDataContainer() { return data; }

    public boolean addPassenger(Entity passenger) {
        if (passenger == null || passenger == this || passengers.contains(passenger)) return false;
        if (passenger.vehicle != null) passenger.vehicle.passengers.remove(passenger);
        passengers.add(passenger);
        passenger.vehicle = this;
        if (location != null) passenger.location = location.clone();
        return true;
    }

    public List<Entity> getPassengers() { return new ArrayList<>(passengers); }

    public Entity getVehicle() { return vehicle; }

    /** Removed from its world (World.getEntities leaves it out from now on). */
    public void remove() {
        removed = true;
        for (Entity passenger : passengers) passenger.vehicle = null;
        passengers.clear();
        if (vehicle != null) vehicle.passengers.remove(this);
        vehicle = null;
    }

    public boolean isDead() { return removed; }

    /** Placed in a world and neither removed nor dead. */
    public boolean isValid() { return location != null && !isDead(); }

    /** One server tick: age, burning. The server's tick calls this for every entity in a world. */
    public void tick() {
        ticksLived++;
        if (fireTicks > 0) fireTicks--;
    }
}
