/* Stand-in of the Paper server API (Paper cannot be had here): written from the plug-in's callers. */
package org.bukkit;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import io.papermc.paper.command.brigadier.Commands;
import net.kyori.adventure.text.Component;
import org.bukkit.block.data.BlockData;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

/**
 * The stand-in server: worlds, players, plug-ins, scheduler, services, commands and the output.
 * Every line the stand-in shows goes through {@link #print}, which also keeps it for {@link #lines}.
 */
public class Server {
    private static final String MINECRAFT_VERSION = "1.21";

    private final Map<String, World> worlds = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<UUID, Player> online = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<UUID, OfflinePlayer> known = Collections.synchronizedMap(new LinkedHashMap<>());
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final ServicesManager servicesManager = new ServicesManager(pluginManager);
    private final Messenger messenger = new Messenger();
    private final ScoreboardManager scoreboardManager = new ScoreboardManager();
    private final Commands commands = new Commands();
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private final UnsafeValues unsafe = new UnsafeValues();
    private final List<String> lines = Collections.synchronizedList(new ArrayList<>());
    private final Deque<Long> tickTimes = new ArrayDeque<>();
    private volatile Thread primaryThread = Thread.currentThread();
    private File worldContainer = new File(".");
    private int maxPlayers = 20;
    private String ip = "";
    private int port = 25565;

    // ---- output ----

    /** Shows a line (System.out) and keeps it for lines(). */
    public void print(String line) {
        System.out.println(line);
        lines.add(line);
    }

    /** Every line printed so far. */
    public List<String> lines() {
        synchronized (lines) {
            return new ArrayList<>(lines);
        }
    }

    // ---- ticks and threads ----

    /** One server tick on the calling thread (the main thread from now on): tasks, then worlds. */
    public void tick() {
        primaryThread = Thread.currentThread();
        scheduler.tick();
        for (World world : getWorlds()) world.tick();
        synchronized (tickTimes) {
            tickTimes.addLast(System.nanoTime());
            if (tickTimes.size() > 100) tickTimes.removeFirst();
        }
    }

    public int getCurrentTick() {
        return (int) scheduler.currentTick();
    }

    /** Ticks a second over the last 100 ticks (at most 20), for the 1, 5 and 15 minute slots. */
    public double[] getTPS() {
        double tps = 20.0;
        synchronized (tickTimes) {
            if (tickTimes.size() > 1) {
                double seconds = (tickTimes.getLast() - tickTimes.getFirst()) / 1e9;
                if (seconds > 0) tps = Math.min(20.0, (tickTimes.size() - 1) / seconds);
            }
        }
        return new double[] {tps, tps, tps};
    }

    public boolean isPrimaryThread() {
        return Thread.currentThread() == primaryThread;
    }

    // ---- parts ----

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    public Messenger getMessenger() {
        return messenger;
    }

    public ScoreboardManager getScoreboardManager() {
        return scoreboardManager;
    }

    /** Stand-in: the command registrar that dispatchCommand runs lines through. */
    public Commands getCommands() {
        return commands;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    public UnsafeValues getUnsafe() {
        return unsafe;
    }

    /** Runs a command line (without the slash); false when no command has that label. */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        return commands.dispatch(sender, commandLine);
    }

    // ---- host ----

    public String getMinecraftVersion() {
        return MINECRAFT_VERSION;
    }

    public int getMaxPlayers() {
        return maxPlayers;
    }

    public void setMaxPlayers(int maxPlayers) {
        this.maxPlayers = maxPlayers;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    // ---- worlds ----

    public File getWorldContainer() {
        return worldContainer;
    }

    /** Stand-in: the folder new worlds get their folders in. */
    public void setWorldContainer(File worldContainer) {
        this.worldContainer = worldContainer;
    }

    /** The loaded worlds; the first is the default world "world", made on first need. */
    public List<World> getWorlds() {
        synchronized (worlds) {
            if (worlds.isEmpty()) createWorld(new WorldCreator("world"));
            return new ArrayList<>(worlds.values());
        }
    }

    public World getWorld(String name) {
        getWorlds();
        return worlds.get(name);
    }

    /** The loaded world of that name, else a new one (read from its folder when it was saved). */
    public World createWorld(WorldCreator creator) {
        synchronized (worlds) {
            World world = worlds.get(creator.name());
            if (world == null) {
                world = new World(this, creator, new File(worldContainer, creator.name()));
                worlds.put(creator.name(), world);
            }
            return world;
        }
    }

    /** False for a world that is not loaded, the default world, or a world with players in it. */
    public boolean unloadWorld(World world, boolean save) {
        synchronized (worlds) {
            if (world == null || worlds.get(world.getName()) != world) return false;
            if (getWorlds().get(0) == world || !world.getPlayers().isEmpty()) return false;
            if (save) world.save();
            worlds.remove(world.getName());
            return true;
        }
    }

    // ---- players ----

    /** Stand-in: the player is online from now on (the runtime calls this when one joins). */
    public void addPlayer(Player player) {
        online.put(player.getUniqueId(), player);
        known.put(player.getUniqueId(), player);
    }

    /** Stand-in: the player is offline from now on. */
    public void removePlayer(Player player) {
        online.remove(player.getUniqueId());
    }

    public Collection<Player> getOnlinePlayers() {
        synchronized (online) {
            return new ArrayList<>(online.values());
        }
    }

    public Player getPlayer(UUID uuid) {
        return online.get(uuid);
    }

    /** The online player with this name, else the only one whose name starts with it. */
    public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null) return exact;
        Player found = null;
        String prefix = name.toLowerCase(Locale.ROOT);
        for (Player player : getOnlinePlayers()) {
            if (!player.getName().toLowerCase(Locale.ROOT).startsWith(prefix)) continue;
            if (found != null) return null;
            found = player;
        }
        return found;
    }

    public Player getPlayerExact(String name) {
        for (Player player : getOnlinePlayers())
            if (player.getName().equalsIgnoreCase(name)) return player;
        return null;
    }

    /** A player seen before (online or not), else a new offline player of that name. */
    public OfflinePlayer getOfflinePlayer(String name) {
        synchronized (known) {
            for (OfflinePlayer player : known.values())
                if (name.equalsIgnoreCase(player.getName())) return player;
            Player player = new Player(name);
            known.put(player.getUniqueId(), player);
            return player;
        }
    }

    /** A player seen before, else one known only by this UUID (no name). */
    public OfflinePlayer getOfflinePlayer(UUID uuid) {
        return known.computeIfAbsent(uuid, UnknownPlayer::new);
    }

    private record UnknownPlayer(UUID getUniqueId) implements OfflinePlayer {
        @Override
        public String getName() {
            return null;
        }

        @Override
        public boolean isOnline() {
            return false;
        }

        @Override
        public Player getPlayer() {
            return null;
        }
    }

    // ---- factories ----

    public Inventory createInventory(InventoryHolder holder, int size, Component title) {
        return new Inventory(holder, size, title);
    }

    public BossBar createBossBar(String title, BarColor color, BarStyle style) {
        return new BossBar(title, color, style);
    }

    public BlockData createBlockData(Material material) {
        return material.createBlockData();
    }

    /** Parses "minecraft:oak_sign[rotation=4]" (namespace and properties optional). */
    public BlockData createBlockData(String data) {
        int bracket = data.indexOf('[');
        String id = bracket < 0 ? data : data.substring(0, bracket);
        Material material = Material.matchMaterial(id);
        if (material == null) throw new IllegalArgumentException("Unknown block: " + data);
        return material.createBlockData(bracket < 0 ? null : data.substring(bracket));
    }
}
