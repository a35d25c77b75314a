/*
 * Handles /play for players. With no argument or with random it opens the lobby selector;
 * otherwise it checks the game id and hands the join to the party service with an optional second
 * argument. Completion lists game ids, then the playable arenas of the typed game.
 */
package net.lorletix.games.command;

import java.util.ArrayList;
import java.util.List;

import net.lorletix.games.GamesCore;
import net.lorletix.games.arena.Arena;
import net.lorletix.games.core.command.CommandCtx;
import net.lorletix.games.core.command.ShadowCommand;
import net.lorletix.games.game.GameMode;

/** {@code /play} - join a match. */
public final class PlayCommand extends ShadowCommand {

    public PlayCommand(GamesCore core) {
        super(core, "play");
        aliases("join", "pl");
        permission("shadowgames.player.play");
        description("Join a match");
        playerOnly();
    }

    @Override
    protected void run(CommandCtx ctx) {
        if (!ctx.has(0)) {
            core.lobby().openSelector(ctx.player());
            return;
        }
        String game = ctx.lower(0, "");

        if (game.equals("random")) {
            core.lobby().openSelector(ctx.player());
            return;
        }
        // The game is checked here, so an unknown id gets play.unknown-game before the party
        // service is asked to join.
        if (core.games().get(game) == null) {
            ctx.fail("play.unknown-game", "game", game);
        }

        // ctx.str(1) is null when no second argument is given.
        core.parties().joinGame(ctx.player(), game, ctx.str(1));
    }

    @Override
    protected List<String> complete(CommandCtx ctx, int index, String partial) {
        if (index == 0) {
            List<String> out = new ArrayList<>();
            for (GameMode game : core.games().all()) out.add(game.id());
            return out;
        }
        if (index == 1) {
            List<String> out = new ArrayList<>();
            for (Arena arena : core.arenas().playable(ctx.lower(0, ""))) out.add(arena.id());
            return out;
        }
        return List.of();
    }
}
