/*
 * shows player statistics on two kinds of page. open sends the game id "*" to an overview and any
 * other id to a page for that one game. Each page starts an asynchronous readAll into a map that
 * its render callback reads. When the load completes, a rebuild is scheduled on the main thread,
 * and it runs only if the viewer still has that same menu open. Until the data arrives, values
 * display as 0. The game buttons and the back arrow move between pages by building a new menu each
 * time.
 */
package net.lorletix.games.lobby.menu;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.lorletix.games.GamesCore;
import net.lorletix.games.core.gui.Menu;
import net.lorletix.games.core.util.ItemBuilder;
import net.lorletix.games.core.util.TimeUtil;
import net.lorletix.games.game.GameMode;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/** statistics browser: totals overview, then per-game drill-in. */
public final class StatsMenu {

    /**
     * fixed display order for the per-game page. A mode's extra stat keys are appended after these
     * and never displace them.
     */
    private static final List<String> ORDER = List.of("played", "wins", "losses", "kills",
            "deaths", "assists", "best_streak", "best_place", "time_played", "coins_earned");
    private final GamesCore core;

    public StatsMenu(GamesCore core) {
        this.core = core;
    }

    /** open stats for {@code subject}; pass {@code "*"} as game for the overview. */
    public void open(Player viewer, UUID subject, String game) {
        // the literal comes first in the comparison, so a null game is not a match and goes to
        // openGame.
        if ("*".equals(game)) {
            openOverview(viewer, subject);
        } else {
            openGame(viewer, subject, game);
        }
    }

    private void openOverview(Player viewer, UUID subject) {
        Menu menu = new Menu("stats", core.messages().string(viewer, "gui.stats.title"), 6);
        Map<String, Long> totals = new LinkedHashMap<>();
        // "*" is passed as the game id to request the totals shown on the overview. The map stays
        // empty, and every total reads 0, until this future completes.
        core.stats().readAll(subject, "*").thenAccept(loaded -> {
            totals.putAll(loaded);
            core.scheduler().sync(() -> {
                // the identity check skips the rebuild if the viewer has since closed the menu or
                // moved to another one.
                if (core.menus().current(viewer) == menu) menu.rebuild();
            });
        });
        // an empty callback is installed and the menu is cleared so that it opens blank. The real
        // render callback is only attached after open, and the rebuild at the end of the method
        // draws it.
        menu.refreshEvery(0, gui -> { });
        menu.clear();
        core.menus().open(viewer, menu);
        menu.refreshEvery(40, gui -> {
            gui.filler(Material.GRAY_STAINED_GLASS_PANE);
            // slot 4 is the top centre. Level and coins are read live from profiles on every
            // redraw, while the four totals come from the asynchronously loaded map.
            gui.display(4, ItemBuilder.of(Material.PLAYER_HEAD).headOf(subject)
                    .name("&f&l" + nameOf(subject))
                    .lore(List.of(
                            core.messages().string(viewer, "gui.level",
                                    "level", core.profiles().level(subject)),
                            core.messages().string(viewer, "gui.coins",
                                    "coins", core.profiles().coins(subject)),
                            "",
                            core.messages().string(viewer, "gui.stats.played",
                                    "value", totals.getOrDefault("played", 0L)),
                            core.messages().string(viewer, "gui.stats.wins",
                                    "value", totals.getOrDefault("wins", 0L)),
                            core.messages().string(viewer, "gui.stats.kills",
                                    "value", totals.getOrDefault("kills", 0L)),
                            core.messages().string(viewer, "gui.stats.deaths",
                                    "value", totals.getOrDefault("deaths", 0L))))
                    .build());
            // per-game buttons
            List<GameMode> games = core.games().all();
            // games are paired with inner slots by index. Any game beyond the number of inner
            // slots gets no button.
            List<Integer> slots = Menu.innerSlots(6);
            for (int index = 0; index < games.size() && index < slots.size(); index++) {
                GameMode game = games.get(index);
                // the click opens the per-game page for the same subject, with the clicking player
                // as the viewer.
                gui.set(slots.get(index), ItemBuilder.of(game.icon())
                                .name("&a" + game.displayName())
                                .lore(List.of(
                                        core.messages().string(viewer, "gui.stats.click-detail")))
                                .build(),
                        click -> openGame(click.player(), subject, game.id()));
            }
            // slot 49 is the centre of the bottom row in a six-row menu (slots 45 to 53).
            gui.set(49, ItemBuilder.of(Material.BARRIER)
                            .name(core.messages().string(viewer, "gui.close")).build(),
                    click -> click.player().closeInventory());
        });
        menu.rebuild();
    }

    private void openGame(Player viewer, UUID subject, String game) {
        // an unknown id gives a null mode. The title then uses the raw id, and only the keys in
        // ORDER are shown.
        GameMode mode = core.games().get(game);
        Menu menu = new Menu("stats-game",
                core.messages().string(viewer, "gui.stats.game-title",
                        "game", mode == null ? game : mode.displayName()), 5);
        Map<String, Long> values = new LinkedHashMap<>();
        core.stats().readAll(subject, game).thenAccept(loaded -> {
            values.putAll(loaded);
            core.scheduler().sync(() -> {
                if (core.menus().current(viewer) == menu) menu.rebuild();
            });
        });
        menu.refreshEvery(40, gui -> {
            gui.filler(Material.GRAY_STAINED_GLASS_PANE);
            // ORDER comes from List.of and cannot be modified, so mode keys are added to a copy.
            // Calling add on ORDER itself would throw.
            List<String> keys = new ArrayList<>(ORDER);
            if (mode != null) {
                for (String key : mode.statKeys()) {
                    if (!keys.contains(key)) keys.add(key);
                }
            }
            // the walk covers columns 1 to 7 of rows 1 to 3. When the slot lands in the right-edge
            // column (slot % 9 == 8), it jumps two places, for example from 17 to 19. After slot
            // 34 the loop stops, which caps the page at 21 stats. The ten ORDER keys use slots 10
            // to 16 and 19 to 21.
            int slot = 10;
            for (String key : keys) {
                if (slot > 34) break;
                if (slot % 9 == 8) slot += 2;
                long value = values.getOrDefault(key, 0L);
                gui.display(slot++, ItemBuilder.of(iconFor(key))
                        .name("&a" + core.messages().string(viewer, "stat." + key))
                        .lore(List.of("&f" + format(key, value))).build());
            }
            long wins = values.getOrDefault("wins", 0L);
            // raising played and deaths to at least 1 avoids dividing by zero. For example, 3 wins
            // out of 8 played shows 37.5, 0 played shows 0.0, and 7 kills with 0 deaths shows
            // 7.00.
            long played = Math.max(1, values.getOrDefault("played", 0L));
            long kills = values.getOrDefault("kills", 0L);
            long deaths = Math.max(1, values.getOrDefault("deaths", 0L));
            gui.display(4, ItemBuilder.of(Material.NETHER_STAR)
                    .name(core.messages().string(viewer, "gui.stats.summary"))
                    .lore(List.of(
                            core.messages().string(viewer, "gui.stats.win-rate",
                                    "value", String.format(Locale.ROOT, "%.1f", wins * 100.0 / played)),
                            core.messages().string(viewer, "gui.stats.kd",
                                    "value", String.format(Locale.ROOT, "%.2f", (double) kills / deaths))))
                    .build());
            // slot 40 is the centre of the bottom row in a five-row menu. The back button builds a
            // fresh overview, which loads the totals again.
            gui.set(40, ItemBuilder.of(Material.ARROW)
                            .name(core.messages().string(viewer, "gui.back")).build(),
                    click -> openOverview(click.player(), subject));
        });
        core.menus().open(viewer, menu);
    }

    /**
     * Duration.ofSeconds means time_played is treated as seconds, while best_time and best_lap are
     * treated as milliseconds and shown in clock form. Every other key prints as a plain number.
     */
    private String format(String key, long value) {
        if (key.equals("time_played")) return TimeUtil.format(Duration.ofSeconds(value));
        if (key.equals("best_time") || key.equals("best_lap")) {
            return TimeUtil.clock(Duration.ofMillis(value));
        }
        return String.valueOf(value);
    }

    /**
     * any key without its own case, including extra keys added by a mode, falls back to a book
     * icon.
     */
    private Material iconFor(String key) {
        return switch (key) {
            case "wins" -> Material.GOLDEN_APPLE;
            case "losses" -> Material.WITHER_ROSE;
            case "kills" -> Material.DIAMOND_SWORD;
            case "deaths" -> Material.SKELETON_SKULL;
            case "assists" -> Material.BOW;
            case "played" -> Material.PAPER;
            case "time_played" -> Material.CLOCK;
            case "coins_earned" -> Material.GOLD_NUGGET;
            case "best_streak" -> Material.BLAZE_POWDER;
            case "best_place" -> Material.GOLD_INGOT;
            default -> Material.BOOK;
        };
    }

    /**
     * uses the online name first, then the offline player's name. If neither exists, it shows the
     * first 8 characters of the UUID string.
     */
    private String nameOf(UUID uuid) {
        Player online = Bukkit.getPlayer(uuid);
        if (online != null) return online.getName();
        OfflinePlayer offline = Bukkit.getOfflinePlayer(uuid);
        return offline.getName() == null ? uuid.toString().substring(0, 8) : offline.getName();
    }
}
