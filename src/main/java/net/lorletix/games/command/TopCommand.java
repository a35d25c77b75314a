/*
 * Prints a leaderboard for a game and stat from the stats service, numbering entries from 1.
 * Completion offers game ids plus *, then the common stat keys plus any the chosen game declares.
 */
package net.lorletix.games.command;

import java.util.ArrayList;
import java.util.List;

import net.lorletix.games.GamesCore;
import net.lorletix.games.core.command.CommandCtx;
import net.lorletix.games.core.command.ShadowCommand;
import net.lorletix.games.game.GameMode;
import net.lorletix.games.game.stats.StatsService;

/** {@code /gtop <game> <stat> [count]} - leaderboards. */
public final class TopCommand extends ShadowCommand {

    private static final List<String> COMMON = List.of("wins", "kills", "deaths", "played",
            "best_streak", "coins_earned", "time_played");

    public TopCommand(GamesCore core) {
        super(core, "gtop");
        aliases("leaderboard");
        permission("shadowgames.player.top");
        description("Show a leaderboard");
    }

    @Override
    protected void run(CommandCtx ctx) {
        if (!ctx.has(0)) {
            ctx.reply("top.usage");
            return;
        }
        String game = ctx.lower(0, "*");
        String key = ctx.lower(1, "wins");
        // The count defaults to 10 and is clamped to 1..50, so 200 becomes 50, and 0 or a negative
        // value becomes 1.
        int limit = Math.max(1, Math.min(50, ctx.intOr(2, 10)));

        List<StatsService.Entry> entries = core.stats().leaderboard(game, key, limit);
        // An empty result is answered with top.loading instead of a header over nothing.
        if (entries.isEmpty()) {
            ctx.reply("top.loading");
            return;
        }
        ctx.reply("top.header", "game", game, "stat", key);
        int position = 1;
        for (StatsService.Entry entry : entries) {
            // position++ prints the value and then advances it, so the first entry is 1.
            ctx.replyRaw("&7 " + position++ + ". &f" + entry.name() + " &7- &a" + entry.value());
        }
    }

    @Override
    protected List<String> complete(CommandCtx ctx, int index, String partial) {
        if (index == 0) {
            List<String> out = new ArrayList<>(core.games().ids());
            out.add("*");
            return out;
        }
        if (index == 1) {
            List<String> out = new ArrayList<>(COMMON);
            // The game is looked up by the lowercased first argument; an unknown game adds nothing
            // beyond the common keys.
            GameMode game = core.games().getRaw(ctx.lower(0, ""));
            if (game != null) out.addAll(game.statKeys());
            return out;
        }
        return List.of();
    }
}
