/* Stand-in of the Paper server API (Paper cannot be had here): written from the plug-in's callers. */
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** A scheduled task: runs when its due tick comes, again every period ticks when period > 0. */
public class BukkitTask {

    private final int taskId;
    private final Plugin owner;
    final Runnable task;
    final long period;
    long due;
    boolean done;
    private volatile boolean cancelled;

    BukkitTask(int taskId, Plugin owner, Runnable task, long due, long period) {
        this.taskId = taskId;
        this.owner = owner;
        this.task = task;
        this.due = due;
        this.period = period;
    }

    public int getTaskId() {
        return taskId;
    }

    public Plugin getOwner() {
        return owner;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void cancel() {
        cancelled = true;
    }
}
