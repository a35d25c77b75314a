/* Stand-in of the Paper server API (Paper cannot be had here): written from the plug-in's callers. */
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.plugin.Plugin;

/**
 * Main-thread tasks by due tick. {@link #tick()} advances the tick counter by one and runs every
 * task due by then, in the order they were scheduled; a task scheduled now runs on a later tick.
 */
public class BukkitScheduler {

    private final List<BukkitTask> tasks = new ArrayList<>();
    private long currentTick;
    private int nextId = 1;
    private BukkitTask running;

    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 0L, 0L);
    }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, 0L);
    }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, Math.max(1L, period));
    }

    private synchronized BukkitTask schedule(Plugin plugin, Runnable task, long delay, long period) {
        if (plugin == null || task == null) throw new IllegalArgumentException("plugin and task are required");
        BukkitTask scheduled = new BukkitTask(nextId++, plugin, task, currentTick + Math.max(1L, delay), period);
        tasks.add(scheduled);
        return scheduled;
    }

    /** Cancels every task of the plug-in (done when it is disabled). */
    public synchronized void cancelTasks(Plugin plugin) {
        for (BukkitTask task : tasks) {
            if (task.getOwner() == plugin) task.cancel();
        }
    }

    /** Whether the task still waits to run (again): neither done nor cancelled. */
    public synchronized boolean isQueued(int taskId) {
        return tasks.stream().anyMatch(t -> t.getTaskId() == taskId && !t.done && !t.isCancelled());
    }

    /** Whether the task is the one running now. */
    public synchronized boolean isCurrentlyRunning(int taskId) {
        return running != null && running.getTaskId() == taskId;
    }

    public synchronized long currentTick() {
        return currentTick;
    }

    /** Advances one tick and runs the sync tasks due by it. Call it from the main thread. */
    public void tick() {
        List<BukkitTask> due = new ArrayList<>();
        long now;
        synchronized (this) {
            now = ++currentTick;
            tasks.removeIf(t -> t.done || t.isCancelled());
            for (BukkitTask task : tasks) {
                if (task.due <= now) due.add(task);
            }
        }
        due.sort(Comparator.comparingLong((BukkitTask t) -> t.due).thenComparingInt(BukkitTask::getTaskId));
        for (BukkitTask task : due) {
            if (task.isCancelled()) continue;
            synchronized (this) {
                running = task;
            }
            try {
                task.task.run();
            } catch (Throwable failure) {
                org.bukkit.Bukkit.getServer().print("[WARNING] Task #" + task.getTaskId() + " for "
                        + task.getOwner().getName() + " generated an exception: " + failure);
                failure.printStackTrace();
            }
            synchronized (this) {
                running = null;
                if (task.period > 0 && !task.isCancelled()) task.due = now + task.period;
                else task.done = true;
            }
        }
        synchronized (this) {
            tasks.removeIf(t -> t.done || t.isCancelled());
        }
    }
}
