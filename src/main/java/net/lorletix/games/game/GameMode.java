package net.lorletix.games.game;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.lorletix.games.GamesCore;
import net.lorletix.games.arena.Arena;
import net.lorletix.games.arena.ArenaRequirements;
import net.lorletix.games.arena.marker.MarkerType;
import net.lorletix.games.arena.world.MatchWorld;
import net.lorletix.games.core.config.ConfigFile;
import net.lorletix.games.core.util.Effects;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;

/**
 * A game mode: a description of what is playable and a factory for matches.
 *
 * <p>Everything about the mode itself—name, category, icon, requirements, the
 * markers it reads from a build, its kits, its stats—is declared here. A mode
 * starts like this:</p>
 *
 * <pre>{@code
 * public final class MyGame extends GameMode {
 *     public String  id()          { return "mygame"; }
 *     public String  displayName() { return "My Game"; }
 *     public GameCategory category() { return GameCategory.ARCADE; }
 *     public Match createMatch(Arena a, MatchWorld w, long id) { return new MyMatch(id, a, w); }
 * }
 * }</pre>
 */
public abstract class GameMode {

    /** Injected by the registry on registration. */
    protected GamesCore core;

    /**
     * The registry calls this before storing the mode. Until then core is null and every
     * config-backed method falls back to its default.
     */
    public void attach(GamesCore core) {
        this.core = core;
    }

    /** A short, unique identifier; the registry stores it lowercased. */
    public abstract String id();

    /** The human name of the mode. */
    public abstract String displayName();

    /** A short label for tight spaces. */
    public String shortName() {
        return displayName();
    }

    public abstract GameCategory category();

    /** The icon of the mode. */
    public Material icon() {
        return Material.PAPER;
    }

    /** A one-line description of the mode. */
    public String description() {
        return "";
    }

    /** Disabled modes stay registered but are not returned by the registry's lookups. */
    public boolean enabled() {
        // With no core or no game file the mode counts as enabled. Only an explicit enabled: false
        // in the file turns it off.
        ConfigFile cfg = core == null ? null : core.configs().game(id());
        return cfg == null || cfg.getBool("enabled", true);
    }

    /**
     * The requirements an arena must satisfy to be playable for this mode. The
     * default asks for at least two player spawns; modes override this to
     * declare what they actually read from a build.
     */
    public ArenaRequirements requirements() {
        return ArenaRequirements.builder()
                .need(MarkerType.PLAYER_SPAWN).atLeast(2)
                .build();
    }

    /**
     * The block → marker-tag mapping this mode reads from a build by default
     * ("QUARTZ_BLOCK" → "PLAYER_SPAWN"). Admins can override or extend this per
     * mode in its game file's {@code markers:} section.
     */
    public Map<String, String> defaultMarkers() {
        return Map.of(
                "QUARTZ_BLOCK", "PLAYER_SPAWN",
                "BEACON", "CENTER",
                "RED_WOOL", "SPECTATOR_SPAWN");
    }

    /**
     * The effective marker mapping for this mode: the mode's defaults, overridden
     * (and extended) by the {@code markers:} section of its game file. An empty
     * value in the file ("{@code RED_WOOL: ""}") removes that default. Unknown
     * materials are skipped.
     */
    public final Map<Material, String> markerRules() {
        // Keys are resolved to materials first, so the file overrides a default by material, not
        // by spelling. Map.of gives the defaults no fixed order.
        Map<Material, String> out = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : defaultMarkers().entrySet()) {
            Material m = Effects.material(e.getKey());
            if (m != null) out.put(m, e.getValue());
        }
        ConfigFile cfg = core == null ? null : core.configs().game(id());
        ConfigurationSection ms =
                cfg == null ? null : cfg.section("markers");
        if (ms != null) {
            // Only the direct children of markers: are read. A key that names no known material is
            // ignored rather than reported.
            for (String key : ms.getKeys(false)) {
                Material m = Effects.material(key);
                if (m == null) continue;
                String tag = ms.getString(key, "");
                // isBlank also treats a whitespace-only tag as a removal.
                if (tag.isBlank()) out.remove(m);
                else out.put(m, tag);
            }
        }
        return out;
    }

    /** Creates a new match of this mode on the given arena instance. */
    public abstract Match createMatch(Arena arena, MatchWorld world, long matchId);

    /** True for FFA modes: every player is an opponent of every other. */
    public boolean freeForAll() {
        return false;
    }

    /** True if this mode has a kit menu (enabled from the game's own file). */
    public boolean usesKits() {
        // Kits are off unless the game file sets kits.enabled to true. With no core or no file the
        // answer is false.
        ConfigFile cfg = core == null ? null : core.configs().game(id());
        return cfg != null && cfg.getBool("kits.enabled", false);
    }

    /** True if the game's own file has a shop section. */
    public boolean usesShop() {
        ConfigFile cfg = core == null ? null : core.configs().game(id());
        // Any shop key counts, even an empty section.
        return cfg != null && cfg.contains("shop");
    }

    /** The stat keys this mode records. */
    public List<String> statKeys() {
        return List.of();
    }

    /**
     * The extra permission node required to play this mode, declared in its game
     * file ({@code permission:}). Empty (the default) means no extra node.
     */
    public String permission() {
        ConfigFile cfg = core == null ? null : core.configs().game(id());
        String p = cfg == null ? null : cfg.getString("permission", "");
        // A blank node comes back as null, never as an empty string, so callers need only test for
        // null.
        return p == null || p.isBlank() ? null : p;
    }

    @Override
    public String toString() {
        // This returns id() as the mode spells it, which may differ in case from the registry key.
        return id();
    }
}
