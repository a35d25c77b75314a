/* Stand-in of the Paper server API (Paper cannot be had here): written from the plug-in's callers. */
package io.papermc.paper.plugin.lifecycle.event.types;

/** A kind of lifecycle event whose handlers receive an E. */
public final class LifecycleEventType<E> {

    private final String name;

    LifecycleEventType(String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }
}
