/* Stand-in of the Paper server API (Paper cannot be had here): written from the plug-in's callers. */
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/**
 * Plug-ins by name, event dispatch to {@link EventHandler} methods (by priority, honouring
 * ignoreCancelled) and the permission defaults declared by plug-ins.
 */
public class PluginManager {

    /** One @EventHandler method of a registered listener. */
    private record Handler(Listener listener, Plugin plugin, Method method, Class<?> eventType,
                           EventPriority priority, boolean ignoreCancelled, long order) { }

    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private long registrations;

    /** default of each declared permission: "true", "false", "op" or "not op". */
    private final Map<String, String> permissionDefaults = new LinkedHashMap<>();
    /** children of each declared permission (child node -> value). */
    private final Map<String, Map<String, Boolean>> permissionChildren = new LinkedHashMap<>();

    // ---- plug-ins ----

    /** Adds a loaded plug-in (the runtime calls this before enabling it). */
    public synchronized void addPlugin(Plugin plugin) {
        plugins.put(plugin.getName(), plugin);
    }

    public synchronized Plugin getPlugin(String name) {
        Plugin plugin = plugins.get(name);
        if (plugin != null) return plugin;
        for (Map.Entry<String, Plugin> entry : plugins.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(name)) return entry.getValue();
        }
        return null;
    }

    // ---- events ----

    public void registerEvents(Listener listener, Plugin plugin) {
        Set<Method> methods = new HashSet<>();
        for (Class<?> type = listener.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                EventHandler annotation = method.getAnnotation(EventHandler.class);
                if (annotation == null || method.isBridge() || method.isSynthetic()) continue;
                if (method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                    print("[SEVERE] " + plugin.getName() + " attempted to register an invalid EventHandler method "
                            + method + " in " + listener.getClass());
                    continue;
                }
                if (!methods.add(method)) continue;
                method.setAccessible(true);
                long order;
                synchronized (this) {
                    order = registrations++;
                }
                handlers.add(new Handler(listener, plugin, method, method.getParameterTypes()[0],
                        annotation.priority(), annotation.ignoreCancelled(), order));
            }
        }
    }

    /** Removes every handler of the listener. */
    public void unregister(Listener listener) {
        handlers.removeIf(handler -> handler.listener() == listener);
    }

    /** Removes every handler the plug-in registered (the runtime calls this when it disables one). */
    public void unregisterAll(Plugin plugin) {
        handlers.removeIf(handler -> handler.plugin() == plugin);
    }

    public void callEvent(Event event) {
        List<Handler> matching = new ArrayList<>();
        for (Handler handler : handlers) {
            if (handler.eventType().isInstance(event)) matching.add(handler);
        }
        matching.sort(Comparator.comparing(Handler::priority).thenComparingLong(Handler::order));
        for (Handler handler : matching) {
            if (!handler.plugin().isEnabled()) continue;
            if (handler.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                print("[SEVERE] Could not pass event " + event.getEventName() + " to "
                        + handler.plugin().getName() + ": " + cause);
                cause.printStackTrace();
            } catch (IllegalAccessException e) {
                print("[SEVERE] Could not pass event " + event.getEventName() + " to "
                        + handler.plugin().getName() + ": " + e);
            }
        }
    }

    // ---- permission defaults (plugin.yml "permissions:") ----

    /** Declares a permission with its default ("true", "false", "op", "not op") and children. */
    public synchronized void addPermission(String node, String def, Map<String, Boolean> children) {
        String key = node.toLowerCase(Locale.ROOT);
        permissionDefaults.put(key, def == null ? "op" : def.toLowerCase(Locale.ROOT).replace('_', ' '));
        permissionChildren.put(key, children == null ? Map.of() : new LinkedHashMap<>(children));
    }

    /**
     * The value a permission has for someone without explicit attachments: its declared default,
     * else the value given by a declared parent whose default applies; null when nothing declares it.
     */
    public synchronized Boolean permissionDefault(String node, boolean op) {
        return permissionDefault(node.toLowerCase(Locale.ROOT), op, new HashSet<>());
    }

    private Boolean permissionDefault(String node, boolean op, Set<String> seen) {
        if (!seen.add(node)) return null;
        String def = permissionDefaults.get(node);
        if (def != null) return applies(def, op);
        for (Map.Entry<String, Map<String, Boolean>> parent : permissionChildren.entrySet()) {
            Boolean value = parent.getValue().get(node);
            if (value == null) {
                for (Map.Entry<String, Boolean> child : parent.getValue().entrySet()) {
                    if (child.getKey().equalsIgnoreCase(node)) value = child.getValue();
                }
            }
            if (value == null) continue;
            Boolean parentHas = permissionDefault(parent.getKey(), op, seen);
            if (Boolean.TRUE.equals(parentHas)) return value;
        }
        return null;
    }

    /** Children declared under a permission (empty when none): who holds the node holds these too. */
    public synchronized Map<String, Boolean> permissionChildren(String node) {
        return permissionChildren.getOrDefault(node.toLowerCase(Locale.ROOT), Map.of());
    }

    private static boolean applies(String def, boolean op) {
        return switch (def) {
            case "true" -> true;
            case "op" -> op;
            case "not op", "!op", "notop" -> !op;
            default -> false;
        };
    }

    private static void print(String line) {
        org.bukkit.Bukkit.getServer().print(line);
    }
}
