/* Stand-in of the Paper server API (Paper cannot be had here): written from the plug-in's callers. */
package org.bukkit;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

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
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

/** Static access to the one server (set by the stand-in runtime); every method asks it. */
public final class Bukkit {
    private static Server server;

    private Bukkit() {
    }

    public static Server getServer() {
        return server;
    }

    /**
     * Any later call simply replaces the server here, where Bukkit's setServer throws
     * UnsupportedOperationException once a server has been set.
     */
    public static void setServer(Server server) {
        Bukkit.server = server;
    }

    /** The server's logger (the stand-in's is the JDK's "Minecraft" logger, which writes to stderr). */
    public static Logger getLogger() { return Logger.getLogger("Minecraft"); }

    public static PluginManager getPluginManager() { return server.getPluginManager(); }

    public static BukkitScheduler getScheduler() { return server.getScheduler(); }

    public static ServicesManager getServicesManager() { return server.getServicesManager(); }

    public static ScoreboardManager getScoreboardManager() { return server.getScoreboardManager(); }

    public static ConsoleCommandSender getConsoleSender() { return server.getConsoleSender(); }

    public static UnsafeValues getUnsafe() { return server.getUnsafe(); }

    public static boolean dispatchCommand(CommandSender sender, String commandLine) {
        return server.dispatchCommand(sender, commandLine);
    }

    public static boolean isPrimaryThread() { return server.isPrimaryThread(); }

    public static double[] getTPS() { return server.getTPS(); }

    public static String getMinecraftVersion() { return server.getMinecraftVersion(); }

    public static int getMaxPlayers() { return server.getMaxPlayers(); }

    public static String getIp() { return server.getIp(); }

    public static int getPort() { return server.getPort(); }

    public static File getWorldContainer() { return server.getWorldContainer(); }

    public static List<World> getWorlds() { return server.getWorlds(); }

    public static World getWorld(String name) { return server.getWorld(name); }

    public static World createWorld(WorldCreator creator) { return server.createWorld(creator); }

    public static boolean unloadWorld(World world, boolean save) { return server.unloadWorld(world, save); }

    public static Collection<Player> getOnlinePlayers() { return server.getOnlinePlayers(); }

    public static Player getPlayer(UUID uuid) { return server.getPlayer(uuid); }

    public static Player getPlayer(String name) { return server.getPlayer(name); }

    public static Player getPlayerExact(String name) { return server.getPlayerExact(name); }

    public static OfflinePlayer getOfflinePlayer(String name) { return server.getOfflinePlayer(name); }

    public static OfflinePlayer getOfflinePlayer(UUID uuid) { return server.getOfflinePlayer(uuid); }

    public static Inventory createInventory(InventoryHolder holder, int size, Component title) {
        return server.createInventory(holder, size, title);
    }

    /**
     * No BarFlag arguments are taken here; Bukkit's createBossBar also accepts trailing BarFlag
     * varargs.
     */
    public static BossBar createBossBar(String title, BarColor color, BarStyle style) {
        return server.createBossBar(title, color, style);
    }

    public static BlockData createBlockData(String data) { return server.createBlockData(data); }

    public static BlockData createBlockData(Material material) { return server.createBlockData(material); }
}
