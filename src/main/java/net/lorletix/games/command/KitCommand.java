/*
 * Runs the /gkit command, which picks a kit for the sender's current match. The sender must be in
 * a match that is not yet in progress. With no argument it opens the kit menu for that match;
 * otherwise it looks up the named kit for the match's game, checks the player's access, and
 * records the choice. Completion lists the kits available for the game of the match the sender is
 * in.
 */
package net.lorletix.games.command;

import java.util.ArrayList;
import java.util.List;

import net.lorletix.games.GamesCore;
import net.lorletix.games.core.command.CommandCtx;
import net.lorletix.games.core.command.ShadowCommand;
import net.lorletix.games.game.Match;
import net.lorletix.games.game.kit.Kit;
import net.lorletix.games.game.kit.KitService;
import net.lorletix.games.lobby.menu.KitMenu;

/**
 * Choose your kit before the match is in progress.
 */
public final class KitCommand extends ShadowCommand {

    public KitCommand(GamesCore core) {
        super(core, "gkit");
        aliases("kitgame");
        permission("shadowgames.player.kit");
        description("Choose your kit for the match");
        playerOnly();
    }

    @Override
    protected void run(CommandCtx ctx) {
        Match match = core.matches().of(ctx.player());
        if (match == null) {
            ctx.fail("play.not-in-match");
        }
        // Once the match is in progress, kit changes are refused.
        if (match.state().inProgress()) {
            ctx.fail("kit.too-late");
        }

        // With no argument, open the menu.
        if (!ctx.has(0)) {
            new KitMenu(core, match.gameId(), match).open(ctx.player());
            return;
        }

        // Kit names are looked up within the match's game, so the same name can mean different
        // kits in different games.
        Kit kit = core.kits().get(match.gameId(), ctx.str(0));
        if (kit == null) {
            ctx.fail("kit.unknown", "kit", ctx.str(0));
        }
        KitService.Access access = core.kits().access(ctx.player(), kit);
        // A refusal uses the access result's own message key and placeholders.
        if (!access.allowed()) {
            ctx.fail(access.reasonKey(), access.placeholders());
        }
        core.kits().choose(ctx.player(), match.gameId(), kit);
    }

    @Override
    protected List<String> complete(CommandCtx ctx, int index, String partial) {
        if (index != 0) {
            return List.of();
        }
        Match match = core.matches().of(ctx.playerOrNull());
        if (match == null) {
            return List.of();
        }
        List<String> out = new ArrayList<>();
        // Suggestions come from availableFor, without the per-player access check that run
        // applies.
        for (Kit kit : core.kits().availableFor(match.gameId())) {
            out.add(kit.id());
        }
        return out;
    }
}
