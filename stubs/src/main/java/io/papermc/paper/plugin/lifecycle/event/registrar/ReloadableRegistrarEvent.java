/* Stand-in of the Paper server API (Paper cannot be had here): written from the plug-in's callers. */
package io.papermc.paper.plugin.lifecycle.event.registrar;

/** Hands a registrar (for COMMANDS: the server's Commands) to the handlers. */
public class ReloadableRegistrarEvent<R> {

    private final R registrar;

    public ReloadableRegistrarEvent(R registrar) {
        this.registrar = registrar;
    }

    public R registrar() {
        return registrar;
    }
}
