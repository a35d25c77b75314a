/*
 * Static helpers behind the admin subcommands. Most take the shared GamesCore and a CommandCtx,
 * check a permission node with ctx.require, read positional arguments from the context, and answer
 * with message keys or raw colour-coded text. Setup helpers edit an arena's own file, save it,
 * then reload the arena through core.arenas() so the open setup session sees the change. Slow work
 * (schematic conversion, storage migration, backups, exports, kit analytics) goes to
 * core.scheduler().async and reports back through the same context when it finishes. The only
 * state held here is the per-player undo map: rememberUndo fills it before a paste and schemUndo
 * drains it.
 */
package net.lorletix.games.command;

import java.io.IOException;
import java.util.List;

import net.lorletix.games.GamesCore;
import net.lorletix.games.arena.ArenaSpec;
import net.lorletix.games.arena.setup.SetupSession;
import net.lorletix.games.core.command.CommandCtx;
import net.lorletix.games.core.util.Cuboid;
import net.lorletix.games.core.util.Vec3i;
import net.lorletix.games.game.Match;
import net.lorletix.games.game.MatchManager;
import net.lorletix.games.license.License;
import net.lorletix.games.license.LicenseKey;
import net.lorletix.games.license.LicenseService;
import net.lorletix.games.license.Limits;

import org.bukkit.entity.Player;

/**
 * Utilities shared by the admin subcommands.
 */
final class AdminTools {

    /**
     * Holds only static members, so no instance is ever created.
     */
    private AdminTools() {}

    // ---------------------------------------------------------------------
    // 📍 selection positions
    // ---------------------------------------------------------------------

    /** Marks a corner of the selection cuboid at the player's position. */
    static void pos(GamesCore core, CommandCtx ctx, int which) {
        // Placing a corner needs the setup node. `which` is the corner index given to the setup
        // manager; in the reply, 1 selects the pos1 message and any other value selects pos2.
        ctx.require("shadowgames.admin.setup");
        Player p = ctx.player();
        // The player's current location becomes the corner and is stored per player, so two admins
        // can build selections at the same time.
        Vec3i here = Vec3i.of(p.getLocation());
        core.setup().setPos(p, which, here);
        ctx.reply(which == 1 ? "setup.pos1" : "setup.pos2",
                "position", here.toString());

        // The selection is read back after storing the corner. When selectionOf returns null, only
        // the corner message is sent. Otherwise the three edge lengths and the volume reported by
        // Cuboid follow.
        Cuboid sel = core.setup().selectionOf(p);
        if (sel != null) {
            ctx.replyRaw("&7Selection: &f" + sel.sizeX() + " x " + sel.sizeY()
                    + " x " + sel.sizeZ() + " &7(&f" + sel.volume() + " &7blocks)");
        }
    }

    // ---------------------------------------------------------------------
    // 🛡 team editing
    // ---------------------------------------------------------------------

    /**
     * Edits the teams of the session's arena directly in its own file,
     * under the <code>teams.*</code> section.
     */
    static void team(GamesCore core, CommandCtx ctx) {
        // Team editing needs the setup node and an open setup session. Everything after the null
        // check reaches the arena through that session.
        ctx.require("shadowgames.admin.setup");
        SetupSession session = core.setup().of(ctx.player());
        if (session == null) ctx.fail("setup.no-session");

        // The file of the arena being set up.
        var file = session.arena().spec().file();
        // The action is argument 1 and defaults to `list` when absent, so a bare team command
        // prints the teams.
        String action = ctx.lower(1, "list");
        // Team ids are upper-cased with Locale.ROOT so `red` and `RED` address the same
        // `teams.RED` section regardless of the server locale. A missing argument leaves id null,
        // and each action that needs a name checks for that.
        String id = ctx.str(2) == null ? null : ctx.str(2).toUpperCase(java.util.Locale.ROOT);

        switch (action) {
            case "add" -> {
                if (id == null) ctx.fail("command.missing-argument", "argument", "name");
                // The colour defaults to the lower-cased id, so `add RED` with no colour stores
                // `red`, and `add BLUE aqua` stores `aqua`.
                String color = ctx.lower(3, id.toLowerCase(java.util.Locale.ROOT));
                file.set("teams." + id + ".color", color);
                // The display name defaults to capitalise(id), so a team added as `red` (stored as
                // RED) shows as `Red` unless argument 4 gives another name.
                file.set("teams." + id + ".display-name", ctx.str(4, capitalise(id)));
                // Slots per team default to the arena spec's current team size when argument 5 is
                // absent.
                file.set("teams." + id + ".size",
                        ctx.intOr(5, session.arena().spec().teamSize()));
                ctx.reply("admin.team-added", "team", id, "color", color);
            }
            case "remove" -> {
                if (id == null) ctx.fail("command.missing-argument", "argument", "name");
                // Removing a team that has no section in the file is refused, so a typo never
                // writes anything.
                if (!file.contains("teams." + id))
                    ctx.fail("admin.team-not-found", "team", id);
                // Writing null at the team's path removes the entry, including its colour, display
                // name and size keys.
                file.set("teams." + id, null);
                ctx.reply("admin.team-removed", "team", id);
            }
            case "color" -> {
                if (id == null) ctx.fail("command.missing-argument", "argument", "name");
                // Recolouring also requires an existing team. Otherwise a `color` call would
                // create a partial team section with only a colour.
                if (!file.contains("teams." + id))
                    ctx.fail("admin.team-not-found", "team", id);
                // The colour defaults to `white` when argument 3 is absent.
                String color = ctx.lower(3, "white");
                file.set("teams." + id + ".color", color);
                ctx.reply("admin.team-color", "team", id, "color", color);
            }
            case "size" -> {
                // `size` reads argument 2, the slot the other actions use for the team name,
                // because it applies to every team rather than one: `team size 4` gives 4. When
                // the argument is absent, 1 is used.
                int size = ctx.intOr(2, 1);
                // The value is written to `players.team-size`, an arena-wide setting, and clamped
                // so 0 or a negative number is stored as 1.
                file.set("players.team-size", Math.max(1, size));
                ctx.reply("admin.team-size", "size", size);
            }
            case "list" -> {
                // Listing reads the already-loaded spec rather than the file. It shows the state
                // as of the last reload, which is why the editing actions reload after saving.
                var teams = session.arena().spec().teams();
                if (teams.isEmpty()) {
                    // No explicit teams: show the generated ids instead of
                    // an empty list.
                    ctx.reply("admin.team-list-generated",
                            "count", session.arena().spec().teamCount());
                    // The generated ids are joined with a grey comma and each id is switched back
                    // to white, giving one line such as `A, B, C` in alternating colours.
                    ctx.replyRaw("&7 " + String.join("&8, &f",
                            session.arena().spec().teamIds()));
                } else {
                    ctx.reply("admin.team-list-header", "count", teams.size());
                    // One line per explicit team shows the id, colour, slot count and display
                    // name.
                    for (ArenaSpec.TeamSpec t : teams.values()) {
                        ctx.replyRaw("&7 - &f" + t.id() + " &7(" + t.color()
                                + ", " + t.size() + " slots) &8- &f"
                                + t.displayName());
                    }
                }
                return; // listing does not need a reload
            }
            // Unknown actions only show the usage and return before the save, so the file is
            // untouched.
            default -> {
                ctx.reply("admin.team-usage");
                return;
            }
        }

        // Only add, remove, color and size reach this point. The file is saved first and the arena
        // is reloaded from it afterwards; reversing the two would reload the old content.
        file.save();
        // Reload so the session reflects the change at once.
        core.arenas().load(session.arena().game(), session.arena().id());
    }

    /**
     * Keeps the first character as it is and lower-cases the rest, so `RED` becomes `Red`. The
     * empty check avoids charAt(0) failing on an empty string.
     */
    private static String capitalise(String s) {
        if (s.isEmpty()) return s;
        return s.charAt(0) + s.substring(1).toLowerCase(java.util.Locale.ROOT);
    }

    // ---------------------------------------------------------------------
    // 🧩 build components
    // ---------------------------------------------------------------------

    /**
     * Adds, removes or lists the schematic pool entries of a build
     * component, stored in the <code>build.components</code> section of
     * the arena file.
     */
    static void buildPool(GamesCore core, CommandCtx ctx, SetupSession session) {
        // No permission check happens here; the caller supplies the session, and the arena file
        // comes from it.
        var file = session.arena().spec().file();
        // The argument layout is 2 = component id, 3 = action (defaults to `list`), 4 = schematic
        // path. Path is read up front but only add and remove need it.
        String id = ctx.str(2);
        String action = ctx.lower(3, "list");
        String path = ctx.str(4);
        if (id == null) ctx.fail("admin.build-usage");

        // The component list is copied shallowly. The maps inside are the same objects that
        // `target` points at, so editing `target` changes `components`, which is written back
        // whole at the end.
        List<Object> components = new java.util.ArrayList<>(
                file.getMapList("build.components"));
        java.util.Map<String, Object> target = null;
        // The loop does not stop at the first match. If two components share an id, the last one
        // in the file is edited.
        for (Object c : components) {
            // The stored id goes through String.valueOf, so a component whose id was read as a
            // number, such as 3, still matches the argument `3`.
            if (c instanceof java.util.Map<?, ?> m && id.equals(String.valueOf(m.get("id")))) {
                @SuppressWarnings("unchecked")
                java.util.Map<String, Object> mm = (java.util.Map<String, Object>) m;
                target = mm;
            }
        }
        if (target == null) ctx.fail("admin.build-not-found", "id", id);

        // asMap gives the existing schematic map or a new empty one. A new map is only attached to
        // the component when the method reaches the write-back after add or remove.
        java.util.Map<String, Object> schematic = asMap(target.get("schematic"));
        // The pool is copied into a fresh list. A `pool` value that is missing or not a list
        // counts as an empty pool, so the first `add` starts one.
        List<Object> pool = new java.util.ArrayList<>();
        Object current = schematic.get("pool");
        if (current instanceof List<?> existing) pool.addAll(existing);

        switch (action) {
            case "add" -> {
                if (path == null) ctx.fail("command.missing-argument", "argument", "file");
                // The schematic must already exist in the schematic store; a path that does not
                // resolve is refused before anything is changed.
                if (!core.schematics().exists(path))
                    ctx.fail("admin.schem-missing", "file", path);
                java.util.Map<String, Object> entry = new java.util.LinkedHashMap<>();
                entry.put("file", path);
                // Entries are written as maps with `file` and `weight`. The weight comes from
                // argument 5, defaults to 1, and is clamped so 0 or negative values become 1.
                entry.put("weight", Math.max(1, ctx.intOr(5, 1)));
                pool.add(entry);
                schematic.put("pool", pool);
                schematic.remove("file"); // a component pastes from the pool OR a single file
                ctx.reply("admin.pool-added", "id", id, "file", path,
                        "count", pool.size());
            }
            case "remove" -> {
                if (path == null) ctx.fail("command.missing-argument", "argument", "file");
                int before = pool.size();
                // Pool entries can be maps with a `file` key or plain strings, and both forms are
                // matched by path. Every matching entry is removed, so a file listed twice
                // disappears in one call.
                pool.removeIf(o -> o instanceof java.util.Map<?, ?> m
                        ? path.equals(String.valueOf(m.get("file")))
                        : path.equals(String.valueOf(o)));
                schematic.put("pool", pool);
                // Whether anything was removed is judged by comparing the size before and after
                // removeIf. An unchanged size means no entry had that path.
                if (pool.size() == before)
                    ctx.fail("admin.pool-not-found", "file", path);
                ctx.reply("admin.pool-removed", "id", id, "file", path,
                        "count", pool.size());
            }
            case "list" -> {
                ctx.reply("admin.pool-list-header", "id", id, "count", pool.size());
                for (Object o : pool) {
                    if (o instanceof java.util.Map<?, ?> m) {
                        // Map entries show their weight, with a missing weight shown as 1, the
                        // same value `add` writes by default. Plain string entries are printed as
                        // they are.
                        ctx.replyRaw("&7 - &f" + m.get("file") + " &7weight &f"
                                + (m.get("weight") == null ? 1 : m.get("weight")));
                    } else {
                        ctx.replyRaw("&7 - &f" + o);
                    }
                }
                return; // nothing to write
            }
            default -> {
                ctx.reply("admin.build-usage");
                return;
            }
        }

        // Write-back order: the edited schematic map goes into the component, the whole component
        // list goes into the file, the file is saved, and the arena is reloaded from it.
        target.put("schematic", schematic);
        file.set("build.components", components);
        file.save();
        core.arenas().load(session.arena().game(), session.arena().id());
    }

    /** Removes every build component of the arena. */
    static void buildClear(GamesCore core, CommandCtx ctx, SetupSession session) {
        // Needs only the session passed in by the caller.
        var file = session.arena().spec().file();
        // The number of components is taken before the list is overwritten, so the reply can say
        // how many were removed.
        int count = file.getMapList("build.components").size();
        // An empty list is written rather than removing the key, so `build.components` stays
        // present but empty.
        file.set("build.components", List.of());
        file.save();
        core.arenas().load(session.arena().game(), session.arena().id());
        ctx.reply("admin.build-cleared", "count", count);
    }

    /**
     * Casts any map to a string-keyed map without checking the keys. A value that is not a map, or
     * null, yields a new empty LinkedHashMap that keeps insertion order.
     */
    @SuppressWarnings("unchecked")
    private static java.util.Map<String, Object> asMap(Object o) {
        if (o instanceof java.util.Map<?, ?> m) return (java.util.Map<String, Object>) m;
        return new java.util.LinkedHashMap<>();
    }

    // ---------------------------------------------------------------------
    // 📦 schematic maintenance
    // ---------------------------------------------------------------------

    /**
     * Converts a schematic to Sponge v3 under <code>.schem</code>.
     *
     * <p>Reads the source in whatever format the loader supports, then
     * rewrites it as Sponge v3. Files already in Sponge v3 are left
     * alone.</p>
     */
    static void schemConvert(GamesCore core, CommandCtx ctx) {
        // The source path is argument 2 and must exist in the schematic store before any loading
        // starts.
        String file = ctx.str(2);
        if (file == null) ctx.fail("command.missing-argument", "argument", "file");
        if (!core.schematics().exists(file))
            ctx.fail("admin.schem-missing", "file", file);

        ctx.reply("admin.schem-converting", "file", file);
        // Loading returns a future. Everything after this point runs in its completion callback,
        // so the command returns at once after the converting message.
        core.schematics().load(file).whenComplete((loaded, error) -> {
            // A load error and a null result both end the conversion with a message; a null error
            // becomes the text `unknown`.
            if (error != null || loaded == null) {
                ctx.replyRaw("&cRead failed: "
                        + (error == null ? "unknown" : error.getMessage()));
                return;
            }
            // Files already in Sponge v3 are reported and not rewritten.
            if (loaded.format() == net.lorletix.games.arena.schematic.Schematic.Format.SPONGE_V3) {
                ctx.replyRaw("&7" + file + " is already in Sponge v3 format.");
                return;
            }

            // Writing the new file happens on the async scheduler, off the thread the load
            // callback runs on.
            core.scheduler().async(() -> {
                // The target keeps the source's path and base name with a `.schem` extension, so
                // `arenas/castle.schematic` becomes `arenas/castle.schem`.
                String target = stripExtension(file) + ".schem";
                java.io.File out = core.schematics().fileOf(target);
                try {
                    // Parent folders are created first so a target in a new subfolder can be
                    // written.
                    if (out.getParentFile() != null) out.getParentFile().mkdirs();
                    net.lorletix.games.arena.schematic.SchematicWriter
                            .write(out, toCaptured(loaded));
                    // The schematic cache is cleared after writing so later loads pick up the new
                    // file instead of a cached copy.
                    core.schematics().clearCache();
                    // The source file is left in place.
                    ctx.reply("admin.schem-converted",
                            "from", loaded.format().name(),
                            "file", target,
                            "size", out.length() / 1024);
                } catch (java.io.IOException e) {
                    // Only write failures are caught here; the source file is left as it was.
                    ctx.replyRaw("&cWrite failed: " + e.getMessage());
                }
            });
        });
    }

    /**
     * Turns a loaded schematic back into the writer's capture shape.
     * Palette entries go through their string form; missing entries
     * become air.
     */
    private static net.lorletix.games.arena.schematic.SchematicWriter.Captured toCaptured(
            net.lorletix.games.arena.schematic.Schematic loaded) {
        // Each palette slot becomes its block-state string, keeping the same index so the block
        // array still points at the right entries. An empty slot becomes `minecraft:air`.
        List<String> palette = new java.util.ArrayList<>(loaded.palette().length);
        for (var data : loaded.palette()) {
            palette.add(data == null ? "minecraft:air" : data.getAsString());
        }
        return new net.lorletix.games.arena.schematic.SchematicWriter.Captured(
                loaded.width(), loaded.height(), loaded.length(), loaded.offset(),
                palette, loaded.blocks(), loaded.blockEntities());
    }

    private static String stripExtension(String file) {
        // Only a dot after the last `/` or `\` counts as an extension. `maps/castle.old/file` has
        // its last dot inside a folder name and is returned unchanged, while
        // `maps/castle.schematic` becomes `maps/castle`.
        int dot = file.lastIndexOf('.');
        int sep = Math.max(file.lastIndexOf('/'), file.lastIndexOf('\\'));
        return dot > sep ? file.substring(0, dot) : file;
    }

    // ---------------------------------------------------------------------
    // ↩ undo — rollback of the last paste
    // ---------------------------------------------------------------------

    /** What was replaced by the last paste and where. */
    private record Undo(String world, Cuboid region,
                        net.lorletix.games.arena.schematic.Schematic before) {}

    /**
     * Holds one pending undo per player UUID, shared by rememberUndo (which writes) and schemUndo
     * (which removes). A newer paste by the same player replaces the older entry.
     */
    private static final java.util.Map<java.util.UUID, Undo> UNDO = new java.util.HashMap<>();

    /**
     * Remember what is about to be replaced, BEFORE it happens: once the
     * blocks are placed, their previous content is gone.
     */
    static void rememberUndo(GamesCore core, org.bukkit.entity.Player who, Cuboid region) {
        // Without a player or a region there is nothing to key or capture, so the call returns
        // without storing anything.
        if (who == null || region == null) return;
        // Very large regions are not captured.
        if (region.volume() > 2_000_000L) return;

        // The capture uses region.min() as its origin, so its coordinates are relative to the
        // minimum corner. schemUndo pastes it back at that same corner.
        var captured = net.lorletix.games.arena.schematic.SchematicWriter
                .capture(who.getWorld(), region, region.min());
        var before = fromCaptured(captured);
        // If the capture cannot be turned back into a schematic, no undo is stored and any earlier
        // undo for this player is kept.
        if (before == null) return;
        // Only the latest undo per player is kept.
        UNDO.put(who.getUniqueId(), new Undo(who.getWorld().getName(), region, before));
    }

    /** Back as a schematic model, to be pasted like any other. */
    private static net.lorletix.games.arena.schematic.Schematic fromCaptured(
            net.lorletix.games.arena.schematic.SchematicWriter.Captured c) {
        // Rebuilds the palette as BlockData in the same order as the captured strings, so block
        // indices stay valid.
        org.bukkit.block.data.BlockData[] bd = new org.bukkit.block.data.BlockData[c.palette().size()];
        for (int i = 0; i < bd.length; i++) {
            try {
                bd[i] = org.bukkit.Bukkit.createBlockData(c.palette().get(i));
            } catch (IllegalArgumentException e) {
                // A state string that Bukkit cannot parse becomes air instead of aborting the
                // whole undo capture.
                bd[i] = org.bukkit.Bukkit.createBlockData(org.bukkit.Material.AIR);
            }
        }
        // The rebuilt schematic is named `undo`, marked as Sponge v3, and given a zero offset,
        // because the capture origin was already the region's minimum corner.
        return new net.lorletix.games.arena.schematic.Schematic("undo",
                net.lorletix.games.arena.schematic.Schematic.Format.SPONGE_V3,
                c.width(), c.height(), c.length(),
                net.lorletix.games.core.util.Vec3i.ZERO,
                bd, c.blocks(), c.blockEntities(), java.util.List.of(),
                c.blocks().length);
    }

    /** Puts back what the last paste replaced. */
    static void schemUndo(GamesCore core, CommandCtx ctx) {
        // The entry is removed as it is read, so each undo can be applied once; a second call
        // finds nothing until another paste is remembered.
        Undo undo = UNDO.remove(ctx.player().getUniqueId());
        if (undo == null) ctx.fail("admin.undo-nothing");

        // The world is looked up by the name saved at capture time and may no longer be loaded.
        org.bukkit.World world = org.bukkit.Bukkit.getWorld(undo.world());
        if (world == null) ctx.fail("admin.world-not-found", "world", undo.world());

        ctx.reply("admin.undo-running",
                "size", undo.region().sizeX() + "x" + undo.region().sizeY()
                        + "x" + undo.region().sizeZ());

        // Air is pasted too, so the region is restored exactly.
        var work = new net.lorletix.games.arena.schematic.PasteRequest(
                undo.before(), world, undo.region().min(), 0)
                .ignoreAir(false);
        // The result arrives asynchronously; a failure shows the error message, and success
        // reports the number of blocks placed.
        core.schematics().paste(work).whenComplete((result, error) -> {
            if (error != null) {
                ctx.replyRaw("&cCancel failed: " + error.getMessage());
                return;
            }
            ctx.reply("admin.undo-done", "blocks", result.blocksPlaced());
        });
    }

    // ---------------------------------------------------------------------
    // 👁 spectate / join
    // ---------------------------------------------------------------------

    static void watch(GamesCore core, CommandCtx ctx, Match match) {
        // Spectating a match needs the match node.
        ctx.require("shadowgames.admin.match");
        // The match manager decides whether spectating is allowed; on refusal its reason key and
        // placeholders are passed to ctx.fail unchanged.
        MatchManager.JoinResult result = core.matches().spectate(ctx.player(), match);
        if (!result.ok()) {
            ctx.fail(result.reasonKey(), result.placeholders());
        }
        ctx.reply("spectator.entered", "arena", match.arena().id());
    }

    /**
     * Joins a match as a player; with <code>--force</code> even if it
     * would normally not accept new players.
     */
    static void join(GamesCore core, CommandCtx ctx, Match match) {
        ctx.require("shadowgames.admin.match");
        // `--force` can appear anywhere after the first argument.
        boolean force = ctx.rest(1).contains("--force");
        Player p = ctx.player();

        // Without force, a match that does not accept players is refused before the admin leaves
        // their current match, so a refused join costs nothing.
        if (!force && !match.canJoin()) {
            ctx.fail("play.cannot-join", "arena", match.arena().id());
        }
        // Leaving the current match first keeps the admin from being counted in two matches at
        // once.
        if (core.matches().of(p) != null) core.matches().leave(p);

        // The forcing flag passed to the match is true only when forcing was asked for and the
        // match would otherwise refuse. A forced join into an open match is a normal join.
        boolean joined = match.join(p, force && !match.canJoin());
        if (!joined) ctx.fail("play.cannot-join", "arena", match.arena().id());
        // Indexed as MatchManager does, so /leave and /sg kick find the admin.
        core.matches().reindex(p.getUniqueId(), match);
        ctx.reply("admin.joined", "arena", match.arena().id());
    }

    /** Sends a player to a specific arena. */
    static void move(GamesCore core, CommandCtx ctx) {
        ctx.require("shadowgames.admin.match");
        // The target must be an online player named in argument 1; the arena id comes from
        // argument 2.
        Player target = ctx.onlinePlayer(1);
        String arenaId = ctx.str(2);
        if (arenaId == null) ctx.fail("command.missing-argument", "argument", "arena");

        // The arena is resolved by id alone; its game comes from the arena itself.
        var arena = core.arenas().find(arenaId);
        if (arena == null) ctx.fail("admin.arena-not-found", "arena", arenaId);

        // The target leaves any current match before the join request, even if the join later
        // fails.
        if (core.matches().of(target) != null) core.matches().leave(target);
        // The join completes asynchronously. On failure the reason key is turned into text
        // addressed to the command sender and shown in red.
        core.matches().join(target, arena.game(), arena.id())
                .thenAccept(result -> {
                    if (result.ok()) {
                        ctx.reply("admin.moved", "player", target.getName(),
                                "arena", arena.id());
                    } else {
                        ctx.replyRaw("&c" + core.messages().string(
                                ctx.sender(), result.reasonKey(), result.placeholders()));
                    }
                });
    }

    // ---------------------------------------------------------------------
    // 📋 holograms and NPCs
    // ---------------------------------------------------------------------

    static void holo(GamesCore core, CommandCtx ctx) {
        // Hologram boards need the lobby node; a missing or unknown action falls to the list.
        ctx.require("shadowgames.admin.lobby");
        String action = ctx.lower(1, "list");

        switch (action) {
            case "create" -> {
                String id = ctx.str(2);
                // The game defaults to an empty string so a missing argument ends in the usage
                // message together with a missing id.
                String game = ctx.lower(3, "");
                String stat = ctx.str(4, "wins");
                if (id == null || game.isEmpty()) ctx.fail("admin.holo-usage");
                // `*` skips the game-existence check; any other value must be a known game.
                if (!game.equals("*") && !core.games().exists(game)) {
                    ctx.fail("play.unknown-game", "game", game);
                }
                // The board shows the top 10 entries unless argument 5 gives another count; the
                // stat defaults to `wins`.
                int top = ctx.intOr(5, 10);
                // create returns false when a board with that id already exists.
                if (!core.boards().create(id, ctx.player().getLocation(), game, stat, top)) {
                    ctx.fail("admin.holo-exists", "id", id);
                }
                ctx.reply("admin.holo-created", "id", id, "game", game, "stat", stat);
            }
            case "remove" -> {
                String id = ctx.str(2);
                if (id == null || !core.boards().remove(id)) {
                    // String.valueOf turns a missing id into the text `null` for the message.
                    ctx.fail("admin.holo-not-found", "id", String.valueOf(id));
                }
                ctx.reply("admin.holo-removed", "id", id);
            }
            case "move" -> {
                String id = ctx.str(2);
                if (id == null) ctx.fail("command.missing-argument", "argument", "id");
                // describe returns the stored settings as strings: index 0 is the game, 1 the
                // stat, 2 the entry count, which is parsed back to an int for the re-create.
                String[] existing = core.boards().describe(id);
                if (existing == null) ctx.fail("admin.holo-not-found", "id", id);
                // Moving is a remove plus a re-create with the same settings.
                core.boards().remove(id);
                core.boards().create(id, ctx.player().getLocation(),
                        existing[0], existing[1], Integer.parseInt(existing[2]));
                ctx.reply("admin.holo-moved", "id", id);
            }
            default -> {
                // Any action other than create, remove or move lists the boards.
                ctx.reply("admin.holo-list-header", "count", core.boards().count());
                for (String d : core.boards().list()) ctx.replyRaw("&7 - &f" + d);
            }
        }
    }

    static void npc(GamesCore core, CommandCtx ctx) {
        ctx.require("shadowgames.admin.lobby");
        String action = ctx.lower(1, "list");

        switch (action) {
            case "create" -> {
                // NPC creation needs a known game in argument 2; an empty default routes a missing
                // argument to the missing-argument message.
                String game = ctx.lower(2, "");
                if (game.isEmpty()) ctx.fail("command.missing-argument", "argument", "game");
                if (!core.games().exists(game)) {
                    ctx.fail("play.unknown-game", "game", game);
                }
                // The arena is optional and may be null.
                String arena = ctx.str(3);
                // The NPC id is generated by the NPC manager and echoed to the admin.
                String id = core.npcs().create(ctx.player().getLocation(), game, arena);
                ctx.reply("admin.npc-created", "id", id, "game", game);
            }
            case "remove" -> {
                String id = ctx.str(2);
                if (id == null || !core.npcs().remove(id)) {
                    ctx.fail("admin.npc-not-found", "id", String.valueOf(id));
                }
                ctx.reply("admin.npc-removed", "id", id);
            }
            case "refresh" -> {
                // The count is read after refresh so it reflects the NPCs that exist afterwards.
                core.npcs().refresh();
                ctx.reply("admin.npc-refreshed", "count", core.npcs().count());
            }
            default -> {
                ctx.reply("admin.npc-list-header", "count", core.npcs().count());
                for (String d : core.npcs().list()) ctx.replyRaw("&7 - &f" + d);
            }
        }
    }

    // ---------------------------------------------------------------------
    // 🐞 diagnostics
    // ---------------------------------------------------------------------

    /**
     * Turns profiling on or off (toggles without an argument); turning it
     * on resets previous measurements.
     */
    static void debug(GamesCore core, CommandCtx ctx) {
        ctx.require("shadowgames.admin.debug");
        String mode = ctx.lower(1, "");
        // With no argument the current state is flipped. `on` enables profiling, and any other
        // word, such as `off` or a typo, disables it.
        boolean on = mode.isEmpty() ? !core.profiler().enabled() : mode.equals("on");
        core.profiler().enabled(on);
        // Measurements are cleared only when enabling, so turning profiling off keeps the last
        // figures.
        if (on) core.profiler().reset();
        ctx.reply(on ? "admin.debug-on" : "admin.debug-off");
    }

    /** Top slowest paths with calls, average and peak. */
    static void timings(GamesCore core, CommandCtx ctx) {
        ctx.require("shadowgames.admin.debug");
        // When profiling is off, timings prints a notice and no table.
        if (!core.profiler().enabled()) {
            ctx.reply("admin.profile-disabled");
            return;
        }
        List<net.lorletix.games.core.diag.Profiler.Entry> entries =
                core.profiler().slowest(15);

        ctx.reply("admin.profile-header", "count", entries.size());
        for (var e : entries) {
            // Locale.ROOT keeps `.` as the decimal separator. Names are padded to 28 characters,
            // call counts to 6, and times are shown with three decimals, e.g. `  1.250 ms`.
            ctx.replyRaw(String.format(java.util.Locale.ROOT,
                    "&7 %-28s &f%6d &7calls  avg &f%6.3f ms  max &f%6.3f ms",
                    e.name(), e.calls(), e.averageMillis(), e.maxMillis()));
        }
    }

    /**
     * Reads and writes a setting of the main config without restarting.
     * Without a key it lists the config problems.
     */
    static void config(GamesCore core, CommandCtx ctx) {
        ctx.require("shadowgames.admin.config");
        var main = core.configs().main();
        // Every config action needs the main config to be loaded.
        if (main == null) ctx.fail("admin.config-unavailable");

        String key = ctx.str(1);
        // Without a key the command shows the problem count, each problem, and the usage line.
        if (key == null) {
            ctx.reply("admin.config-header", "problems", core.configs().problems().size());
            for (String problem : core.configs().problems()) ctx.replyRaw("&e - " + problem);
            ctx.replyRaw("&7Usage: &f/sg config <key> [value]");
            return;
        }

        // A key with no value is a read; a key missing from the main config is refused.
        if (!ctx.has(2)) {
            if (!main.contains(key)) ctx.fail("admin.config-missing", "key", key);
            // The raw map value is printed through String.valueOf.
            ctx.reply("admin.config-value", "key", key, "value", String.valueOf(main.raw().get(key)));
            return;
        }

        // Booleans and numbers are stored typed, not as text.
        String raw = ctx.rest(2);
        Object value = parseScalar(raw);
        // Set, save, reload in that order: the reload reads the saved file, so it must come last.
        main.set(key, value);
        main.save();
        core.configs().reloadMain();

        ctx.reply("admin.config-set", "key", key, "value", String.valueOf(value));
        // The restart note is sent after every change.
        ctx.reply("admin.config-restart-note");
    }

    /** Parses booleans, decimals and integers; anything else stays text. */
    private static Object parseScalar(String raw) {
        // Booleans are recognised case-insensitively, so `TRUE` and `false` are stored as Boolean
        // values.
        if (raw.equalsIgnoreCase("true") || raw.equalsIgnoreCase("false")) {
            return Boolean.parseBoolean(raw);
        }
        try {
            // Text containing a dot is tried as a Double, e.g. `1.5` becomes 1.5. Text without a
            // dot is tried as an Integer, e.g. `42` becomes 42.
            if (raw.indexOf('.') >= 0) return Double.parseDouble(raw);
            return Integer.parseInt(raw);
        } catch (NumberFormatException ignored) {
            // Text that fails to parse stays a String: `1.2.3`, `abc`, and `3000000000` (too large
            // for an int).
            return raw;
        }
    }

    /**
     * The nodes perms reports on, in display order.
     */
    private static final List<String> NODES = List.of(
            "shadowgames.player.play", "shadowgames.player.leave",
            "shadowgames.player.menu", "shadowgames.player.kit",
            "shadowgames.player.party", "shadowgames.player.spectate",
            "shadowgames.player.stats", "shadowgames.player.stats.others",
            "shadowgames.player.top", "shadowgames.player.tournament",
            "shadowgames.player.parkour",
            "shadowgames.admin", "shadowgames.admin.arena",
            "shadowgames.admin.setup", "shadowgames.admin.build", "shadowgames.admin.schem",
            "shadowgames.admin.match",
            "shadowgames.admin.world", "shadowgames.admin.economy", "shadowgames.admin.stats",
            "shadowgames.admin.lobby", "shadowgames.admin.sign",
            "shadowgames.admin.config", "shadowgames.admin.debug",
            "shadowgames.admin.storage", "shadowgames.admin.tournament",
            "shadowgames.bypass.protection", "shadowgames.bypass.commands");

    /**
     * Shows which plugin nodes the target has and which they lack, using
     * the real check (<code>hasPermission</code>), so inherited grants
     * count too.
     */
    static void perms(GamesCore core, CommandCtx ctx) {
        ctx.require("shadowgames.admin.debug");
        Player target = ctx.onlinePlayer(1);
        ctx.reply("admin.perms-header", "player", target.getName());
        for (String node : NODES) {
            // Each node goes through hasPermission, so defaults and inherited grants count, not
            // only nodes set directly.
            boolean has = target.hasPermission(node);
            ctx.replyRaw((has ? "&a + " : "&c - ") + "&7" + node);
        }
    }

    // ---------------------------------------------------------------------
    // 🔑 license
    // ---------------------------------------------------------------------

    /** Activates, claims or refreshes the license, or shows its status and limits. */
    static void license(GamesCore core, CommandCtx ctx) {
        ctx.require("shadowgames.admin.license");
        LicenseService service = core.license();
        // License actions default to `info`; any action other than activate, claim or refresh also
        // shows the info view.
        String action = ctx.lower(1, "info");

        if (action.equals("activate")) {
            // The key is taken from argument 2 onward; blank input shows the activation usage.
            String key = ctx.rest(2);
            if (key.isBlank()) ctx.fail("license.activate-usage");
            // Activation returns a result. On failure only the status name is shown and the method
            // returns before any tier output.
            LicenseKey.Result result = service.activate(key);
            if (!result.ok()) {
                ctx.reply("license.activate-failed", "status", result.status().name());
                return;
            }
            ctx.reply("license.activate-ok", "licence", result.license().describe());
            ctx.reply("license.tier", "tier", service.tier().name());
            return;
        }

        if (action.equals("claim")) {
            String code = ctx.rest(2);
            if (code.isBlank()) ctx.fail("license.claim-usage");
            // The sender and code are passed to the service; this method sends no reply of its own
            // for claim.
            service.claim(ctx.sender(), code);
            return;
        }

        if (action.equals("refresh")) {
            // The tier is read after reload so the message shows the refreshed tier.
            service.reload();
            ctx.reply("license.refreshed", "tier", service.tier().name());
            return;
        }

        Limits limits = service.limits();
        ctx.reply("license.info-header");
        ctx.replyRaw("&7 Edition:   &f" + service.tier().name() + "  &8(" + service.state().name() + ")");
        // The service's reason key is resolved to text through the message store.
        ctx.replyRaw("&7 State:     &f" + core.messages().string(service.reasonKey()));
        License licence = service.license();
        // License details, masked key and remaining days appear only when a license is present;
        // days are skipped for perpetual licenses.
        if (licence != null) {
            ctx.replyRaw("&7 Licence:   &f" + licence.describe());
            ctx.replyRaw("&7 Key:       &f" + service.maskedKey());
            if (!licence.isPerpetual()) ctx.replyRaw("&7 Days:      &f" + licence.daysLeft());
        }
        // Remaining grace days are shown only while the service is in the GRACE state.
        if (service.state() == LicenseService.State.GRACE) {
            ctx.replyRaw("&e Grace:     &f" + service.graceDaysLeft() + " days");
        }
        ctx.replyRaw("&7 Server:    &f" + service.fingerprint());
        ctx.replyRaw("");
        // An empty games limit is shown as all games with the total count; otherwise as `N of
        // total`.
        ctx.replyRaw("&7 Games:     &f" + (limits.games().isEmpty()
                ? "all (" + core.games().ids().size() + ")"
                : limits.games().size() + " of " + core.games().ids().size()));
        // Each numeric limit goes through Limits.describe.
        ctx.replyRaw("&7 Arenas:    &f" + Limits.describe(limits.maxArenas())
                + "  &7Matches: &f" + Limits.describe(limits.maxMatches())
                + "  &7Players: &f" + Limits.describe(limits.maxOnlinePlayers()));
        ctx.replyRaw("&7 MySQL " + mark(limits.mysql())
                + " &7Multi-server " + mark(limits.network())
                + " &7Ranked " + mark(limits.ranked()));
        ctx.replyRaw("&7 Tournaments " + mark(limits.tournaments())
                + " &7Achievements " + mark(limits.achievements())
                + " &7Cosmetics " + mark(limits.cosmetics())
                + " &7Custom " + mark(limits.customContent()));
        // The upgrade hint is sent whenever the service reports a non-premium license.
        if (!service.isPremium()) ctx.reply("license.upgrade-hint");
    }

    private static String mark(boolean on) {
        // Green check mark for an enabled feature, red cross for a disabled one.
        return on ? "&a\u2714" : "&c\u2718";
    }

    // ---------------------------------------------------------------------
    // 🗃 languages, storage info and migration
    // ---------------------------------------------------------------------

    static void lang(GamesCore core, CommandCtx ctx) {
        ctx.require("shadowgames.admin.config");
        String action = ctx.lower(1, "list");

        if (action.equals("missing")) {
            // `missing` lists the keys a locale lacks, using the default locale when argument 2 is
            // absent.
            String locale = ctx.str(2, core.messages().defaultLocale());
            List<String> missing = core.messages().missingKeyList(locale);
            ctx.reply("admin.lang-missing-header",
                    "locale", locale, "count", missing.size());
            for (String key : missing) ctx.replyRaw("&7 - &f" + key);
            return;
        }

        // Any other action lists every language with its missing-key count.
        ctx.reply("admin.lang-list-header", "count", core.messages().languages().size());
        for (String lang : core.messages().languages()) {
            ctx.replyRaw("&7 - &f" + lang + " &8(" + core.messages().missingKeys(lang) + " missing)");
        }
    }

    /**
     * <code>info</code> shows the active backend, the database size and
     * the row count of each table; <code>migrate</code> copies the local
     * database to the configured MySQL server.
     */
    static void storage(GamesCore core, CommandCtx ctx) {
        ctx.require("shadowgames.admin.storage");
        String action = ctx.lower(1, "info");

        // `info` is the default action and needs an open storage backend; without one it only
        // reports that storage is unavailable.
        if (action.equals("info")) {
            if (!core.hasStorage()) {
                ctx.reply("admin.storage-unavailable");
                return;
            }
            net.lorletix.games.core.storage.Database db = core.db();
            ctx.reply("admin.storage-header");
            ctx.replyRaw("&7  Type     &f" + db.description());
            ctx.replyRaw("&7  Local    &f" + (db.isLocal() ? "yes" : "no"));
            ctx.replyRaw("&7  Prefix   &f" + db.prefix());
            // The schema version comes from the meta table and shows `?` when it is not stored.
            ctx.replyRaw("&7  Schema   &f" + db.meta("schema_version", "?"));
            ctx.replyRaw("&7  Size     &f" + (db.sizeBytes() / 1024) + " KB");
            // Row counts use the same fixed table list as migration.
            for (String table : tables(db)) {
                ctx.replyRaw("&7  " + String.format(java.util.Locale.ROOT, "%-20s", table)
                        + "&f" + countRows(db, table) + " rows");
            }
            return;
        }

        // Any action other than info and migrate shows the usage.
        if (!action.equals("migrate")) {
            ctx.reply("admin.storage-usage");
            return;
        }

        // Migration requires an open backend that is currently local and a license that allows
        // MySQL. The host setting is checked next.
        if (!core.hasStorage()) ctx.fail("admin.storage-unavailable");
        if (!core.db().isLocal()) ctx.fail("admin.storage-already-remote");
        if (!core.license().limits().mysql()) ctx.fail("license.mysql-premium");

        net.lorletix.games.core.config.ConfigFile mysql = core.configs().main();
        // The main config must contain `storage.mysql.host`, since the target connection is built
        // from it.
        if (mysql == null || !mysql.contains("storage.mysql.host")) {
            ctx.fail("admin.storage-no-mysql");
        }

        ctx.reply("admin.storage-migrating");
        // Copying runs off the calling thread and reports progress per table through the context.
        core.scheduler().async(() -> {
            // Starts as null so the finally block closes only a target that was actually opened.
            net.lorletix.games.core.storage.Database target = null;
            try {
                target = openTarget(core, mysql);
                net.lorletix.games.core.storage.Database source = core.db();
                long rows = 0;
                // Tables are copied one by one in the fixed order of tables(); rows holds the
                // running total for the final message.
                for (String table : tables(source)) {
                    long moved = copyTable(source, target, table);
                    rows += moved;
                    ctx.replyRaw("&7  " + table + " &8-> &f" + moved + " rows");
                }
                ctx.reply("admin.storage-migrated", "rows", rows);
                ctx.reply("admin.storage-migrated-note");
            } catch (Exception e) {
                ctx.replyRaw("&cMigration failed: " + e.getMessage());
                core.errors().report(e, "storage migrate");
            } finally {
                // Only the temporary target is closed; the source is the plugin's live database
                // and stays open.
                if (target != null) target.close();
            }
        });
    }

    /**
     * A Database built from the <code>storage</code> section of the main
     * config, with MySQL forced on and no fallback to local storage.
     */
    private static net.lorletix.games.core.storage.Database openTarget(
            GamesCore core, net.lorletix.games.core.config.ConfigFile mysql) {
        // A fresh in-memory config so the live main config is never changed by the forced settings
        // below.
        org.bukkit.configuration.MemoryConfiguration cfg =
                new org.bukkit.configuration.MemoryConfiguration();
        org.bukkit.configuration.ConfigurationSection section =
                mysql.section("storage");
        if (section != null) {
            // getKeys(true) returns section and leaf paths alike. Only leaves are copied, each
            // under a `storage.` prefix, so `mysql.host` becomes `storage.mysql.host`.
            for (String key : section.getKeys(true)) {
                Object value = section.get(key);
                // Only leaf values are copied; sections are rebuilt by their keys.
                if (value instanceof org.bukkit.configuration.ConfigurationSection) continue;
                cfg.set("storage." + key, value);
            }
        }
        // MySQL is enabled for this connection even if the main config currently has it off.
        cfg.set("storage.mysql.enabled", true);
        // A wrong MySQL config must fail instead of silently falling back
        // to local storage.
        cfg.set("storage.fallback-to-local", false);
        // The memory config is wrapped as a ConfigFile named `migrate` so Database can read it
        // like a normal config file.
        net.lorletix.games.core.config.ConfigFile proxy =
                net.lorletix.games.core.config.ConfigFile.wrap("migrate", cfg);
        return new net.lorletix.games.core.storage.Database(core.plugin(), proxy, true);
    }

    private static java.util.List<String> tables(net.lorletix.games.core.storage.Database db) {
        // The seven tables are read from the database's own name fields, so any table prefix is
        // already applied. Info and migrate both use this order.
        return List.of(db.tPlayers, db.tStats, db.tMatches,
                db.tMatchPlayers, db.tKitUnlocks, db.tArenaStats, db.tMeta);
    }

    private static long countRows(net.lorletix.games.core.storage.Database db, String table) {
        // Table names come from the database itself, not from user input.
        return db.query(c -> {
            try (java.sql.PreparedStatement ps = c.prepareStatement(
                    "SELECT COUNT(*) FROM " + table);
                 java.sql.ResultSet rs = ps.executeQuery()) {
                // COUNT(*) returns one row; an empty result is read as 0.
                return rs.next() ? rs.getLong(1) : 0L;
            }
        }, 0L);
    }

    /**
     * Copies a whole table from the source database to the destination,
     * reading every column of the source by position and writing with
     * <code>REPLACE INTO</code>, so running it again does not duplicate rows.
     */
    private static long copyTable(net.lorletix.games.core.storage.Database src,
                                  net.lorletix.games.core.storage.Database dst,
                                  String table) throws java.sql.SQLException {
        // 1) read all rows from the source together with their column names
        //    (held in memory).
        java.util.List<String> columns = new java.util.ArrayList<>();
        // Every row of the table is held in memory before writing, so the whole table is read
        // before the destination is touched.
        java.util.List<Object[]> rows = new java.util.ArrayList<>();
        src.query(c -> {
            try (java.sql.PreparedStatement ps = c.prepareStatement("SELECT * FROM " + table);
                 java.sql.ResultSet rs = ps.executeQuery()) {
                java.sql.ResultSetMetaData md = rs.getMetaData();
                // JDBC column positions start at 1; names are collected in order so the insert
                // lists the same columns.
                for (int i = 1; i <= md.getColumnCount(); i++) columns.add(md.getColumnName(i));
                while (rs.next()) {
                    Object[] row = new Object[columns.size()];
                    // getObject keeps each value's own type for setObject on the destination.
                    for (int i = 0; i < row.length; i++) row[i] = rs.getObject(i + 1);
                    rows.add(row);
                }
            }
            return null;
        }, null);
        // An empty source table returns 0 without opening a write on the destination.
        if (rows.isEmpty()) return 0;

        // 2) write them to the destination with REPLACE INTO, in batches of 500.
        String placeholders = String.join(", ",
                java.util.Collections.nCopies(columns.size(), "?"));
        // For a table with columns a, b, c this builds `REPLACE INTO t (a, b, c) VALUES (?, ?,
        // ?)`, so a row with an existing key replaces the old one instead of adding a copy.
        String sql = "REPLACE INTO " + table + " (" + String.join(", ", columns)
                + ") VALUES (" + placeholders + ")";
        // A one-element array is used because a local captured by the lambda must be effectively
        // final, yet the count is set inside it.
        long[] written = {0L};
        dst.update(c -> {
            try (java.sql.PreparedStatement ps = c.prepareStatement(sql)) {
                int n = 0;
                for (Object[] row : rows) {
                    for (int i = 0; i < row.length; i++) ps.setObject(i + 1, row[i]);
                    ps.addBatch();
                    // Batches are sent every 500 rows and the rest afterwards: 1234 rows go as
                    // 500, 500, then 234 on the final executeBatch.
                    if (++n % 500 == 0) ps.executeBatch();
                }
                ps.executeBatch();
                // The count is set only after the last batch succeeds, so a failed copy never
                // reports written rows.
                written[0] = rows.size();
            } catch (java.sql.SQLException e) {
                // A SQL error is rethrown unchecked with the table name in its message; the
                // migrate task's catch of Exception then reports it.
                throw new IllegalStateException("copia di " + table + ": " + e.getMessage(), e);
            }
        });
        return written[0];
    }

    // ---------------------------------------------------------------------
    // 💾 backups
    // ---------------------------------------------------------------------

    /**
     * Zips the plugin data folder into a timestamped archive under
     * <code>backups/</code>, asynchronously; <code>list</code> shows the
     * existing archives, newest first.
     *
     * <p>Skips <code>schematics/</code>, <code>backups/</code>,
     * <code>logs/</code> and <code>*.trace.db</code> / <code>*.lock.db</code>
     * files.</p>
     */
    static void backup(GamesCore core, CommandCtx ctx) {
        ctx.require("shadowgames.admin.storage");
        // `list` shows the existing zip archives; any other argument, or none, starts a new
        // backup.
        if (ctx.lower(1, "").equals("list")) {
            java.io.File dir = new java.io.File(core.configs().dataFolder(), "backups");
            // Only `.zip` files are listed. listFiles returns null when the folder does not exist,
            // which is reported as 0.
            java.io.File[] files = dir.listFiles((d, n) -> n.endsWith(".zip"));
            ctx.reply("admin.backup-list-header", "count", files == null ? 0 : files.length);
            if (files != null) {
                // Sorted by modification time in descending order, so the newest archive comes
                // first.
                java.util.Arrays.sort(files, (a, b) ->
                        Long.compare(b.lastModified(), a.lastModified()));
                for (java.io.File f : files) {
                    ctx.replyRaw("&7 - &f" + f.getName() + " &7(" + (f.length() / 1024) + " KB)");
                }
            }
            return;
        }

        // Flushes stats and profiles before archiving so the zip reflects
        // the latest in-memory state.
        core.stats().flush();
        core.profiles().saveAll();

        // The `yyyyMMdd-HHmmss` stamp makes archive names sort in time order and differ from one
        // second to the next.
        String stamp = java.time.LocalDateTime.now()
                .format(java.time.format.DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
        java.io.File out = new java.io.File(
                new java.io.File(core.configs().dataFolder(), "backups"),
                "shadowgames-" + stamp + ".zip");
        ctx.reply("admin.backup-running");

        // Zipping runs off the calling thread; the flush and save above have already happened on
        // the caller's thread.
        core.scheduler().async(() -> {
            try {
                java.io.File dir = out.getParentFile();
                if (dir != null) dir.mkdirs();
                java.nio.file.Path data = core.configs().dataFolder().toPath();
                int files = 0;
                try (java.util.zip.ZipOutputStream zos =
                             new java.util.zip.ZipOutputStream(
                                     java.nio.file.Files.newOutputStream(out.toPath()));
                     java.util.stream.Stream<java.nio.file.Path> walk =
                             java.nio.file.Files.walk(data)) {
                    // The walk is turned into a list before iterating; the stream is still closed
                    // by the try block.
                    for (java.nio.file.Path p : walk.toList()) {
                        // Only regular files become entries; folders appear in the archive through
                        // the paths of their files.
                        if (java.nio.file.Files.isDirectory(p)) continue;
                        // Paths are made relative to the data folder and use `/`, so the prefix
                        // checks below and the entry names work the same with Windows separators.
                        String rel = data.relativize(p).toString().replace('\\', '/');
                        // Skipped:
                        //  - schematics/
                        //  - backups/    previous zips (and the new one itself)
                        //  - logs/
                        //  - *.trace.db / *.lock.db  database driver side files
                        if (rel.startsWith("schematics/")
                                || rel.startsWith("backups/")
                                || rel.startsWith("logs/")
                                || rel.endsWith(".trace.db")
                                || rel.endsWith(".lock.db")) {
                            continue;
                        }
                        // The entry is opened before copying. If the copy fails, the entry is
                        // still closed and counted, and the backup continues.
                        zos.putNextEntry(new java.util.zip.ZipEntry(rel));
                        try {
                            java.nio.file.Files.copy(p, zos);
                        } catch (IOException locked) {
                            // A file that cannot be read (e.g. locked by another
                            // process) is skipped; the backup goes on.
                            core.log().fine("backup: salto " + rel);
                        }
                        zos.closeEntry();
                        files++;
                    }
                }
                // The reply gives the archive name, the entry count and the size in whole
                // kilobytes.
                ctx.reply("admin.backup-done", "file", out.getName(),
                        "files", files, "size", out.length() / 1024);
            } catch (IOException e) {
                ctx.replyRaw("&cBackup failed: " + e.getMessage());
                core.errors().report(e, "backup");
            }
        });
    }

    // ---------------------------------------------------------------------
    // 📤 stats export (file)
    // ---------------------------------------------------------------------

    /**
     * Dumps every stat row to a file under <code>exports/</code>. CSV by
     * default, JSON on request. Stats are flushed first and the file is
     * written asynchronously.
     */
    static void statsExport(GamesCore core, CommandCtx ctx) {
        ctx.require("shadowgames.admin.stats");
        if (!core.hasStorage()) ctx.fail("admin.storage-unavailable");
        // Argument 2 set to `json` selects JSON; any other value, or none, writes CSV.
        boolean json = ctx.lower(2, "csv").equals("json");

        // Stats are flushed on the calling thread before the async read, so the export includes
        // the latest results.
        core.stats().flush();
        String stamp = java.time.LocalDateTime.now()
                .format(java.time.format.DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
        java.io.File out = new java.io.File(
                new java.io.File(core.configs().dataFolder(), "exports"),
                "stats-" + stamp + (json ? ".json" : ".csv"));
        ctx.reply("admin.stats-exporting");

        core.scheduler().async(() -> {
            // Each row is read by position: 0 player, 1 game, 2 stat, 3 amount.
            List<String[]> rows = core.stats().exportRows();
            try {
                java.io.File dir = out.getParentFile();
                if (dir != null) dir.mkdirs();
                try (java.io.Writer w = new java.io.OutputStreamWriter(
                        java.nio.file.Files.newOutputStream(out.toPath()),
                        java.nio.charset.StandardCharsets.UTF_8)) {
                    if (json) {
                        w.write("[\n");
                        for (int i = 0; i < rows.size(); i++) {
                            String[] r = rows.get(i);
                            // In JSON the amount is written without quotes as a number, and the
                            // three text fields go through escape.
                            w.write("  {\"player\":\"" + escape(r[0]) + "\",\"game\":\""
                                    + escape(r[1]) + "\",\"stat\":\"" + escape(r[2])
                                    + "\",\"amount\":" + r[3] + "}");
                            // A comma follows every object except the last, keeping the array
                            // valid.
                            w.write(i + 1 < rows.size() ? ",\n" : "\n");
                        }
                        w.write("]\n");
                    } else {
                        // The CSV starts with a header row naming the four columns in row order.
                        w.write("player,game,stat,amount\n");
                        for (String[] r : rows) {
                            w.write(escape(r[0]) + "," + r[1] + "," + r[2] + "," + r[3] + "\n");
                        }
                    }
                }
                ctx.reply("admin.stats-exported", "file", out.getName(), "rows", rows.size());
            } catch (IOException e) {
                ctx.replyRaw("&cExport failed: " + e.getMessage());
            }
        });
    }

    private static String escape(String s) {
        // Backslashes are doubled first, so the backslashes added before quotes are not doubled
        // again. Commas and newlines become spaces, and null becomes empty: `a"b,c` turns into
        // `a\"b c`.
        return s == null ? "" : s.replace("\\", "\\\\").replace("\"", "\\\"")
                .replace(",", " ").replace("\n", " ");
    }

    // ---------------------------------------------------------------------
    // 🎛 kit analytics
    // ---------------------------------------------------------------------

    /**
     * Per-kit pick rate and win rate for a game, computed asynchronously
     * from the kit totals of the stats store.
     */
    static void statsKit(GamesCore core, CommandCtx ctx) {
        ctx.require("shadowgames.admin.stats");
        // The game is argument 2 and must be a known game; storage must be available.
        String game = ctx.lower(2, "");
        if (game.isEmpty()) ctx.fail("command.missing-argument", "argument", "game");
        if (!core.games().exists(game)) ctx.fail("play.unknown-game", "game", game);
        if (!core.hasStorage()) ctx.fail("admin.storage-unavailable");

        core.stats().flush(); // Counts reflect the latest in-memory results.
        core.scheduler().async(() -> {
            // The totals map each kit to a pair, where index 0 is games played with that kit and
            // index 1 is wins.
            var totals = core.stats().kitTotals(game);
            if (totals.isEmpty()) {
                ctx.reply("admin.kit-stats-empty", "game", game);
                return;
            }
            long games = 0;
            // The pick-rate base is the sum of plays over all kits.
            for (long[] v : totals.values()) games += v[0];

            ctx.reply("admin.kit-stats-header", "game", game, "played", games);
            for (var entry : totals.entrySet()) {
                long played = entry.getValue()[0], wins = entry.getValue()[1];
                // Example: kit A played 30 with 12 wins and kit B played 10 with 3 wins give 40
                // games. A shows 75.0% picked and 40.0% wins; B shows 25.0% and 30.0%, plus the
                // few-games note because 10 is under 20.
                double use = games == 0 ? 0 : 100.0 * played / games;
                double win = played == 0 ? 0 : 100.0 * wins / played;
                // `%%` prints a literal percent sign; Locale.ROOT keeps `.` as the decimal
                // separator.
                ctx.replyRaw(String.format(java.util.Locale.ROOT,
                        "&7 %-18s &fpicked &a%5.1f%% &7(%d)  wins &a%5.1f%%%s",
                        entry.getKey(), use, played, win,
                        played < 20 ? " &8(few games)" : ""));
            }
        });
    }

    // ---------------------------------------------------------------------
    // 🏅 level
    // ---------------------------------------------------------------------

    /** Sets a player's level directly (minimum 1). */
    static void level(GamesCore core, CommandCtx ctx) {
        ctx.require("shadowgames.admin.economy");
        // Only `set` is an action; anything else shows the usage.
        if (!ctx.lower(1, "").equals("set")) {
            ctx.reply("admin.level-usage");
            return;
        }
        Player target = ctx.onlinePlayer(2);
        // The level comes from argument 3, defaults to 1, and is clamped so 0 or negative values
        // become 1.
        int lvl = Math.max(1, ctx.intOr(3, 1));
        core.profiles().setLevel(target.getUniqueId(), lvl);
        ctx.reply("admin.level-set", "player", target.getName(), "level", lvl);
    }

    // ---------------------------------------------------------------------
    // ⚡ boosters
    // ---------------------------------------------------------------------

    /**
     * Grants a temporary booster (defaults x2, 1h) or clears a player's
     * booster.
     */
    static void booster(GamesCore core, CommandCtx ctx) {
        ctx.require("shadowgames.admin.economy");
        String action = ctx.lower(1, "");
        // The target is read from argument 2 before the action is checked.
        Player target = ctx.onlinePlayer(2);

        switch (action) {
            case "give" -> {
                // The multiplier defaults to 2.0 and the length to one hour when arguments 3 and 4
                // are absent.
                double mult = ctx.doubleOr(3, 2.0);
                java.time.Duration length = ctx.durationOr(4, java.time.Duration.ofHours(1));
                core.rewards().giveBooster(target.getUniqueId(), mult, length);
                // The multiplier is shown with one decimal, so 2 appears as `2.0`; the length goes
                // through TimeUtil.format.
                ctx.reply("admin.booster-given",
                        "player", target.getName(),
                        "multiplier", String.format(java.util.Locale.ROOT, "%.1f", mult),
                        "time", net.lorletix.games.core.util.TimeUtil.format(length));
            }
            case "clear" -> {
                core.rewards().clearBooster(target.getUniqueId());
                ctx.reply("admin.booster-cleared", "player", target.getName());
            }
            default -> ctx.reply("admin.booster-usage");
        }
    }

    // ---------------------------------------------------------------------
    // 🎽 cosmetics (grant by id)
    // ---------------------------------------------------------------------

    /**
     * Lists the cosmetics by type, or grants a cosmetic to a player by
     * its id.
     */
    static void cosmetic(GamesCore core, CommandCtx ctx) {
        ctx.require("shadowgames.admin.economy");
        String action = ctx.lower(1, "list");

        if (action.equals("list")) {
            // The list is grouped by cosmetic type, and types with no cosmetics are skipped.
            ctx.reply("admin.cosmetic-list-header", "count", core.cosmetics().count());
            for (net.lorletix.games.game.cosmetic.Cosmetic.Type t :
                    net.lorletix.games.game.cosmetic.Cosmetic.Type.values()) {
                List<net.lorletix.games.game.cosmetic.Cosmetic> all = core.cosmetics().of(t);
                if (all.isEmpty()) continue;
                List<String> ids = new java.util.ArrayList<>();
                for (var c : all) ids.add(c.id());
                // Each type's folder name is followed by its cosmetic ids on one line.
                ctx.replyRaw("&7 " + t.folder() + "&8: &f" + String.join("&7, &f", ids));
            }
            return;
        }

        // For any action other than `list`, the target (argument 2) and the cosmetic id (argument
        // 3) are resolved first; only `give` uses them, and other actions end in the usage
        // message.
        Player target = ctx.onlinePlayer(2);
        String id = ctx.str(3);
        if (id == null) ctx.fail("command.missing-argument", "argument", "cosmetic");

        net.lorletix.games.game.cosmetic.Cosmetic cosmetic = core.cosmetics().find(id);
        if (cosmetic == null) ctx.fail("admin.cosmetic-not-found", "id", id);

        if (action.equals("give")) {
            // The grant is recorded with the source `ADMIN`; the target also gets their own
            // granted message, separate from the admin's reply.
            core.cosmetics().grant(target.getUniqueId(), cosmetic, "ADMIN");
            core.messages().send(target, "cosmetic.granted", "cosmetic", cosmetic.displayName());
            ctx.reply("admin.cosmetic-given", "player", target.getName(),
                    "cosmetic", cosmetic.displayName());
            return;
        }
        ctx.reply("admin.cosmetic-usage");
    }

    /** Cosmetic ids for tab-completion. */
    static List<String> cosmeticIds(GamesCore core) {
        // Ids of all types are collected in Type order for tab-completion.
        List<String> ids = new java.util.ArrayList<>();
        for (net.lorletix.games.game.cosmetic.Cosmetic.Type t :
                net.lorletix.games.game.cosmetic.Cosmetic.Type.values()) {
            for (var c : core.cosmetics().of(t)) ids.add(c.id());
        }
        return ids;
    }

    // ---------------------------------------------------------------------
    // 🏠 global lobby
    // ---------------------------------------------------------------------

    /**
     * Configures the global lobbies:
     * <ul>
     *   <li><code>set [name]</code> — sets a lobby (default <code>main</code>)
     *       at the player's location;</li>
     *   <li><code>remove &lt;name&gt;</code> — deletes a lobby;</li>
     *   <li><code>tp [name]</code> / <code>go [name]</code> — teleports you
     *       to a lobby (default <code>main</code>);</li>
     *   <li><code>game &lt;game&gt; [name]</code> — routes a game to a named
     *       lobby (omit <code>name</code> to clear the override);</li>
     * </ul>
     * Without an action it lists the lobbies and the usage.
     */
    static void lobby(GamesCore core, CommandCtx ctx) {
        ctx.require("shadowgames.admin.lobby");
        String action = ctx.lower(1, "");

        switch (action) {
            case "set" -> {
                // Optional name: bare `/sg lobby set` = the `main` lobby.
                String name = ctx.str(2, "main");
                core.lobby().setLobby(name, ctx.player().getLocation());
                // The reply shows the name lower-cased, whatever case was typed.
                ctx.reply("admin.lobby-set-named", "name", name.toLowerCase(java.util.Locale.ROOT));
            }
            case "remove" -> {
                String name = ctx.str(2);
                // removeLobby returns false for an unknown name, which gives the same not-found
                // reply as a missing name.
                if (name == null || !core.lobby().removeLobby(name)) {
                    ctx.fail("admin.lobby-not-found", "name", String.valueOf(name));
                }
                ctx.reply("admin.lobby-removed", "name", name);
            }
            case "tp", "go" -> {
                // Teleports the sender to the lobby (or a named one).
                String name = ctx.str(2, "main");
                // A null location means no lobby with that name exists.
                org.bukkit.Location loc = core.lobby().lobbyLocation(name);
                if (loc == null) ctx.fail("admin.lobby-not-found", "name", name);
                ctx.player().teleport(loc);
                ctx.reply("admin.lobby-teleported", "name", name);
            }
            case "game" -> {
                // Per-game routing: `/sg lobby game <game> [name]`; omitting
                // the name clears the override.
                String game = ctx.lower(2, "");
                String name = ctx.str(3); // null = clear
                if (game.isEmpty()) ctx.fail("admin.lobby-usage");
                if (!core.games().exists(game)) ctx.fail("play.unknown-game", "game", game);
                var cfg = core.configs().main();
                if (cfg == null) ctx.fail("admin.config-unavailable");
                // Writing a null name removes the game's override, so the game no longer routes to
                // a named lobby.
                cfg.set("lobby.per-game." + game, name);
                cfg.save();
                // Set, save, reload, so the routing change applies without a restart.
                core.configs().reloadMain();
                ctx.reply(name == null ? "admin.lobby-game-cleared" : "admin.lobby-game-set",
                        "game", game, "name", String.valueOf(name));
            }
            default -> {
                // List configured lobbies + usage. Bare `/sg lobby` = help.
                if (!core.lobby().isConfigured()) ctx.reply("admin.lobby-not-set");
                ctx.reply("admin.lobby-list-header", "count", core.lobby().lobbyCount());
                for (String n : core.lobby().lobbyNames()) {
                    // A lobby whose location cannot be resolved is shown with `?` in place of the
                    // world and coordinates.
                    org.bukkit.Location loc = core.lobby().lobbyLocation(n);
                    ctx.replyRaw("&7 - &f" + n + " &8@ &7"
                            + (loc == null ? "?" : loc.getWorld().getName()
                            + " " + loc.getBlockX() + "," + loc.getBlockY() + "," + loc.getBlockZ()));
                }
                ctx.replyRaw("&7Usage: &f/sg lobby set <name> &8| &fremove &8| &ftp &8| &fgame <game> <name>");
            }
        }
    }

    // ---------------------------------------------------------------------
    // 🧗 lobby parkour
    // ---------------------------------------------------------------------

    /**
     * Manages the lobby parkour courses:
     * <ul>
     *   <li><code>set &lt;id&gt; start|checkpoint|finish|undo|clear</code> —
     *       sets or removes a point at the player's location;</li>
     *   <li><code>mode &lt;id&gt; &lt;CHECKPOINT|PERSISTENT|ONESHOT&gt;</code> —
     *       sets the course mode;</li>
     *   <li><code>time &lt;id&gt; &lt;duration|0&gt;</code> — sets a time
     *       limit, or <code>0</code> to remove it;</li>
     *   <li><code>progress &lt;player&gt; &lt;id&gt;</code> — resets a
     *       player's progress and elapsed time on a course;</li>
     *   <li><code>delete &lt;id&gt;</code> — deletes a course;</li>
     *   <li><code>tp &lt;id&gt;</code> — teleports you to the course start;</li>
     *   <li><code>reload</code> — reloads the courses;</li>
     *   <li>anything else lists the courses and their status.</li>
     * </ul>
     */
    static void parkour(GamesCore core, CommandCtx ctx) {
        ctx.require("shadowgames.admin.lobby");
        String action = ctx.lower(1, "list");

        switch (action) {
            case "set" -> {
                String id = ctx.str(2);
                String what = ctx.lower(3, "");
                // Setting a point needs a course id and a point type.
                if (id == null || what.isEmpty()) ctx.fail("admin.parkour-usage");
                // setPoint returns false for an unsupported point type, which shows the usage
                // again.
                if (!core.parkour().setPoint(id, what, ctx.player().getLocation())) {
                    ctx.fail("admin.parkour-usage");
                }
                // Message according to the point handled.
                switch (what) {
                    case "undo" -> ctx.reply("admin.parkour-undone", "course", id);
                    case "clear" -> ctx.reply("admin.parkour-cleared", "course", id);
                    default -> ctx.reply("admin.parkour-set", "course", id, "what", what);
                }
                // After any point change, the course is checked for completeness and a warning is
                // added while it is not yet usable.
                var course = core.parkour().get(id);
                if (course != null && !course.isUsable()) {
                    ctx.reply("admin.parkour-incomplete");
                }
            }
            case "mode" -> {
                String id = ctx.str(2);
                String mode = ctx.str(3);
                if (id == null || mode == null) ctx.fail("admin.parkour-usage");
                if (core.parkour().get(id) == null) ctx.fail("parkour.not-found", "course", id);
                // The course must exist first, so an unknown mode and an unknown course give
                // different messages.
                if (!core.parkour().setMode(id, mode)) ctx.fail("admin.parkour-mode-unknown");
                ctx.reply("admin.parkour-mode-set", "course", id,
                        "mode", mode.toUpperCase(java.util.Locale.ROOT));
            }
            // `time`, `timelimit` and `limit` are aliases.
            case "time", "timelimit", "limit" -> {
                String id = ctx.str(2);
                if (id == null) ctx.fail("admin.parkour-usage");
                if (core.parkour().get(id) == null) ctx.fail("parkour.not-found", "course", id);
                String duration = ctx.str(3);
                // The duration text, which may be absent, goes to setTimeLimit; a false result
                // means it could not be used.
                if (!core.parkour().setTimeLimit(id, duration)) {
                    ctx.fail("admin.parkour-time-bad");
                }
                var course = core.parkour().get(id);
                // The course is read again after the change; whether it is now timed decides
                // between the set and cleared messages.
                boolean timed = course != null && course.isTimed();
                ctx.reply(timed ? "admin.parkour-time-set" : "admin.parkour-time-cleared",
                        "course", id,
                        "time", course == null ? "-" : core.parkour().limitLabel(course));
            }
            case "progress" -> {
                // Resets a player's saved progress and elapsed time on a course.
                Player target = ctx.onlinePlayer(2);
                // The course id is argument 3; a missing one is looked up as null, and the
                // not-found message shows `?`.
                var course = core.parkour().get(ctx.str(3));
                if (course == null) ctx.fail("parkour.not-found", "course", ctx.str(3, "?"));
                // Progress and elapsed time are per-course stats under the `parkour` game, e.g.
                // course `tower` uses `progress_tower` and `elapsed_tower`. Both are set to 0.
                core.stats().set(target.getUniqueId(), "parkour", "progress_" + course.id(), 0L);
                core.stats().set(target.getUniqueId(), "parkour", "elapsed_" + course.id(), 0L);
                ctx.reply("admin.parkour-progress-cleared",
                        "player", target.getName(), "course", course.id());
            }
            case "delete" -> {
                String id = ctx.str(2);
                if (id == null || !core.parkour().delete(id)) {
                    ctx.fail("parkour.not-found", "course", String.valueOf(id));
                }
                ctx.reply("admin.parkour-deleted", "course", id);
            }
            case "tp" -> {
                var course = core.parkour().get(ctx.str(2));
                if (course == null) ctx.fail("parkour.not-found", "course", ctx.str(2, "?"));
                // Teleports the sender to the course's start point.
                ctx.player().teleport(course.start());
                ctx.reply("admin.parkour-teleported", "course", course.id());
            }
            case "reload" -> {
                // Courses are reloaded, and the reply counts them afterwards.
                core.parkour().load();
                ctx.reply("admin.parkour-reloaded", "count", core.parkour().count());
            }
            default -> {
                ctx.reply("admin.parkour-list-header", "count", core.parkour().count());
                // Each course line shows id, mode, level, difficulty, checkpoint count and time
                // limit, with a red marker for courses that are not usable.
                for (var c : core.parkour().all()) {
                    ctx.replyRaw("&7 - &f" + c.id()
                            + " &8[&7" + c.mode() + "&8]"
                            + " &7lvl &f" + c.level()
                            + " &8| &7" + core.parkour().difficultyLabel(c)
                            + " &8| &7" + c.checkpoints().size() + " checkpoint"
                            + " &8| &7time &f" + core.parkour().limitLabel(c)
                            + (c.isUsable() ? "" : " &cincompleto"));
                }
                ctx.replyRaw("&7Usage: &f/sg parkour set <id> <start|checkpoint|finish|undo|clear>");
                ctx.replyRaw("&7     &f/sg parkour mode <id> <CHECKPOINT|PERSISTENT|ONESHOT>");
                ctx.replyRaw("&7     &f/sg parkour time <id> <duration|0>  &8(0 = unlimited)");
            }
        }
    }

    /** Online names for completion. */
    static List<String> onlineNames() {
        // Names of all online players, collected fresh on each call.
        List<String> names = new java.util.ArrayList<>();
        for (Player p : org.bukkit.Bukkit.getOnlinePlayers()) names.add(p.getName());
        return names;
    }

    /** Arena ids of the running matches, for completion. */
    static List<String> matchNames(GamesCore core) {
        List<String> ids = new java.util.ArrayList<>();
        // One entry per running match, taken from its arena id.
        for (Match m : core.matches().all()) ids.add(m.arena().id());
        return ids;
    }
}
