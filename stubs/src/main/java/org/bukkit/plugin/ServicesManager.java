/* Stand-in of the Paper server API (Paper cannot be had here): written from the plug-in's callers. */
package org.bukkit.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.event.server.ServiceRegisterEvent;

/** Services by interface; the highest priority provider wins (the first registered among equals). */
public class ServicesManager {

    private final PluginManager events;
    private final Map<Class<?>, List<RegisteredServiceProvider<?>>> providers = new ConcurrentHashMap<>();

    public ServicesManager(PluginManager events) {
        this.events = events;
    }

    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        RegisteredServiceProvider<T> registration = new RegisteredServiceProvider<>(service, provider, priority, plugin);
        List<RegisteredServiceProvider<?>> list = providers.computeIfAbsent(service, k -> new ArrayList<>());
        synchronized (list) {
            int at = 0;
            while (at < list.size() && list.get(at).getPriority().compareTo(priority) >= 0) at++;
            list.add(at, registration);
        }
        if (events != null) events.callEvent(new ServiceRegisterEvent(registration));
    }

    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        List<RegisteredServiceProvider<?>> list = providers.get(service);
        if (list == null) return null;
        synchronized (list) {
            return list.isEmpty() ? null : (RegisteredServiceProvider<T>) list.get(0);
        }
    }


    /** Drops every service the plug-in registered (used when it is disabled). */
    public void unregisterAll(Plugin plugin) {
        for (List<RegisteredServiceProvider<?>> list : providers.values()) {
            synchronized (list) {
                list.removeIf(registration -> registration.getPlugin() == plugin);
            }
        }
    }
}
