package net.lorletix.games.lobby;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.lorletix.games.GamesCore;
import net.lorletix.games.core.config.ConfigFile;
import net.lorletix.games.core.util.Effects;
import net.lorletix.games.core.util.Ids;
import net.lorletix.games.core.util.TimeUtil;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Timed parkour courses in the lobby. A run is a small piece of state this class drives from a
 * repeating tick.
 */
public final class LobbyParkour {

    /**
     * How a course treats a fall and whether progress is kept.
     *
     * <ul>
     *   <li>{@link #CHECKPOINT} (the default): a fall sends you back to your last checkpoint, or to
     *       the start if none was reached yet, and the clock keeps running.
     *   <li>{@link #PERSISTENT}: the same, except the reached checkpoint and the elapsed time are
     *       saved and a later start resumes from them.
     *   <li>{@link #ONESHOT}: a fall sends you back to the start with the clock reset.
     * </ul>
     */
    public enum Mode { CHECKPOINT, PERSISTENT, ONESHOT }

    /**
     * One course, as read from its file in the parkour folder.
     *
     * <p>{@code fall-y} of {@link Integer#MIN_VALUE} means no fall level was set, so falls are
     * measured from ten blocks under the start point, and a {@code time-limit} of zero means an
     * untimed course.
     */
    public record Course(
            String id, String displayName, List<String> description, String difficulty, int level,
            Mode mode,
            Location start, Location finish, List<Location> checkpoints,
            double radius, int fallY,
            long coins, long xp, List<String> commands, List<String> checkpointCommands,
            Map<PotionEffectType, Integer> effects,
            Duration timeLimit,
            String permission
    ) {
        /** True when the course has a start and a finish in a loaded world. */
        public boolean isUsable() {
            return start != null && finish != null && start.getWorld() != null;
        }

        /** Whether a fall brings you back all the way to the start. */
        public boolean fallResetsToStart() {
            return mode == Mode.ONESHOT;
        }

        /** Whether progress is saved so a later run can resume it. */
        public boolean remembersProgress() {
            return mode == Mode.PERSISTENT;
        }

        /** Whether this course runs against a clock. A zero or negative limit means none. */
        public boolean isTimed() {
            return timeLimit != null && !timeLimit.isZero() && !timeLimit.isNegative();
        }
    }

    /**
     * Everything tracked about one live run.
     *
     * <p>{@code checkpoint} is an index into {@link Course#checkpoints()} and starts at {@code -1},
     * so the first checkpoint is only counted once it is actually reached. {@code lastCheckpoint}
     * is where a fall returns you: the start, until the first checkpoint is reached.
     *
     * <p>{@code carried} holds time from a resumed run, so {@link #elapsed()} covers the whole
     * attempt and {@link #saveProgress} stores that same number.
     */
    private static final class Run {
        final String course;
        long started;
        long carried;
        int checkpoint = -1;
        /**
         * Starts above every warning mark, so none counts as sent yet.
         */
        int lastWarning = Integer.MAX_VALUE;
        Location lastCheckpoint;

        Run(String course, long started, Location lastCheckpoint) {
            this.course = course;
            this.started = started;
            this.lastCheckpoint = lastCheckpoint;
        }

        long elapsed() {
            // Wall-clock time, so the count does not depend on how often the tick runs.
            return carried + (System.currentTimeMillis() - started);
        }
    }

    private final GamesCore core;
    private final Map<String, Course> courses = new LinkedHashMap<>();
    private final Map<UUID, Run> runs = new LinkedHashMap<>();

    private boolean enabled = true;
    private String folder = "parkour";
    private boolean showParticles = true;

    public LobbyParkour(GamesCore core) {
        this.core = core;
    }

    public void start() {
        var cfg = core.configs().main();
        if (cfg != null) {
            enabled = cfg.getBool("lobby.parkour.enabled", true);
            folder = cfg.getString("lobby.parkour.folder", "parkour");
            showParticles = cfg.getBool("lobby.parkour.particles", true);
        }
        load();
        // load() runs first, so a disabled setup still clears its courses and runs. The tick is
        // only scheduled when parkour is enabled.
        if (!enabled) return;
        core.scheduler().repeating(10L, this::tick);
    }

    public void load() {
        // Every live run is dropped on reload, including the reload after each setPoint, setMode
        // and setTimeLimit. Its effects are removed and its progress saved first.
        releaseRuns();
        courses.clear();
        runs.clear();
        if (!enabled) return;

        core.configs().ensureFolder(folder);
        core.configs().saveDefaults(EXAMPLES);
        for (File file : core.configs().listYaml(folder)) {
            try {
                ConfigFile f = core.configs().open(folder + "/" + file.getName());
                Course course = parse(f);
                if (course == null || !course.isUsable()) {
                    // A file without start and finish is an unbuilt example: an info line, not a warning.
                    boolean untouched = blank(f.getString("start", null))
                            && blank(f.getString("finish", null));
                    if (untouched) {
                        core.log().info("Parkour course '" + file.getName()
                                + "' not built yet: /sg parkour set <id> start");
                    } else {
                        core.log().warning("Parkour course " + file.getName()
                                + " skipped: missing 'start' or 'finish', or the world does not exist.");
                    }
                    continue;
                }
                // Keys are lower case and get() lowercases its argument, so ids match in any case.
                // A later file with the same id replaces an earlier one.
                courses.put(course.id().toLowerCase(Locale.ROOT), course);
            } catch (Exception e) {
                core.log().warning("Parkour course " + file.getName() + " not loaded: " + e.getMessage());
            }
        }
    }

    /** Example course files written out if they are not there yet. */
    private static final String[] EXAMPLES = {
        "parkour/lobby-easy.yml",
        "parkour/lobby-hard.yml",
        "parkour/marathon.yml",
    };

    private static boolean blank(String value) {
        return value == null || value.isBlank();
    }

    /** Reads one course. {@code null} means the id is not usable and the course is skipped. */
    private Course parse(ConfigFile f) {
        // Without an id key the file name is used: "parkour/lobby-easy.yml" gives "lobby-easy".
        String id = Ids.file(f.getString("id",
                f.id().replace(".yml", "").substring(f.id().lastIndexOf('/') + 1)));
        if (id == null) return null;

        List<Location> checkpoints = new ArrayList<>();
        // Checkpoints that fail to parse are dropped silently, so later ones move up an index.
        for (String raw : f.getStringList("checkpoints")) {
            Location l = LobbyService.parse(raw);
            if (l != null) checkpoints.add(l);
        }

        Mode mode;
        try {
            // Case is ignored and hyphens become underscores before the enum lookup.
            mode = Mode.valueOf(f.getString("mode", "CHECKPOINT")
                    .toUpperCase(Locale.ROOT).replace('-', '_'));
        } catch (IllegalArgumentException e) {
            core.log().warning("Course " + id + ": unknown mode, using CHECKPOINT.");
            mode = Mode.CHECKPOINT;
        }

        // The file counts effect levels from 1, potion amplifiers count from 0.
        Map<PotionEffectType, Integer> effects = new LinkedHashMap<>();
        ConfigurationSection eff = f.section("effects");
        if (eff != null) for (String key : eff.getKeys(false)) {
            PotionEffectType type = Effects.effect(key);
            if (type == null) {
                core.log().warning("Course " + id + ": effetto '" + key + "' unknown.");
                continue;
            }
            // Level 1 becomes amplifier 0 and level 3 becomes 2. Zero or negative levels are
            // clamped to amplifier 0.
            effects.put(type, Math.max(0, eff.getInt(key, 1) - 1));
        }

        return new Course(
                id,
                f.getString("display-name", id),
                f.getStringList("description"),
                f.getString("difficulty", "easy"),
                f.getInt("level", 1),
                mode,
                LobbyService.parse(f.getString("start", null)),
                LobbyService.parse(f.getString("finish", null)),
                checkpoints,
                f.getDouble("radius", 1.5),
                f.getInt("fall-y", Integer.MIN_VALUE),
                f.getLong("reward.coins", 0L),
                f.getLong("reward.xp", 0L),
                f.getStringList("reward.commands"),
                f.getStringList("checkpoint-commands"),
                effects,
                f.getDuration("time-limit", Duration.ZERO),
                f.getString("permission", null)
        );
    }

    public boolean isEnabled() {
        return enabled;
    }

    /** The translated difficulty name, or the raw one when there is no message for it. */
    public String difficultyLabel(Course course) {
        String translated = core.messages().stringOrNull("parkour.difficulty." + course.difficulty());
        return translated == null ? course.difficulty() : translated;
    }

    public int count() {
        return courses.size();
    }

    public Course get(String id) {
        return id == null ? null : courses.get(id.toLowerCase(Locale.ROOT));
    }

    public List<Course> all() {
        List<Course> out = new ArrayList<>(courses.values());
        // List.sort is stable, so courses of the same level keep their load order.
        out.sort(Comparator.comparingInt(Course::level));
        return out;
    }

    // ---------------------------------------------------------------------
    //  Course building
    // ---------------------------------------------------------------------

    /** Sets start or finish, appends or removes the last checkpoint, or clears all checkpoints. */
    public boolean setPoint(String id, String what, Location where) {
        String safe = Ids.file(id);
        if (safe == null) return false;
        ConfigFile f = core.configs().open(folder + "/" + safe + ".yml");
        // A file without an id key gets the defaults, so the first point set on a new id creates
        // an untimed CHECKPOINT course.
        if (!f.contains("id")) {
            f.set("id", safe);
            f.set("display-name", id);
            f.set("difficulty", "easy");
            f.set("level", 1);
            f.set("mode", "CHECKPOINT");
            f.set("time-limit", 0);
        }
        switch (what.toLowerCase(Locale.ROOT)) {
            case "start" -> f.set("start", LobbyService.formatLocation(where));
            case "finish" -> f.set("finish", LobbyService.formatLocation(where));
            // Appended in the order they are walked, which is the only order they can be read in.
            case "checkpoint" -> {
                List<String> list = new ArrayList<>(f.getStringList("checkpoints"));
                list.add(LobbyService.formatLocation(where));
                f.set("checkpoints", list);
            }
            case "undo" -> {
                List<String> list = new ArrayList<>(f.getStringList("checkpoints"));
                // With nothing to undo, returns false without writing the file.
                if (list.isEmpty()) return false;
                list.remove(list.size() - 1);
                f.set("checkpoints", list);
            }
            case "clear" -> f.set("checkpoints", List.of());
            default -> { return false; }
        }
        f.save();
        load();
        return true;
    }

    // ---------------------------------------------------------------------
    //  Course settings
    // ---------------------------------------------------------------------

    public boolean setMode(String id, String mode) {
        Mode parsed;
        try {
            parsed = Mode.valueOf(mode.toUpperCase(Locale.ROOT).replace('-', '_'));
        } catch (IllegalArgumentException e) {
            return false;
        }
        String safe = Ids.file(id);
        if (safe == null) return false;
        ConfigFile f = core.configs().open(folder + "/" + safe + ".yml");
        // Mode and time limit only change existing files. Only setPoint creates one.
        if (!f.exists()) return false;
        f.set("mode", parsed.name());
        f.save();
        load();
        return true;
    }

    /** Sets a time limit, or removes it for an empty value, "0", "off" or "illimitato". */
    public boolean setTimeLimit(String id, String raw) {
        String safe = Ids.file(id);
        if (safe == null) return false;
        ConfigFile f = core.configs().open(folder + "/" + safe + ".yml");
        if (!f.exists()) return false;
        if (raw != null && !raw.isBlank() && !raw.equals("0") && !raw.equalsIgnoreCase("off")
                && !raw.equalsIgnoreCase("illimitato")) {
            Duration parsed = TimeUtil.parse(raw);
            if (parsed != null && !parsed.isZero() && !parsed.isNegative()) {
                // The text as typed is stored, and getDuration reads it again on load.
                f.set("time-limit", raw);
                f.save();
                load();
                return true;
            }
            return false;
        }
        f.set("time-limit", 0);
        f.save();
        load();
        return true;
    }

    public boolean delete(String id) {
        // A live run on the deleted course ends here, and its effects are removed.
        Course course = courses.remove(id.toLowerCase(Locale.ROOT));
        if (course == null) return false;
        runs.entrySet().removeIf(e -> {
            if (!e.getValue().course.equals(course.id())) return false;
            Player p = Bukkit.getPlayer(e.getKey());
            if (p != null) clearEffects(p, course);
            return true;
        });
        String safe = Ids.file(course.id());
        if (safe == null) return false;
        File file = new File(core.configs().folder(folder), safe + ".yml");
        // The course is reported as deleted even when the file could not be removed. The warning
        // is then the only sign.
        if (file.exists() && !file.delete()) {
            core.log().warning("Cannot delete " + file.getName());
        }
        return true;
    }

    // ---------------------------------------------------------------------
    //  Runs
    // ---------------------------------------------------------------------

    /**
     * Progress is stored one past its value, because zero is what comes back for a key that was
     * never written: without the offset the first checkpoint would look like no progress at all.
     */
    private int savedCheckpoint(UUID player, Course course) {
        return (int) core.stats().cached(player, "parkour", "progress_" + course.id()) - 1;
    }

    private long savedElapsed(UUID player, Course course) {
        return core.stats().cached(player, "parkour", "elapsed_" + course.id());
    }

    /** Stores the reached checkpoint together with the elapsed time, so a resumed run keeps its clock. */
    private void saveProgress(UUID player, Run run, Course course) {
        if (!course.remembersProgress()) return;
        // A run with no checkpoint yet stores 0 here, which reads back as no progress. So begin()
        // starts such a run fresh and ignores the elapsed time saved beside it.
        core.stats().set(player, "parkour", "progress_" + course.id(), run.checkpoint + 1);
        core.stats().set(player, "parkour", "elapsed_" + course.id(), run.elapsed());
    }

    /** Forgets an attempt, so the next start is a clean one and not a resume. */
    private void clearProgress(UUID player, Course course) {
        core.stats().set(player, "parkour", "progress_" + course.id(), 0L);
        core.stats().set(player, "parkour", "elapsed_" + course.id(), 0L);
    }

    /** How far a saved attempt on a course has gone, or empty if there is none. */
    public String progressLabel(Player player, Course course) {
        if (!course.remembersProgress()) return "";
        int saved = savedCheckpoint(player.getUniqueId(), course);
        // Example: a stored 2 reads back as index 1 and shows "2/5" on a five-checkpoint course.
        return saved < 0 ? ""
                : (saved + 1) + "/" + course.checkpoints().size();
    }

    /** The course's time limit as text, or the "unlimited" message. */
    public String limitLabel(Course course) {
        return course.isTimed()
                ? TimeUtil.format(course.timeLimit())
                : core.messages().string("parkour.unlimited");
    }

    public boolean begin(Player player, Course course) {
        if (core.matches().of(player) != null) {
            core.messages().send(player, "parkour.not-in-match");
            return false;
        }
        if (course.permission() != null && !player.hasPermission(course.permission())) {
            core.messages().send(player, "parkour.locked");
            return false;
        }

        // Ends any earlier run first, which clears its effects and saves its progress. On the same
        // persistent course, the resume below then picks up where the player just left off. It
        // must come before runs.put, or it would remove the new run.
        quit(player, false);

        Run run = new Run(course.id(), System.currentTimeMillis(),
                course.start().clone());
        // Persistent courses pick up at the saved checkpoint with the saved clock.
        int resume = course.remembersProgress() ? savedCheckpoint(player.getUniqueId(), course) : -1;
        // The saved index can point past the list after checkpoints are undone or cleared. Such a
        // save starts fresh, and its saved time is not carried over.
        if (resume >= 0 && resume < course.checkpoints().size()) {
            run.checkpoint = resume;
            run.lastCheckpoint = course.checkpoints().get(resume).clone();
            // started is now, so elapsed() adds the new clock on top of the saved time.
            run.carried = savedElapsed(player.getUniqueId(), course);
            core.messages().send(player, "parkour.resumed",
                    "course", course.displayName(), "n", resume + 1,
                    "total", course.checkpoints().size(),
                    "time", TimeUtil.formatMillis(run.carried));
        } else {
            core.messages().send(player, "parkour.started",
                    "course", course.displayName(),
                    "checkpoints", course.checkpoints().size(),
                    "limit", limitLabel(course),
                    "best", bestOf(player, course));
        }
        runs.put(player.getUniqueId(), run);

        player.teleport(run.lastCheckpoint);
        // Zeroed after the teleport so the distance fallen so far does not count toward fall
        // damage.
        player.setFallDistance(0.0f);
        applyEffects(player, course);
        return true;
    }

    /** The course effects last for the whole run, without particles or icon. */
    private void applyEffects(Player player, Course course) {
        for (var eff : course.effects().entrySet()) {
            // A duration of -1 is Bukkit's infinite duration, so the effect stays until
            // clearEffects removes it.
            player.addPotionEffect(new PotionEffect(
                    eff.getKey(), -1, eff.getValue(), true, false, false));
        }
    }

    private void clearEffects(Player player, Course course) {
        // Removes every effect of these types, including one the player had from another source.
        for (var eff : course.effects().keySet()) player.removePotionEffect(eff);
    }

    public void quit(Player player, boolean announce) {
        Run run = runs.remove(player.getUniqueId());
        if (run == null) return;
        Course course = get(run.course);
        // When the course is gone, neither effects nor progress are handled.
        if (course != null) {
            clearEffects(player, course);
            saveProgress(player.getUniqueId(), run, course);
        }
        if (announce) core.messages().send(player, "parkour.left");
    }

    public boolean isRunning(Player player) {
        return runs.containsKey(player.getUniqueId());
    }

    public String courseOf(Player player) {
        Run run = runs.get(player.getUniqueId());
        return run == null ? null : run.course;
    }

    /** Back to the last checkpoint; the clock keeps running. */
    public void reset(Player player) {
        Run run = runs.get(player.getUniqueId());
        if (run == null) return;
        player.teleport(run.lastCheckpoint);
        player.setFallDistance(0.0f);
        core.messages().send(player, "parkour.reset");
    }

    /** Back to the start, and the clock with it. */
    public void restart(Player player) {
        Run run = runs.get(player.getUniqueId());
        if (run == null) return;
        Course course = get(run.course);
        if (course == null) return;
        // Only saved progress is cleared. The new Run resets checkpoint, carried time and
        // warnings, and the effects stay on.
        if (course.remembersProgress()) clearProgress(player.getUniqueId(), course);
        runs.put(player.getUniqueId(), new Run(
                course.id(), System.currentTimeMillis(), course.start().clone()));
        player.teleport(course.start());
        player.setFallDistance(0.0f);
        core.messages().send(player, "parkour.restarted");
    }

    // ---------------------------------------------------------------------
    //  Tick: checkpoints, finish line, falls
    // ---------------------------------------------------------------------

    private void tick() {
        if (runs.isEmpty()) return;
        // Iterates over a copy because quit(), remove() and the timeout restart all change the map
        // during the loop.
        for (var entry : new ArrayList<>(runs.entrySet())) {
            Player player = Bukkit.getPlayer(entry.getKey());
            Run run = entry.getValue();
            // Effects are not removed for a player who is offline.
            if (player == null || !player.isOnline()) {
                // The run ends; persistent courses keep its progress.
                Course course = get(run.course);
                if (course != null) saveProgress(entry.getKey(), run, course);
                runs.remove(entry.getKey());
                continue;
            }
            if (core.matches().of(player) != null) {
                quit(player, false);
                continue;
            }
            Course course = get(run.course);
            // A run whose course was deleted, or not reloaded, ends here without saving progress
            // or removing effects.
            if (course == null) { runs.remove(entry.getKey()); continue; }

            follow(player, run, course);
        }
    }

    private void follow(Player player, Run run, Course course) {
        Location at = player.getLocation();
        // Leaving the start's world ends the run through quit(), which saves persistent progress.
        if (at.getWorld() == null || !at.getWorld().equals(course.start().getWorld())) {
            quit(player, false);
            return;
        }

        // Checked before anything else, so a run that timed out cannot reach a checkpoint or the
        // finish in the same tick.
        if (course.isTimed() && checkClock(player, run, course)) return;

        // Without a configured fall-y, dropping ten blocks below the start counts as a fall.
        int fallY = course.fallY() == Integer.MIN_VALUE
                ? course.start().getBlockY() - 10
                : course.fallY();
        if (at.getY() < fallY) {
            core.stats().record(player.getUniqueId(), "parkour", "falls", 1);
            // The run is reset in place here. No saved progress needs clearing, because a one-shot
            // course never saves any.
            if (course.fallResetsToStart()) {
                // Back to a clean start: no checkpoint, and the clock starts again.
                run.checkpoint = -1;
                run.lastCheckpoint = course.start().clone();
                run.carried = 0L;
                run.started = System.currentTimeMillis();
                run.lastWarning = Integer.MAX_VALUE;
                core.messages().send(player, "parkour.fell-oneshot");
            } else {
                core.messages().send(player, "parkour.fell");
            }
            player.teleport(run.lastCheckpoint);
            player.setFallDistance(0.0f);
            // Returning keeps a fall from also reaching a checkpoint or the finish in the same
            // tick.
            return;
        }

        // Compared against the squared distance to avoid a square root: the default radius 1.5
        // gives 2.25.
        double radius2 = course.radius() * course.radius();

        // Checkpoints are taken one at a time, in order: reaching the third never counts as having
        // reached the second.
        int want = run.checkpoint + 1;
        // At most one checkpoint is taken per tick.
        if (want < course.checkpoints().size()) {
            Location point = course.checkpoints().get(want);
            if (near(at, point, radius2)) {
                run.checkpoint = want;
                run.lastCheckpoint = point.clone();
                // Written the moment it is reached and not kept until the end.
                saveProgress(player.getUniqueId(), run, course);
                core.stats().record(player.getUniqueId(), "parkour", "checkpoints_reached", 1);
                core.messages().send(player, "parkour.checkpoint",
                        "n", want + 1, "total", course.checkpoints().size(),
                        "time", TimeUtil.formatMillis(run.elapsed()));
                for (String cmd : course.checkpointCommands()) {
                    // The player name goes into the command in its sanitised form.
                    Bukkit.dispatchCommand(
                            Bukkit.getConsoleSender(),
                            cmd.replace("%player%", Ids.commandArgument(player.getName()))
                                    .replace("%course%", course.id())
                                    .replace("%checkpoint%", String.valueOf(want + 1)));
                }
                Sound s = Effects.sound("entity.experience_orb.pickup");
                if (s != null) player.playSound(at, s, 1f, 1.6f);
                if (showParticles) {
                    player.getWorld().spawnParticle(Particle.HAPPY_VILLAGER,
                            point.clone().add(0, 1, 0), 12, 0.4, 0.4, 0.4, 0);
                }
            }
        }

        // The finish only counts once every checkpoint has been reached.
        if (run.checkpoint >= course.checkpoints().size() - 1
                && near(at, course.finish(), radius2)) {
            finish(player, run, course);
        }
    }

    /**
     * Returns true when the time ran out and the run was restarted. The 60, 30 and 10 second
     * warnings are each sent once, walking down the marks.
     */
    private boolean checkClock(Player player, Run run, Course course) {
        // Example: a two-minute limit with 95,000 ms elapsed leaves 25,000 ms, shown as 25.
        long leftMs = course.timeLimit().toMillis() - run.elapsed();
        if (leftMs <= 0) {
            core.messages().send(player, "parkour.out-of-time",
                    "limit", TimeUtil.format(course.timeLimit()));
            if (course.remembersProgress()) clearProgress(player.getUniqueId(), course);
            // The old run is replaced, not reset, so checkpoint, carried time and lastWarning all
            // start over. The effects stay on, since the course is the same.
            runs.put(player.getUniqueId(),
                    new Run(course.id(), System.currentTimeMillis(),
                            course.start().clone()));
            player.teleport(course.start());
            player.setFallDistance(0.0f);
            Sound timeout = Effects.sound("entity.villager.no");
            if (timeout != null) player.playSound(player.getLocation(), timeout, 1f, 0.8f);
            return true;
        }
        // Whole seconds rounded down: 60,999 ms left counts as 60, so the 60 mark fires with just
        // under 61 seconds left.
        int leftSec = (int) (leftMs / 1000L);
        // At most one warning is sent per tick, because of the break. A run that starts with 25
        // seconds left gets the 60 mark on one tick and the 30 mark on the next, each showing 25
        // or 24.
        for (int mark : new int[] {60, 30, 10}) {
            if (leftSec <= mark && run.lastWarning > mark) {
                run.lastWarning = mark;
                core.messages().send(player, "parkour.time-warning", "time", leftSec);
                break;
            }
        }
        // Sent every tick for the last 30 seconds, separately from the one-off warnings.
        if (leftSec <= 30) {
            player.sendActionBar(core.messages().component(player, "parkour.time-left", "time", leftSec));
        }
        return false;
    }

    private boolean near(Location at, Location point, double radius2) {
        if (point == null || at.getWorld() == null || !at.getWorld().equals(point.getWorld())) {
            return false;
        }
        // The world check above keeps distanceSquared from being called across worlds, which
        // Bukkit rejects with an exception.
        return at.distanceSquared(point) <= radius2;
    }

    private void finish(Player player, Run run, Course course) {
        runs.remove(player.getUniqueId());
        clearEffects(player, course);
        long millis = run.elapsed();
        // Stored in whole seconds, at least one, since zero stands for no time recorded.
        long seconds = Math.max(1L, millis / 1000L);

        UUID uuid = player.getUniqueId();
        long previous = core.stats().cached(uuid, "parkour", "best_" + course.id());
        // Read before recordBest overwrites the stored best. Zero means there is no earlier time,
        // so any finish is then a record.
        boolean record = previous == 0 || seconds < previous;

        core.stats().record(uuid, "parkour", "parkour_completed", 1);
        core.stats().record(uuid, "parkour", "completed_" + course.id(), 1);
        core.stats().recordBest(uuid, "parkour", "best_" + course.id(), seconds, true);
        if (course.remembersProgress()) clearProgress(uuid, course);

        // Zero or negative rewards are skipped.
        if (course.coins() > 0) core.profiles().addCoins(uuid, course.coins());
        if (course.xp() > 0) core.profiles().addXp(uuid, course.xp());
        for (String cmd : course.commands()) {
            // The player name goes into the command in its sanitised form.
            String resolved = cmd
                    .replace("%player%", Ids.commandArgument(player.getName()))
                    .replace("%course%", course.id())
                    .replace("%time%", String.valueOf(seconds));
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), resolved);
        }

        core.messages().send(player, "parkour.finished",
                "course", course.displayName(),
                "time", TimeUtil.formatMillis(millis),
                "coins", course.coins(),
                "xp", course.xp());
        if (record) {
            // This time is shown to the millisecond, the previous one from the whole seconds
            // stored.
            core.messages().send(player, "parkour.record",
                    "time", TimeUtil.formatMillis(millis),
                    "previous", previous == 0
                            ? "-" : TimeUtil.format(
                            Duration.ofSeconds(previous)));
        }

        Sound s = Effects.sound("ui.toast.challenge_complete");
        if (s != null) player.playSound(player.getLocation(), s, 1f, 1f);
        if (showParticles) {
            player.getWorld().spawnParticle(Particle.TOTEM_OF_UNDYING,
                    player.getLocation().add(0, 1, 0), 40, 0.5, 0.8, 0.5, 0.2);
        }
    }

    /** Best time for one player on one course, or "-" if there is none. */
    public String bestOf(Player player, Course course) {
        long best = core.stats().cached(player.getUniqueId(), "parkour", "best_" + course.id());
        return best <= 0 ? "-"
                : TimeUtil.format(Duration.ofSeconds(best));
    }

    public boolean hasCompleted(Player player, Course course) {
        return core.stats().cached(player.getUniqueId(), "parkour", "completed_" + course.id()) > 0;
    }

    /** Checkpoint progress of the current run, or empty without one. */
    public String progressOf(Player player) {
        Run run = runs.get(player.getUniqueId());
        if (run == null) return "";
        Course course = get(run.course);
        if (course == null) return "";
        // Before the first checkpoint this shows "0/N".
        return (run.checkpoint + 1) + "/" + course.checkpoints().size();
    }

    /** Elapsed time of the current run, or empty without one. */
    public String timeOf(Player player) {
        Run run = runs.get(player.getUniqueId());
        if (run == null) return "";
        return TimeUtil.formatMillis(run.elapsed());
    }

    /** What is left of the clock, or empty for a run that is not against one. */
    public String timeLeftOf(Player player) {
        Run run = runs.get(player.getUniqueId());
        if (run == null) return "";
        Course course = get(run.course);
        if (course == null || !course.isTimed()) return "";
        // Clamped at zero, since the clock can pass the limit before the next tick notices.
        long left = Math.max(0L, course.timeLimit().toMillis() - run.elapsed());
        return TimeUtil.formatMillis(left);
    }

    public void stop() {
        // Persistent courses keep the progress of runs still going at shutdown.
        releaseRuns();
        runs.clear();
    }

    /** Saves progress and removes course effects of every live run, without clearing the map. */
    private void releaseRuns() {
        for (var e : runs.entrySet()) {
            Course course = get(e.getValue().course);
            if (course == null) continue;
            saveProgress(e.getKey(), e.getValue(), course);
            Player player = Bukkit.getPlayer(e.getKey());
            if (player != null) clearEffects(player, course);
        }
    }
}
