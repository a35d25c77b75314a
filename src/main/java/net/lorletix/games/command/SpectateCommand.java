/*
 * Resolves the /spectate target to a running match and asks the match manager to add the caller as
 * a spectator. When the manager refuses, its reason key and placeholders are reported. Completion
 * offers every running arena id followed by its participants' names.
 */
package net.lorletix.games.command;

import java.util.ArrayList;
import java.util.List;

import net.lorletix.games.GamesCore;
import net.lorletix.games.core.command.CommandCtx;
import net.lorletix.games.core.command.ShadowCommand;
import net.lorletix.games.game.MatchManager;
import net.lorletix.games.game.MatchPlayer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/** {@code /spectate <player|arena>} - watch a running match. */
public final class SpectateCommand extends ShadowCommand {

    public SpectateCommand(GamesCore core) {
        super(core, "spectate");
        aliases("spec", "watch");
        permission("shadowgames.player.spectate");
        description("Watch a running match");
        playerOnly();
    }

    @Override
    protected void run(CommandCtx ctx) {
        String target = ctx.str(0);
        if (target == null) ctx.fail("spectator.usage");

        // either a player name or an arena id
        net.lorletix.games.game.Match match = null;
        // An exact online player name wins over an arena id with the same text. The arena search
        // runs only when no such player is online, and it takes the first match whose arena id
        // equals the target, ignoring case.
        Player byName = Bukkit.getPlayerExact(target);
        if (byName != null) {
            // An online player who is in no match leaves match null, which ends in
            // spectator.not-found.
            match = core.matches().of(byName);
        } else {
            for (net.lorletix.games.game.Match running : core.matches().all()) {
                if (running.arena().id().equalsIgnoreCase(target)) {
                    match = running;
                    break;
                }
            }
        }
        if (match == null) ctx.fail("spectator.not-found", "target", target);

        MatchManager.JoinResult result = core.matches().spectate(ctx.player(), match);
        if (!result.ok()) ctx.fail(result.reasonKey(), result.placeholders());
    }

    @Override
    protected List<String> complete(CommandCtx ctx, int index, String partial) {
        if (index != 0) return List.of();
        List<String> out = new ArrayList<>();
        for (net.lorletix.games.game.Match match : core.matches().all()) {
            out.add(match.arena().id());
            for (MatchPlayer player : match.participants()) out.add(player.name());
        }
        return out;
    }
}
