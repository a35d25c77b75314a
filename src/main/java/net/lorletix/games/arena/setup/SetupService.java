/*
 * Runs in-game arena editing: each admin's SetupSession is kept by player id, wand clicks routed
 * through handleInteract become corner or marker edits, and client-only block changes show markers
 * as icon blocks until the session ends. A repeating task draws particles for each online editor's
 * markers and selection box. The marker picker menu and the requirement report read the live
 * GameMode rules. On save the markers are written into the arena file, the arena is reloaded, and
 * later of() calls rebind the session to the reloaded arena. Without a session, the wand fills a
 * loose corner pair that selectionOf can still return.
 */
package net.lorletix.games.arena.setup;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.lorletix.games.GamesCore;
import net.lorletix.games.arena.Arena;
import net.lorletix.games.arena.ArenaRequirements;
import net.lorletix.games.arena.BuildComponent;
import net.lorletix.games.arena.marker.Marker;
import net.lorletix.games.arena.marker.MarkerSet;
import net.lorletix.games.arena.marker.MarkerType;
import net.lorletix.games.arena.schematic.Schematic;
import net.lorletix.games.core.config.ConfigFile;
import net.lorletix.games.core.gui.Menu;
import net.lorletix.games.core.util.ColorPalette;
import net.lorletix.games.core.util.Cuboid;
import net.lorletix.games.core.util.ItemBuilder;
import net.lorletix.games.core.util.Text;
import net.lorletix.games.core.util.Vec3i;
import net.lorletix.games.game.GameMode;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Orchestrates {@link SetupSession}s: hands out the wand, routes
 * interactions into marker edits, keeps the client seeing the actual marker
 * blocks ({@link Player#sendBlockChange}), renders marker/selection
 * particles, and writes the result back to the arena file on save.
 */
public final class SetupService {

    private final GamesCore core;
    /**
     * Keyed by player UUID, at most one session per player; a second begin for the same player
     * overwrites the entry. Insertion order sets the order in which drawParticles and stop visit
     * editors.
     */
    private final Map<UUID, SetupSession> sessions = new LinkedHashMap<>();

    /* Loose corner pair kept outside a session, for wand use without a
     * running setup. */
    private final Map<UUID, Vec3i[]> loose = new LinkedHashMap<>();

    /**
     * Item type that counts as the wand; handleInteract compares only the material, so any item of
     * this type works, named or not.
     */
    private Material wand = Material.END_ROD;
    /**
     * Radius in blocks; drawParticles and outline compare squared distances against its square.
     */
    private int particleRange = 48;

    public SetupService(GamesCore core) {
        this.core = core;
    }

    /**
     * Must run before wand use so the configured material is in place; with no main config the
     * defaults above stay. The particle task is registered here and nowhere else, so calling start
     * twice would draw every particle twice.
     */
    public void start() {
        ConfigFile config = core.configs().main();
        if (config != null) {
            wand = config.getMaterial("setup.wand", Material.END_ROD);
            particleRange = config.getInt("setup.particle-range", 48, 8, 256);
        }
        core.scheduler().repeating(10L, this::drawParticles);
    }

    /**
     * Registers the session before showing markers, so later of() lookups find it. showAll fills
     * the session's shown map, which clearShown later uses to restore the real blocks.
     */
    public SetupSession begin(Player player, Arena arena) {
        SetupSession session = new SetupSession(player, arena);
        sessions.put(player.getUniqueId(), session);
        giveWand(player);
        showAll(player, session);
        core.messages().send(player, "setup.started", "arena", arena.id());
        return session;
    }

    /**
     * The registry lookup uses the game and id of the arena the session holds now. If the registry
     * returns null, for example while the arena is missing, the session keeps its old arena object
     * rather than losing it.
     */
    public SetupSession of(Player player) {
        SetupSession session = player == null ? null : sessions.get(player.getUniqueId());
        // Every edit reloads the arena as a new object: the session follows the registered one.
        Arena now = session == null ? null : core.arenas().get(session.arena().game(), session.arena().id());
        if (now != null) session.arena(now);
        return session;
    }

    public boolean isEditing(Player player) {
        return player != null && sessions.containsKey(player.getUniqueId());
    }

    /**
     * The unsaved warning also fires after corner changes alone, because pos1 and pos2 set the
     * session's dirty flag too.
     */
    public void end(Player player) {
        SetupSession session = sessions.remove(player.getUniqueId());
        if (session == null) return;
        clearShown(player, session);
        if (session.dirty()) core.messages().send(player, "setup.unsaved");
    }

    public int sessionCount() {
        return sessions.size();
    }

    // ---- wand ------------------------------------------------------------

    public void giveWand(Player player) {
        // The lore lines are looked up per player from the message bundle, so the wand text
        // follows that player's language at the moment it is given.
        player.getInventory().addItem(ItemBuilder.of(wand)
                .name(core.messages().string(player, "setup.wand.name"))
                .lore(List.of(
                        core.messages().string(player, "setup.wand.left-click"),
                        core.messages().string(player, "setup.wand.right-click"),
                        core.messages().string(player, "setup.wand.right-click-air"),
                        core.messages().string(player, "setup.wand.shift-right"),
                        core.messages().string(player, "setup.wand.shift-left")))
                .glow(true)
                .build());
    }

    /**
     * Routes a wand interaction. Returns false when the event isn't something
     * this service owns (caller may then try other handlers).
     */
    public boolean handleInteract(PlayerInteractEvent event) {
        // of() is called first so the session's arena is current before any edit or menu reads its
        // rules.
        Player player = event.getPlayer();
        SetupSession session = of(player);
        ItemStack held = event.getItem();

        // A null held item, as with an empty hand, never counts as the wand.
        boolean wandDraw = held != null && held.getType() == wand;

        /* Without a session the wand only sets the loose corners. */
        if (session == null && wandDraw && player.hasPermission("shadowgames.admin.setup")) {
            return handleLooseInteract(event, player);
        }
        // Any other combination is left to other handlers: no session, no wand, or no permission
        // returns false.
        if (session == null || !wandDraw || !player.hasPermission("shadowgames.admin.setup")) return false;

        Block block = event.getClickedBlock();
        boolean crouch = player.isSneaking();

        // Sneaking picks between marker editing and corner setting on block clicks;
        // RIGHT_CLICK_AIR opens the picker whether sneaking or not. LEFT_CLICK_AIR and PHYSICAL
        // fall to default.
        switch (event.getAction()) {
            // A null block still returns true, so the event counts as handled even though nothing
            // changed.
            case RIGHT_CLICK_BLOCK -> {
                if (block == null) return true;
                if (crouch) {
                    // place the held marker on the block in front
                    Block target = block.getRelative(event.getBlockFace());
                    placeHeld(player, session, target.getLocation());
                } else {
                    session.pos2(Vec3i.of(block.getLocation()));
                    core.messages().send(player, "setup.pos2", "position", session.pos2().toString());
                }
                return true;
            }
            case LEFT_CLICK_BLOCK -> {
                if (block == null) return true;
                if (crouch) {
                    // removeAt is true when a marker or a shown icon was there; only then is the
                    // real block sent back and the message shown.
                    if (session.removeAt(block.getLocation())) {
                        refresh(player, session, block.getLocation());
                        core.messages().send(player, "setup.marker-removed");
                    }
                } else {
                    session.pos1(Vec3i.of(block.getLocation()));
                    core.messages().send(player, "setup.pos1", "position", session.pos1().toString());
                }
                return true;
            }
            case RIGHT_CLICK_AIR -> {
                openMarkerMenu(player, session);
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    /**
     * Places a marker of the held type with the held parameter. refresh then redraws the icon at
     * that spot, and the reported count is read after the placement.
     */
    private void placeHeld(Player player, SetupSession session, Location location) {
        MarkerType type = session.lastType();
        boolean unique = isUnique(session.arena(), type);
        // The clone carries the player's facing yaw with pitch forced to 0, so a spawn marker
        // stores the facing direction but stays level.
        var yawCheck = location.clone();
        yawCheck.setYaw(player.getLocation().getYaw());
        yawCheck.setPitch(0f);
        var marker = session.place(type, session.lastParameter(), yawCheck, unique);
        refresh(player, session, location);
        core.messages().send(player, "setup.marker-placed",
                "marker", type.id(),
                "parameter", marker.hasParameter() ? marker.parameter() : "-",
                "count", session.count(type));
    }

    /**
     * The first rule for the type decides. The type counts as a singleton when minimum equals
     * maximum, such as 1..1, or when minimum is -1, the per-team case. SetupSession.place then
     * replaces by type and parameter, so a per-team spawn keeps one marker per parameter. With no
     * game, or no rule for the type, markers are only replaced by position.
     */
    private boolean isUnique(Arena arena, MarkerType type) {
        GameMode game = core.games().get(arena.game());
        if (game == null) return false;
        for (ArenaRequirements.Rule rule : game.requirements().rules()) {
            if (!rule.type().equals(type)) continue;
            return rule.minimum() == rule.maximum() || rule.minimum() == -1;
        }
        return false;
    }

    // ---- wand without a setup session --------------------------------------

    private boolean handleLooseInteract(PlayerInteractEvent event, Player player) {
        // Handles wand clicks from a player with no session. A click with no block claims only
        // RIGHT_CLICK_AIR and does nothing with it. Other blockless actions return false.
        Block block = event.getClickedBlock();
        if (block == null) return event.getAction() == Action.RIGHT_CLICK_AIR;
        switch (event.getAction()) {
            case LEFT_CLICK_BLOCK -> {
                // setPos calls of() again, finds no session, and stores the corner in the loose
                // pair.
                setPos(player, 1, Vec3i.of(block.getLocation()));
                core.messages().send(player, "setup.pos1", "position", Vec3i.of(block.getLocation()).toString());
                return true;
            }
            case RIGHT_CLICK_BLOCK -> {
                setPos(player, 2, Vec3i.of(block.getLocation()));
                core.messages().send(player, "setup.pos2", "position", Vec3i.of(block.getLocation()).toString());
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    /**
     * Sets pos1/pos2 wherever the player currently is: into their active
     * {@link SetupSession} if they have one, otherwise into a loose pair
     * keyed on the player.
     */
    public void setPos(Player player, int which, Vec3i at) {
        // which == 1 selects pos1; any other value selects pos2, in the session and in the loose
        // pair alike.
        SetupSession session = of(player);
        if (session != null) {
            if (which == 1) session.pos1(at);
            else session.pos2(at);
            return;
        }
        // The pair is created on the first corner, so a player with only pos1 set has a
        // half-filled array.
        Vec3i[] corners = loose.computeIfAbsent(player.getUniqueId(), k -> new Vec3i[2]);
        corners[which == 1 ? 0 : 1] = at;
    }

    /** Current selection for a player: the session's, else the loose pair's. */
    public Cuboid selectionOf(Player player) {
        // A session's selection wins only when both of its corners are set; otherwise the loose
        // pair is used, even while a session exists. Null means neither source has two corners.
        SetupSession session = of(player);
        if (session != null && session.hasSelection()) return session.selection();
        Vec3i[] corners = loose.get(player.getUniqueId());
        if (corners == null || corners[0] == null || corners[1] == null) return null;
        return new Cuboid(corners[0], corners[1]);
    }

    // ---- marker picker ----------------------------------------------------

    public void openMarkerMenu(Player player, SetupSession session) {
        // game is read once at open, while types and marker rules are read again on each refresh.
        // If the game is removed while the menu is open, expectations fall back to optional.
        GameMode game = core.games().get(session.arena().game());
        Menu menu = new Menu("marker-picker",
                core.messages().string(player, "setup.menu.title", "arena", session.arena().id()), 5);

        // The contents are rebuilt every 20 units of the menu's refresh clock, so placed counts
        // and the held-type glow follow edits made while the menu is open.
        menu.refreshEvery(20, target -> {
            target.filler(Material.GRAY_STAINED_GLASS_PANE);

            /* Every type the requirements or marker rules mention, plus the
             * universals; clicking one makes it the held type. */
            List<MarkerType> types = relevantTypes(session.arena());
            Map<Material, String> rules = core.games().markerRules(session.arena().game());
            // Types beyond the number of inner slots of a 5-row menu are not shown.
            List<Integer> slots = Menu.innerSlots(5);

            for (int i = 0; i < types.size() && i < slots.size(); i++) {
                MarkerType type = types.get(i);
                int found = session.count(type);
                String expectation = expectationOf(game, type, session.arena());
                Material icon = iconFor(type, rules);
                target.set(slots.get(i), ItemBuilder.of(icon)
                        .name("&a" + type.id())
                        .lore(List.of(
                                "&7" + type.description(),
                                "",
                                core.messages().string(player, "setup.menu.placed", "count", found),
                                core.messages().string(player, "setup.menu.needed", "expectation", expectation),
                                "",
                                core.messages().string(player, "setup.menu.click-hold"),
                                core.messages().string(player, "setup.menu.then-place")))
                        .glow(session.lastType().equals(type))
                        .build(), click -> {
                    // Picking a type clears the held parameter to null, so the next sneaking
                    // placement has no parameter until one is set elsewhere.
                    session.hold(type, null);
                    core.messages().send(click.player(), "setup.marker-held", "marker", type.id());
                    click.player().closeInventory();
                });
            }

            // requirements summary button
            target.set(40, ItemBuilder.of(Material.BOOK)
                            .name("&e" + core.messages().string(player, "setup.menu.check"))
                            .build(),
                    click -> {
                        click.player().closeInventory();
                        report(click.player(), session);
                    });
        });
        core.menus().open(player, menu);
    }

    /** Types worth presenting: referenced by requirements, marker rules, or universal. */
    private List<MarkerType> relevantTypes(Arena arena) {
        // Order is requirement rules first, then marker-rule types, then the three universals;
        // contains() drops duplicates so each type appears once.
        GameMode game = core.games().get(arena.game());
        List<MarkerType> out = new ArrayList<>();
        if (game != null) {
            for (ArenaRequirements.Rule rule : game.requirements().rules()) {
                if (!out.contains(rule.type())) out.add(rule.type());
            }
        }
        for (String rule : core.games().markerRules(arena.game()).values()) {
            // Marker rule values are read as a type id, optionally followed by ':' and more text;
            // only the part before the first ':' is used. Unknown ids, where MarkerType.of returns
            // null, are skipped.
            MarkerType type = MarkerType.of(rule.split(":")[0]);
            if (type != null && !out.contains(type)) out.add(type);
        }
        if (!out.contains(MarkerType.SPECTATOR_SPAWN)) out.add(MarkerType.SPECTATOR_SPAWN);
        if (!out.contains(MarkerType.LOBBY_SPAWN)) out.add(MarkerType.LOBBY_SPAWN);
        if (!out.contains(MarkerType.NO_BUILD)) out.add(MarkerType.NO_BUILD);
        return out;
    }

    /**
     * Builds the "needed" text for the picker. A bound of -1 means one per team: with 4 teams and
     * rule -1..-1 both bounds become 4, giving "esattamente 4". A rule of 1..Integer.MAX_VALUE
     * gives "minimo 1", and 2..5 gives "2-5". A missing game, a missing rule, or a non-required
     * rule gives "opzionale".
     */
    private String expectationOf(GameMode game, MarkerType type, Arena arena) {
        if (game == null) return "opzionale";
        for (ArenaRequirements.Rule rule : game.requirements().rules()) {
            if (!rule.type().equals(type)) continue;
            if (!rule.required()) return "opzionale";
            int min = rule.minimum() == -1 ? arena.spec().teamCount() : rule.minimum();
            int max = rule.maximum() == -1 ? arena.spec().teamCount() : rule.maximum();
            if (min == max) return "esattamente " + min;
            if (max == Integer.MAX_VALUE) return "minimo " + min;
            return min + "-" + max;
        }
        return "opzionale";
    }

    private Material iconFor(MarkerType type, Map<Material, String> rules) {
        for (Map.Entry<Material, String> entry : rules.entrySet()) {
            // The first entry whose type prefix matches (ignoring case) wins, so map order decides
            // ties. LIME_STAINED_GLASS is the fallback icon: it is also shown as a block.
            if (entry.getValue().split(":")[0].equalsIgnoreCase(type.id())) return entry.getKey();
        }
        return Material.LIME_STAINED_GLASS;
    }

    // ---- requirement check ------------------------------------------------

    public void report(Player player, SetupSession session) {
        // Checks the session's markers, including unsaved edits, rather than what is on disk.
        Arena arena = session.arena();
        GameMode game = core.games().get(arena.game());

        /* The session's manual points; schematic markers are counted separately. */
        MarkerSet set = new MarkerSet();
        set.addAll(session.markers());

        // Counted before the header so the schematic total is ready, though with no game it is
        // never shown.
        int fromSchematics = countSchematicMarkers(arena);

        core.messages().send(player, "setup.check.header", "arena", arena.id(), "game", arena.game());
        if (game == null) {
            core.messages().send(player, "setup.check.no-game", "game", arena.game());
            return;
        }
        // The team count is passed so rules with -1 bounds resolve the same way as in
        // expectationOf.
        ArenaRequirements.Check check = game.requirements().check(set, arena.spec().teamCount());
        for (String line : check.lines()) {
            player.sendMessage(Text.of("&7" + line));
        }
        if (fromSchematics > 0) {
            core.messages().send(player, "setup.check.from-schematics", "count", fromSchematics);
        }
        for (String problem : arena.problems()) {
            player.sendMessage(Text.of("  &c" + problem));
        }
        // Any schematic-contributed marker makes the report print ready, whatever check.ok() says.
        boolean ok = check.ok() || fromSchematics > 0;
        core.messages().send(player, ok ? "setup.check.ready" : "setup.check.incomplete");
    }

    /** Marker points contributed by the arena's schematics (count x amount). */
    private int countSchematicMarkers(Arena arena) {
        // Schematics are read with getNow(null), so one still loading counts as zero now and may
        // count on a later report. Each rule material found in each pool file is multiplied by the
        // component's layout count. Example: a pool of 2 files, each with 3 blocks of rule
        // materials, and a layout count of 4 give 2*3*4 = 24.
        int total = 0;
        for (BuildComponent component : arena.spec().components()) {
            for (BuildComponent.Entry entry : component.pool()) {
                Schematic loaded = core.schematics().load(entry.file()).getNow(null);
                if (loaded == null) continue;
                // This uses the arena spec's marker rules, while the picker and icons use
                // core.games().markerRules for the game.
                for (Map.Entry<Material, String> rule : arena.spec().markerRules().entrySet()) {
                    total += loaded.countOf(rule.getKey()) * component.layout().count();
                }
            }
        }
        return total;
    }

    // ---- client-side rendering -------------------------------------------

    /** Shows every session marker as its icon block on the client only. */
    private void showAll(Player player, SetupSession session) {
        // Sends a fake block per marker, in the player's current world, and records each position
        // in shown so clearShown can restore it.
        Map<Material, String> rules = core.games().markerRules(session.arena().game());
        for (var marker : session.markers()) {
            Material icon = iconFor(marker.type(), rules);
            var location = marker.position().toLocation(player.getWorld());
            player.sendBlockChange(location, icon.createBlockData());
            session.shown().put(marker.position(), marker);
        }
    }

    /**
     * The icon comes from the shown map via session.at, not from the marker list. When nothing is
     * shown there, the real block is sent back, which undoes the icon after a removal.
     */
    private void refresh(Player player, SetupSession session, Location around) {
        var marker = session.at(around);
        if (marker == null) {
            player.sendBlockChange(around, around.getBlock().getBlockData());
            return;
        }
        Map<Material, String> rules = core.games().markerRules(session.arena().game());
        player.sendBlockChange(around, iconFor(marker.type(), rules).createBlockData());
    }

    private void clearShown(Player player, SetupSession session) {
        // An offline player gets no block packets, but shown is not cleared either, so the
        // positions stay recorded.
        if (!player.isOnline()) return;
        for (Vec3i position : session.shown().keySet()) {
            var location = position.toLocation(player.getWorld());
            player.sendBlockChange(location, location.getBlock().getBlockData());
        }
        session.shown().clear();
    }

    /** Particles: one colour per marker type, plus the selection box. */
    private void drawParticles() {
        // Runs on the scheduler set up in start. Editors who are offline are skipped but keep
        // their sessions.
        if (sessions.isEmpty()) return;
        for (Map.Entry<UUID, SetupSession> entry : sessions.entrySet()) {
            Player player = Bukkit.getPlayer(entry.getKey());
            if (player == null) continue;
            SetupSession session = entry.getValue();
            var eye = player.getLocation();
            // Example: the default range of 48 gives 2304, so markers farther than 48 blocks from
            // the player are not drawn.
            int rangeSq = particleRange * particleRange;

            for (var marker : session.markers()) {
                // 0.6 above the block's corner puts the dust just above the marker block.
                var at = marker.position().toLocation(player.getWorld()).add(0, 0.6, 0);
                if (at.distanceSquared(eye) > rangeSq) continue;
                Color colour = colourOf(session.arena(), marker);
                player.spawnParticle(Particle.DUST, at, 3, 0.15, 0.15, 0.15, 0,
                        new Particle.DustOptions(colour, 1.2f));
            }
            if (session.hasSelection()) drawSelection(player, session);
        }
    }

    /**
     * A parameter that the arena spec maps to a colour, such as a team name, wins over the type
     * colour. If there is no parameter, or no colour for it, the type id decides, and LIME is the
     * default.
     */
    private Color colourOf(Arena arena, Marker marker) {
        if (marker.hasParameter()) {
            String hue = arena.spec().colorOf(marker.parameter());
            if (hue != null) return ColorPalette.rgb(hue);
        }
        String type = marker.type().id();
        if (type.equals("CENTER")) return Color.WHITE;
        if (type.startsWith("LOOT")) return Color.ORANGE;
        if (type.startsWith("GENERATOR")) return Color.AQUA;
        if (type.equals("NO_BUILD") || type.equals("KILL_ZONE")) return Color.RED;
        if (type.equals("CHECKPOINT")) return Color.YELLOW;
        return Color.LIME;
    }

    /**
     * Only the eight horizontal edges are drawn, four along X and four along Z, at the min and max
     * Y; no vertical edges.
     */
    private void drawSelection(Player player, SetupSession session) {
        Cuboid box = session.selection();
        if (box == null) return;
        var eye = player.getLocation();
        Particle.DustOptions dust = new Particle.DustOptions(Color.FUCHSIA, 1f);
        // sparse wireframe of the horizontal edges, bounded density
        int step = Math.max(1, Math.max(box.sizeX(), box.sizeZ()) / 24);
        for (int x = box.min().x(); x <= box.max().x(); x += step) {
            outline(player, eye, x, box.min().y(), box.min().z(), dust);
            outline(player, eye, x, box.min().y(), box.max().z(), dust);
            outline(player, eye, x, box.max().y(), box.min().z(), dust);
            outline(player, eye, x, box.max().y(), box.max().z(), dust);
        }
        for (int z = box.min().z(); z <= box.max().z(); z += step) {
            outline(player, eye, box.min().x(), box.min().y(), z, dust);
            outline(player, eye, box.max().x(), box.min().y(), z, dust);
            outline(player, eye, box.min().x(), box.max().y(), z, dust);
            outline(player, eye, box.max().x(), box.max().y(), z, dust);
        }
    }

    private void outline(Player player, Location eye, int x, int y, int z,
                         Particle.DustOptions dust) {
        // The 0.5 offsets centre the dot in the block.
        var at = new Location(player.getWorld(), x + 0.5, y + 0.5, z + 0.5);
        if (at.distanceSquared(eye) > particleRange * particleRange) return;
        player.spawnParticle(Particle.DUST, at, 1, 0, 0, 0, 0, dust);
    }

    // ---- save: markers -> arena YAML --------------------------------------

    /**
     * Writes the session's markers into the arena file, replacing the
     * {@code points:} section, then reloads the arena.
     */
    public void save(SetupSession session) {
        // Writes into the arena's own config object, then saves it to disk.
        Arena arena = session.arena();
        ConfigFile file = arena.spec().file();

        /* Build the new points section grouped by type id. */
        Map<String, List<Map<String, Object>>> byType = new LinkedHashMap<>();
        // Types are grouped in the order first seen in the session's list; each marker stores "at"
        // as [x, y, z].
        for (var marker : session.markers()) {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("at", List.of(marker.position().x(), marker.position().y(), marker.position().z()));
            // Zero yaw or pitch is left out of the file rather than written.
            if (marker.yaw() != 0f) entry.put("yaw", marker.yaw());
            if (marker.pitch() != 0f) entry.put("pitch", marker.pitch());
            if (marker.hasParameter()) entry.put("parameter", marker.parameter());
            byType.computeIfAbsent(marker.type().id(), k -> new ArrayList<>()).add(entry);
        }

        // Clearing the whole section first makes types with no markers left disappear from the
        // file instead of keeping their old points.
        file.set("points", null);
        for (Map.Entry<String, List<Map<String, Object>>> entry : byType.entrySet()) {
            file.set("points." + entry.getKey(), entry.getValue());
        }

        /* Persist the selected region alongside the points. */
        if (session.hasSelection()) {
            Cuboid box = session.selection();
            file.set("world.region.min", List.of(box.min().x(), box.min().y(), box.min().z()));
            file.set("world.region.max", List.of(box.max().x(), box.max().y(), box.max().z()));
        }

        file.save();
        // The dirty flag is cleared only after the file is saved.
        session.clean();
        // Loading registers a new Arena object; the next of() call rebinds the session to it.
        core.arenas().load(arena.game(), arena.id());   // refresh the live instance
    }

    // ---- shutdown --------------------------------------------------------

    public void stop() {
        // Walks a copy of the map; only online players get their real blocks back, then every
        // session is dropped without saving.
        for (Map.Entry<UUID, SetupSession> entry : new LinkedHashMap<>(sessions).entrySet()) {
            Player player = Bukkit.getPlayer(entry.getKey());
            if (player != null) clearShown(player, entry.getValue());
        }
        sessions.clear();
    }
}
