package net.lorletix.games.core.task;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * task scheduling that works on Paper and Folia.
 * gameplay must run on the right thread, async work (db, io) on a virtual-thread executor.
 */
public final class Scheduler {

    /**
     * the folia scheduler is reached by reflection, so only its method names and parameter types
     * bind this class to it.
     */
    private final Plugin plugin;
    private final boolean folia;
    /**
     * holds only the paper tasks from later() and repeating(); sync() tasks and every folia task
     * are never added, so shutdown() cannot cancel them.
     */
    private final List<BukkitTask> tracked = new ArrayList<>();
    /**
     * one virtual thread per submitted task, so blocking db or io calls here never hold a pooled
     * thread or the server thread.
     */
    private final ExecutorService io = Executors.newVirtualThreadPerTaskExecutor();

    public Scheduler(Plugin plugin) {
        this.plugin = plugin;
        this.folia = detectFolia();
    }

    private static boolean detectFolia() {
        try {
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return true;
        } catch (ClassNotFoundException ignored) {
            return false;
        }
    }

    public boolean isFolia() {
        return folia;
    }

    /** runs on the main thread (global region on folia). */
    public void sync(Runnable task) {
        if (folia) {
            runGlobal(task, 1L);
            return;
        }
        // on paper a caller already on the main thread runs the task inline, before sync()
        // returns; on folia it always waits at least one tick.
        if (Bukkit.isPrimaryThread()) {
            task.run();
        } else {
            Bukkit.getScheduler().runTask(plugin, task);
        }
    }

    /** runs on the main thread after `delayTicks`. */
    public void later(long delayTicks, Runnable task) {
        if (folia) {
            // delays below 1 are raised to 1 tick, so 0 or a negative value still waits one tick
            // on both platforms.
            runGlobal(task, Math.max(1L, delayTicks));
            return;
        }
        BukkitTask handle = Bukkit.getScheduler().runTaskLater(plugin, task, Math.max(1L, delayTicks));
        track(handle);
    }

    /** runs on the main thread every `periodTicks`, returns a task to cancel (null on folia). */
    public BukkitTask repeating(long periodTicks, Runnable task) {
        if (folia) {
            // folia has no legacy scheduler: repeat on the global region instead.
            runGlobalRepeating(task, Math.max(1L, periodTicks));
            return null;
        }
        // the first run comes 1 tick after scheduling, then every periodTicks (minimum 1).
        BukkitTask handle = Bukkit.getScheduler().runTaskTimer(
                plugin, task, 1L, Math.max(1L, periodTicks));
        track(handle);
        return handle;
    }

    /** runs on the thread that owns the entity (folia-safe). */
    public void atEntity(Entity entity, Runnable task) {
        if (!folia) {
            sync(task);
            return;
        }
        try {
            Object entityScheduler = entity.getClass().getMethod("getScheduler").invoke(entity);
            var run = entityScheduler.getClass().getMethod(
                    "run", Plugin.class, Consumer.class, Runnable.class);
            run.invoke(entityScheduler, plugin, (Consumer<Object>) o -> task.run(), null);
        } catch (Exception e) {
            // fallback: global thread
            sync(task);
        }
    }

    /** runs on the thread that owns the location (folia-safe). */
    public void atLocation(Location location, Runnable task) {
        if (!folia) {
            sync(task);
            return;
        }
        try {
            Object regionScheduler = Bukkit.class.getMethod("getRegionScheduler").invoke(null);
            var run = regionScheduler.getClass().getMethod(
                    "run", Plugin.class, Location.class, Consumer.class);
            run.invoke(regionScheduler, plugin, location, (Consumer<Object>) o -> task.run());
        } catch (Exception e) {
            sync(task);
        }
    }

    private void runGlobal(Runnable task, long delayTicks) {
        try {
            Object global = Bukkit.class.getMethod("getGlobalRegionScheduler").invoke(null);
            var run = global.getClass().getMethod(
                    "runDelayed", Plugin.class, Consumer.class, long.class);
            run.invoke(global, plugin, (Consumer<Object>) o -> task.run(), delayTicks);
        } catch (Exception e) {
            // if the global region scheduler cannot be reached, the task runs at once on the
            // calling thread.
            task.run();
        }
    }

    private void runGlobalRepeating(Runnable task, long periodTicks) {
        try {
            Object global = Bukkit.class.getMethod("getGlobalRegionScheduler").invoke(null);
            var run = global.getClass().getMethod(
                    "runAtFixedRate", Plugin.class, Consumer.class, long.class, long.class);
            run.invoke(global, plugin, (Consumer<Object>) o -> task.run(), 1L, periodTicks);
        } catch (Exception ignored) {
            plugin.getLogger().warning("Folia scheduler unavailable: falling back to the standard one.");
        }
    }

    // ---- async ----

    public void async(Runnable task) {
        io.execute(task);
    }

    /** runs blocking work async and returns its future. */
    public <T> CompletableFuture<T> supplyAsync(Supplier<T> supplier) {
        return CompletableFuture.supplyAsync(supplier, io);
    }

    public CompletableFuture<Void> runAsync(Runnable task) {
        return CompletableFuture.runAsync(task, io);
    }

    /** runs blocking work async, then goes back to the main thread with the result. */
    public <T> void asyncThenSync(Supplier<T> work, Consumer<T> then) {
        // if work throws, thenAccept is skipped and the exception is logged, so then never runs.
        supplyAsync(work).thenAccept(result -> sync(() -> then.accept(result)))
                .exceptionally(e -> {
                    plugin.getLogger().log(Level.SEVERE, "Async task failed", e);
                    return null;
                });
    }

    // ---- lifecycle ----

    private void track(BukkitTask task) {
        if (task != null) {
            tracked.removeIf(t -> t.isCancelled()
                    || (!Bukkit.getScheduler().isQueued(t.getTaskId())
                    && !Bukkit.getScheduler().isCurrentlyRunning(t.getTaskId())));
            tracked.add(task);
        }
    }

    public void shutdown() {
        for (BukkitTask task : tracked) {
            try {
                task.cancel();
            } catch (Exception ignored) {
            }
        }
        tracked.clear();
        // stops new async submissions and waits for those queued or running (the final saves),
        // so the database is closed after them.
        io.shutdown();
        try {
            io.awaitTermination(30, java.util.concurrent.TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** current TPS, 20 when unavailable. */
    public double tps() {
        try {
            double[] tps = Bukkit.getTPS();
            // index 0 is the one-minute average; the catch also covers servers where getTPS does
            // not exist.
            return tps.length > 0 ? tps[0] : 20.0;
        } catch (Throwable ignored) {
            return 20.0;
        }
    }
}
