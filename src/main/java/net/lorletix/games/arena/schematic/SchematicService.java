/*
 * Loads schematic files from the schematics folder, keeps recently read ones in a cache limited by
 * size and age, and pastes them into a world a slice of blocks per tick. load resolves a path to a
 * file, reads it off the main thread, logs unknown blocks once per key and caches the result.
 * paste queues a PasteJob on the main thread; tickQueue, scheduled by start, advances only the
 * head job each tick within a budget that shrinks as TPS drops. Each job pre-rotates and recolours
 * the palette, turns marker blocks into markers, then applies sign and container data and
 * completes the request's future. save captures a region on the main thread, writes a .schem
 * asynchronously, then clears the cache. start must run first, since it reads the config and
 * schedules the tick loop.
 */
package net.lorletix.games.arena.schematic;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.lorletix.games.GamesCore;
import net.lorletix.games.arena.marker.Marker;
import net.lorletix.games.arena.marker.MarkerSet;
import net.lorletix.games.core.config.ConfigFile;
import net.lorletix.games.core.util.ColorPalette;
import net.lorletix.games.core.util.Cuboid;
import net.lorletix.games.core.util.Ids;
import net.lorletix.games.core.util.Text;
import net.lorletix.games.core.util.Vec3i;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.block.Sign;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.sign.Side;
import org.bukkit.block.structure.StructureRotation;

/** Owns loading, caching and pasting of schematics. */
public final class SchematicService {

    private final GamesCore core;
    /**
     * Keys are the lower-cased path with forward slashes, so "Sky\Island" and "sky/island" share
     * one entry; cacheTime holds the insertion time, used both for the TTL check and for eviction.
     */
    private final Map<String, Schematic> cache = new ConcurrentHashMap<>();
    private final Map<String, Long> cacheTime = new ConcurrentHashMap<>();
    /**
     * Pending pastes in submission order; only the head is worked on, so pastes run one after
     * another. ArrayDeque is not thread-safe, so every access synchronizes on the deque itself.
     */
    private final Deque<PasteJob> queue = new ArrayDeque<>();
    /**
     * Keys whose unknown-block warning was already logged, so re-reading after cache expiry stays
     * quiet until clearCache resets it.
     */
    private final Map<String, SchematicReader.Report> reported = new ConcurrentHashMap<>();

    /**
     * Block writes per tick at full TPS; effectiveBudget scales it down.
     */
    private int budget = 4000;
    private double slowTps = 18.0;
    private boolean cacheEnabled = true;
    private int cacheSize = 32;
    /**
     * Thirty minutes.
     */
    private long cacheTtlMillis = 30 * 60_000L;
    /**
     * Sum of blocks set by finished jobs; skipped air and marker blocks cleared to air are not
     * counted.
     */
    private long totalPasted;

    public SchematicService(GamesCore core) {
        this.core = core;
    }

    public void start() {
        ConfigFile main = core.configs().main();
        if (main != null) {
            // Each setting keeps its default when the main config is absent; budget and cache size
            // are read with explicit bounds, and a cache size of 0 makes store keep nothing.
            budget = main.getInt("schematics.paste-budget", 4000, 100, 100_000);
            slowTps = main.getDouble("schematics.slow-down-below-tps", 18.0);
            cacheEnabled = main.getBool("schematics.cache", true);
            cacheSize = main.getInt("schematics.cache-size", 32, 0, 512);
            cacheTtlMillis = main.getDuration("schematics.cache-ttl",
                    Duration.ofMinutes(30)).toMillis();
        }
        core.configs().ensureFolder("schematics");
        // Writes the help file only when absent; a failed write is ignored so startup continues.
        writeReadme();
        // One tick of paste work, every tick.
        core.scheduler().repeating(1L, this::tickQueue);
    }

    private void writeReadme() {
        File readme = new File(core.configs().folder("schematics"), "README.txt");
        if (readme.exists()) return;
        try {
            Files.writeString(readme.toPath(), """
                    Metti qui le tue costruzioni.

                    Formati letti:
                      .schem      Sponge v2 e v3   (lo standard attuale)
                      .schematic  MCEdit legacy    (id numerici 1.12, convertiti)
                      .nbt        structure block  (il formato di Minecraft)

                    Puoi usare le sottocartelle: "skywars/island.schem" si scrive cosi'
                    nei file arena, con la barra normale.

                    Per salvarne una dal gioco:
                      /sg wand              ricevi la bacchetta
                      click sx / click dx   i due angoli
                      mettiti sul punto di aggancio
                      /sg schem save skywars/island

                    Il punto in cui sei quando salvi diventa l'origine: quando la
                    schematic viene incollata, quel blocco finisce esattamente sul punto
                    indicato dal layout. Mettiti sul blocco sotto lo spawn, non in aria.

                    I MARKER
                    Piazza dentro la costruzione i blocchi che il gioco riconosce
                    (/sg marker list <gioco> per l'elenco): il motore li legge, registra
                    la loro posizione e li toglie. Cosi' non devi scrivere una sola
                    coordinata a mano.
                    """, StandardCharsets.UTF_8);
        } catch (IOException ignored) {
        }
    }

    // ----- files ------------------------------------------------------------
    public File fileOf(String path) {
        // A path that fails Ids.safeRelative resolves to a fixed "_invalid_" name inside the
        // folder, never to the given path.
        if (!Ids.safeRelative(path)) {
            return new File(core.configs().folder("schematics"), "_invalid_");
        }
        String p = path.replace('\\', '/');
        // Without a recognised extension, the first existing of .schem, .schematic, .nbt wins; if
        // none exists the .schem name is returned. Example: "skywars/island" with only island.nbt
        // on disk resolves to island.nbt.
        if (!p.toLowerCase(Locale.ROOT).matches(".*\\.(schem|schematic|nbt)$")) {
            // Try each extension in order.
            File found = new File(core.configs().folder("schematics"), p + ".schem");
            if (found.exists()) return found;
            found = new File(core.configs().folder("schematics"), p + ".schematic");
            if (found.exists()) return found;
            found = new File(core.configs().folder("schematics"), p + ".nbt");
            if (found.exists()) return found;
            return new File(core.configs().folder("schematics"), p + ".schem");
        }
        return new File(core.configs().folder("schematics"), p);
    }

    public boolean exists(String path) {
        return fileOf(path).exists();
    }

    // ----- load -------------------------------------------------------------
    public CompletableFuture<Schematic> load(String path) {
        // The key is normalised the same way for cache and reported, though the file lookup still
        // uses the raw path.
        String key = path.replace('\\', '/').toLowerCase(Locale.ROOT);
        if (cacheEnabled) {
            Schematic hit = cache.get(key);
            Long at = cacheTime.get(key);
            // A hit needs both maps to hold the key and an age below the TTL; an expired entry is
            // not removed here, only overwritten by store after the re-read.
            if (hit != null && at != null && System.currentTimeMillis() - at < cacheTtlMillis) {
                return CompletableFuture.completedFuture(hit);
            }
        }
        return core.scheduler().supplyAsync(() -> {
            File file = fileOf(path);
            // A missing file and an IOException both fail the returned future with an
            // IllegalStateException instead of returning null.
            if (!file.exists()) {
                throw new IllegalStateException("schematics/" + path + " does not exist");
            }
            try {
                SchematicReader.Report report = new SchematicReader.Report();
                Schematic value = SchematicReader.read(file, report);
                // putIfAbsent makes only the first read with unknown blocks log a warning per key.
                if (!report.unknown.isEmpty() && reported.putIfAbsent(key, report) == null) {
                    core.log().warning("'" + path + "': " + report.unknown.size()
                            + " blocchi sconosciuti (" + firstFew(report) + ")"
                            + ", replaced with air. Consiglio: riaprila e risalvala come .schem.");
                }
                if (cacheEnabled) {
                    store(key, value);
                }
                return value;
            } catch (IOException e) {
                throw new IllegalStateException("cannot read " + path + ": " + e.getMessage(), e);
            }
        });
    }

    /**
     * Joins at most three unknown ids and adds ", ..." only when a fourth exists. Example: {a, b,
     * c, d} gives "a, b, c, ..."; exactly {a, b, c} gives "a, b, c". n is incremented before the
     * test, so the fourth id finds n == 3 and breaks.
     */
    private static String firstFew(SchematicReader.Report report) {
        StringBuilder sb = new StringBuilder();
        int n = 0;
        for (String id : report.unknown) {
            if (n++ >= 3) {
                sb.append(", ...");
                break;
            }
            if (n > 1) sb.append(", ");
            sb.append(id);
        }
        return sb.toString();
    }

    private void store(String key, Schematic value) {
        if (cacheSize <= 0) return;
        // When full, the entry with the smallest timestamp is dropped. Timestamps are not
        // refreshed on a hit, so this evicts the oldest insertion, not the least recently used.
        // Re-storing an existing key when full still evicts one entry.
        if (cache.size() >= cacheSize) {
            // Drop the oldest entry.
            String eldest = null;
            long oldest = Long.MAX_VALUE;
            for (Map.Entry<String, Long> e : cacheTime.entrySet()) {
                if (e.getValue() < oldest) {
                    oldest = e.getValue();
                    eldest = e.getKey();
                }
            }
            if (eldest != null) {
                cache.remove(eldest);
                cacheTime.remove(eldest);
            }
        }
        cache.put(key, value);
        cacheTime.put(key, System.currentTimeMillis());
    }

    public void clearCache() {
        cache.clear();
        cacheTime.clear();
        // Also forgets logged warnings, so unknown blocks are reported again on the next read.
        reported.clear();
    }

    public int cached() {
        return cache.size();
    }

    /** All schematic files, as paths relative to the folder, with / separators. */
    public List<String> list(String subFolder) {
        File root = core.configs().folder("schematics");
        // A blank or null subFolder lists everything; results are still relative to the root, not
        // to subFolder.
        File start = subFolder == null || subFolder.isBlank()
                ? root : new File(root, subFolder);
        List<String> out = new ArrayList<>();
        collect(root, start, out);
        out.sort(String::compareToIgnoreCase);
        return out;
    }

    private void collect(File root, File dir, List<String> out) {
        File[] kids = dir.listFiles();
        // listFiles returns null for a missing or unreadable directory, which yields an empty list
        // instead of an error.
        if (kids == null) return;
        for (File kid : kids) {
            if (kid.isDirectory()) {
                collect(root, kid, out);
            } else {
                String n = kid.getName().toLowerCase(Locale.ROOT);
                if (n.endsWith(".schem") || n.endsWith(".schematic") || n.endsWith(".nbt")) {
                    out.add(root.toPath().relativize(kid.toPath()).toString().replace('\\', '/'));
                }
            }
        }
    }

    // ----- paste ------------------------------------------------------------
    public CompletableFuture<PasteRequest.Result> paste(PasteRequest request) {
        // An incomplete request fails its own future at once and is never queued.
        if (request.schematic == null || request.world == null) {
            request.future.completeExceptionally(
                    new IllegalStateException("richiesta di paste incompleta"));
            return request.future;
        }
        // The job is built and queued on the main thread; the caller gets the request's future,
        // which tickQueue completes later.
        core.scheduler().sync(() -> {
            PasteJob job = new PasteJob(request);
            synchronized (queue) {
                queue.addLast(job);
            }
        });
        return request.future;
    }

    /** Convenience: load by path, then paste. */
    public CompletableFuture<PasteRequest.Result> paste(String path, World world,
                                                        Vec3i at, int rotation,
                                                        Consumer<PasteRequest> configure) {
        return load(path).thenCompose(schematic -> {
            PasteRequest request = new PasteRequest(schematic, world, at, rotation);
            // configure runs before queueing, so it can still set flags such as ignoreAir or the
            // marker rules.
            if (configure != null) configure.accept(request);
            return paste(request);
        });
    }

    public int queued() {
        synchronized (queue) {
            return queue.size();
        }
    }

    public long totalBlocksPasted() {
        return totalPasted;
    }

    /** How many blocks this tick may write, throttled by the current TPS. */
    public int effectiveBudget() {
        // Example with budget 4000 and slowTps 18: TPS 19 gives 4000, TPS 17 gives 2000, TPS 14
        // gives 1000. The floors keep small budgets moving: a budget of 100 at TPS 14 gives 200.
        double tps = core.scheduler().tps();
        if (tps < slowTps - 3.0) return Math.max(200, budget / 4);
        if (tps < slowTps) return Math.max(400, budget / 2);
        return budget;
    }

    private void tickQueue() {
        PasteJob job;
        synchronized (queue) {
            // peekFirst, not pollFirst: the job stays at the head across ticks and is removed only
            // when done or failed.
            job = queue.peekFirst();
        }
        if (job == null) return;
        int allowance = effectiveBudget();
        try {
            boolean done = job.advance(allowance);
            if (done) {
                job.finish();
                synchronized (queue) {
                    queue.pollFirst();
                }
            }
        } catch (Exception e) {
            // A failing job is dropped, reported under an error id, and its future fails; the next
            // job starts on the following tick.
            synchronized (queue) {
                queue.pollFirst();
            }
            String id = core.errors().report(e, "paste:" + job.request.schematic.name());
            job.request.future.completeExceptionally(
                    new IllegalStateException("paste fallito (errore " + id + ")", e));
        }
    }

    /** One in-flight paste, streamed a slice at a time. */
    private final class PasteJob {
        /**
         * Carries per-job state between ticks: the cursor, the placed count and the markers
         * collected so far.
         */
        private final PasteRequest request;
        /** World corner of the rotated box: the saved origin lands on request.at. */
        private final Vec3i base;
        private final BlockData[] rotatedPalette;
        private final MarkerSet markers = new MarkerSet();
        /**
         * Palette index to marker rule, built once so the loop does a map lookup instead of a
         * material lookup per block.
         */
        private final Map<Integer, String> paletteMarkerRules = new LinkedHashMap<>();
        /**
         * Next linear index into the schematic's blocks array; it persists across ticks so each
         * call resumes where the last stopped.
         */
        private int cursor;
        private int placed;
        private final long started = System.currentTimeMillis();

        PasteJob(PasteRequest request) {
            this.request = request;
            this.base = request.bounds().min();
            Schematic sch = request.schematic;

            // Pre-build a (possibly recoloured, possibly rotated) BlockData per
            // palette entry, so the hot loop is a lookup and a setBlockData().
            this.rotatedPalette = new BlockData[sch.palette().length];
            // request.rotation counts clockwise quarter turns from 0 to 3; any other value pastes
            // unrotated.
            StructureRotation rotation = switch (request.rotation) {
                case 1 -> StructureRotation.CLOCKWISE_90;
                case 2 -> StructureRotation.CLOCKWISE_180;
                case 3 -> StructureRotation.COUNTERCLOCKWISE_90;
                default -> StructureRotation.NONE;
            };
            for (int i = 0; i < rotatedPalette.length; i++) {
                BlockData bd = sch.palette()[i];
                if (bd == null) {
                    // Null palette entries become air, so ignoreAir also skips them.
                    rotatedPalette[i] = Material.AIR.createBlockData();
                    continue;
                }
                BlockData prepared = bd.clone();
                // Recolouring needs both colours set; a null result keeps the original data.
                if (request.recolorFrom != null && request.recolorTo != null) {
                    BlockData recolored = ColorPalette.recolor(prepared, request.recolorFrom, request.recolorTo);
                    if (recolored != null) prepared = recolored;
                }
                if (rotation != StructureRotation.NONE) {
                    // A block that cannot be rotated keeps its unrotated state instead of failing
                    // the job.
                    try {
                        prepared.rotate(rotation);
                    } catch (Exception ignored) {
                    }
                }
                rotatedPalette[i] = prepared;

                // Rules are matched on the original material, before recolouring.
                String rule = request.markerRules.get(bd.getMaterial());
                if (rule != null) paletteMarkerRules.put(i, rule);
            }
        }

        /** @return true when the job is complete. */
        boolean advance(int allowance) {
            Schematic sch = request.schematic;
            World world = request.world;
            int w = sch.width(), h = sch.height(), l = sch.length();
            int total = w * h * l;
            int spent = 0;
            while (cursor < total && spent < allowance) {
                int i = cursor++;
                // The index decodes as i = (y * l + z) * w + x, the layout SchematicWriter uses.
                // Example with w = 4, l = 3: i = 17 gives x = 1, z = 4 % 3 = 1, y = 17 / 12 = 1.
                int x = i % w;
                int z = (i / w) % l;
                int y = i / (w * l);
                int paletteId = sch.blocks()[i];
                BlockData data = paletteId >= 0 && paletteId < rotatedPalette.length
                        ? rotatedPalette[paletteId] : null;
                // Unknown palette ids and skipped air do not count against the allowance, so a
                // mostly empty region finishes in fewer ticks.
                if (data == null) continue;
                boolean airBlock = data.getMaterial() == Material.AIR;
                if (airBlock && request.ignoreAir) continue;

                Vec3i rotated = rotate(x, y, z, w, l, request.rotation);
                int wx = base.x() + rotated.x();
                int wy = base.y() + rotated.y();
                int wz = base.z() + rotated.z();

                // A marker block: turn it into a stored marker, leave no block.
                String rule = paletteMarkerRules.get(paletteId);
                if (rule != null) {
                    Marker marker = PasteRequest.toMarker(rule, new Vec3i(wx, wy, wz),
                            request.defaultMarkerParameter);
                    if (marker != null) {
                        // The marker faces the structure centre, measured in the rotated
                        // footprint.
                        markers.add(marker.facing(yawTowardsCentre(rotated, w, l,
                                request.rotation), 0.0F));
                    }
                    // Unless marker blocks are kept, the spot is cleared to air; this counts
                    // toward the allowance but not toward placed.
                    if (!request.placeMarkerBlocks) {
                        Block block = world.getBlockAt(wx, wy, wz);
                        if (block.getType() != Material.AIR) {
                            block.setType(Material.AIR, false);
                        }
                        spent++;
                        continue;
                    }
                }

                Block block = world.getBlockAt(wx, wy, wz);
                // The false flag sets the block without physics updates, so neighbours don't react
                // mid-paste.
                block.setBlockData(data, false);
                placed++;
                spent++;
            }
            return cursor >= total;
        }

        private Vec3i rotate(int x, int y, int z, int w, int l, int rotation) {
            return switch (rotation) {
                // Quarter turns swap the footprint: after a turn of 1 the x span is l and the z
                // span is w. Example with w = 4, l = 3, rotation 1: (0, y, 0) maps to (2, y, 0).
                case 1 -> new Vec3i(l - 1 - z, y, x);
                case 2 -> new Vec3i(w - 1 - x, y, l - 1 - z);
                case 3 -> new Vec3i(z, y, w - 1 - x);
                default -> new Vec3i(x, y, z);
            };
        }

        /** A yaw pointing from the block towards the structure centre, so a
         * spawn marker looks inwards. */
        private float yawTowardsCentre(Vec3i local, int w, int l, int rotation) {
            // On odd rotations the rotated footprint swaps width and length, matching rotate's
            // output.
            int width = rotation % 2 == 0 ? w : l;
            int length = rotation % 2 == 0 ? l : w;
            double dx = width / 2.0 - local.x();
            double dz = length / 2.0 - local.z();
            if (dx == 0 && dz == 0) return 0f;
            // Minecraft yaw, where 0 faces +z and 90 faces -x. Example in a 4 by 4 footprint at
            // local (0, 0): dx = 2, dz = 2, atan2(-2, 2) gives -45 degrees. A block exactly at the
            // centre gets 0.
            return (float) Math.toDegrees(Math.atan2(-dx, dz));
        }

        void finish() {
            if (request.copyBlockEntities) {
                // Block entities are applied only after every block is placed, because they read
                // the state of blocks this job wrote.
                applyBlockEntities();
            }
            totalPasted += placed;
            request.future.complete(new PasteRequest.Result(markers, boundsOf(),
                    placed, System.currentTimeMillis() - started));
        }

        private Cuboid boundsOf() {
            Schematic sch = request.schematic;
            // Example: rotated width 3, rotated length 5, height 2, base (10, 64, 10) gives
            // corners (10, 64, 10) and (12, 65, 14).
            int w = sch.rotatedWidth(request.rotation);
            int l = sch.rotatedLength(request.rotation);
            // The corners are inclusive and anchored at base, using the rotated width and length.
            return new Cuboid(base, base.add(w - 1, sch.height() - 1, l - 1));
        }

        private void applyBlockEntities() {
            Schematic sch = request.schematic;
            for (Schematic.BlockEntity tile : sch.blockEntities()) {
                // Stored positions are rotated with the same formula as blocks, so they land on
                // the pasted block.
                Vec3i rotated = rotate(tile.position().x(), tile.position().y(), tile.position().z(),
                        sch.width(), sch.length(), request.rotation);
                Block block = request.world.getBlockAt(base.x() + rotated.x(),
                        base.y() + rotated.y(), base.z() + rotated.z());
                if (block.getState() instanceof Container container) {
                    // Containers are emptied rather than filled from the schematic data.
                    container.getInventory().clear();
                }
                if (block.getState() instanceof Sign sign) {
                    applySign(sign, tile);
                }
            }
        }

        /** Turns an editor's sign into a stored [sg] marker when it says so,
         * otherwise copies its text onto the pasted sign. */
        private void applySign(Sign sign, Schematic.BlockEntity tile) {
            java.util.List<String> lines = SignText.read(tile.data());
            if (lines.isEmpty()) return;
            // The first line is matched case-insensitively after trimming; line two is the marker
            // type and line three an optional parameter. Example: "[sg]", "spawn", "2" gives the
            // token "spawn:2", while "[sg]", "spawn" gives "spawn".
            if (lines.get(0).trim().equalsIgnoreCase("[sg]")) {
                String type = lines.size() > 1 ? lines.get(1).trim() : "";
                String parameter = lines.size() > 2 ? lines.get(2).trim() : null;
                String token = parameter == null || parameter.isEmpty()
                        ? type : type + ":" + parameter;
                Marker marker = PasteRequest.toMarker(token,
                        new Vec3i(sign.getX(), sign.getY(), sign.getZ()),
                        request.defaultMarkerParameter);
                if (marker != null) markers.add(marker);
                // The sign is removed even when toMarker returns null.
                sign.getBlock().setType(Material.AIR, false);
                return;
            }
            // At most four lines are copied, all onto the front side.
            for (int i = 0; i < Math.min(4, lines.size()); i++) {
                sign.getSide(Side.FRONT).line(i, Text.of(lines.get(i)));
            }
            // Forces the update without physics, so the new text is kept even if the block type
            // changed.
            sign.update(true, false);
        }
    }

    // ----- save -------------------------------------------------------------
    /**
     * Captures a region of the live world and writes it as a .schem file. The
     * capture itself runs on the main thread (block access is not asynchronous);
     * only the file write runs asynchronously.
     */
    public CompletableFuture<java.io.File> save(org.bukkit.World world, Cuboid region,
                                                Vec3i origin, String path,
                                                boolean includeEntities) {
        // Capture runs on the main thread through the scheduler's sync executor, then the write
        // runs on its async executor; the path is checked before anything is written.
        return java.util.concurrent.CompletableFuture
                .supplyAsync(() -> net.lorletix.games.arena.schematic.SchematicWriter
                        .capture(world, region, origin), runnable -> core.scheduler().sync(runnable))
                .thenApplyAsync(captured -> {
                    if (!Ids.safeRelative(path)) {
                        throw new IllegalStateException("percorso non valido: " + path);
                    }
                    // ".schem" is appended unless already present, so fileOf never falls back to
                    // another format here.
                    java.io.File file = fileOf(path.endsWith(".schem") ? path : path + ".schem");
                    try {
                        net.lorletix.games.arena.schematic.SchematicWriter.write(file, captured);
                        // Clears the whole cache so the next load re-reads the saved file instead
                        // of a stale copy.
                        clearCache();
                        return file;
                    } catch (java.io.IOException e) {
                        throw new IllegalStateException("salvataggio fallito: " + e.getMessage(), e);
                    }
                }, core.scheduler()::async);
    }
}
