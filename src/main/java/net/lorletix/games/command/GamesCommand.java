/*
 * Runs the /games command: argument 0 picks the catalogue list, a game's info, or one of the lobby
 * menus. Anything else, including no argument, opens the lobby selector. list and info read their
 * counts from the game, arena and match services. Completion offers the subcommands in the first
 * position and game ids in the second.
 */
package net.lorletix.games.command;

import java.util.List;

import net.lorletix.games.GamesCore;
import net.lorletix.games.core.command.CommandCtx;
import net.lorletix.games.core.command.ShadowCommand;
import net.lorletix.games.game.GameMode;
import net.lorletix.games.lobby.menu.AchievementsMenu;
import net.lorletix.games.lobby.menu.CosmeticsMenu;
import net.lorletix.games.lobby.menu.KitMenu;
import net.lorletix.games.lobby.menu.SettingsMenu;

/**
 * {@code /games} and friends: the menu, the catalogue, and the per-game menus.
 */
public final class GamesCommand extends ShadowCommand {

    public GamesCommand(GamesCore core) {
        super(core, "games");
        aliases("minigames", "gamelist");
        permission("shadowgames.player.menu");
        description("Open the minigames menu");
    }

    @Override
    protected void run(CommandCtx ctx) {
        // A missing argument becomes "menu", which no case matches, so it reaches the selector in
        // the default branch.
        String sub = ctx.lower(0, "menu");
        switch (sub) {
            case "list" -> list(ctx);
            case "info" -> info(ctx);
            case "settings" -> new SettingsMenu(core).open(ctx.player());
            case "cosmetics" -> new CosmeticsMenu(core).open(ctx.player());
            // Argument 1 is passed as given and may be null when it is missing.
            case "achievements" -> new AchievementsMenu(core).open(ctx.player(), ctx.str(1));
            case "kits" -> {
                String game = ctx.str(1);
                if (game == null) {
                    ctx.fail("command.missing-argument", "argument", "game");
                }
                // The kit menu opened from here gets a null match, unlike the one opened by
                // KitCommand.
                new KitMenu(core, game, null).open(ctx.player());
            }
            default -> core.lobby().openSelector(ctx.player());
        }
    }

    private void list(CommandCtx ctx) {
        // The header counts only enabled games, while the loop walks all(), so the number of
        // entries can be larger than the count.
        ctx.reply("games.list-header", "count", core.games().enabledCount());
        for (GameMode game : core.games().all()) {
            ctx.reply("games.list-entry",
                    "game", core.games().displayName(ctx.sender(), game),
                    "id", game.id(),
                    "maps", core.arenas().playable(game.id()).size(),
                    "playing", core.matches().playerCount(game.id()));
        }
    }

    private void info(CommandCtx ctx) {
        // The id is lower-cased and becomes empty when it is missing, which then fails as an
        // unknown game.
        String id = ctx.lower(1, "");
        GameMode game = core.games().get(id);
        if (game == null) {
            ctx.fail("play.unknown-game", "game", id);
        }
        ctx.reply("games.info-header", "game", core.games().displayName(ctx.sender(), game));
        ctx.reply("games.info-category", "category",
                core.messages().string(ctx.sender(), "category." + game.category().key() + ".name"));
        ctx.reply("games.info-maps",
                "total", core.arenas().of(game.id()).size(),
                "ready", core.arenas().playable(game.id()).size());
        ctx.reply("games.info-matches", "count", core.matches().of(game.id()).size());
        ctx.reply("games.info-players", "count", core.matches().playerCount(game.id()));
    }

    @Override
    protected List<String> complete(CommandCtx ctx, int index, String partial) {
        if (index == 0) {
            return List.of("menu", "list", "info", "settings", "kits", "cosmetics", "achievements");
        }
        // The second position always suggests game ids, whichever subcommand comes first.
        if (index == 1) {
            return core.games().ids();
        }
        return List.of();
    }
}
