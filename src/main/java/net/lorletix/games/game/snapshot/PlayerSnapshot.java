package net.lorletix.games.game.snapshot;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffect;

/**
 * A player's own state, taken before a match changes it and given back when they leave:
 * inventory, armour, off hand, effects, health, food, fire, experience, game mode, walk speed,
 * invulnerability, flight and where they stood.
 */
public final class PlayerSnapshot {

    private final ItemStack[] contents;
    private final ItemStack[] armour;
    private final ItemStack offhand;
    private final List<PotionEffect> effects;
    private final double health;
    private final int food;
    private final float saturation;
    private final int fireTicks;
    private final int level;
    private final float exp;
    private final GameMode gameMode;
    private final float walkSpeed;
    private final boolean invulnerable;
    private final boolean allowFlight;
    private final boolean flying;
    private final Location location;

    private PlayerSnapshot(Player player) {
        PlayerInventory inventory = player.getInventory();
        this.contents = copy(inventory.getContents());
        this.armour = copy(inventory.getArmorContents());
        ItemStack off = inventory.getItemInOffHand();
        this.offhand = off == null ? null : off.clone();
        this.effects = new ArrayList<>(player.getActivePotionEffects());
        this.health = player.getHealth();
        this.food = player.getFoodLevel();
        this.saturation = player.getSaturation();
        this.fireTicks = player.getFireTicks();
        this.level = player.getLevel();
        this.exp = player.getExp();
        this.gameMode = player.getGameMode();
        this.walkSpeed = player.getWalkSpeed();
        this.invulnerable = player.isInvulnerable();
        this.allowFlight = player.getAllowFlight();
        this.flying = player.isFlying();
        this.location = player.getLocation().clone();
    }

    /** Copies the player's state; the player is left as they are. */
    public static PlayerSnapshot take(Player player) {
        return new PlayerSnapshot(player);
    }

    /**
     * A clean start: empty inventory and armour, no effects, full health and food, no fire or
     * experience. Game mode and position are the caller's.
     */
    public static void clear(Player player) {
        PlayerInventory inventory = player.getInventory();
        inventory.clear();
        inventory.setArmorContents(new ItemStack[4]);
        inventory.setItemInOffHand(new ItemStack(Material.AIR));
        for (PotionEffect effect : new ArrayList<>(player.getActivePotionEffects())) {
            player.removePotionEffect(effect.getType());
        }
        player.setHealth(maxHealth(player));
        player.setFoodLevel(20);
        player.setSaturation(5f);
        player.setFireTicks(0);
        player.setFallDistance(0f);
        player.setLevel(0);
        player.setExp(0f);
    }

    /** Gives the taken state back, but does not move the player: see {@link #location()}. */
    public void restore(Player player) {
        clear(player);
        PlayerInventory inventory = player.getInventory();
        inventory.setContents(copy(contents));
        inventory.setArmorContents(copy(armour));
        inventory.setItemInOffHand(offhand == null ? new ItemStack(Material.AIR) : offhand.clone());
        for (PotionEffect effect : effects) player.addPotionEffect(effect);
        // Health is capped by the maximum the player has now, which may be lower than before.
        player.setHealth(Math.max(0.5, Math.min(health, maxHealth(player))));
        player.setFoodLevel(food);
        player.setSaturation(saturation);
        player.setFireTicks(fireTicks);
        player.setLevel(level);
        player.setExp(exp);
        player.setGameMode(gameMode);
        player.setWalkSpeed(walkSpeed);
        player.setInvulnerable(invulnerable);
        // Flight after the game mode, which may reset it.
        player.setAllowFlight(allowFlight);
        player.setFlying(allowFlight && flying);
    }

    /** Where the player stood when the snapshot was taken. */
    public Location location() {
        return location.clone();
    }

    private static double maxHealth(Player player) {
        AttributeInstance max = player.getAttribute(Attribute.MAX_HEALTH);
        return max == null ? 20.0 : max.getValue();
    }

    private static ItemStack[] copy(ItemStack[] items) {
        if (items == null) return new ItemStack[0];
        ItemStack[] out = new ItemStack[items.length];
        for (int i = 0; i < items.length; i++) out[i] = items[i] == null ? null : items[i].clone();
        return out;
    }
}
