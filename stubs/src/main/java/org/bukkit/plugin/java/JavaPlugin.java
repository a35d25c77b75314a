/* Stand-in of the Paper server API (Paper cannot be had here): written from the plug-in's callers. */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import io.papermc.paper.plugin.configuration.PluginMeta;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;
import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

/**
 * Base of a plug-in's main class. The runtime creates the instance, calls {@link #init}, adds it
 * to the PluginManager and then {@link #setEnabled}(true) / (false).
 */
public abstract class JavaPlugin implements Plugin {

    private Server server;
    private PluginMeta meta;
    private File dataFolder;
    private Logger logger;
    private boolean enabled;
    private final LifecycleEventManager lifecycle = new LifecycleEventManager();

    /** Gives the plug-in its server, name, version and data folder (once, before anything else). */
    public final void init(Server server, String name, String version, File dataFolder) {
        this.server = server;
        this.meta = new PluginMeta(name, version);
        this.dataFolder = dataFolder;
        this.logger = new PluginLogger(name, server);
    }

    public void onLoad() {
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    /** Enables (onEnable) or disables (onDisable) the plug-in; does nothing if already in that state. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable();
        else onDisable();
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    @Override
    public final String getName() {
        return meta.getName();
    }

    public final PluginMeta getPluginMeta() {
        return meta;
    }

    @Override
    public final Server getServer() {
        return server;
    }

    @Override
    public final File getDataFolder() {
        return dataFolder;
    }

    @Override
    public final Logger getLogger() {
        return logger;
    }

    public final LifecycleEventManager getLifecycleManager() {
        return lifecycle;
    }

    /** A file packed with the plug-in (read through its class loader), or null when absent. */
    @Override
    public final InputStream getResource(String path) {
        try {
            URL url = getClass().getClassLoader().getResource(path);
            if (url == null) return null;
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return meta == null ? getClass().getName() : meta.getName() + " v" + meta.getVersion();
    }

    /** Log lines go through Server.print: "[Name] msg" at INFO, "[LEVEL] [Name] msg" otherwise. */
    private static final class PluginLogger extends Logger {
        PluginLogger(String name, Server server) {
            super(name, null);
            setUseParentHandlers(false);
            setLevel(Level.ALL);
            SimpleFormatter formatter = new SimpleFormatter();
            addHandler(new Handler() {
                @Override
                public void publish(LogRecord record) {
                    if (record.getLevel().intValue() < Level.INFO.intValue()) return;
                    String text = formatter.formatMessage(record);
                    if (record.getThrown() != null) text += " (" + record.getThrown() + ")";
                    String prefix = record.getLevel() == Level.INFO ? "" : "[" + record.getLevel().getName() + "] ";
                    server.print(prefix + "[" + name + "] " + text);
                }

                @Override
                public void flush() {
                }

                @Override
                public void close() {
                }
            });
        }
    }
}
