/* Stand-in of the Paper server API (Paper cannot be had here): written from the plug-in's callers. */
package org.bukkit.event;

public abstract class Event {

    private static final HandlerList HANDLERS = new HandlerList();
    private boolean cancelled;

    /** Dispatch is kept by the PluginManager; every stand-in event shares one list. */
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    /** The state behind Cancellable, kept here once for every stand-in event that implements it. */
    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    public String getEventName() {
        return getClass().getSimpleName();
    }
}
