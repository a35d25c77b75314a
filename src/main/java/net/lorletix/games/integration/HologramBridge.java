package net.lorletix.games.integration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.lorletix.games.GamesCore;
import net.lorletix.games.core.util.Text;

import org.bukkit.Location;
import org.bukkit.entity.Display;
import org.bukkit.entity.TextDisplay;

/**
 * Ponte per gli ologrammi. Se e' caricato <b>ShadowBasics</b>, le board
 * delegano al suo servizio ologrammi (id con prefisso "sg_" per non
 * collidere); altrimenti SG si arrangia da solo con un {@link TextDisplay}.
 * Nessuna dipendenza a compile time da ShadowBasics: tutto via reflection.
 * <p>
 * Ogni board occupa un'{@code id} propria: il contenuto arriva come righe di
 * testo con codici di formattazione.
 */
public final class HologramBridge {
    private final GamesCore core;

    /** Il servizio ShadowBasics, se presente. */
    private Object hubService;
    /** Motore proprio di SG, usato quando ShadowBasics manca. */
    private final Map<String, TextDisplay> own = new LinkedHashMap<>();

    public HologramBridge(GamesCore core) {
        this.core = core;
    }

    /** Risolve il servizio ologrammi di ShadowBasics (se presente). */
    public void start() {
        if (!core.suite().isPresent("ShadowBasics")) return;
        try {
            Class<?> api = Class.forName("net.lorletix.basics.api.ShadowBasicsAPI");
            Object instance = api.getMethod("getIfPresent").invoke(null);
            if (instance != null) {
                hubService = instance.getClass().getMethod("holograms").invoke(instance);
            }
        } catch (Throwable ignored) {
            // Any failure here leaves the hub unused, and every board falls back to a TextDisplay.
            hubService = null;
        }
    }

    public boolean usingHub() {
        return hubService != null;
    }

    /** Crea o sostituisce la board {@code id} alla posizione data. */
    public void create(String id, Location location, List<String> lines) {
        // Clearing first makes create a replace. It drops both the hub board and any own display
        // with this id.
        remove(id);
        if (hubService != null) {
            try {
                hubService.getClass().getMethod("create", String.class, Location.class, List.class)
                        .invoke(hubService, "sg_" + id, location, lines);
                return;
            } catch (Throwable ignored) {
                // ripiega sul motore proprio
            }
        }
        // Without a world nothing is spawned or tracked, and later update() calls do nothing.
        if (location.getWorld() == null) return;
        TextDisplay display = location.getWorld().spawn(location, TextDisplay.class, holo -> {
            holo.setBillboard(Display.Billboard.CENTER);
            holo.setShadowed(true);
            holo.setSeeThrough(false);
            // Not saved with the chunk, so these displays do not outlive a restart.
            holo.setPersistent(false);
            holo.setViewRange(0.6f);
        });
        // All lines become one text component, separated by newlines.
        display.text(Text.of(String.join("\n", lines)));
        own.put(id, display);
    }

    /** Aggiorna le righe di una board esistente. */
    public void update(String id, List<String> lines) {
        if (hubService != null) {
            try {
                hubService.getClass().getMethod("update", String.class, List.class)
                        .invoke(hubService, "sg_" + id, lines);
                return;
            } catch (Throwable ignored) {
                // ripiega sul motore proprio
            }
        }
        TextDisplay display = own.get(id);
        // A missing or invalid display is not respawned here; only create() spawns one.
        if (display != null && display.isValid()) display.text(Text.of(String.join("\n", lines)));
    }

    /** Rimuove una board. */
    public void remove(String id) {
        if (hubService != null) {
            try {
                hubService.getClass().getMethod("remove", String.class).invoke(hubService, "sg_" + id);
            } catch (Throwable ignored) {
                // niente da rimuovere
            }
        }
        TextDisplay display = own.remove(id);
        if (display != null && display.isValid()) display.remove();
    }

    /** Rimuove tutte le board gestite dal motore proprio di SG. */
    public void removeAll() {
        // Iterates a copy because remove() takes entries out of own.
        for (String id : new ArrayList<>(own.keySet())) remove(id);
    }

    public int count() {
        return own.size();
    }
}
