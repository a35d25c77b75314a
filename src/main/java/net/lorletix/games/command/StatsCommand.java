/*
 * Shows minigame stats for the caller or, with the others permission, for a named player,
 * optionally narrowed to one game. Players get the stats menu; the console gets the raw values
 * printed when the asynchronous read completes.
 */
package net.lorletix.games.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.lorletix.games.GamesCore;
import net.lorletix.games.core.command.CommandCtx;
import net.lorletix.games.core.command.ShadowCommand;
import net.lorletix.games.lobby.menu.StatsMenu;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/** {@code /gstats [player] [game]} - your minigame stats. */
public final class StatsCommand extends ShadowCommand {

    public StatsCommand(GamesCore core) {
        super(core, "gstats");
        aliases("gamestats");
        permission("shadowgames.player.stats");
        description("Show your minigame stats");
    }

    @Override
    protected void run(CommandCtx ctx) {
        String first = ctx.str(0);
        String game = "*";
        UUID subject = ctx.isPlayer() ? ctx.player().getUniqueId() : null;

        if (first != null) {
            // /gstats <game> or /gstats <player> [game]
            if (core.games().getRaw(first) != null) {
                game = first.toLowerCase(Locale.ROOT);
            } else {
                OfflinePlayer target = Bukkit.getOfflinePlayer(first);
                if (target.getUniqueId() == null) ctx.fail("command.player-not-found", "player", first);
                if (!ctx.permission("shadowgames.player.stats.others")) {
                    ctx.fail("command.no-permission", "perm", "shadowgames.player.stats.others");
                }
                subject = target.getUniqueId();
                if (ctx.has(1)) game = ctx.lower(1, "*");
            }
        }
        // Only the console reaches this with no subject, when it gave no player name.
        if (subject == null) ctx.fail("command.player-only");

        if (ctx.isPlayer()) {
            new StatsMenu(core).open(ctx.player(), subject, game);
            return;
        }

        // console fallback: print the numbers
        final String finalGame = game;
        final UUID finalSubject = subject;
        core.stats().readAll(subject, game).thenAccept(values -> {
            ctx.replyRaw("&bStatistiche di &f" + finalSubject + " &7(" + finalGame + ")");
            // One line is printed per key and value, in the map's iteration order.
            values.forEach((key, value) -> ctx.replyRaw("&7  " + key + ": &f" + value));
        });
    }

    @Override
    protected List<String> complete(CommandCtx ctx, int index, String partial) {
        if (index == 0) {
            List<String> out = new ArrayList<>(core.games().ids());
            for (Player player : Bukkit.getOnlinePlayers()) out.add(player.getName());
            return out;
        }
        if (index == 1) return core.games().ids();
        return List.of();
    }
}
