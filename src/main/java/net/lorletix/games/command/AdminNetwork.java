/*
 * Static handlers for admin subcommands covering the server network, tournaments, ranked ratings,
 * achievements and arena imports. Each handler first checks a permission through ctx.require,
 * reads positional arguments from CommandCtx, and replies with message keys or raw colour-coded
 * lines. The network and ranked handlers also check a licence feature and stop when it is refused.
 * The tournament, ranked and achievement handlers switch on argument 1, with a default branch that
 * lists or shows info. importArenas resolves a folder, picks an importer, runs it, and gets its
 * result back in report through a callback.
 */
package net.lorletix.games.command;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.lorletix.games.GamesCore;
import net.lorletix.games.arena.importer.ArenaImporter;
import net.lorletix.games.arena.importer.MappedImporter;
import net.lorletix.games.core.command.CommandCtx;
import net.lorletix.games.core.util.TimeUtil;
import net.lorletix.games.game.achievement.Achievement;
import net.lorletix.games.game.ranked.Division;
import net.lorletix.games.game.tournament.Tournament;
import net.lorletix.games.network.ServerInfo;

import org.bukkit.entity.Player;

/**
 * Admin subcommands for the network, tournaments, ranked play, achievements
 * and arena imports.
 */
final class AdminNetwork {

    /**
     * Only static members; the private constructor stops instances being made.
     */
    private AdminNetwork() {
    }

    // ---- Network ----------------------------------------------------------

    static void network(GamesCore core, CommandCtx ctx) {
        ctx.require("shadowgames.admin.debug");
        // When the licence check returns false the command ends here, with no further reply from
        // this method.
        if (!core.license().require(ctx.sender(), "license.feature.network")) {
            return;
        }
        // With the network off, only the setup hints are sent and nothing below runs.
        if (!core.network().isEnabled()) {
            ctx.reply("network.disabled-here");
            ctx.replyRaw("&7To turn it on: &fnetwork.enabled: true &7in config.yml,");
            ctx.replyRaw("&7with &fstorage.mysql &7shared between the servers.");
            return;
        }
        ctx.reply("network.header", "server", core.network().serverId(),
                "role", core.network().role().name());
        // Prints "detected", plus the proxy name in parentheses when one is known, or a yellow
        // "not seen yet" when no proxy has been seen.
        ctx.replyRaw("&7Proxy      &f" + (core.proxy().isProxySeen()
                ? "detected" + (core.proxy().proxyName() == null ? ""
                : " (" + core.proxy().proxyName() + ")")
                : "&enot seen yet"));

        // The server list is fetched once and used for both the total and the loop, so the count
        // and the rows describe the same servers.
        List<ServerInfo> all = core.network().all();
        ctx.replyRaw("&7Servers    &f" + core.network().alive().size()
                + " alive out of " + all.size());
        ctx.replyRaw("&7Network    &f" + core.network().networkOnline() + " online, "
                + core.network().networkPlaying() + " in a match, "
                + core.network().networkMatches() + " matches");
        ctx.replyRaw("");

        // A server that stops reporting stays listed, with how long it has
        // been silent.
        for (ServerInfo server : all) {
            // The age is only used for the "silent for" text; liveness itself comes from the
            // server's own isAlive check with 20_000L.
            long age = System.currentTimeMillis() - server.heartbeat();
            boolean alive = server.isAlive(20_000L);
            // The local server, matched by id, is marked with an aqua ">"; every other server gets
            // a same-width grey prefix so the columns line up.
            String mark = server.id().equals(core.network().serverId()) ? "&b>" : "&7 ";
            // Capacity is appended only when it is positive, so a server shows "12/40 players"
            // with a capacity of 40, and "12 players" with a capacity of 0.
            ctx.replyRaw(mark + " " + (alive ? "&a" : "&c") + server.id()
                    + " &8[" + server.role() + "]&7 "
                    + server.online() + (server.capacity() > 0 ? "/" + server.capacity() : "")
                    + " players, " + server.matches() + " matches"
                    + (alive ? "" : " &c(silent for " + TimeUtil.formatMillis(age) + ")"));
            // The extra line listing games is printed only when the server reports at least one
            // game.
            if (!server.games().isEmpty()) {
                ctx.replyRaw("     &8" + String.join(", ", server.games()));
            }
        }
    }

    // ---- Tournaments ------------------------------------------------------

    static void tournament(GamesCore core, CommandCtx ctx) {
        ctx.require("shadowgames.admin.tournament");
        // A missing or unrecognised action falls through to the default branch, which lists every
        // tournament.
        String sub = ctx.lower(1, "list");
        switch (sub) {
            case "create" -> {
                String id = ctx.str(2);
                String game = ctx.lower(3, "");
                // The id comes from argument 2 and the game from argument 3, lower-cased, and both
                // are required.
                if (id == null || game.isEmpty()) {
                    ctx.fail("admin.tournament-usage");
                }
                if (!core.games().exists(game)) {
                    ctx.fail("play.unknown-game", "game", game);
                }
                Tournament.Format format;
                try {
                    // Argument 4, defaulting to ELIMINATION, is upper-cased in Locale.ROOT and has
                    // its hyphens turned into underscores, so "round-robin" is looked up as
                    // ROUND_ROBIN. A name that is not an enum constant makes valueOf throw.
                    format = Tournament.Format.valueOf(
                            ctx.str(4, "ELIMINATION").toUpperCase(Locale.ROOT)
                                    .replace('-', '_'));
                } catch (IllegalArgumentException e) {
                    ctx.fail("admin.tournament-usage");
                    // The return keeps format definitely assigned for the compiler after the
                    // catch.
                    return;
                }
                // How long the tournament stays open before it starts.
                Duration open = ctx.durationOr(5, Duration.ofMinutes(10));
                // The display name is argument 6 and defaults to the capitalised id. Argument 7 is
                // an int defaulting to 1. A null result is reported as an id that already exists.
                Tournament created = core.tournaments().create(id, ctx.str(6, capitalise(id)),
                        game, format, ctx.intOr(7, 1), open);
                if (created == null) {
                    ctx.fail("admin.tournament-exists", "id", id);
                }
                ctx.reply("admin.tournament-created", "id", id, "game", game,
                        "time", TimeUtil.format(open));
            }
            case "start" -> {
                Tournament t = require(core, ctx);
                // Starts now instead of waiting for the open period to run out.
                t.starts(System.currentTimeMillis());
                ctx.reply("admin.tournament-started", "id", t.id());
            }
            case "cancel" -> {
                Tournament t = require(core, ctx);
                // Everything from argument 3 to the end of the line is passed on as the cancel
                // text.
                core.tournaments().cancel(t, ctx.rest(3));
                ctx.reply("admin.tournament-cancelled", "id", t.id());
            }
            case "delete" -> {
                String id = ctx.str(2);
                // A missing id short-circuits the check, so delete is never called with null.
                // String.valueOf prints a null id as "null" in the message.
                if (id == null || !core.tournaments().delete(id)) {
                    ctx.fail("tournament.not-found", "id", String.valueOf(id));
                }
                ctx.reply("admin.tournament-deleted", "id", id);
            }
            case "info" -> {
                Tournament t = require(core, ctx);
                ctx.replyRaw("&b" + t.name() + " &7(" + t.id() + ")");
                ctx.replyRaw("&7  Game     &f" + t.game());
                ctx.replyRaw("&7  Format   &f" + t.format());
                ctx.replyRaw("&7  State    &f" + t.state());
                ctx.replyRaw("&7  Entrants &f" + t.size());
                for (Tournament.Entrant entrant : t.entrants()) {
                    // A positive placeOf marks an eliminated entrant and is printed with a fixed
                    // "th" suffix, for example "(out, 3th)".
                    ctx.replyRaw("&7   - &f" + entrant.name() + " &7seed &f"
                            + entrant.seed() + (t.placeOf(entrant.uuid()) > 0
                            ? " &8(out, " + t.placeOf(entrant.uuid()) + "th)" : ""));
                }
            }
            default -> {
                List<Tournament> all = core.tournaments().all();
                ctx.reply("tournament.list-header", "count", all.size());
                for (Tournament t : all) {
                    ctx.replyRaw("&7 - &f" + t.id() + " &8(" + t.game() + ") "
                            + t.describe(core.messages()));
                }
            }
        }
    }

    /**
     * Looks up the tournament named by argument 2. It is shared by start, cancel and info, and a
     * null id is rendered as "null" in the not-found message.
     */
    private static Tournament require(GamesCore core, CommandCtx ctx) {
        String id = ctx.str(2);
        Tournament t = core.tournaments().get(id);
        if (t == null) {
            ctx.fail("tournament.not-found", "id", String.valueOf(id));
        }
        return t;
    }

    /**
     * Upper-cases only the first character, so "spring" becomes "Spring"; an empty string is
     * returned unchanged.
     */
    private static String capitalise(String value) {
        return value.isEmpty() ? value : Character.toUpperCase(value.charAt(0)) + value.substring(1);
    }

    // ---- Ranked -----------------------------------------------------------

    static void ranked(GamesCore core, CommandCtx ctx) {
        ctx.require("shadowgames.admin.stats");
        if (!core.license().require(ctx.sender(), "license.feature.ranked")) {
            return;
        }
        String sub = ctx.lower(1, "info");
        switch (sub) {
            case "set" -> {
                Player target = ctx.onlinePlayer(2);
                String game = ctx.lower(3, "");
                // If argument 4 is missing, the rating falls back to the ranked system's start
                // rating.
                int rating = ctx.intOr(4, core.ranked().startRating());
                if (game.isEmpty()) {
                    ctx.fail("admin.ranked-usage");
                }
                // The rating is written straight into the stats store under the ranked leaderboard
                // key for that game.
                core.stats().set(target.getUniqueId(), game, core.ranked().leaderboardKey(), rating);
                ctx.reply("admin.ranked-set", "player", target.getName(), "game", game, "rating", rating);
            }
            case "season" -> {
                String name = ctx.str(2);
                // With no season name, the current season is only shown and nothing changes.
                if (name == null) {
                    ctx.reply("admin.ranked-season", "season", core.ranked().season());
                    return;
                }
                // startSeason returns the previous season's name, which is echoed in the reply.
                String previous = core.ranked().startSeason(name);
                ctx.reply("admin.ranked-season-started", "season", name, "previous", previous);
            }
            case "divisions" -> {
                ctx.reply("admin.ranked-divisions", "count", core.ranked().ladder().size());
                for (Division d : core.ranked().ladder()) {
                    ctx.replyRaw("&7 " + d.displayName() + " &8- &ffrom " + d.minimum());
                }
            }
            default -> {
                // Shows argument 2 as an online player if it is given; otherwise it shows the
                // sender as a player.
                Player target = ctx.has(2) ? ctx.onlinePlayer(2) : ctx.player();
                ctx.replyRaw("&b" + target.getName() + " &7- season &f" + core.ranked().season());
                List<String> games = core.ranked().rankedGames();
                if (games.isEmpty()) {
                    ctx.reply("admin.ranked-none");
                    return;
                }
                for (String game : games) {
                    // Each ranked game gets one line with the rating, the division display name
                    // and the number of matches played.
                    ctx.replyRaw("&7 " + game + "&8: &f" + core.ranked().rating(target.getUniqueId(), game)
                            + " &7" + core.ranked().divisionOf(target.getUniqueId(), game).displayName()
                            + " &8(" + core.ranked().matchesPlayed(target.getUniqueId(), game) + " matches)");
                }
            }
        }
    }

    // ---- Achievements -----------------------------------------------------

    static void achievement(GamesCore core, CommandCtx ctx) {
        ctx.require("shadowgames.admin.stats");
        String sub = ctx.lower(1, "list");
        switch (sub) {
            case "give" -> {
                Player target = ctx.onlinePlayer(2);
                Achievement a = core.achievements().get(ctx.str(3));
                if (a == null) {
                    ctx.fail("admin.achievement-not-found", "id", ctx.str(3, "?"));
                }
                // The tier defaults to the last index, so an achievement with 5 tiers is granted
                // tier 4. grant returning false is reported as a missing tier.
                int tier = ctx.intOr(4, a.tiers().size() - 1);
                // A tier that does not exist is refused.
                if (!core.achievements().grant(target.getUniqueId(), a, tier)) {
                    ctx.fail("admin.achievement-no-tier", "tier", tier);
                }
                ctx.reply("admin.achievement-given", "player", target.getName(),
                        "achievement", a.displayName());
            }
            case "check" -> {
                Player target = ctx.onlinePlayer(2);
                // sweep is run for the online target before the reply confirms the check.
                core.achievements().sweep(target);
                ctx.reply("admin.achievement-checked", "player", target.getName());
            }
            default -> {
                List<Achievement> all = core.achievements().all();
                ctx.reply("admin.achievement-list-header", "count", all.size(),
                        "tiers", core.achievements().totalTiers());
                for (Achievement a : all) {
                    ctx.replyRaw("&7 - &f" + a.id() + " &8(" + a.game() + "/" + a.stat() + ") "
                            + "&7" + a.tiers().size() + " tiers, up to &f" + a.finalTarget());
                }
            }
        }
    }

    // ---- Importer ---------------------------------------------------------

    static void importArenas(GamesCore core, CommandCtx ctx) {
        ctx.require("shadowgames.admin.arena");
        String format = ctx.lower(1, "");
        // An empty argument or "list" shows the known formats and the usage text instead of
        // importing.
        if (format.isEmpty() || format.equals("list")) {
            ctx.reply("admin.import-list-header", "count", core.imports().count());
            for (String id : core.imports().formats()) {
                MappedImporter f = core.imports().get(id);
                ctx.replyRaw("&7 - &f" + id + " &8-> &7" + f.game() + " &8| " + f.describe());
            }
            ctx.replyRaw("&7Usage: &f/sg import <format|auto> <folder>");
            ctx.replyRaw("&8The reader maps live in &7import/&8: you can fix them.");
            return;
        }

        // The path is the rest of the line, so a folder with spaces needs no
        // quoting. Relative paths are resolved against the world container.
        String path = ctx.rest(2);
        if (path == null || path.isBlank()) {
            ctx.fail("admin.import-usage");
        }
        // Quotes are removed and the path is trimmed. A relative path such as "maps/old" becomes
        // that path inside the server's world container.
        File folder = new File(path.replace("\"", "").trim());
        if (!folder.isAbsolute()) {
            folder = new File(core.bukkit().getServer().getWorldContainer(), folder.getPath());
        }
        if (!folder.isDirectory()) {
            ctx.fail("admin.import-no-folder", "path", folder.getPath());
        }

        MappedImporter importer;
        // "auto" asks detect to choose an importer from the folder's contents; a null result means
        // no format matched.
        if (format.equals("auto")) {
            importer = core.imports().detect(folder);
            if (importer == null) {
                ctx.fail("admin.import-undetected", "path", folder.getPath());
            }
            ctx.reply("admin.import-detected", "format", importer.id());
        } else {
            importer = core.imports().get(format);
            if (importer == null) {
                ctx.fail("admin.import-unknown", "format", format);
            }
            // looksLike returning false only produces a yellow warning, and the import still runs.
            if (!importer.looksLike(folder)) {
                // Not a hard stop: the operator may know better than the probe.
                ctx.replyRaw("&eThe folder does not look like " + importer.id() + ", trying anyway.");
            }
        }

        ctx.reply("admin.import-running", "format", importer.id());
        // The report comes back through the callback.
        core.imports().run(importer, folder, report -> report(ctx, report));
    }

    /**
     * Working arenas get a green "+", with " ok" only when they have no warnings and otherwise one
     * indented line per warning. Failed arenas show their warnings joined with "; ". The
     * next-steps message appears only when at least one arena was written.
     */
    private static void report(CommandCtx ctx, ArenaImporter.Report report) {
        ctx.reply("admin.import-done", "format", report.format(),
                "found", report.found(), "written", report.written());
        for (ArenaImporter.Imported arena : report.arenas()) {
            if (arena.ok()) {
                ctx.replyRaw("&a  + &f" + arena.id() + (arena.warnings().isEmpty()
                        ? " &7ok" : ""));
                for (String warning : arena.warnings()) {
                    ctx.replyRaw("&8      - &7" + warning);
                }
            } else {
                ctx.replyRaw("&c  - &f" + arena.id() + " &8- &7"
                        + String.join("; ", arena.warnings()));
            }
        }
        if (report.written() > 0) {
            ctx.reply("admin.import-next-steps");
        }
    }

    /**
     * Collects tournament ids in the order given by all().
     */
    static List<String> tournamentIds(GamesCore core) {
        List<String> out = new ArrayList<>();
        for (Tournament t : core.tournaments().all()) {
            out.add(t.id());
        }
        return out;
    }

    /**
     * Collects achievement ids in the order given by all().
     */
    static List<String> achievementIds(GamesCore core) {
        List<String> out = new ArrayList<>();
        for (Achievement a : core.achievements().all()) {
            out.add(a.id());
        }
        return out;
    }
}
