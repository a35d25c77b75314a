/*
 * Implements the admin root command. run picks a handler from the first argument, and a number of
 * subcommands are handed to AdminTools or AdminNetwork along with the shared core. Handlers read
 * positional arguments from CommandCtx and check a narrower permission node with require. Guard
 * clauses call fail with a message key, and the code after each guard uses the value without a
 * second check. Setup edits go through the sender's SetupSession and its arena file, and most of
 * them save the file and then reload the arena so its parsed spec and state follow. Schematic,
 * instance and template work returns futures whose callbacks send the replies. complete gives tab
 * suggestions by argument position.
 */
package net.lorletix.games.command;

import java.time.Duration;

import net.lorletix.games.GamesCore;
import net.lorletix.games.arena.Arena;
import net.lorletix.games.arena.BuildComponent;
import net.lorletix.games.arena.marker.Marker;
import net.lorletix.games.arena.marker.MarkerType;
import net.lorletix.games.arena.schematic.PasteRequest;
import net.lorletix.games.arena.setup.SetupSession;
import net.lorletix.games.core.command.CommandCtx;
import net.lorletix.games.core.command.ShadowCommand;
import net.lorletix.games.core.util.Cuboid;
import net.lorletix.games.core.util.TimeUtil;
import net.lorletix.games.core.util.Vec3i;
import net.lorletix.games.game.Match;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * {@code /shadowgames} — the administrative root command: one switch over
 * subcommands. Arena lifecycle, setup, schematics, matches, worlds and the
 * economy are handled here; the remaining subsystems are delegated to
 * {@code AdminTools} and {@code AdminNetwork}.
 */
public final class AdminCommand extends ShadowCommand {

    /**
     * The root permission set here applies to every subcommand. Handlers then add a narrower node
     * through ctx.require, except help, status, version, reload, list, info, check, discard,
     * matches and profile, which rely on the root node alone.
     */
    public AdminCommand(GamesCore core) {
        super(core, "shadowgames");
        aliases("sg", "sgames");
        permission("shadowgames.admin");
        description("ShadowGames administration");
    }

    @Override
    protected void run(CommandCtx ctx) {
        // With no arguments the fallback "help" applies. The switch is over fixed lowercase
        // constants, so a subcommand missing from this list goes to the default branch.
        switch (ctx.lower(0, "help")) {
            case "help" -> help(ctx);
            case "status" -> status(ctx);
            case "version" -> ctx.replyRaw("&bShadowGames &f" + core.plugin().getPluginMeta().getVersion());
            case "reload" -> reload(ctx);

            case "create" -> create(ctx);
            case "delete" -> delete(ctx);
            case "clone" -> cloneArena(ctx);
            case "list" -> list(ctx);
            case "info" -> info(ctx);
            case "check" -> check(ctx);
            case "enable" -> setEnabled(ctx, true);
            case "disable" -> setEnabled(ctx, false);

            case "setup" -> setup(ctx);
            case "wand" -> wand(ctx);
            case "pos1" -> AdminTools.pos(core, ctx, 1);
            case "pos2" -> AdminTools.pos(core, ctx, 2);
            case "team" -> AdminTools.team(core, ctx);
            case "finish" -> finish(ctx);
            case "discard" -> discard(ctx);
            case "set" -> set(ctx);
            case "marker" -> marker(ctx);

            case "schem" -> schem(ctx);
            case "build" -> build(ctx);

            case "start" -> start(ctx);
            case "stop" -> stop(ctx);
            case "stopall" -> stopAll(ctx);
            case "matches" -> matches(ctx);
            case "kick" -> kick(ctx);
            // The match is resolved here before AdminTools is called. An unknown match number or
            // arena id therefore fails in findMatch and never reaches watch or join.
            case "watch" -> AdminTools.watch(core, ctx, findMatch(ctx, 1));
            case "join" -> AdminTools.join(core, ctx, findMatch(ctx, 1));
            case "move" -> AdminTools.move(core, ctx);

            case "world" -> world(ctx);
            case "coins" -> coins(ctx);
            case "xp" -> xp(ctx);
            case "multiplier" -> multiplier(ctx);
            case "stats" -> stats(ctx);
            case "profile" -> profile(ctx);
            case "error" -> error(ctx);

            case "lobby" -> AdminTools.lobby(core, ctx);
            case "parkour" -> AdminTools.parkour(core, ctx);
            case "level" -> AdminTools.level(core, ctx);
            case "booster" -> AdminTools.booster(core, ctx);
            case "cosmetic" -> AdminTools.cosmetic(core, ctx);
            case "tournament" -> AdminNetwork.tournament(core, ctx);
            case "ranked" -> AdminNetwork.ranked(core, ctx);
            case "achievement" -> AdminNetwork.achievement(core, ctx);
            case "import" -> AdminNetwork.importArenas(core, ctx);
            case "network" -> AdminNetwork.network(core, ctx);

            case "holo" -> AdminTools.holo(core, ctx);
            case "npc" -> AdminTools.npc(core, ctx);

            case "debug" -> AdminTools.debug(core, ctx);
            case "timings" -> AdminTools.timings(core, ctx);
            case "config" -> AdminTools.config(core, ctx);
            case "perms" -> AdminTools.perms(core, ctx);
            case "lang" -> AdminTools.lang(core, ctx);
            case "license" -> AdminTools.license(core, ctx);
            case "storage" -> AdminTools.storage(core, ctx);
            case "backup" -> AdminTools.backup(core, ctx);

            // The reply repeats the first argument, with "?" as the fallback.
            default -> ctx.reply("command.unknown-subcommand", "sub", ctx.lower(0, "?"));
        }
    }

    // ------------------------------------------------------------------
    // General
    // ------------------------------------------------------------------

    private void help(CommandCtx ctx) {
            // These help lines are fixed text; only the header comes from a message key. Some
            // subcommands that dispatch above are not listed here.
            ctx.reply("admin.help-header");
            ctx.replyRaw("&7/sg create <game> <id> &8- &fcreate an arena and open setup");
            ctx.replyRaw("&7/sg setup <id> &8- &freopen setup");
            ctx.replyRaw("&7/sg check [id] &8- &fwhat is missing");
            ctx.replyRaw("&7/sg finish &8- &fvalidate and enable");
            ctx.replyRaw("&7/sg schem save|list|info|paste &8- &fschematics");
            ctx.replyRaw("&7/sg build add|schem|pool|preview &8- &farena components");
            ctx.replyRaw("&7/sg start|stop|matches &8- &fmatches");
            ctx.replyRaw("&7/sg status &8- &foverview");
            ctx.replyRaw("&7/sg reload [config|lang|arenas|kits|shops|cosmetics] &8- &freload");
            ctx.replyRaw("&7/sg holo|npc &8- &flobby leaderboards and join points");
            ctx.replyRaw("&7/sg storage|backup &8- &fdatabase and backups");
            ctx.replyRaw("&7/sg debug|timings|perms|lang &8- &fdiagnostics");
            ctx.replyRaw("&7/sg tournament|ranked|achievement &8- &fcompetition");
            ctx.replyRaw("&7/sg import <format> <folder> &8- &farenas from another plugin");
            ctx.replyRaw("&7/sg network &8- &fstate of the network servers");
    }

    private void status(CommandCtx ctx) {
            ctx.replyRaw("&8+- &bShadowGames &f" + core.plugin().getPluginMeta().getVersion() + " &8------");
            // Size is shown in whole kilobytes by integer division. For example, 1,500,000 bytes /
            // 1024 gives 1464 KB.
            ctx.replyRaw("&7Storage      &f" + (core.hasStorage()
                    ? core.db().description() + " (" + core.db().sizeBytes() / 1024 + " KB)"
                    : "&cunavailable"));
            ctx.replyRaw("&7Games        &f" + core.games().count() + " registered, " + core.games().enabledCount() + " enabled");
            // READY and BROKEN counts are shown separately, and BROKEN is labelled "incomplete".
            // DISABLED and RELOAD_PENDING arenas are counted only in the total.
            ctx.replyRaw("&7Arenas       &f" + core.arenas().count() + " total, " + core.arenas().countBy(Arena.State.READY) +
                    " ready, " + core.arenas().countBy(Arena.State.BROKEN) + " incomplete");
            ctx.replyRaw("&7Matches      &f" + core.matches().all().size() + " running, " + core.matches().playerCount() + " players");
            ctx.replyRaw("&7Worlds       &f" + core.worlds().loaded().size() + " loaded");
            // list(null) is the same call complete uses for its suggestions, so here it counts
            // every schematic file.
            ctx.replyRaw("&7Schematics   &f" + core.schematics().list(null).size() + " files, " +
                    core.schematics().cached() + " cached, " + core.schematics().queued() + " pastes queued");
            ctx.replyRaw("&7Kits         &f" + core.kits().count() + "   &7Shops &f" + core.shops().count() +
                    "   &7Cosmetics &f" + (core.cosmetics().isEnabled() ? core.cosmetics().count() : "off"));
            ctx.replyRaw("&7Lobby        &f" + core.boards().count() + " leaderboards, " + core.npcs().count() + " join points");
            ctx.replyRaw("&7Signs        &f" + core.lobby().signCount());
            ctx.replyRaw("&7Setup        &f" + core.setup().sessionCount() + " open sessions");
            ctx.replyRaw("&7Achievements &f" + core.achievements().count() +
                    "   &7Tournaments &f" + core.tournaments().activeCount() + " running");
            // The three counts are requested twice: once for display and once to decide on the
            // note. The note is added only when all three are zero.
            ctx.replyRaw("&7Content      &fitems " + core.items().count() +
                    "   &fenchants " + core.enchants().count() +
                    "   &fmobs " + core.mobs().count() +
                    (core.items().count() + core.enchants().count() + core.mobs().count() == 0
                            ? " &8(no custom content plugin)" : ""));
            // The network line is left out completely while networking is disabled, not shown as
            // zero.
            if (core.network().isEnabled()) {
                ctx.replyRaw("&7Network      &f" + core.network().alive().size() + " servers, " +
                        core.network().networkOnline() + " players network-wide");
            }
            ctx.replyRaw("&7Integrations:");
            // Only integrations mapped to true are printed here. Missing ones come from the
            // separate degradations map below.
            for (java.util.Map.Entry<String, Boolean> entry : core.suite().detected().entrySet()) {
                if (entry.getValue()) ctx.replyRaw("&7  " + entry.getKey() + " &aok");
            }
            // Missing integrations are listed with what they disable.
            for (java.util.Map.Entry<String, String> entry : core.suite().degradations().entrySet()) {
                ctx.replyRaw("&7  " + entry.getKey() + " &emissing&7: " + entry.getValue());
            }
            ctx.replyRaw("&7Errors       &f" + core.errors().count() + " recorded");
    }

    private void reload(CommandCtx ctx) {
        // Falls back to "all" when no target is given.
        String target = ctx.lower(1, "all");
        switch (target) {
            case "config" -> core.configs().reloadMain();
            case "lang" -> core.messages().load();
            case "games" -> core.configs().reloadGames();
            case "arenas" -> core.arenas().reload();
            case "kits" -> core.kits().load();
            case "shops" -> core.shops().load();
            case "cosmetics" -> core.cosmetics().load();
            // Handles "all" and also any unrecognised target. It reloads every section in a fixed
            // order (main config, game configs, messages, then arenas) and clears the schematic
            // cache, which no single target does.
            default -> {
                core.configs().reloadMain();
                core.configs().reloadGames();
                core.messages().load();
                core.arenas().reload();
                core.kits().load();
                core.shops().load();
                core.cosmetics().load();
                core.schematics().clearCache();
            }
        }
        // The reply echoes the raw target. For example, "/sg reload foo" reloads everything but
        // reports "foo".
        ctx.reply("admin.reloaded", "what", target);
    }

    // ------------------------------------------------------------------
    // Arenas
    // ------------------------------------------------------------------

    private void create(CommandCtx ctx) {
        // The checks run in order: permission, both arguments, known game, id free within that
        // game, licence room. Only then is the arena created, so a failed check leaves nothing
        // behind.
        ctx.require("shadowgames.admin.arena");
        String game = ctx.lower(1, null);
        String id = ctx.lower(2, null);
        if (game == null || id == null) ctx.fail("admin.create-usage");
        if (core.games().getRaw(game) == null) ctx.fail("play.unknown-game", "game", game);
        if (core.arenas().get(game, id) != null) ctx.fail("admin.arena-exists", "arena", id);
        // The licence cap is checked against the current count, so an arena refused here is never
        // written.
        requireArenaRoom(ctx);

        Arena arena = core.arenas().create(game, id);
        // A null result from create is reported as a failure. On success, a sender who is a player
        // is put straight into a setup session for the new arena.
        if (arena == null) ctx.fail("admin.create-failed");
        ctx.reply("admin.arena-created", "arena", id, "game", game);

        // Players go straight into setup for the new arena.
        if (ctx.isPlayer()) core.setup().begin(ctx.player(), arena);
    }

    private void delete(CommandCtx ctx) {
        ctx.require("shadowgames.admin.arena");
        // findArena takes either a bare id or game/id. The reply uses the id of the arena that was
        // found, not the raw argument.
        Arena arena = findArena(ctx, 1);
        if (core.arenas().delete(arena)) {
            ctx.reply("admin.arena-deleted", "arena", arena.id());
        } else {
            ctx.reply("admin.delete-failed");
        }
    }

    private void cloneArena(CommandCtx ctx) {
        ctx.require("shadowgames.admin.arena");
        Arena source = findArena(ctx, 1);
        // The new id goes through the same licence cap as create. Whether the id is already taken
        // is left to arenas().clone, whose null result picks the failure message.
        String newId = ctx.lower(2, null);
        if (newId == null) ctx.fail("command.missing-argument", "argument", "new-id");
        requireArenaRoom(ctx);
        Arena copy = core.arenas().clone(source, newId);
        ctx.reply(copy == null ? "admin.clone-failed" : "admin.arena-cloned", "arena", newId);
    }

    /** The licence's arena cap also holds for arenas added while the server runs. */
    private void requireArenaRoom(CommandCtx ctx) {
        net.lorletix.games.license.Limits limits = core.license().limits();
        // allowsAnotherArena receives the count before the new arena is added, and the failure
        // message shows the cap from limits.maxArenas().
        if (!limits.allowsAnotherArena(core.arenas().count())) ctx.fail("license.arenas-premium", "max", limits.maxArenas());
    }

    private void list(CommandCtx ctx) {
        String game = ctx.lower(1, null);
        // With a game argument, only that game's arenas are listed; otherwise all are listed. The
        // header count matches the collection that is then iterated.
        java.util.Collection<Arena> arenas = game == null
                ? core.arenas().all() : core.arenas().of(game);
        ctx.reply("admin.arena-list-header", "count", arenas.size());
        for (Arena arena : arenas) {
            // This switch expression has no default, so it must name every Arena.State constant to
            // compile. Adding a new state means adding a case here.
            String state = switch (arena.state()) {
                case READY -> "&aREADY";
                case BROKEN -> "&cINCOMPLETE";
                case DISABLED -> "&7DISABLED";
                case RELOAD_PENDING -> "&eRELOAD PENDING";
            };
            ctx.replyRaw("&7 " + arena.game() + "/&f" + arena.id() + " &8- " + state +
                    " &7(" + arena.instanceCount() + " instances)");
        }
    }

    private void info(CommandCtx ctx) {
        Arena arena = findArena(ctx, 1);
        // The spec holds the parsed arena configuration, and the state and instance count come
        // from the Arena itself.
        var spec = arena.spec();
        ctx.reply("admin.arena-info-header", "arena", arena.id());
        ctx.replyRaw("&7Game: &f" + spec.game() + "   &7State: &f" + arena.state());
        ctx.replyRaw("&7Players: &f" + spec.minPlayers() + "-" + spec.maxPlayers() +
                "   &7Team size &f" + spec.teamSize());
        ctx.replyRaw("&7World: &f" + spec.worldMode() + " (" + spec.generator() + ")");
        ctx.replyRaw("&7Components: &f" + spec.components().size() +
                "   &7Manual points: &f" + spec.manualPoints().size());
        ctx.replyRaw("&7Instances: &f" + arena.instanceCount());
        // Problems are printed as currently stored. Unlike check, info does not call validate
        // first, so the list reflects the last validation.
        for (String problem : arena.problems()) {
            ctx.replyRaw("  &c" + problem);
        }
    }

    private void check(CommandCtx ctx) {
        // Only a player with no argument gets the session report. Console, or a player who names
        // an arena, falls through to findArena.
        if (ctx.isPlayer() && !ctx.has(1)) {
            // With an open setup session and no argument, report on the session.
            var session = core.setup().of(ctx.player());
            if (session != null) {
                core.setup().report(ctx.player(), session);
                return;
            }
        }
        Arena arena = findArena(ctx, 1);
        // validate runs first so the problem list below reflects the arena as it is now, not as it
        // was at load time.
        core.arenas().validate(arena);
        ctx.reply("setup.check.header", "arena", arena.id(), "game", arena.game());
        if (arena.problems().isEmpty()) {
            ctx.reply("setup.check.ready");
        } else {
            for (String problem : arena.problems()) ctx.replyRaw("  &c" + problem);
            ctx.reply("setup.check.incomplete");
        }
    }

    private void setEnabled(CommandCtx ctx, boolean enabled) {
        ctx.require("shadowgames.admin.arena");
        Arena arena = findArena(ctx, 1);
        // The flag is written to the spec, saved to the arena file, and then the arena is reloaded
        // from that file. In-memory and on-disk state end up the same.
        arena.spec().enabled(enabled);
        arena.spec().file().save();
        core.arenas().load(arena.game(), arena.id()); // revalidate
        ctx.reply(enabled ? "admin.arena-enabled" : "admin.arena-disabled", "arena", arena.id());
    }

    // ------------------------------------------------------------------
    // Interactive setup
    // ------------------------------------------------------------------

    private void setup(CommandCtx ctx) {
        ctx.require("shadowgames.admin.setup");
        Player player = ctx.player();
        // "exit" is tested before any arena lookup, so a bare id of "exit" ends the session. An
        // arena with that id can still be opened as game/exit.
        if (ctx.lower(1, "").equals("exit")) {
            core.setup().end(player);
            ctx.reply("setup.ended");
            return;
        }
        Arena arena = findArena(ctx, 1);
        // A setup session is started for the named arena, even one that is already enabled.
        core.setup().begin(player, arena);
    }

    private void wand(CommandCtx ctx) {
        ctx.require("shadowgames.admin.setup");
        // Requires a player sender, because the wand is given through ctx.player().
        core.setup().giveWand(ctx.player());
        ctx.reply("setup.wand-given");
    }

    private void finish(CommandCtx ctx) {
        ctx.require("shadowgames.admin.setup");
        // The session's edits are saved before validation so that validate sees them.
        SetupSession session = requireSession(ctx);
        core.setup().save(session);
        // The arena is fetched again from the registry instead of taken from the session, because
        // save may have replaced the registered object.
        Arena arena = core.arenas().get(session.arena().game(), session.arena().id());
        if (arena == null) ctx.fail("admin.arena-missing");
        // Validated as enabled: a disabled arena would show DISABLED, never BROKEN.
        arena.spec().enabled(true);
        // validate must run while enabled is true; otherwise the check below could never observe
        // BROKEN.
        core.arenas().validate(arena);
        if (arena.state() == Arena.State.BROKEN) {
            // On failure only the in-memory flag is reset. The file is not saved, so a broken
            // arena is never written as enabled.
            arena.spec().enabled(false);
            ctx.reply("setup.check.incomplete");
            for (String problem : arena.problems()) ctx.replyRaw("  &c" + problem);
            return; // stays open — they can fix and finish again
        }
        // The enabled flag reaches disk only after validation passes. The reload then makes the
        // registry match the file, and only after that is the session closed.
        arena.spec().file().save();
        core.arenas().load(arena.game(), arena.id());
        core.setup().end(ctx.player());
        ctx.reply("setup.finished", "arena", arena.id());
    }

    private void discard(CommandCtx ctx) {
        // Closes the session without calling setup().save, so unsaved session edits are dropped.
        // No setup permission is checked here.
        core.setup().end(ctx.player());
        ctx.reply("setup.discarded");
    }

    /** {@code /sg set <key> <value>} — flat edits to the arena file. */
    private void set(CommandCtx ctx) {
        ctx.require("shadowgames.admin.setup");
        // Every key edits the arena of the sender's open session. There is no arena argument.
        SetupSession session = requireSession(ctx);
        var file = session.arena().spec().file();
        String key = ctx.lower(1, "");
        switch (key) {
            // Fallbacks when the value is missing: min 2, max 8, team-size 1, countdown "30s",
            // duration "20m", icon MAP, border 0, world-mode GENERATED, template empty.
            case "min" -> file.set("players.min", ctx.intOr(2, 2));
            case "max" -> file.set("players.max", ctx.intOr(2, 8));
            case "team-size" -> file.set("players.team-size", ctx.intOr(2, 1));
            case "countdown" -> file.set("countdown", ctx.str(2, "30s"));
            case "duration" -> file.set("max-duration", ctx.str(2, "20m"));
            // rest(2) takes everything from the third argument on, so a display name can contain
            // spaces.
            case "name" -> file.set("display-name", ctx.rest(2));
            // Locale.ROOT keeps upper-casing independent of the server locale. Icon and world-mode
            // are stored upper case whatever case was typed.
            case "icon" -> file.set("icon", ctx.str(2, "MAP").toUpperCase(java.util.Locale.ROOT));
            case "border" -> file.set("world.border", ctx.intOr(2, 0));
            case "world-mode" -> file.set("world.mode", ctx.str(2, "GENERATED").toUpperCase(java.util.Locale.ROOT));
            case "template" -> file.set("world.template", ctx.str(2, ""));
            // A team spawn needs a team argument, and the team is stored upper case. The reply
            // reports how many TEAM_SPAWN markers the session now holds.
            case "spawn" -> {
                String team = ctx.str(2);
                if (team == null) ctx.fail("command.missing-argument", "argument", "team");
                session.place(MarkerType.TEAM_SPAWN, team.toUpperCase(java.util.Locale.ROOT),
                        ctx.player().getLocation(), true);
                ctx.reply("setup.marker-placed", "marker", "TEAM_SPAWN",
                        "parameter", team, "count", session.count(MarkerType.TEAM_SPAWN));
                // Returns before the file is saved and the arena reloaded; the spawn lives in the
                // session until finish saves it.
                return;
            }
            // Unlike spawn, these three marker placements fall through to the file save and arena
            // reload below.
            case "lobby" -> placeHere(ctx, session, MarkerType.LOBBY_SPAWN);
            case "spectator" -> placeHere(ctx, session, MarkerType.SPECTATOR_SPAWN);
            case "center" -> placeHere(ctx, session, MarkerType.CENTER);
            case "region" -> {
                // The region comes from the session's wand selection. Without one the command
                // fails before anything is written.
                if (!session.hasSelection()) ctx.fail("setup.no-selection");
                var box = session.selection();
                // Corners are stored as three-element [x, y, z] lists. The min and max come from
                // the selection box, not from the order pos1 and pos2 were set.
                file.set("world.region.min", java.util.List.of(box.min().x(), box.min().y(), box.min().z()));
                file.set("world.region.max", java.util.List.of(box.max().x(), box.max().y(), box.max().z()));
            }
            default -> {
                ctx.reply("admin.set-usage");
                return;
            }
        }
        // Save before reload, because load reads the arena back from this file.
        file.save();
        core.arenas().load(session.arena().game(), session.arena().id());
        // The reply shows the typed third argument, not the value written. "/sg set max" stores 8
        // but reports an empty value.
        ctx.reply("admin.set-ok", "key", key, "value", ctx.str(2, ""));
    }

    private void placeHere(CommandCtx ctx, SetupSession session, MarkerType type) {
        // A null parameter is passed because these marker types take none. The reply always
        // reports a count of 1.
        session.place(type, null, ctx.player().getLocation(), true);
        ctx.reply("setup.marker-placed", "marker", type.id(), "parameter", "-", "count", 1);
    }

    private void marker(CommandCtx ctx) {
        ctx.require("shadowgames.admin.setup");
        // With no action, "list" is assumed. list does not need a session, while clear and give
        // do.
        String action = ctx.lower(1, "list");
        if (action.equals("list")) {
            String game = ctx.lower(2, null);
            // A player in a setup session may leave out the game, and the game of the arena being
            // set up is used instead.
            if (game == null && ctx.isPlayer()) {
                SetupSession session = core.setup().of(ctx.player());
                if (session != null) game = session.arena().game();
            }
            if (game == null) ctx.fail("command.missing-argument", "argument", "game");
            ctx.reply("admin.marker-list-header", "game", game);
            // Prints each marker type's name next to the rule stored for it under this game.
            for (var entry : core.games().markerRules(game).entrySet()) {
                ctx.replyRaw("&7 " + entry.getKey().name() + " &8-> &f" + entry.getValue());
            }
            return;
        }
        if (action.equals("clear")) {
            SetupSession session = requireSession(ctx);
            // MarkerType.of returns null for an unknown name, which is reported with the raw text.
            MarkerType type = MarkerType.of(ctx.str(2, ""));
            if (type == null) ctx.fail("admin.unknown-marker", "marker", ctx.str(2, ""));
            // removeAll returns how many markers of that type were removed. The reply reports that
            // number, so zero is possible.
            int removed = session.removeAll(type);
            ctx.reply("admin.marker-cleared", "count", removed, "marker", type.id());
            return;
        }
        if (action.equals("give")) {
            SetupSession session = requireSession(ctx);
            MarkerType type = MarkerType.of(ctx.str(2, ""));
            if (type == null) ctx.fail("admin.unknown-marker", "marker", ctx.str(2, ""));
            // The optional fourth argument is passed through as the marker's parameter, and may be
            // null.
            session.hold(type, ctx.str(3));
            ctx.reply("setup.marker-held", "marker", type.id());
        }
    }

    // ------------------------------------------------------------------
    // Schematics
    // ------------------------------------------------------------------

    private void schem(CommandCtx ctx) {
        ctx.require("shadowgames.admin.schem");
        // With no action, "list" is used.
        String action = ctx.lower(1, "list");
        switch (action) {
            case "list" -> {
                // The third argument, possibly null, is passed to list. Tab completion calls
                // list(null) to get every file.
                java.util.List<String> files = core.schematics().list(ctx.str(2));
                ctx.reply("admin.schem-list-header", "count", files.size());
                for (String file : files) ctx.replyRaw("&7 - &f" + file);
            }
            case "info" -> {
                String name = ctx.str(2);
                if (name == null) ctx.fail("command.missing-argument", "argument", "file");
                // load returns a future, and the reply is sent only when it completes. error is
                // non-null exactly when loading failed, and the callback then stops after one
                // line.
                core.schematics().load(name).whenComplete((schem, error) -> {
                    if (error != null) {
                        ctx.replyRaw("&c" + error.getMessage());
                        return;
                    }
                    ctx.replyRaw("&b" + schem.name());
                    ctx.replyRaw("&7  Format     &f" + schem.format());
                    ctx.replyRaw("&7  Size       &f" + schem.width() + " x " + schem.height() + " x " + schem.length());
                    ctx.replyRaw("&7  Blocks     &f" + schem.volume() + " &7(non-air: &f" + schem.solidCount() + "&7)");
                    // Counts the palette's block states, not blocks; the block count is volume
                    // above.
                    ctx.replyRaw("&7  Palette    &f" + schem.palette().length + " states");
                    ctx.replyRaw("&7  Tile       &f" + schem.blockEntities().size());
                });
            }
            case "save" -> saveSchematic(ctx);
            case "paste" -> pasteSchematic(ctx);
            case "undo" -> AdminTools.schemUndo(core, ctx);
            case "convert" -> AdminTools.schemConvert(core, ctx);
            case "cache" -> {
                // Clears the cached schematics.
                core.schematics().clearCache();
                ctx.reply("admin.schem-cache-cleared");
            }
            default -> ctx.reply("admin.schem-usage");
        }
    }

    /** Copies the current selection into a schematic file. */
    private void saveSchematic(CommandCtx ctx) {
        // The selection comes from the setup wand, and a session is not required. Without a
        // selection, nothing is saved.
        Cuboid box = core.setup().selectionOf(ctx.player());
        if (box == null) ctx.fail("setup.no-selection");
        String name = ctx.str(2);
        if (name == null) ctx.fail("command.missing-argument", "argument", "name");
        // The player's position becomes the schematic's origin.
        Vec3i origin = Vec3i.of(ctx.player().getLocation());
        ctx.reply("admin.schem-saving", "name", name);
        // The world is the player's current world, and the box is saved with the origin computed
        // just above. The reply comes when the save future completes.
        core.schematics().save(ctx.player().getWorld(), box, origin, name, false)
                .whenComplete((file, error) -> {
                    if (error != null) {
                        ctx.replyRaw("&cSave failed: " + error.getMessage());
                        return;
                    }
                    // The reported size and block count come from the selection box. The name
                    // comes from the file returned by save.
                    ctx.reply("admin.schem-saved", "name", file.getName(),
                            "size", box.sizeX() + "x" + box.sizeY() + "x" + box.sizeZ(),
                            "blocks", box.volume());
                });
    }

    /** Pastes a schematic at the player's position. */
    private void pasteSchematic(CommandCtx ctx) {
        String name = ctx.str(2);
        if (name == null) ctx.fail("command.missing-argument", "argument", "file");
        // Whole quarter-turns by integer division: 90 gives 1, 270 gives 3, 45 gives 0, 180 gives
        // 2. No angle means 0 turns.
        int turns = ctx.intOr(3, 0) / 90;
        Player player = ctx.player();
        // The position is taken now, before the asynchronous load, so the paste lands where the
        // player stood when typing the command.
        Vec3i at = Vec3i.of(player.getLocation());

        // A null schematic without an error is also treated as a failure, and reported as
        // "unknown".
        core.schematics().load(name).whenComplete((schem, error) -> {
            if (error != null || schem == null) {
                ctx.replyRaw("&cRead failed: " + (error == null ? "unknown" : error.getMessage()));
                return;
            }
            // Building the request and pasting go through the scheduler's sync call, after the
            // load has completed.
            core.scheduler().sync(() -> {
                // The region the paste covers: the rotated box placed so its saved origin is at.
                Cuboid region = new PasteRequest(schem, player.getWorld(), at, turns).bounds();
                // The undo region is stored before the paste starts, so schem undo covers the
                // whole area even if the paste fails partway.
                AdminTools.rememberUndo(core, player, region);
                // A second request with the same schematic, world, position and turns is built,
                // and the markers come from the player's open session. Without a session, the game
                // passed is the empty string.
                PasteRequest request = new PasteRequest(schem, player.getWorld(), at, turns)
                        .markers(core.games().markerRules(core.setup().of(player) == null
                                ? "" : core.setup().of(player).arena().game()));
                // Results report blocks placed, elapsed milliseconds and the total markers found
                // in the pasted schematic.
                core.schematics().paste(request).whenComplete((result, pasteError) -> {
                    if (pasteError != null) {
                        ctx.replyRaw("&cPaste failed: " + pasteError.getMessage());
                        return;
                    }
                    ctx.reply("admin.schem-pasted", "blocks", result.blocksPlaced(),
                            "time", result.millis(), "markers", result.markers().total());
                    ctx.reply("admin.schem-undo-hint");
                });
            });
        });
    }

    // ------------------------------------------------------------------
    // Arena build components
    // ------------------------------------------------------------------

    /**
     * {@code /sg build add <id> <type> ...} creates a component where the
     * player stands and writes it straight into the arena file, which is
     * then reloaded and validated.
     */
    private void build(CommandCtx ctx) {
        // Every build action, including list and preview, needs an open setup session and the
        // build permission.
        ctx.require("shadowgames.admin.build");
        SetupSession session = requireSession(ctx);
        var file = session.arena().spec().file();
        // With no action, "list" is used.
        String action = ctx.lower(1, "list");

        switch (action) {
            case "add" -> {
                String id = ctx.str(2);
                // Type falls back to "single". Any unrecognised type is also written as SINGLE,
                // and the reply still shows the typed value.
                String type = ctx.lower(3, "single");
                if (id == null) ctx.fail("command.missing-argument", "argument", "id");

                // The current list is copied into an ArrayList so it can be appended to and
                // written back with file.set.
                java.util.List<Object> components = new java.util.ArrayList<>(file.getMapList("build.components"));
                java.util.Map<String, Object> component = new java.util.LinkedHashMap<>();
                component.put("id", id);
                java.util.Map<String, Object> layout = new java.util.LinkedHashMap<>();
                // Coordinates are written out explicitly so they can be edited in the file.
                Vec3i here = Vec3i.of(ctx.player().getLocation());
                // For every layout, the player's block position is stored in the file as an [x, y,
                // z] list.
                switch (type) {
                    case "ring" -> {
                        layout.put("type", "RING");
                        layout.put("center", java.util.List.of(here.x(), here.y(), here.z()));
                        // Ring fallbacks: radius 100, count 8. The ring faces its centre and
                        // assigns per TEAM.
                        layout.put("radius", ctx.intOr(4, 100));
                        layout.put("count", ctx.intOr(5, 8));
                        layout.put("face-center", true);
                        component.put("assigns", "TEAM");
                    }
                    case "grid" -> {
                        layout.put("type", "GRID");
                        layout.put("origin", java.util.List.of(here.x(), here.y(), here.z()));
                        // Grid fallbacks: 2 rows, 2 columns, step 32, assigned per PLAYER. "/sg
                        // build add pods grid 3 4" gives 3 x 4 with step 32.
                        layout.put("rows", ctx.intOr(4, 2));
                        layout.put("columns", ctx.intOr(5, 2));
                        layout.put("step", ctx.intOr(6, 32));
                        component.put("assigns", "PLAYER");
                    }
                    default -> {
                        layout.put("type", "SINGLE");
                        layout.put("at", java.util.List.of(here.x(), here.y(), here.z()));
                    }
                }
                component.put("layout", layout);
                // The new entry is appended without checking for an existing id, so a repeated id
                // gives two entries.
                components.add(component);
                file.set("build.components", components);
                file.save();
                // The arena is reloaded from the saved file so the new component appears in
                // spec().components().
                core.arenas().load(session.arena().game(), session.arena().id());
                ctx.reply("admin.build-added", "id", id, "type", type);
            }
            case "schem" -> {
                String id = ctx.str(2);
                String name = ctx.str(3);
                if (id == null || name == null) ctx.fail("admin.build-usage");
                // The schematic file must exist before it is attached. The component id is checked
                // only after this.
                if (!core.schematics().exists(name)) ctx.fail("admin.schem-missing", "file", name);

                java.util.List<Object> components = new java.util.ArrayList<>(file.getMapList("build.components"));
                boolean found = false;
                for (Object raw : components) {
                    // Every entry whose id matches is changed, so duplicate ids all get the
                    // schematic.
                    if (raw instanceof java.util.Map<?, ?> map && id.equals(String.valueOf(map.get("id")))) {
                        @SuppressWarnings("unchecked")
                        java.util.Map<String, Object> mutable = (java.util.Map<String, Object>) map;
                        // The whole schematic entry is replaced by a fresh map holding only
                        // "file". The Map.of result is wrapped in a LinkedHashMap so it stays
                        // editable.
                        mutable.put("schematic", new java.util.LinkedHashMap<>(java.util.Map.of("file", name)));
                        found = true;
                    }
                }
                // If no component had the id, the command fails before the file is written.
                if (!found) ctx.fail("admin.build-not-found", "id", id);
                file.set("build.components", components);
                file.save();
                core.arenas().load(session.arena().game(), session.arena().id());
                ctx.reply("admin.build-schem-set", "id", id, "file", name);
            }
            case "list" -> {
                // The list reads the arena's parsed spec, so it shows the arena as last loaded.
                java.util.List<BuildComponent> components = session.arena().spec().components();
                ctx.reply("admin.build-list-header", "count", components.size());
                for (BuildComponent component : components) {
                    ctx.replyRaw("&7 - &f" + component.id() + " &7("
                            + component.layout().getClass().getSimpleName().toLowerCase(java.util.Locale.ROOT)
                            + ", " + component.layout().count() + " backups, "
                            + component.pool().size() + " schematics)");
                }
            }
            // These three actions reuse the session resolved above, which is passed on to their
            // helpers.
            case "pool" -> AdminTools.buildPool(core, ctx, session);
            case "clear" -> AdminTools.buildClear(core, ctx, session);
            case "preview" -> preview(ctx, session);
            case "remove" -> {
                String id = ctx.str(2);
                // With no id argument, nothing can match. The file is still saved and reloaded,
                // and the reply reports the missing id.
                java.util.List<Object> components = new java.util.ArrayList<>(file.getMapList("build.components"));
                // String.valueOf turns a missing id into "null", so "/sg build remove null"
                // removes entries that have no id.
                components.removeIf(raw -> raw instanceof java.util.Map<?, ?> map
                        && String.valueOf(map.get("id")).equals(id));
                file.set("build.components", components);
                file.save();
                core.arenas().load(session.arena().game(), session.arena().id());
                ctx.reply("admin.build-removed", "id", id);
            }
            default -> ctx.reply("admin.build-usage");
        }
    }

    /**
     * Builds an instance of the arena and teleports the admin to it, so they
     * can walk the arena they just edited.
     */
    private void preview(CommandCtx ctx, SetupSession session) {
        // Builds a fresh instance from the session's arena as it is now, without validating it
        // first.
        Arena arena = session.arena();
        ctx.reply("admin.preview-building", "arena", arena.id());
        core.arenas().createInstance(arena).whenComplete((instance, error) -> {
            if (error != null || instance == null) {
                ctx.replyRaw("&cPreview failed: " + (error == null ? "instance not created" : error.getMessage()));
                return;
            }
            // A BROKEN instance is reported but not treated as fatal. The teleport still runs so
            // the admin can look at what was built.
            if (instance.state() == net.lorletix.games.arena.world.MatchWorld.State.BROKEN) {
                ctx.replyRaw("&cIncomplete arena: " + instance.brokenReason());
            }
            core.scheduler().sync(() -> {
                // The player is fetched again inside the scheduled task; if the sender is no
                // longer available, nothing happens.
                Player player = ctx.playerOrNull();
                if (player == null || instance.world() == null) return;
                // Without a CENTER marker, the world spawn is used. With one, the admin is placed
                // 12 blocks above its standing location.
                Marker centre = instance.markers().first(net.lorletix.games.arena.marker.MarkerType.CENTER);
                Location target = centre == null
                        ? instance.world().getSpawnLocation()
                        : centre.toStandLocation(instance.world()).add(0, 12, 0);
                player.teleport(target);
                ctx.reply("admin.preview-ready", "markers", instance.markers().total());
                ctx.replyRaw("&7" + instance.markers());
            });
        });
    }

    // ------------------------------------------------------------------
    // Matches
    // ------------------------------------------------------------------

    private void start(CommandCtx ctx) {
        ctx.require("shadowgames.admin.match");
        // Force-starts the match that findMatch resolved from a number or arena id.
        Match match = findMatch(ctx, 1);
        match.forceStart();
        ctx.reply("admin.match-started", "match", match.id());
    }

    private void stop(CommandCtx ctx) {
        ctx.require("shadowgames.admin.match");
        Match match = findMatch(ctx, 1);
        // The abort reason includes the sender's name.
        match.abort("fermata da " + ctx.sender().getName());
        ctx.reply("admin.match-stopped", "match", match.id());
    }

    private void stopAll(CommandCtx ctx) {
        ctx.require("shadowgames.admin.match");
        // The count is read before stopAll, so the reply gives how many matches were running when
        // the command ran.
        int count = core.matches().all().size();
        core.matches().stopAll("fermata da " + ctx.sender().getName());
        ctx.reply("admin.matches-stopped", "count", count);
    }

    private void matches(CommandCtx ctx) {
        // Matches are listed in the order all() returns them.
        java.util.List<Match> all = core.matches().all();
        ctx.reply("admin.match-list-header", "count", all.size());
        for (Match match : all) {
            // Each line shows id, game/arena, state, players/max, alive count and elapsed clock
            // time, for example "#3 skywars/castle - STATE (5/8, alive 3, 04:12)".
            ctx.replyRaw("&7 #" + match.id() + " &f" + match.gameId() + "&7/&f" + match.arena().id() +
                    " &8- &f" + match.state() + " &7(" + match.playerCount() + "/" + match.maxPlayers() +
                    ", alive " + match.aliveCount() + ", " + TimeUtil.clock(match.elapsed()) + ")");
        }
    }

    private void kick(CommandCtx ctx) {
        ctx.require("shadowgames.admin.match");
        // The target must be online. A player who is not in a match is refused before leave is
        // called.
        Player target = ctx.onlinePlayer(1);
        Match match = core.matches().of(target);
        if (match == null) ctx.fail("admin.not-in-match", "player", target.getName());
        // The player is removed through the match service rather than the match object found
        // above.
        core.matches().leave(target);
        ctx.reply("admin.kicked", "player", target.getName());
    }

    // ------------------------------------------------------------------
    // Worlds
    // ------------------------------------------------------------------

    private void world(CommandCtx ctx) {
        ctx.require("shadowgames.admin.world");
        // With no action, "list" is used.
        String action = ctx.lower(1, "list");
        switch (action) {
            case "list" -> {
                // Shows only the worlds core.worlds() reports as loaded, with each one's current
                // player and entity counts.
                java.util.List<World> loaded = core.worlds().loaded();
                ctx.reply("admin.world-list-header", "count", loaded.size());
                for (World world : loaded) {
                    ctx.replyRaw("&7 - &f" + world.getName() + " &7(" + world.getPlayers().size() +
                            " players, " + world.getEntities().size() + " entities)");
                }
            }
            case "clean" -> {
                core.worlds().cleanOrphans();
                ctx.reply("admin.world-cleaned");
            }
            case "template" -> {
                String sub = ctx.lower(2, "list");
                if (sub.equals("list")) {
                    ctx.reply("admin.template-list-header", "count", core.worlds().templates().size());
                    for (String template : core.worlds().templates()) ctx.replyRaw("&7 - &f" + template);
                } else if (sub.equals("save")) {
                    // Looks up a loaded world by exact name through Bukkit. A missing name becomes
                    // "" and fails the lookup.
                    World source = org.bukkit.Bukkit.getWorld(ctx.str(3, ""));
                    if (source == null) ctx.fail("admin.world-not-found", "world", ctx.str(3, ""));
                    // The template name falls back to the source world's name.
                    String name = ctx.str(4, source.getName());
                    ctx.reply("admin.template-saving", "name", name);
                    // thenAccept runs only when the future completes normally, so an exceptional
                    // completion sends no reply.
                    core.worlds().saveTemplate(source, name).thenAccept(ok ->
                            ctx.reply(ok ? "admin.template-saved" : "admin.template-failed", "name", name));
                }
            }
            case "preload" -> preload(ctx);
            default -> ctx.reply("admin.world-usage");
        }
    }

    /**
     * Builds an instance of one arena and reports what came out — without
     * a player, to check an arena before anyone plays it.
     */
    private void preload(CommandCtx ctx) {
        // The arena is the third argument, because the second is "preload".
        Arena arena = findArena(ctx, 2);
        // Arenas that are not playable are refused before anything is built.
        if (!arena.isPlayable()) ctx.fail("play.no-usable-arenas", "game", arena.game());
        ctx.reply("admin.preview-building", "arena", arena.id());
        core.arenas().createInstance(arena).whenComplete((instance, error) -> {
            if (error != null || instance == null) {
                ctx.replyRaw("&cInstance not created: " + (error == null ? "unknown" : error.getMessage()));
                return;
            }
            // Unlike preview, a BROKEN instance stops here, and no world or marker summary is
            // printed.
            if (instance.state() == net.lorletix.games.arena.world.MatchWorld.State.BROKEN) {
                ctx.replyRaw("&cIncomplete arena: " + instance.brokenReason());
                return;
            }
            ctx.reply("admin.preview-ready", "markers", instance.markers().total());
            ctx.replyRaw("&7World: &f" + instance.worldName() + " &7marker: &f" + instance.markers()
                    + " &7area: &f" + (instance.bounds() == null ? "-" : instance.bounds()));
        });
    }

    // ------------------------------------------------------------------
    // Economy and players
    // ------------------------------------------------------------------

    private void coins(CommandCtx ctx) {
        ctx.require("shadowgames.admin.economy");
        // The target is resolved before the action is checked. Amount falls back to 0 and is
        // widened from int to long.
        Player target = ctx.onlinePlayer(2);
        long amount = ctx.intOr(3, 0);
        switch (ctx.lower(1, "give")) {
            case "give" -> core.profiles().addCoins(target.getUniqueId(), amount);
            case "take" -> core.profiles().takeCoins(target.getUniqueId(), amount);
            case "set" -> core.profiles().setCoins(target.getUniqueId(), amount);
            // With an unknown action, nothing is changed and the command fails before the balance
            // reply.
            default -> ctx.fail("admin.coins-usage");
        }
        // The balance is read back after the change, so the reply shows what the service holds,
        // for example after take.
        ctx.reply("admin.coins-changed", "player", target.getName(),
                "coins", core.profiles().coins(target.getUniqueId()));
    }

    private void xp(CommandCtx ctx) {
        ctx.require("shadowgames.admin.economy");
        Player target = ctx.onlinePlayer(1);
        // The amount falls back to 0, which adds nothing. The reply still reports the level read
        // back afterwards.
        core.profiles().addXp(target.getUniqueId(), ctx.intOr(2, 0));
        ctx.reply("admin.xp-changed", "player", target.getName(),
                "level", core.profiles().level(target.getUniqueId()));
    }

    private void multiplier(CommandCtx ctx) {
        ctx.require("shadowgames.admin.economy");
        // "off" must come first. Otherwise it would be parsed as the multiplier value.
        if (ctx.lower(1, "").equals("off")) {
            core.rewards().clearEventMultiplier();
            ctx.reply("admin.multiplier-off");
            return;
        }
        // With no arguments, the multiplier is set to 2.0 for one hour.
        double multiplier = ctx.doubleOr(1, 2.0);
        Duration duration = ctx.durationOr(2, Duration.ofHours(1));
        core.rewards().setEventMultiplier(multiplier, duration);
        ctx.reply("admin.multiplier-set", "multiplier", multiplier, "time", TimeUtil.format(duration));
    }

    private void stats(CommandCtx ctx) {
        ctx.require("shadowgames.admin.stats");
        String action = ctx.lower(1, "");
        if (action.equals("reset")) {
            Player target = ctx.onlinePlayer(2);
            // The third argument is passed as is and may be null when absent.
            core.stats().reset(target.getUniqueId(), ctx.str(3));
            ctx.reply("admin.stats-reset", "player", target.getName());
        } else if (action.equals("set")) {
            Player target = ctx.onlinePlayer(2);
            // Fallbacks: "*" for the fourth argument (lowercased), "wins" for the fifth, and 0 for
            // the value.
            core.stats().set(target.getUniqueId(), ctx.lower(3, "*"), ctx.str(4, "wins"), ctx.intOr(5, 0));
            ctx.reply("admin.stats-set", "player", target.getName());
        } else if (action.equals("export")) {
            AdminTools.statsExport(core, ctx);
        } else if (action.equals("kit")) {
            AdminTools.statsKit(core, ctx);
        } else {
            ctx.reply("admin.stats-usage");
        }
    }

    private void profile(CommandCtx ctx) {
        // Without a player argument, the command shows timings instead.
        if (!ctx.has(1)) {
            AdminTools.timings(core, ctx);
            return;
        }
        Player target = ctx.onlinePlayer(1);
        ctx.replyRaw("&b" + target.getName());
        ctx.replyRaw("&7  Level &f" + core.profiles().level(target.getUniqueId()) +
                " &7(xp &f" + core.profiles().xp(target.getUniqueId()) + "&7)");
        ctx.replyRaw("&7  Coins &f" + core.profiles().coins(target.getUniqueId()));
        // Locale.ROOT gives a '.' decimal point on every server, so 1.5 prints as "1.50".
        ctx.replyRaw("&7  Multiplier &f" + String.format(java.util.Locale.ROOT, "%.2f",
                core.rewards().multiplierFor(target.getUniqueId())));
        java.time.Duration boost = core.rewards().boosterLeft(target.getUniqueId());
        // The booster line appears only while some booster time is left.
        if (!boost.isZero()) {
            ctx.replyRaw("&7  Booster &f" + String.format(java.util.Locale.ROOT, "%.1f",
                    core.rewards().personalBooster(target.getUniqueId())) + "x &7for another &f"
                    + net.lorletix.games.core.util.TimeUtil.format(boost));
        }
        // Shows game/arena of the match the player is in, or "no".
        Match match = core.matches().of(target);
        ctx.replyRaw("&7  In match:  &f" + (match == null ? "no" : match.gameId() + "/" + match.arena().id()));
    }

    private void error(CommandCtx ctx) {
        ctx.require("shadowgames.admin.debug");
        // With no id, the command lists every recorded error id. With an id, it prints the stored
        // detail.
        String id = ctx.str(1);
        if (id == null) {
            // Without an id, list the ids of all recorded errors.
            ctx.replyRaw("&7Recorded errors: &f" + String.join(", ", core.errors().ids()));
            return;
        }
        String detail = core.errors().lookup(id);
        if (detail == null) ctx.fail("admin.error-not-found", "id", id);
        // The stored detail is split on newlines so each line is sent as its own chat message.
        for (String line : detail.split("\n")) ctx.replyRaw("&7" + line);
    }

    // ------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------

    /** Finds an arena by id across games, or by {@code game/id}. */
    private Arena findArena(CommandCtx ctx, int index) {
        // Used by every arena-taking subcommand, with index set to the argument position of the
        // arena.
        String id = ctx.str(index);
        if (id == null) ctx.fail("command.missing-argument", "argument", "arena");
        // Splits at the first slash only: "skywars/castle" looks up game "skywars", id "castle";
        // "a/b/c" gives game "a", id "b/c". Without a slash, find searches across games.
        Arena arena = id.contains("/")
                ? core.arenas().get(id.split("/", 2)[0], id.split("/", 2)[1])
                : core.arenas().find(id);
        if (arena == null) ctx.fail("admin.arena-not-found", "arena", id);
        return arena;
    }

    /**
     * Finds a running match from a match number or an arena id.
     */
    private Match findMatch(CommandCtx ctx, int index) {
        // The same reference form is accepted by start, stop, watch and join.
        String reference = ctx.str(index);
        if (reference == null) ctx.fail("command.missing-argument", "argument", "arena or id");
        // A number first: a match id.
        try {
            // A number with no running match falls through to the arena search below. An arena
            // named "12" is still found when no match has id 12.
            Match byId = core.matches().byId(Long.parseLong(reference));
            if (byId != null) return byId;
        } catch (NumberFormatException ignored) {
            // not an id, treat as an arena
        }
        // Arena ids are compared ignoring case. When several matches share an arena, the first in
        // all() order is returned.
        for (Match match : core.matches().all()) {
            if (match.arena().id().equalsIgnoreCase(reference)) return match;
        }
        // The null return is reached only if fail does not stop the method.
        ctx.fail("admin.match-not-found", "match", reference);
        return null;
    }

    private SetupSession requireSession(CommandCtx ctx) {
        // Needs a player sender. Every session-bound handler goes through this before touching the
        // arena file.
        SetupSession session = core.setup().of(ctx.player());
        if (session == null) ctx.fail("setup.no-session");
        return session;
    }

    // ------------------------------------------------------------------
    // Tab completion
    // ------------------------------------------------------------------

    @Override
    protected java.util.List<String> complete(CommandCtx ctx, int arg, String partial) {
        // Position 0 lists the subcommand names. The order here is independent of the order in
        // run.
        if (arg == 0) return java.util.List.of("help", "status", "version", "reload", "create", "delete",
                "clone", "list", "info", "check", "enable", "disable",
                "setup", "wand", "pos1", "pos2", "team", "finish", "discard", "set", "marker",
                "schem", "build", "start", "stop", "stopall", "matches", "kick", "watch", "join", "move",
                "world", "coins", "xp", "level", "booster", "cosmetic", "multiplier", "stats", "profile",
                "timings", "holo", "npc", "lobby",
                "config", "perms", "lang", "storage", "backup", "debug", "error", "tournament", "ranked",
                "achievement", "import", "network", "parkour", "license");

        // Later positions depend on the subcommand, read again from the first argument.
        String sub = ctx.lower(0, "");
        if (sub.equals("license")) {
            // license has suggestions only at position 1; deeper positions return nothing.
            return arg == 1 ? java.util.List.of("info", "claim", "activate", "refresh") : java.util.List.of();
        }
        // Position 1 suggestions for each subcommand. Some come from live registries (games,
        // arenas, import formats, online players, matches), the rest are fixed action lists.
        if (arg == 1) return switch (sub) {
            case "create", "list" -> core.games().ids();
            case "delete", "clone", "info", "check", "enable", "disable", "setup" -> {
                java.util.List<String> arenaIds = new java.util.ArrayList<>();
                for (Arena arena : core.arenas().all()) arenaIds.add(arena.id());
                yield arenaIds;
            }
            case "reload" -> java.util.List.of("all", "config", "lang", "games", "arenas", "kits", "shops", "cosmetics");
            case "schem" -> java.util.List.of("list", "info", "save", "paste", "undo", "convert", "cache");
            case "build" -> java.util.List.of("add", "schem", "pool", "list", "preview", "remove", "clear");
            case "team" -> java.util.List.of("add", "remove", "color", "size", "list");
            case "holo" -> java.util.List.of("create", "list", "remove", "move");
            case "npc" -> java.util.List.of("create", "list", "remove", "refresh");
            case "storage" -> java.util.List.of("info", "migrate");
            case "backup" -> java.util.List.of("list");
            case "lang" -> java.util.List.of("list", "missing");
            case "debug" -> java.util.List.of("on", "off");
            case "level" -> java.util.List.of("set");
            case "booster" -> java.util.List.of("give", "clear");
            case "cosmetic" -> java.util.List.of("give", "list");
            case "lobby" -> java.util.List.of("set", "remove", "tp", "game", "list");
            case "parkour" -> java.util.List.of("list", "set", "mode", "time", "progress", "delete", "tp", "reload");
            case "tournament" -> java.util.List.of("list", "create", "info", "start", "cancel", "delete");
            case "ranked" -> java.util.List.of("info", "season", "set", "divisions");
            case "achievement" -> java.util.List.of("list", "give", "check");
            case "import" -> {
                java.util.List<String> formats = new java.util.ArrayList<>(core.imports().formats());
                formats.add("auto");
                formats.add("list");
                yield formats;
            }
            // For these subcommands the first argument is a player name.
            case "move", "perms", "profile", "xp", "kick" -> AdminTools.onlineNames();
            case "world" -> java.util.List.of("list", "clean", "template", "preload");
            case "set" -> java.util.List.of("min", "max", "team-size", "countdown", "duration", "name", "icon",
                    "border", "world-mode", "template", "spawn", "lobby", "spectator", "center", "region");
            case "marker" -> java.util.List.of("list", "give", "clear");
            case "coins" -> java.util.List.of("give", "take", "set");
            case "stats" -> java.util.List.of("reset", "set", "export", "kit");
            // Match references for these subcommands come from AdminTools.matchNames.
            case "start", "stop", "watch", "join" -> AdminTools.matchNames(core);
            default -> java.util.List.of();
        };
        // For schem, the file name is the third argument, whatever the action.
        if (arg == 2 && sub.equals("schem")) return core.schematics().list(null);
        if (arg == 2 && (sub.equals("coins") || sub.equals("level")
                || sub.equals("booster") || sub.equals("cosmetic"))) return AdminTools.onlineNames();
        // export suggests formats and kit suggests games. Any other stats action suggests player
        // names.
        if (arg == 2 && sub.equals("stats")) {
            String action = ctx.lower(1, "");
            if (action.equals("export")) return java.util.List.of("csv", "json");
            if (action.equals("kit")) return core.games().ids();
            return AdminTools.onlineNames();
        }
        if (arg == 2 && sub.equals("npc")) return core.games().ids();
        if (arg == 2 && sub.equals("move")) {
            java.util.List<String> arenaIds = new java.util.ArrayList<>();
            for (Arena arena : core.arenas().all()) arenaIds.add(arena.id());
            return arenaIds;
        }
        // For build schem, the file is the fourth argument, after the component id.
        if (arg == 3 && sub.equals("build") && ctx.lower(1, "").equals("schem")) {
            return core.schematics().list(null);
        }
        if (arg == 2 && sub.equals("tournament")) {
            String action = ctx.lower(1, "");
            return action.equals("create") ? java.util.List.of() : AdminNetwork.tournamentIds(core);
        }
        if (arg == 2 && (sub.equals("ranked") || sub.equals("achievement"))) return AdminTools.onlineNames();
        if (arg == 3 && sub.equals("tournament") && ctx.lower(1, "").equals("create")) return core.games().ids();
        if (arg == 3 && sub.equals("ranked")) return core.ranked().rankedGames();
        if (arg == 3 && sub.equals("achievement")) return AdminNetwork.achievementIds(core);
        if (arg == 4 && sub.equals("tournament") && ctx.lower(1, "").equals("create")) return java.util.List.of("ELIMINATION", "ROUND_ROBIN");
        if (arg == 3 && sub.equals("parkour")) {
            String action = ctx.lower(1, "");
            if (action.equals("set")) return java.util.List.of("start", "checkpoint", "finish", "undo", "clear");
            if (action.equals("mode")) return java.util.List.of("CHECKPOINT", "PERSISTENT", "ONESHOT");
            if (action.equals("time")) return java.util.List.of("0", "2m", "5m", "10m", "30m");
            // For parkour progress, the fourth argument is a course id; for set, mode and time,
            // fixed values are suggested.
            if (action.equals("progress")) {
                java.util.List<String> courseIds = new java.util.ArrayList<>();
                for (net.lorletix.games.lobby.LobbyParkour.Course course : core.parkour().all()) courseIds.add(course.id());
                return courseIds;
            }
        }
        // progress takes a player at the third position. Every other parkour action takes a course
        // id there.
        if (arg == 2 && sub.equals("parkour")) {
            if (ctx.lower(1, "").equals("progress")) return AdminTools.onlineNames();
            java.util.List<String> courseIds = new java.util.ArrayList<>();
            for (net.lorletix.games.lobby.LobbyParkour.Course course : core.parkour().all()) courseIds.add(course.id());
            return courseIds;
        }
        if (arg == 2 && sub.equals("lobby")) {
            // lobby game suggests game ids. Other lobby actions suggest existing lobby names,
            // copied into a new list.
            return ctx.lower(1, "").equals("game") ? core.games().ids() : new java.util.ArrayList<>(core.lobby().lobbyNames());
        }
        if (arg == 3 && sub.equals("cosmetic")) return AdminTools.cosmeticIds(core);
        if (arg == 3 && sub.equals("holo") && ctx.lower(1, "").equals("create")) {
            return core.games().ids();
        }
        // build pool takes a pool action at the fourth position and a schematic file at the fifth.
        if (arg == 3 && sub.equals("build") && ctx.lower(1, "").equals("pool")) {
            return java.util.List.of("add", "remove", "list");
        }
        if (arg == 4 && sub.equals("build") && ctx.lower(1, "").equals("pool")) {
            return core.schematics().list(null);
        }
        // Any position or subcommand not handled above gets no suggestions.
        return java.util.List.of();
    }

}
