/* Stand-in of the Paper server API (Paper cannot be had here): written from the plug-in's callers. */
package io.papermc.paper.plugin.lifecycle.event;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import io.papermc.paper.plugin.lifecycle.event.handler.LifecycleEventHandler;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType;

/** Keeps a plug-in's lifecycle handlers; the runtime fires them with {@link #fire}. */
public class LifecycleEventManager {

    private final Map<LifecycleEventType<?>, List<LifecycleEventHandler<?>>> handlers = new ConcurrentHashMap<>();

    public <E> void registerEventHandler(LifecycleEventType<E> type, LifecycleEventHandler<? super E> handler) {
        handlers.computeIfAbsent(type, k -> new CopyOnWriteArrayList<>()).add(handler);
    }

    /** Runs every handler registered for the type, in registration order. */
    @SuppressWarnings("unchecked")
    public <E> void fire(LifecycleEventType<E> type, E event) {
        for (LifecycleEventHandler<?> handler : new ArrayList<>(handlers.getOrDefault(type, List.of()))) {
            ((LifecycleEventHandler<E>) handler).run(event);
        }
    }
}
