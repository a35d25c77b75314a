/* Stand-in of the Paper server API (Paper cannot be had here): written from the plug-in's callers. */
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.kyori.adventure.title.Title;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.permissions.PermissionAttachmentInfo;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scoreboard.Scoreboard;

/**
 * A connected player, made by the stand-in runtime with new Player(name). Everything sent to it is
 * printed: "[to name] text", "[actionbar name] text", "[title name] title | subtitle",
 * "[bossbar name] text" when a bar is shown, "[sound name] SOUND".
 */
public class Player extends HumanEntity implements OfflinePlayer, CommandSender {
    private boolean op;
    private final List<PermissionAttachment> attachments = new ArrayList<>();
    private int foodLevel = 20;
    private float saturation = 5;
    private float exp;
    private int level;
    private int totalExperience;
    private float walkSpeed = 0.2f;
    private float flySpeed = 0.1f;
    private boolean allowFlight;
    private boolean flying;
    private boolean sneaking;
    private Location compassTarget;
    private Scoreboard scoreboard;
    /**
     * Always US English here and nothing changes it, unlike Paper, which reports the locale the
     * client has chosen.
     */
    private Locale locale = Locale.US;
    private final Set<UUID> hidden = new HashSet<>();
    private final Set<BossBar> bossBars = new LinkedHashSet<>();
    private Component playerListHeader = Component.empty();
    private Component playerListFooter = Component.empty();

    public Player(String name) {
        super(name, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
    }

    // ---- presence and place ----

    /** Online while the server lists it. */
    @Override
    public boolean isOnline() { return Bukkit.getPlayer(getUniqueId()) == this; }

    @Override
    public Player getPlayer() { return isOnline() ? this : null; }

    @Override
    public boolean isValid() { return isOnline() && !isDead(); }

    /** Players leave by quitting, not by removal. */
    @Override
    public void remove() { }

    /** A player not yet placed stands at the first world's spawn. */
    @Override
    public Location getLocation() {
        if (super.getLocation() == null) teleport(Bukkit.getWorlds().get(0).getSpawnLocation());
        return super.getLocation();
    }

    @Override
    public World getWorld() { return getLocation().getWorld(); }

    @Override
    public boolean isOnGround() { return !flying && super.isOnGround(); }

    public Locale locale() { return locale; }

    public boolean isSneaking() { return sneaking; }

    public void setSneaking(boolean sneaking) { this.sneaking = sneaking; }

    public Location getCompassTarget() { return compassTarget; }

    public void setCompassTarget(Location target) { this.compassTarget = target == null ? null : target.clone(); }

    // ---- permissions ----

    public boolean isOp() { return op; }

    public void setOp(boolean op) { this.op = op; }

    public PermissionAttachment addAttachment(Plugin plugin) {
        PermissionAttachment attachment = new PermissionAttachment(plugin);
        attachments.add(attachment);
        return attachment;
    }

    public void removeAttachment(PermissionAttachment attachment) { attachments.remove(attachment); }

    /** Explicit values (attachments, with declared children), else the declared default, else op. */
    @Override
    public boolean hasPermission(String permission) {
        String node = permission.toLowerCase(Locale.ROOT);
        Boolean explicit = explicitPermissions().get(node);
        if (explicit != null) return explicit;
        Boolean declared = Bukkit.getPluginManager().permissionDefault(node, op);
        return declared != null ? declared : op;
    }

    public Set<PermissionAttachmentInfo> getEffectivePermissions() {
        Set<PermissionAttachmentInfo> out = new LinkedHashSet<>();
        for (Map.Entry<String, Boolean> entry : explicitPermissions().entrySet()) {
            out.add(new PermissionAttachmentInfo(entry.getKey(), null, entry.getValue()));
        }
        return out;
    }

    private Map<String, Boolean> explicitPermissions() {
        Map<String, Boolean> out = new LinkedHashMap<>();
        PluginManager manager = Bukkit.getPluginManager();
        for (PermissionAttachment attachment : attachments) {
            for (Map.Entry<String, Boolean> entry : attachment.getPermissions().entrySet()) {
                grant(out, manager, entry.getKey(), entry.getValue(), new HashSet<>());
            }
        }
        return out;
    }

    /** The node and, through declared children, what it grants (a false child inverts). */
    private static void grant(Map<String, Boolean> out, PluginManager manager, String node, boolean value, Set<String> seen) {
        if (!seen.add(node)) return;
        out.put(node, value);
        for (Map.Entry<String, Boolean> child : manager.permissionChildren(node).entrySet()) {
            grant(out, manager, child.getKey().toLowerCase(Locale.ROOT), child.getValue() == value, seen);
        }
    }

    // ---- messages and screens ----

    @Override
    public void sendMessage(String message) {
        sendMessage(LegacyComponentSerializer.legacySection().deserialize(message));
    }

    @Override
    public void sendMessage(Component message) {
        print("to", plain(message));
    }

    @Override
    public void sendActionBar(Component message) {
        print("actionbar", plain(message));
    }

    @Override
    public void showTitle(Title title) {
        print("title", plain(title.title()) + " | " + plain(title.subtitle()));
    }

    @Override
    public void showBossBar(BossBar bar) {
        bossBars.add(bar);
        print("bossbar", plain(bar.name()));
    }

    @Override
    public void hideBossBar(BossBar bar) { bossBars.remove(bar); }

    public Iterable<? extends BossBar> activeBossBars() { return new ArrayList<>(bossBars); }

    @Override
    public void sendPlayerListHeaderAndFooter(Component header, Component footer) {
        // Only stored and nothing is printed, unlike Paper, which sends the header and footer to
        // the client's player list.
        this.playerListHeader = header;
        this.playerListFooter = footer;
    }

    public Component playerListHeader() { return playerListHeader; }

    public Component playerListFooter() { return playerListFooter; }

    private void print(String kind, String text) {
        for (String line : text.split("\n", -1)) Bukkit.getServer().print("[" + kind + " " + getName() + "] " + line);
    }

    private static String plain(Component component) {
        return component == null ? "" : PlainTextComponentSerializer.plainText().serialize(component);
    }

    /**
     * These overloads only print the sound's name and ignore location, category, volume and pitch,
     * whereas Paper plays the sound to the client at that location.
     */
    public void playSound(Location location, Sound sound, float volume, float pitch) { print("sound", sound.name()); }

    public void playSound(Location location, Sound sound, SoundCategory category, float volume, float pitch) { print("sound", sound.name()); }

    public void playSound(Location location, String sound, SoundCategory category, float volume, float pitch) { print("sound", sound); }

    /**
     * Both stopSound overloads do nothing here, unlike Paper, which stops the matching sounds on
     * the client.
     */
    public void stopSound(SoundCategory category) { }

    public void stopSound(String sound, SoundCategory category) { }

    /** Particles have no output here. */
    public <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
                                  double offsetZ, double extra, T data) { }

    /** Plug-in messages go to a proxy; there is none here. */
    public void sendPluginMessage(Plugin source, String channel, byte[] message) { }

    /** A client-side block change; nothing is shown here. */
    public void sendBlockChange(Location location, BlockData data) { }

    public Scoreboard getScoreboard() {
        return scoreboard != null ? scoreboard : Bukkit.getScoreboardManager().getMainScoreboard();
    }

    public void setScoreboard(Scoreboard scoreboard) { this.scoreboard = scoreboard; }

    /**
     * The plugin argument is ignored, so one showPlayer undoes hiding by any plugin, whereas
     * Bukkit keeps a player hidden until every plugin that hid them shows them again.
     */
    public void hidePlayer(Plugin plugin, Player player) { hidden.add(player.getUniqueId()); }

    public void showPlayer(Plugin plugin, Player player) { hidden.remove(player.getUniqueId()); }

    public boolean canSee(Player player) { return !hidden.contains(player.getUniqueId()); }

    // ---- food, experience, movement ----

    public int getFoodLevel() { return foodLevel; }

    public void setFoodLevel(int foodLevel) { this.foodLevel = foodLevel; }

    public float getSaturation() { return saturation; }

    public void setSaturation(float saturation) { this.saturation = saturation; }

    public float getExp() { return exp; }

    public void setExp(float exp) { this.exp = exp; }

    public int getLevel() { return level; }

    public void setLevel(int level) { this.level = level; }

    public int getTotalExperience() { return totalExperience; }

    public void setTotalExperience(int exp) { this.totalExperience = exp; }

    public float getWalkSpeed() { return walkSpeed; }

    public void setWalkSpeed(float speed) {
        if (speed < -1 || speed > 1) throw new IllegalArgumentException(speed + " is too high (-1 to 1)");
        this.walkSpeed = speed;
    }

    public float getFlySpeed() { return flySpeed; }

    public void setFlySpeed(float speed) {
        if (speed < -1 || speed > 1) throw new IllegalArgumentException(speed + " is too high (-1 to 1)");
        this.flySpeed = speed;
    }

    public boolean getAllowFlight() { return allowFlight; }

    /** Taking flight away also ends flying. */
    public void setAllowFlight(boolean allow) {
        this.allowFlight = allow;
        if (!allow) flying = false;
    }

    public boolean isFlying() { return flying; }

    public void setFlying(boolean flying) {
        if (flying && !allowFlight) throw new IllegalArgumentException("Cannot make player fly if getAllowFlight() is false");
        this.flying = flying;
    }

    /** Creative and spectator may fly (spectators always do); survival and adventure may not. */
    @Override
    public void setGameMode(GameMode mode) {
        super.setGameMode(mode);
        allowFlight = mode == GameMode.CREATIVE || mode == GameMode.SPECTATOR;
        flying = mode == GameMode.SPECTATOR || (flying && allowFlight);
    }

    /** Creative and spectator players take no damage. */
    @Override
    public void damage(double amount, Entity source) {
        if (getGameMode() == GameMode.CREATIVE || getGameMode() == GameMode.SPECTATOR) return;
        super.damage(amount, source);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Player other && other.getUniqueId().equals(getUniqueId());
    }

    @Override
    public int hashCode() { return getUniqueId().hashCode(); }

    @Override
    public String toString() { return "Player{" + getName() + "}"; }
}
