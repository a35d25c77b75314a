/*
 * Runs the lobby's game-joining screens on three levels: the root selector has one tile per
 * category with live player counts, a category page lists its games, and an arena page lists one
 * game's playable maps with their match state. Each screen redraws itself through refreshEvery,
 * and the back arrows step one level up. Every way of joining, the random button included, ends in
 * play, which passes the player, the game id and an optional arena id to the party service.
 */
package net.lorletix.games.lobby.menu;

import java.util.ArrayList;
import java.util.List;

import net.lorletix.games.GamesCore;
import net.lorletix.games.arena.Arena;
import net.lorletix.games.core.gui.Menu;
import net.lorletix.games.core.text.MessageService;
import net.lorletix.games.core.util.ItemBuilder;
import net.lorletix.games.game.GameCategory;
import net.lorletix.games.game.GameMode;
import net.lorletix.games.game.Match;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * The 5-row game selector: category tiles, filler panes, and stats / random /
 * close / settings buttons along the bottom row.
 *
 * <p>Clicking a category drills into its games. Clicking a game plays it
 * immediately. Right-clicking a game opens its arena picker instead, for the
 * case where you specifically want to be placed in one map.
 */
public final class GameSelectorMenu {

    private final GamesCore core;

    public GameSelectorMenu(GamesCore core) {
        this.core = core;
    }

    public void open(Player player) {
        Menu menu = new Menu("game-selector", core.messages().string(player, "gui.selector.title"), 5);
        menu.refreshEvery(40, live -> {
            live.filler(Material.GRAY_STAINED_GLASS_PANE);

            // The category tiles sit on the inner ring: 10/12/14/16 across,
            // 22 below in the middle.
            int[] slots = {10, 12, 14, 16, 22};
            GameCategory[] categories = GameCategory.values();
            // Categories pair with slots by enum order, so a category with no games leaves its
            // slot as filler instead of shifting later categories; any category past the fifth
            // gets no tile.
            for (int i = 0; i < categories.length && i < slots.length; i++) {
                GameCategory category = categories[i];
                List<GameMode> games = core.games().byCategory(category);
                if (games.isEmpty()) continue;

                int playing = 0;
                // The tile's count is the sum over the category's games, e.g. 4 players in one
                // game and 6 in another shows 10.
                for (GameMode game : games) playing += core.matches().playerCount(game.id());
                GameCategory target = category;
                live.set(slots[i], ItemBuilder.of(category.icon())
                        .name(category.color() + "&l" + core.messages().string(player,
                                "category." + category.key() + ".name"))
                        .lore(List.of(
                                core.messages().string(player, "gui.selector.games-count",
                                        "count", games.size()),
                                core.messages().string(player, "gui.selector.playing", "count", playing),
                                "",
                                core.messages().string(player, "gui.selector.click-view")))
                        .build(), click -> openCategory(click.player(), target));
            }

            // In five rows the bottom row is slots 36 to 44, so the stats, random, close and
            // settings buttons at 36, 38, 40 and 44 all sit on it.
            live.set(40, ItemBuilder.of(Material.BARRIER)
                    .name(core.messages().string(player, "gui.close")).build(),
                    click -> click.player().closeInventory());

            // Bottom row: stats, random and settings around the close button.
            live.set(36, ItemBuilder.of(Material.BOOK)
                    .name(core.messages().string(player, "gui.selector.stats"))
                    .lore(List.of(
                            core.messages().string(player, "gui.level",
                                    "level", core.profiles().level(player.getUniqueId())),
                            core.messages().string(player, "gui.coins",
                                    "coins", core.profiles().coins(player.getUniqueId()))))
                    .build(), click -> new StatsMenu(core).open(click.player(), click.player().getUniqueId(), "*"));

            live.set(44, ItemBuilder.of(Material.COMPARATOR)
                    .name(core.messages().string(player, "gui.selector.settings")).build(),
                    click -> new SettingsMenu(core).open(click.player()));

            // The inventory closes before playRandom runs, so it is closed even when no playable
            // game exists and only a message follows.
            live.set(38, ItemBuilder.of(Material.ENDER_PEARL)
                    .name(core.messages().string(player, "gui.selector.random")).build(),
                    click -> { click.player().closeInventory(); playRandom(click.player()); });
        });
        core.menus().open(player, menu);
    }

    /** The games of one category, one tile each on the inner slots. */
    public void openCategory(Player player, GameCategory category) {
        // The game list is read once when the page opens and reused by every refresh, while
        // arenas, player counts and open matches are read again on each pass; a game added later
        // shows only after the page is reopened.
        List<GameMode> games = core.games().byCategory(category);
        Menu menu = new Menu("game-list", core.messages().string(player, "gui.games.title",
                "category", core.messages().string(player, "category." + category.key() + ".name")), 6);
        menu.refreshEvery(40, live -> {
            live.filler(Material.GRAY_STAINED_GLASS_PANE);
            List<Integer> slots = Menu.innerSlots(6);
            // Games beyond the number of inner slots get no tile.
            for (int i = 0; i < games.size() && i < slots.size(); i++) {
                GameMode game = games.get(i);
                List<Arena> arenas = core.arenas().playable(game.id());
                int playing = core.matches().playerCount(game.id());
                // This counts every match the service returns for the game, whatever its state.
                int open = core.matches().of(game.id()).size();

                List<String> lore = new ArrayList<>();
                // Leave the description out when the lookup comes back as an
                // unresolved "{...}" key, i.e. there is no translation.
                String description = core.messages().string(player, "game." + game.id() + ".description");
                if (!description.startsWith("{")) lore.add("&7" + description);
                lore.add("");
                lore.add(core.messages().string(player, "gui.selector.maps", "count", arenas.size()));
                lore.add(core.messages().string(player, "gui.selector.open-matches", "count", open));
                lore.add(core.messages().string(player, "gui.selector.in-game", "count", playing));
                lore.add("");
                lore.add(core.messages().string(player,
                        arenas.isEmpty() ? "gui.selector.no-maps" : "gui.selector.click-play"));
                // The map hint shows only when at least one arena is playable, matching the click
                // handler, which refuses to join without one.
                if (!arenas.isEmpty()) {
                    lore.add(core.messages().string(player, "gui.selector.click-map"));
                }

                live.set(slots.get(i), Menu.Button.of(
                        ItemBuilder.of(game.icon())
                                .name("&a&l" + core.games().displayName(player, game))
                                .lore(lore)
                                .build(),
                        click -> {
                            // arenas is the list from the redraw that built this tile, so the
                            // answer can lag behind a map becoming playable until the next
                            // refresh.
                            if (arenas.isEmpty()) {
                                core.messages().send(click.player(), "play.no-arenas",
                                        "game", core.games().displayName(click.player(), game));
                                return;
                            }
                            // Right-click to choose the map; any other click
                            // joins the game without picking an arena.
                            if (click.kind() == Menu.ClickKind.RIGHT) {
                                openArenas(click.player(), game);
                            } else {
                                click.player().closeInventory();
                                play(click.player(), game.id(), null);
                            }
                        }));
            }
            live.set(49, ItemBuilder.of(Material.ARROW)
                    .name(core.messages().string(player, "gui.back")).build(),
                    click -> open(click.player()));
        });
        core.menus().open(player, menu);
    }

    public void openArenas(Player player, GameMode game) {
        Menu menu = new Menu("arena-selector", core.messages().string(player, "gui.arenas.title",
                "game", core.games().displayName(player, game)), 6);
        menu.refreshEvery(20, live -> {
            live.filler(Material.GRAY_STAINED_GLASS_PANE);
            List<Arena> arenas = core.arenas().playable(game.id());
            List<Integer> slots = Menu.innerSlots(6);
            for (int i = 0; i < arenas.size() && i < slots.size(); i++) {
                Arena arena = arenas.get(i);
                // Every match of the game is fetched for each arena and then filtered by arena id,
                // so with two arenas and three matches each match is checked twice.
                List<Match> on_arena_matches = core.matches().of(game.id());
                int players = 0;
                String state = core.messages().string(player, "gui.arenas.free");
                // Player counts of all matches on this arena add up, but the state label is
                // overwritten on each hit, so with several matches the last one in the list sets
                // it; with none it stays "free".
                for (Match match : on_arena_matches) {
                    if (!match.arena().id().equals(arena.id())) continue;
                    players += match.playerCount();
                    MessageService service = core.messages();
                    // The switch expression has no default, so it compiles only while it covers
                    // every match state.
                    state = service.string(player, switch (match.state()) {
                        case WAITING -> "gui.arenas.waiting";
                        case COUNTDOWN -> "gui.arenas.starting";
                        case PREPARING, RUNNING -> "gui.arenas.running";
                        case ENDING, RESETTING -> "gui.arenas.resetting";
                    });
                }
                live.set(slots.get(i), ItemBuilder.of(arena.spec().icon())
                        .name("&f" + arena.displayName())
                        .lore(List.of(
                                "&7" + arena.spec().description(),
                                "",
                                core.messages().string(player, "gui.arenas.players",
                                        "players", players, "max", arena.spec().maxPlayers()),
                                core.messages().string(player, "gui.arenas.team-size",
                                        "size", arena.spec().teamSize()),
                                core.messages().string(player, "gui.arenas.state", "state", state),
                                "",
                                core.messages().string(player, "gui.arenas.click-join")))
                        .build(), click -> {
                    click.player().closeInventory();
                    play(click.player(), game.id(), arena.id());
                });
            }
            // Back returns to this game's category page, not to the root selector.
            live.set(49, ItemBuilder.of(Material.ARROW)
                    .name(core.messages().string(player, "gui.back")).build(),
                    click -> openCategory(click.player(), game.category()));
        });
        core.menus().open(player, menu);
    }

    /**
     * arena is null from the category page and the random button, and holds an id only from the
     * arena page.
     */
    private void play(Player player, String game, String arena) {
        // Join a match for the selected game/arena through the party service.
        core.parties().joinGame(player, game, arena);
    }

    private void playRandom(Player player) {
        List<GameMode> games = core.games().all();
        // An empty game list returns with no message; games that exist but have no arenas get the
        // message below.
        if (games.isEmpty()) return;
        // Only games that actually have maps can produce a match.
        List<GameMode> playable = new ArrayList<>();
        for (GameMode game : games) {
            if (!core.arenas().playable(game.id()).isEmpty()) playable.add(game);
        }
        if (playable.isEmpty()) {
            core.messages().send(player, "play.no-arenas-at-all");
            return;
        }
        // Math.random lies in [0, 1), so the cast gives an index from 0 to size - 1: with three
        // playable games, 0.7 becomes 2.1 and picks index 2.
        GameMode pick = playable.get((int) (Math.random() * playable.size()));
        play(player, pick.id(), null);
    }
}
