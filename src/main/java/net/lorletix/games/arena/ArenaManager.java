package net.lorletix.games.arena;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CompletableFuture;

import net.lorletix.games.GamesCore;
import net.lorletix.games.arena.layout.Layout;
import net.lorletix.games.arena.world.MatchWorld;
import net.lorletix.games.core.util.ColorPalette;
import net.lorletix.games.core.util.Cuboid;
import net.lorletix.games.core.util.Vec3i;

import org.bukkit.Bukkit;

/**
 * Owns every arena definition and turns it into playable instances.
 *
 * <p>The flow for a match {@code createInstance(...)}:</p>
 * <ol>
 *   <li>add the points placed by hand,</li>
 *   <li>pick a schematic from each component's pool; optional components
 *       may contribute nothing,</li>
 *   <li>paste them one after another and collect the markers,</li>
 *   <li>validate the result against the game's {@link ArenaRequirements}:
 *       if a CENTER is missing and a component is free-standing, the centre
 *       of that component is used,</li>
 *   <li>return a {@link MatchWorld} ready to be handed to the match.</li>
 * </ol>
 *
 * <p>An instance whose markers do not meet the requirements is returned
 * broken and marks its arena BROKEN.</p>
 */
public final class ArenaManager {

    private final GamesCore core;
    private final Map<String, Arena> arenas = new LinkedHashMap<>();
    private final Random random = new Random();

    public ArenaManager(GamesCore core) {this.core = core;}

    // -- loading ---------------------------------------------------------

    /** Loads every definition under {@code arenas/<game>/<id>.yml}. */
    public void loadAll() {
        // Clearing first means a definition whose file was removed since the last load disappears
        // from the map.
        arenas.clear();
        File root = core.configs().folder("arenas");
        writeReadme(root);
        // listFiles returns null when the folder cannot be read, so there is nothing to load.
        // Hidden folders (.trash, where delete moves files) hold no game.
        File[] gameFolders = root.listFiles(f -> f.isDirectory() && !f.getName().startsWith("."));
        if (gameFolders == null) return;
        for (File gameFolder : gameFolders) {
            String game = gameFolder.getName().toLowerCase(java.util.Locale.ROOT);
            File[] files = gameFolder.listFiles((dir, n) -> n.toLowerCase(java.util.Locale.ROOT).endsWith(".yml"));
            if (files == null) continue;
            for (File file : files) {
                // The filter guarantees a four-character ".yml" ending in any case, so this strips
                // it: "ruins.yml" becomes "ruins", "Castle.YML" becomes "Castle".
                String id = file.getName().substring(0, file.getName().length() - 4);
                load(game, id);
            }
        }
        // Runs after every file is loaded, so the cap sees the full set before dropping any.
        capForTier();
    }

    /**
     * Keeps at most maxArenas() arenas (a negative limit means no limit).
     * They are kept in a stable order (game then id), the rest stay on disk
     * untouched. RELOAD_PENDING arenas are not in the map at this point and
     * are put back by reload().
     */
    private void capForTier() {
        net.lorletix.games.license.Limits limits = core.license().limits();
        // With a limit of 3 and 5 loaded arenas, the keys are sorted and the last 2 are removed
        // from the map only.
        if (limits.maxArenas() < 0 || arenas.size() <= limits.maxArenas()) return;
        List<String> ids = new ArrayList<>(arenas.keySet());
        // Keys are "game/id", so sorting them orders by game first, then by id.
        Collections.sort(ids);
        for (String dropped : ids.subList(limits.maxArenas(), ids.size())) arenas.remove(dropped);
        core.log().info("[Premium] " + (ids.size() - limits.maxArenas()) + " arenas were not loaded: the free edition keeps "
                + limits.maxArenas() + ". The files stay where they are.");
    }

    /**
     * Written once: an existing README is never overwritten.
     */
    private void writeReadme(File root) {
        File readme = new File(root, "README.txt");
        if (readme.exists()) return;
        try {
            if (!root.exists() && !root.mkdirs()) return;
            java.nio.file.Files.writeString(readme.toPath(),
                    """
                            Le arene vivono qui, una cartella per gioco:

                              arenas/skywars/ruins.yml
                              arenas/bedwars/castle.yml

                            Il nome del file e' l'id dell'arena. Cancellare il file cancella
                            l'arena; copiarlo su un altro server, insieme alle sue schematic,
                            la ricrea identica.

                            Non serve scrivere questi file a mano: /sg create <gioco> <id> apre
                            una sessione di setup che li scrive per te, commentati. Ma restano
                            file YAML normali e modificarli a mano e' previsto e supportato.

                            Dopo una modifica: /sg reload arenas
                            """, java.nio.charset.StandardCharsets.UTF_8);
        } catch (java.io.IOException ignored) {
            /* the arenas still load without the readme */
        }
    }

    /** Loads (or reloads) one definition. Returns it even when incomplete so
     *  the problems can be shown; returns null only for an invalid name or a
     *  missing file. */
    public Arena load(String game, String id) {
        // Both segments become part of a file path, so anything not accepted by safeSegment is
        // refused before the path is built.
        if (!net.lorletix.games.core.util.Ids.safeSegment(game) || !net.lorletix.games.core.util.Ids.safeSegment(id)) {
            core.log().warning("Arena skipped: invalid name (" + game + "/" + id + ").");
            return null;
        }
        String path = resolvePath(game, id);
        net.lorletix.games.core.config.ConfigFile file = core.configs().open(path);
        if (!file.exists()) return null;
        // Marker rules come from the game, so the same file parses differently per game.
        ArenaSpec spec = new ArenaSpec(id, game, file);
        spec.parse(core.games().markerRules(game));
        Arena arena = new Arena(spec);
        validate(arena);
        // Replaces any previous Arena under the same key, which is how a reload of one definition
        // takes effect.
        arenas.put(key(game, id), arena);
        return arena;
    }

    /** Path of the definition file as it is named on disk, matching folder and file name in any case. */
    private String resolvePath(String game, String id) {
        String path = "arenas/" + game + "/" + id + ".yml";
        File root = core.configs().folder("arenas");
        if (new File(root, game + "/" + id + ".yml").exists()) return path;
        File[] dirs = root.listFiles(f -> f.isDirectory() && f.getName().equalsIgnoreCase(game));
        if (dirs == null) return path;
        for (File dir : dirs) {
            File[] files = dir.listFiles((d, n) -> n.equalsIgnoreCase(id + ".yml"));
            if (files != null && files.length > 0) return "arenas/" + dir.getName() + "/" + files[0].getName();
        }
        return path;
    }

    /**
     * Checks everything that can be checked without building a world and
     * reflects the result in problems() and state(). A schematic problem is
     * an error only for a REQUIRED component: the one marked optional: true
     * is skipped when absent, and its absence is reported as information.
     * Markers are checked when an instance is built, against the game's
     * requirements.
     */
    public void validate(Arena arena) {
        ArenaSpec spec = arena.spec();
        List<String> problems = new ArrayList<>(spec.problems());
        // Also reached when the game exists but is disabled.
        if (core.games().get(spec.game()) == null) {
            problems.add("game '" + spec.game() + "' does not exist or is disabled.");
        }
        for (BuildComponent component : spec.components()) {
            for (BuildComponent.Entry entry : component.pool()) {
                if (!core.schematics().exists(entry.file())) {
                    String message = "schematics/" + entry.file() + " does not exist";
                    // The "optional: skipped" wording is what the fatal check below matches on;
                    // changing it makes optional gaps break the arena.
                    if (component.optional()) problems.add(message + " (componente '" + component.id() + "' optional: skipped).");
                    else problems.add(message + " (componente '" + component.id() + "').");
                }
            }
            checkOverlap(component, problems);
        }
        if (spec.worldMode() == ArenaSpec.WorldMode.STATIC
                && Bukkit.getWorld(spec.staticWorldName()) == null) {
            problems.add("world '" + spec.staticWorldName() + "' is not loaded.");
        }
        if (spec.worldMode() == ArenaSpec.WorldMode.TEMPLATE
                && !core.worlds().templateFolder(spec.templateName()).isDirectory()) {
            problems.add("template '" + spec.templateName() + "' does not exist in data/templates/.");
        }
        // A GENERATED arena is a void world plus whatever the components paste,
        // so it is empty only when it has neither components nor manually
        // placed points.
        boolean canProduceMarkers = !spec.components().isEmpty() || !spec.manualPoints().isEmpty()
                || spec.worldMode() != ArenaSpec.WorldMode.GENERATED;
        if (!canProduceMarkers) {
            problems.add("the arena is empty: no components and no manually placed points. Use /sg build add ... to paste a schematic, or /sg setup "
                    + spec.id() + " and place the markers with the wand.");
        }
        // More declared teams than slots in the layout is a real error worth
        // catching here rather than mid-match.
        int spawnSources = spec.components().stream()
                .filter(c -> c.assigns() == BuildComponent.Assigns.TEAM)
                .mapToInt(c -> c.layout().count()).sum();
        // Only checked when some TEAM component exists. Example: 4 teams and TEAM layouts with 3
        // slots in total is an error; 0 slots skips the check.
        if (spawnSources > 0 && spawnSources < spec.teamCount()) {
            problems.add(spec.teamCount() + " teams declared but only " + spawnSources
                    + " slots in the layout: use fewer teams or make the layout bigger.");
        }
        arena.problems(problems);
        // Any problem not tagged as optional makes the arena BROKEN, including those reported by
        // the spec parser.
        boolean fatal = problems.stream().anyMatch(p -> !p.contains("opzionale") && !p.contains("optional: skipped"));
        // DISABLED takes precedence over BROKEN: a disabled arena keeps its problem list but never
        // shows as BROKEN.
        if (!spec.enabled()) arena.state(Arena.State.DISABLED);
        else if (fatal) arena.state(Arena.State.BROKEN);
        else arena.state(Arena.State.READY);
    }

    /** A ring too small makes two pieces of schematic write over each other.
     *  Checked on sizes alone. */
    private void checkOverlap(BuildComponent component, List<String> problems) {
        // Only ring layouts are checked; other layouts never add an overlap problem.
        if (!(component.layout() instanceof Layout.Ring ring)) return;
        if (component.pool().isEmpty()) return;
        // Use the widest schematic of the pool: the worst case must fit.
        int footprint = 0;
        for (BuildComponent.Entry entry : component.pool()) {
            java.io.File file = core.schematics().fileOf(entry.file());
            if (!file.exists()) continue; // reported above
            try {
                net.lorletix.games.arena.schematic.Schematic loaded =
                        core.schematics().load(entry.file()).getNow(null);
                if (loaded != null) footprint = Math.max(footprint, loaded.footprint());
            } catch (Exception ignored) { }
        }
        // No measured footprint means no size check at all.
        if (footprint == 0) return;
        int minimum = Layout.minimumRingRadius(footprint, ring.count(), 8);
        if (ring.radius() < minimum) {
            problems.add("componente '" + component.id() + "': raggio " + ring.radius()
                    + " troppo piccolo per " + ring.count() + " pezzi larghi " + footprint
                    + ". At least " + minimum + ".");
        }
    }

    /**
     * Keys are lower-cased so lookups ignore case: ("SkyWars", "Ruins") becomes "skywars/ruins".
     */
    private static String key(String game, String id) {
        return game.toLowerCase(java.util.Locale.ROOT) + "/" + id.toLowerCase(java.util.Locale.ROOT);
    }

    public Arena get(String game, String id) {return arenas.get(key(game, id));}

    /** First arena with this id in any game - for commands where the game
     *  is redundant. */
    public Arena find(String id) {
        // Searches in load order, so with the same id in two games the first loaded game wins.
        String needle = id.toLowerCase(java.util.Locale.ROOT);
        for (Arena arena : arenas.values()) {
            if (arena.id().toLowerCase(java.util.Locale.ROOT).equals(needle)) return arena;
        }
        return null;
    }

    public List<Arena> of(String game) {
        List<Arena> out = new ArrayList<>();
        String needle = game.toLowerCase(java.util.Locale.ROOT);
        for (Arena arena : arenas.values()) {
            if (arena.game().equalsIgnoreCase(needle)) out.add(arena);
        }
        return out;
    }

    public List<Arena> playable(String game) {
        List<Arena> out = new ArrayList<>();
        for (Arena arena : of(game)) if (arena.isPlayable()) out.add(arena);
        return out;
    }

    public Collection<Arena> all() {return arenas.values();}
    public int count() {return arenas.size();}
    public int countBy(Arena.State state) {
        int count = 0;
        for (Arena arena : arenas.values()) if (arena.state() == state) count++;
        return count;
    }

    // -- authoring -------------------------------------------------------

    /**
     * Creates an empty arena definition. DISABLED until completed: a new
     * arena is never accidentally playable.
     */
    public Arena create(String game, String id) {
        // Returns null for a rejected name without touching disk.
        if (!net.lorletix.games.core.util.Ids.safeSegment(game) || !net.lorletix.games.core.util.Ids.safeSegment(id)) return null;
        // File name is lower-cased, matching how loadAll and key() see it.
        String path = "arenas/" + game.toLowerCase(java.util.Locale.ROOT) + "/" + id.toLowerCase(java.util.Locale.ROOT) + ".yml";
        net.lorletix.games.core.config.ConfigFile file = core.configs().open(path);
        file.set("id", id);
        file.set("game", game);
        file.set("display-name", "&f" + id);
        // Starts disabled so validate() marks it DISABLED whatever else is missing.
        file.set("enabled", false);
        file.set("icon", "MAP");
        file.set("players.min", 2);
        file.set("players.max", 8);
        file.set("players.team-size", 1);
        // New arenas start as a void world.
        file.set("world.mode", "GENERATED");
        file.set("world.generator", "VOID");
        file.set("world.spawn-height", 100);
        file.save();
        // Reloads through load() so the new arena is validated and registered like any other.
        return load(game.toLowerCase(java.util.Locale.ROOT), id.toLowerCase(java.util.Locale.ROOT));
    }

    /**
     * Moves the definition file to {@code arenas/.trash/} and forgets the
     * arena. Returns false when the file is missing or could not be moved.
     */
    public boolean delete(Arena arena) {
        File source = arena.spec().file().file();
        if (source == null || !source.exists()) return false;
        File trash = new File(core.configs().folder("arenas"), ".trash");
        if (!trash.exists() && !trash.mkdirs()) return false;
        // The day's date in the name keeps trashed copies from different days apart.
        String stamp = java.time.LocalDate.now().toString();
        String base = arena.game() + "-" + arena.id() + "-" + stamp;
        File target = new File(trash, base + ".yml");
        for (int n = 2; target.exists(); n++) target = new File(trash, base + "-" + n + ".yml");
        // The arena is dropped from the map only when the move succeeded, so a failed move leaves
        // both the file and the entry in place.
        boolean moved = source.renameTo(target);
        if (moved) arenas.remove(key(arena.game(), arena.id()));
        return moved;
    }

    /** Copies a definition under a new id. The copy starts disabled, like
     *  every new definition: cloning does not put an arena in the rotation. */
    public Arena clone(Arena source, String newId) {
        // The source game is reused unchanged; only the new id is checked.
        if (!net.lorletix.games.core.util.Ids.safeSegment(newId)) return null;
        net.lorletix.games.core.config.ConfigFile target = core.configs().open("arenas/"
                + source.game() + "/" + newId.toLowerCase(java.util.Locale.ROOT) + ".yml");
        // Copy every authored value, then apply the identity of the clone.
        for (String path : source.spec().file().raw().getKeys(true)) {
            // getKeys(true) also lists section paths; copying only the leaf values rebuilds the
            // sections without copying a section object.
            if (source.spec().file().raw().isConfigurationSection(path)) continue;
            target.set(path, source.spec().file().raw().get(path));
        }
        // Overwrites the copied id and enabled flag, which the loop just took from the source.
        target.set("id", newId);
        target.set("enabled", false);
        target.save();
        return load(source.game(), newId.toLowerCase(java.util.Locale.ROOT));
    }

    // -- instancing ------------------------------------------------------

    public CompletableFuture<MatchWorld> createInstance(Arena arena) {
        ArenaSpec spec = arena.spec();
        // Counts only instances registered by finishInstance: with 2 running, the new one is
        // number 3.
        int instanceNumber = arena.instanceCount() + 1;
        // Each world mode builds its instance its own way.
        return switch (spec.worldMode()) {
            case STATIC -> instanceStatic(arena, instanceNumber);
            case TEMPLATE -> instanceTemplate(arena, instanceNumber);
            case GENERATED -> instanceGenerated(arena, instanceNumber);
        };
    }

    private CompletableFuture<MatchWorld> instanceStatic(Arena arena, int number) {
        ArenaSpec spec = arena.spec();
        org.bukkit.World world = Bukkit.getWorld(spec.staticWorldName());
        if (world == null) {
            return CompletableFuture.failedFuture(
                    new IllegalStateException("world '" + spec.staticWorldName() + "' is not loaded"));
        }
        // A static world's bounds are known before anything is built: the
        // spec's region.
        MatchWorld instance = new MatchWorld(arena.id(), number, world.getName());
        instance.world(world);
        // The region may be null here; finishInstance then has no bounds to fall back on for the
        // centre.
        instance.bounds(spec.region());
        // A static world has no origin to shift from: points keep the
        // positions they were saved with.
        applyManualPoints(spec, instance, Vec3i.ZERO);
        return finishInstance(arena, instance);
    }

    private CompletableFuture<MatchWorld> instanceTemplate(Arena arena, int number) {
        ArenaSpec spec = arena.spec();
        // A fresh world name per instance, so several instances of one arena can exist at once.
        String worldName = core.worlds().nextName(arena.id());
        MatchWorld instance = new MatchWorld(arena.id(), number, worldName);
        return core.worlds().createFromTemplate(spec.templateName(), worldName).thenCompose(world -> {
            // A null world turns into a failed future rather than a MatchWorld without a world.
            if (world == null) return CompletableFuture.failedFuture(new IllegalStateException("template copy failed"));
            instance.world(world);
            instance.bounds(spec.region());
            applyWorldSettings(spec, world);
            // Template points keep their saved positions: no shift.
            applyManualPoints(spec, instance, Vec3i.ZERO);
            return buildComponents(arena, instance).thenCompose(v -> finishInstance(arena, instance));
        });
    }

    private CompletableFuture<MatchWorld> instanceGenerated(Arena arena, int number) {
        ArenaSpec spec = arena.spec();
        String worldName = core.worlds().nextName(arena.id());
        MatchWorld instance = new MatchWorld(arena.id(), number, worldName);
        // World creation must happen on the server thread.
        CompletableFuture<org.bukkit.World> creation = new CompletableFuture<>();
        core.scheduler().sync(() -> {
            try {
                // Any generator name other than FLAT or NORMAL produces a void world.
                org.bukkit.World world = switch (spec.generator().toUpperCase(java.util.Locale.ROOT)) {
                    case "FLAT" -> core.worlds().createFlat(worldName, spec.environment());
                    // The seed is fixed at 0, so every NORMAL instance generates the same terrain.
                    case "NORMAL" -> core.worlds().createNormal(worldName, spec.environment(), 0L);
                    default -> core.worlds().createVoid(worldName, spec.environment(), spec.spawnHeight());
                };
                // Every path completes the future, including thrown exceptions, so the chain below
                // never hangs.
                if (world == null) creation.completeExceptionally(new IllegalStateException("world creation failed"));
                else { applyWorldSettings(spec, world); creation.complete(world); }
            } catch (Exception e) {
                creation.completeExceptionally(e);
            }
        });
        return creation.thenCompose(world -> {
            instance.world(world);
            applyManualPoints(spec, instance, Vec3i.ZERO);
            return buildComponents(arena, instance).thenCompose(v -> finishInstance(arena, instance));
        });
    }

    private void applyWorldSettings(ArenaSpec spec, org.bukkit.World world) {
        // Bukkit setters require the server thread.
        core.scheduler().sync(() -> {
            world.setTime(spec.time());
            world.setStorm(spec.storm());
            world.setThundering(false);
            if (spec.border() > 0) {
                // The border is centred on 0,0, the same column as the spawn set below.
                world.getWorldBorder().setCenter(0, 0);
                world.getWorldBorder().setSize(spec.border());
            }
            world.setSpawnLocation(0, spec.spawnHeight(), 0);
        });
    }

    private void applyManualPoints(ArenaSpec spec, MatchWorld instance, Vec3i shift) {
        for (net.lorletix.games.arena.marker.Marker marker : spec.manualPoints()) {
            // A zero shift reuses the saved marker as is instead of making a shifted copy.
            instance.markers().add(shift.equals(Vec3i.ZERO) ? marker : marker.shift(shift));
        }
    }

    private CompletableFuture<Void> buildComponents(Arena arena, MatchWorld instance) {
        ArenaSpec spec = arena.spec();
        List<String> teamIds = spec.teamIds();
        // Starts completed; each paste is appended with thenCompose, so pastes run strictly one
        // after another.
        CompletableFuture<Void> chain = CompletableFuture.completedFuture(null);
        List<Cuboid> pastedBounds = new ArrayList<>();

        // Components run one after another: schematics may overlap at the
        // seams and a deterministic order keeps that predictable.
        for (BuildComponent component : spec.components()) {
            // Components without schematics add no pastes here.
            if (!component.hasSchematics()) continue; // pure markers
            List<String> used = new ArrayList<>();
            for (Layout.Placement placement : component.layout().placements()) {
                // The files already used by this component are passed to pick for each placement.
                String file = component.pick(random, used);
                if (file == null) continue; // optional component: nothing picked for this build
                used.add(file);
                // A schematic missing from disk is skipped; only a required
                // component's gap is logged.
                if (!core.schematics().exists(file)) {
                    if (!component.optional()) {
                        core.log().warning("Arena " + arena.id() + ": schematics/" + file
                                + " is missing, component '" + component.id() + "' is skipped.");
                    }
                    continue;
                }

                String parameter = switch (component.assigns()) {
                    // Placements beyond the declared teams get no team: 4 teams on a ring of 6
                    // leave placements 4 and 5 with a null parameter and no recolour.
                    case TEAM -> placement.index() < teamIds.size() ? teamIds.get(placement.index()) : null;
                    // Each PLAYER placement is tagged with its index as text, e.g. "0", "1".
                    case PLAYER -> String.valueOf(placement.index());
                    case NONE -> null;
                };
                String recolorTo = (component.assigns() == BuildComponent.Assigns.TEAM
                        && placement.index() < teamIds.size()) ? spec.colorOf(teamIds.get(placement.index())) : null;

                // file, parameter and recolorTo are captured per placement, so each queued paste
                // keeps its own values.
                chain = chain.thenCompose(v -> core.schematics().paste(file, instance.world(), placement.at(),
                        placement.rotation(), request -> {
                            request.markers(spec.markerRules()).defaultParameter(parameter);
                            if (component.recolorFrom() != null && recolorTo != null) {
                                request.recolor(component.recolorFrom(), recolorTo);
                            }
                        }).thenAccept(result -> {
                            instance.markers().addAll(result.markers());
                            // Safe to add without locking because the pastes are chained and never
                            // run in parallel.
                            pastedBounds.add(result.bounds());
                        }));
            }
        }

        return chain.thenRun(() -> {
            // Without a declared region, the bounds come from the pastes.
            if (instance.bounds() == null && !pastedBounds.isEmpty()) {
                instance.bounds(union(pastedBounds));
            }
        });
    }

    /**
     * Precondition: at least one box; the caller checks that the list is not empty.
     */
    private Cuboid union(List<Cuboid> boxes) {
        Vec3i min = boxes.get(0).min();
        Vec3i max = boxes.get(0).max();
        for (Cuboid box : boxes) {
            min = new Vec3i(Math.min(min.x(), box.min().x()), Math.min(min.y(), box.min().y()), Math.min(min.z(), box.min().z()));
            max = new Vec3i(Math.max(max.x(), box.max().x()), Math.max(max.y(), box.max().y()), Math.max(max.z(), box.max().z()));
        }
        // Adds 8 blocks of margin on every side: boxes (0,60,0)-(20,70,20) and
        // (30,60,0)-(40,70,10) give (-8,52,-8)-(48,78,28).
        return new Cuboid(min.add(-8, -8, -8), max.add(8, 8, 8));
    }

    /**
     * Final step: fill the centre, then validate against the game.
     * Always completes the future - a broken instance is returned and the
     * caller decides what to do.
     */
    private CompletableFuture<MatchWorld> finishInstance(Arena arena, MatchWorld instance) {
        ArenaSpec spec = arena.spec();
        // Without a CENTER marker, the layout centre of the first free-standing
        // component is used, then that of the first component, then the
        // centre of the bounds.
        if (!instance.markers().has(net.lorletix.games.arena.marker.MarkerType.CENTER)) {
            Vec3i centre = null;
            for (BuildComponent component : spec.components()) {
                if (component.assigns() == BuildComponent.Assigns.NONE) {
                    centre = component.layout().center();
                    break;
                }
            }
            // Used when no component has assigns NONE.
            if (centre == null && !spec.components().isEmpty()) {
                centre = spec.components().get(0).layout().center();
            }
            if (centre == null && instance.bounds() != null) centre = instance.bounds().center();
            if (centre != null) {
                instance.markers().add(net.lorletix.games.arena.marker.Marker.of(
                        net.lorletix.games.arena.marker.MarkerType.CENTER, centre));
            }
        }

        net.lorletix.games.game.GameMode game = core.games().get(spec.game());
        // An unknown game skips the check entirely and the instance becomes READY.
        if (game != null) {
            ArenaRequirements.Check check = game.requirements().check(instance.markers(), spec.teamCount());
            if (!check.ok()) {
                instance.broken(String.join("; ", check.failures()));
                arena.problems(check.failures());
                arena.state(Arena.State.BROKEN);
                core.log().warning("Arena '" + arena.id() + "' (" + spec.game() + ") cannot be used: "
                        + String.join("; ", check.failures()));
                // A broken instance is not added to the arena, so it does not raise instanceCount.
                return CompletableFuture.completedFuture(instance);
            }
        }
        instance.state(MatchWorld.State.READY);
        arena.addInstance(instance);
        return CompletableFuture.completedFuture(instance);
    }

    /** Closes an instance: a static world only has its block records
     *  cleared, any other world is destroyed. */
    public void destroyInstance(Arena arena, MatchWorld instance) {
        if (instance == null) return;
        // Unregistered before the world is touched, so the count below already excludes this
        // instance.
        instance.state(MatchWorld.State.CLOSING);
        arena.removeInstance(instance);
        if (arena.spec().worldMode() == ArenaSpec.WorldMode.STATIC) {
            // A static world must never be deleted.
            instance.clearBlockRecords();
        } else {
            core.worlds().destroy(instance.world(), core.lobby().lobbyLocation());
        }
        // An arena edited while its instances were running keeps the old
        // definition in memory; once the last instance is gone, reload.
        if (arena.state() == Arena.State.RELOAD_PENDING && arena.instanceCount() == 0) {
            load(arena.game(), arena.id());
        }
    }

    /** Reloads every definition. Arenas with running instances keep their
     *  current settings until those instances end (RELOAD_PENDING). */
    public void reload() {
        List<Arena> busy = new ArrayList<>();
        for (Arena arena : new ArrayList<>(arenas.values())) {
            // Arenas with instances are marked before loadAll rebuilds the map from disk.
            if (arena.instanceCount() > 0) {
                arena.state(Arena.State.RELOAD_PENDING);
                busy.add(arena);
            }
        }
        Map<String, Arena> keep = new LinkedHashMap<>();
        for (Arena arena : busy) keep.put(key(arena.game(), arena.id()), arena);
        // The cap runs inside loadAll, before the busy arenas are put back, so those never count
        // toward the limit.
        loadAll();
        // restore the busy ones so their instances keep a coherent reference
        arenas.putAll(keep);
    }

    /** Helper for commands that need a team's colour of a given arena. */
    public String teamColor(Arena arena, String teamId) {
        return ColorPalette.prefix(arena.spec().colorOf(teamId));
    }
}
