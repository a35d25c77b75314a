/* Stand-in of the Paper server API (Paper cannot be had here): written from the plug-in's callers. */
package org.bukkit.event;

public abstract class Event {

    private static final HandlerList HANDLERS = new HandlerList();

    /** Dispatch is kept by the PluginManager; every stand-in event shares one list. */
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public String getEventName() {
        return getClass().getSimpleName();
    }
}
