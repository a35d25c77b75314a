/*
 * Lets players list, join, leave and inspect tournaments through the tournament service, after a
 * licence gate and an enabled check. list skips cancelled tournaments and shows a closing
 * countdown for open ones. join defaults to the first open tournament, and info defaults to the
 * caller's own. info draws one of three views by state and format: a countdown while open,
 * standings for round robin, or the bracket round by round. Every info view ends with the same
 * strikethrough rule line.
 */
package net.lorletix.games.command;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.lorletix.games.GamesCore;
import net.lorletix.games.core.command.CommandCtx;
import net.lorletix.games.core.command.ShadowCommand;
import net.lorletix.games.core.util.TimeUtil;
import net.lorletix.games.game.tournament.Bracket;
import net.lorletix.games.game.tournament.Tournament;

/**
 * {@code /tournament} - join a tournament and follow its progress.
 *
 * <pre>
 *   /tournament                 list what is open / running
 *   /tournament join [id]       join (defaults to the open one)
 *   /tournament leave
 *   /tournament info [id]       the bracket / standings
 * </pre>
 */
public final class TournamentCommand extends ShadowCommand {

    public TournamentCommand(GamesCore core) {
        super(core, "tournament");
        aliases("tourney", "cup");
        permission("shadowgames.player.tournament");
        description("Join a tournament and follow it");
    }

    @Override
    protected void run(CommandCtx ctx) {
        // When require returns false the command stops without a reply of its own.
        if (!core.license().require(ctx.sender(), "license.feature.tournaments")) return;
        if (!core.tournaments().isEnabled()) ctx.fail("tournament.disabled");

        String sub = ctx.lower(0, "list");
        switch (sub) {
            case "join" -> join(ctx);
            case "leave" -> leave(ctx);
            case "info" -> info(ctx);
            default -> list(ctx);
        }
    }

    private void list(CommandCtx ctx) {
        List<Tournament> all = core.tournaments().all();
        // Cancelled tournaments are dropped before the empty check, so a server with only
        // cancelled ones answers tournament.none.
        all.removeIf(tournament -> tournament.state() == Tournament.State.CANCELLED);
        if (all.isEmpty()) {
            ctx.reply("tournament.none");
            return;
        }
        ctx.reply("tournament.list-header", "count", all.size());
        for (Tournament tournament : all) {
            ctx.replyRaw("&7 - &f" + tournament.name() + " &8(&f" + tournament.id() + "&8) "
                    + tournament.describe(core.messages()) + " &8- &7" + tournament.game());
            if (tournament.isOpen()) {
                // Time left until starts(); a start already in the past is clamped to zero before
                // formatting, so it never shows negative.
                long left = tournament.starts() - System.currentTimeMillis();
                ctx.replyRaw(core.messages().string(ctx.sender(), "tournament.line-closes-in")
                        + "&f" + TimeUtil.format(Duration.ofMillis(Math.max(0, left)))
                        + " &8- &e/tournament join " + tournament.id());
            }
        }
    }

    private void join(CommandCtx ctx) {
        String id = ctx.str(1);
        // Without an id, the first open tournament in all() order is used.
        Tournament tournament = id == null ? firstOpen() : core.tournaments().get(id);
        // String.valueOf turns a missing id into the text null for the placeholder.
        if (tournament == null) ctx.fail("tournament.not-found", "id", String.valueOf(id));
        core.tournaments().join(ctx.player(), tournament);
    }

    private void leave(CommandCtx ctx) {
        Tournament tournament = core.tournaments().of(ctx.player().getUniqueId());
        if (tournament == null) ctx.fail("tournament.not-in");
        core.tournaments().leave(ctx.player(), tournament);
    }

    private void info(CommandCtx ctx) {
        String id = ctx.str(1);
        // Without an id, info shows the tournament the caller has entered.
        Tournament tournament = id == null
                ? core.tournaments().of(ctx.player().getUniqueId())
                : core.tournaments().get(id);
        if (tournament == null) ctx.fail("tournament.not-found", "id", String.valueOf(id));

        ctx.replyRaw("&8&m                                        ");
        ctx.replyRaw("&b&l" + tournament.name() + " &7(&f" + tournament.game() + "&7)");
        ctx.reply("tournament.line-state", "state", tournament.describe(core.messages()));
        ctx.reply("tournament.line-entrants", "count", tournament.size(),
                "format", tournament.format().name().toLowerCase(Locale.ROOT));

        // While OPEN, only the countdown and the closing rule are shown, and the method returns
        // before standings or bracket.
        if (tournament.state() == Tournament.State.OPEN) {
            long left = tournament.starts() - System.currentTimeMillis();
            ctx.replyRaw(core.messages().string(ctx.sender(), "tournament.line-ends-in")
                    + "&f" + TimeUtil.format(Duration.ofMillis(Math.max(0, left))));
            ctx.replyRaw("&8&m                                        ");
            return;
        }

        if (tournament.format() == Tournament.Format.ROUND_ROBIN) {
            ctx.reply("tournament.line-standings");
            int position = 1;
            // The order comes from standings(); position is counted here, and wins are looked up
            // per entrant uuid.
            for (Tournament.Entrant entrant : tournament.standings()) {
                ctx.reply("tournament.line-standing", "position", position++,
                        "player", entrant.name(), "wins", tournament.winsOf(entrant.uuid()));
            }
            ctx.replyRaw("&8&m                                        ");
            return;
        }

        Bracket bracket = tournament.bracket();
        // A tournament that is not round robin and has no bracket prints only the closing rule.
        if (bracket == null) {
            ctx.replyRaw("&8&m                                        ");
            return;
        }
        for (int r = 0; r < bracket.roundCount(); r++) {
            java.util.List<String> lines = new java.util.ArrayList<>();
            for (Bracket.Pairing pairing : bracket.round(r)) {
                String a = nameOf(tournament, pairing.a());
                String b = nameOf(tournament, pairing.b());
                // A pairing with neither side resolved is skipped; a half-filled one shows ? for
                // the missing side.
                if (a == null && b == null) continue;
                lines.add("&7 " + (a == null ? "&8?" : "&f" + a) + " &7vs "
                        + (b == null ? "&8?" : "&f" + b));
            }
            // A round with no printable pairing is left out, header included. The round equal to
            // tournament.round() gets a bold yellow header; the others get gray.
            if (lines.isEmpty()) continue;
            ctx.replyRaw((r == tournament.round() ? "&e&l" : "&8") + bracket.roundName(r));
            for (String line : lines) ctx.replyRaw(line);
        }
        ctx.replyRaw("&8&m                                        ");
    }

    /** Resolves an entrant slot to a name, or {@code null} for an empty or unknown slot. */
    private String nameOf(Tournament tournament, Integer index) {
        // A null index and an index without an entrant both give null, which info prints as ?.
        if (index == null) return null;
        Tournament.Entrant entrant = tournament.entrant(index);
        return entrant == null ? null : entrant.name();
    }

    private Tournament firstOpen() {
        for (Tournament tournament : core.tournaments().all()) {
            if (tournament.isOpen()) return tournament;
        }
        return null;
    }

    @Override
    protected List<String> complete(CommandCtx ctx, int index, String partial) {
        if (index == 0) return List.of("list", "join", "leave", "info");
        // Tournament ids are suggested only as the second argument of join or info.
        if (index == 1 && (ctx.lower(0, "").equals("join") || ctx.lower(0, "").equals("info"))) {
            List<String> out = new ArrayList<>();
            for (Tournament tournament : core.tournaments().all()) out.add(tournament.id());
            return out;
        }
        return List.of();
    }
}
