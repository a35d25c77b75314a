package net.lorletix.games.game;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.lorletix.games.GamesCore;

import org.bukkit.Material;
import org.bukkit.command.CommandSender;

/**
 * Where every {@link GameMode} known to the plugin lives.
 *
 * <p>Registration is per-game defensive: a game whose attach() throws is
 * rejected with a reported error and stays disabled, and a duplicate id is
 * ignored with a warning; the core and every other game keep working.</p>
 */
public final class GameRegistry {

    private final GamesCore core;
    private final Map<String, GameMode> games = new LinkedHashMap<>();
    private final List<String> failed = new ArrayList<>();

    public GameRegistry(GamesCore core) {
        this.core = core;
    }

    /** Registers a game. Its id must be unique; a duplicate or a registrar bug is isolated. */
    public void register(GameMode game) {
        if (game == null) return;
        // Ids are lowercased with Locale.ROOT, so "MyGame" and "mygame" collide and the second one
        // is ignored as a duplicate.
        String id = game.id().toLowerCase(Locale.ROOT);
        try {
            // attach runs before the duplicate check, so an ignored second instance is still
            // attached to the core.
            game.attach(core);
            if (games.containsKey(id)) {
                core.log().warning("Game '" + id + "' registered twice: the second one is ignored.");
                return;
            }
            games.put(id, game);
        } catch (Throwable t) {
            failed.add(id);
            core.errors().report(t, "register:" + id);
            core.log().warning("Game '" + id + "' failed to register: it stays disabled.");
        }
    }

    /** The shown name of a game for a sender: {@code game.<id>.name} in its language, else the code. */
    public String displayName(CommandSender who, GameMode game) {
        if (game == null) return "";
        // The key uses game.id() as returned, not lowercased. A missing or blank translation falls
        // back to the mode's own displayName.
        String tradotto = who == null ? core.messages().stringOrNull("game." + game.id() + ".name")
                : core.messages().stringOrNull(who, "game." + game.id() + ".name");
        return tradotto != null && !tradotto.isBlank() ? tradotto : game.displayName();
    }

    /** The shown name of a game in the default language. */
    public String displayName(GameMode game) {
        return displayName(null, game);
    }

    /** The enabled game with this id, or null. */
    public GameMode get(String id) {
        if (id == null) return null;
        GameMode g = games.get(id.toLowerCase(Locale.ROOT));
        // enabled() is read on every lookup, so a change to the game file's enabled flag takes
        // effect without registering the game again.
        return g != null && g.enabled() ? g : null;
    }

    /** The game by id, enabled or not. */
    public GameMode getRaw(String id) {
        return id == null ? null : games.get(id.toLowerCase(Locale.ROOT));
    }

    public boolean exists(String id) {
        return getRaw(id) != null;
    }

    /** Every enabled game. */
    public List<GameMode> all() {
        List<GameMode> out = new ArrayList<>();
        // The order follows registration order, because games is a LinkedHashMap.
        for (GameMode g : games.values()) if (g.enabled()) out.add(g);
        return out;
    }

    /** Every registered game, enabled or not. */
    public List<GameMode> allIncludingDisabled() {
        return new ArrayList<>(games.values());
    }

    public List<GameMode> byCategory(GameCategory category) {
        List<GameMode> out = new ArrayList<>();
        for (GameMode g : all()) if (g.category() == category) out.add(g);
        return out;
    }

    public List<String> ids() {
        // Disabled games are included, so this matches count(), not enabledCount().
        return new ArrayList<>(games.keySet());
    }

    public int count() {
        return games.size();
    }

    public int enabledCount() {
        return all().size();
    }

    /** Ids whose registration failed. */
    public List<String> failedIds() {
        return failed;
    }

    /**
     * The effective material→marker-tag rules for a game id: its
     * {@link GameMode#markerRules()} (defaults + {@code markers:}), or an empty
     * map when no game with that id is registered.
     */
    public Map<Material, String> markerRules(String gameId) {
        // getRaw is used, so a disabled game still yields its marker rules.
        GameMode g = getRaw(gameId);
        return g == null ? Map.of() : g.markerRules();
    }
}
