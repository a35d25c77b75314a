/*
 * Shows leaderboard holograms at saved lobby locations and rebuilds their text on a timer. Boards
 * are read from data/holograms.yml into an insertion-ordered map keyed by id, and each create or
 * remove writes the whole map back to that file. Every board owns one hologram named "top_" plus
 * its id; refresh, remove and stop all use that name. Each refresh takes the board's top entries
 * from the stats service and turns them into title, stat name, a blank line and ranked rows.
 */
package net.lorletix.games.lobby;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.lorletix.games.GamesCore;
import net.lorletix.games.core.config.ConfigFile;
import net.lorletix.games.core.util.TimeUtil;
import net.lorletix.games.game.GameMode;
import net.lorletix.games.game.stats.StatsService;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;

/** Leaderboard-Hologramme: periodically refreshed rankings (data/holograms.yml). */
public final class LeaderboardHolograms {

    /**
     * The location must have a non-null world, because list() and the hologram placement read it
     * directly.
     */
    private record Board(String id, Location at, String game, String stat, int size) { }

    private final GamesCore core;
    /**
     * Insertion order keeps the saved file, list() and the refresh loop in the same order.
     */
    private final Map<String, Board> boards = new LinkedHashMap<>();

    public LeaderboardHolograms(GamesCore core) {
        this.core = core;
    }

    public void start() {
        load();
        // Falls back to one minute both when there is no main config and when the key is absent.
        Duration refresh = core.configs().main() == null ? Duration.ofMinutes(1)
                : core.configs().main().getDuration("leaderboards.hologram-refresh", Duration.ofMinutes(1));
        // The interval is never shorter than 200 ticks, so if TimeUtil.ticks returns 100 for a
        // short setting, 200 is used instead.
        core.scheduler().repeating(Math.max(200L, TimeUtil.ticks(refresh)), this::refreshAll);
        // A first refresh after 60 ticks shows the boards without waiting a whole interval.
        core.scheduler().later(60L, this::refreshAll);
    }

    private void load() {
        // Clearing first keeps entries that are no longer in the file from surviving a reload.
        boards.clear();
        ConfigFile file = core.configs().open("data/holograms.yml");
        for (Object raw : file.getMapList("holograms")) {
            if (!(raw instanceof Map<?, ?> map)) continue;
            // A missing "at" becomes the text "null", which splits into a single part, so parse
            // returns null and the entry is skipped.
            Location at = parse(String.valueOf(map.get("at")));
            if (at == null) continue;
            // If two entries share an id, the later one replaces the earlier in the map.
            String id = String.valueOf(map.get("id"));
            // Size goes through Double, so "12.0" becomes 12 and a missing size becomes 10. Only
            // create clamps it to 1..25.
            boards.put(id, new Board(id, at, String.valueOf(map.get("game")), String.valueOf(map.get("stat")),
                    map.get("size") == null ? 10 : (int) Double.parseDouble(String.valueOf(map.get("size")))));
        }
    }

    private void save() {
        ConfigFile file = core.configs().open("data/holograms.yml");
        List<Map<String, Object>> out = new ArrayList<>();
        for (Board board : boards.values()) {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("id", board.id());
            entry.put("at", LobbyService.formatLocation(board.at()));
            entry.put("game", board.game());
            entry.put("stat", board.stat());
            entry.put("size", board.size());
            out.add(entry);
        }
        file.set("holograms", out);
        file.save();
    }

    /**
     * Needs at least "world,x,y,z". Any further parts are ignored, and an unknown world or a bad
     * number gives null.
     */
    private Location parse(String raw) {
        if (raw == null) return null;
        String[] parts = raw.split(",");
        if (parts.length < 4) return null;
        World world = Bukkit.getWorld(parts[0].trim());
        if (world == null) return null;
        try {
            return new Location(world, Double.parseDouble(parts[1].trim()),
                    Double.parseDouble(parts[2].trim()), Double.parseDouble(parts[3].trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public boolean create(String id, Location at, String game, String stat, int size) {
        // A duplicate id is refused before anything is stored or saved.
        if (boards.containsKey(id)) return false;
        // Cloning means later changes to the caller's Location cannot move the board. The size is
        // clamped, so 40 becomes 25 and 0 becomes 1.
        boards.put(id, new Board(id, at.clone(), game.toLowerCase(Locale.ROOT), stat,
                Math.max(1, Math.min(25, size))));
        save();
        refresh(boards.get(id));
        return true;
    }

    public boolean remove(String id) {
        Board board = boards.remove(id);
        if (board == null) return false;
        // The name must match the "top_" prefix used by refresh, or the old hologram would stay.
        core.holograms().remove("top_" + id);
        save();
        return true;
    }

    public List<String> list() {
        List<String> out = new ArrayList<>();
        for (Board b : boards.values()) {
            out.add(b.id() + " - " + b.game() + "/" + b.stat() + " x" + b.size()
                    + " @ " + b.at().getWorld().getName() + " " + b.at().getBlockX() + "," + b.at().getBlockY() + "," + b.at().getBlockZ());
        }
        return out;
    }

    public int count() {
        return boards.size();
    }

    /** {game, stat, size} of a board, or null if there is no such board. */
    public String[] describe(String id) {
        Board b = boards.get(id);
        return b == null ? null : new String[] {b.game(), b.stat(), String.valueOf(b.size())};
    }

    private void refreshAll() {
        for (Board board : boards.values()) {
            refresh(board);
        }
    }

    private void refresh(Board board) {
        List<StatsService.Entry> entries = core.stats().leaderboard(board.game(), board.stat(), board.size());
        List<String> lines = new ArrayList<>();
        GameMode game = core.games().getRaw(board.game());
        // Uses the game mode's display name when the game is known, otherwise the stored id in
        // upper case, such as "skywars" becoming "SKYWARS".
        lines.add("&b&l" + (game == null ? board.game().toUpperCase(Locale.ROOT) : game.displayName().toUpperCase(Locale.ROOT)));
        lines.add("&f" + core.messages().string("stat." + board.stat()));
        lines.add("");
        if (entries.isEmpty()) {
            lines.add(core.messages().string("hologram.no-data"));
        } else {
            int pos = 1;
            for (StatsService.Entry entry : entries) {
                // Places 1 to 3 get their own colour codes and every later place gets white.
                String colour = switch (pos) {
                    case 1 -> "&6";
                    case 2 -> "&7";
                    case 3 -> "&c";
                    default -> "&f";
                };
                // The post-increment prints the current place before advancing, so the first row
                // reads "1.".
                lines.add(colour + pos++ + ". &f" + entry.name() + " &8- &a" + entry.value());
            }
        }
        core.holograms().create("top_" + board.id(), board.at(), lines);
    }

    /**
     * Only the holograms are removed. The boards stay in memory and in the file.
     */
    public void stop() {
        for (Board board : boards.values()) {
            core.holograms().remove("top_" + board.id());
        }
    }
}
