package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** Stand-in for Bukkit's BukkitTask: a scheduled task, until it is cancelled. */
public class BukkitTask {

    /**
     * Bukkit's BukkitTask is an interface with getTaskId, getOwner and isSync; this class offers
     * only cancel and isCancelled.
     */
    final Plugin owner;
    final Runnable task;
    final long period;
    long nextTick;
    private volatile boolean cancelled;

    BukkitTask(Plugin owner, Runnable task, long nextTick, long period) {
        this.owner = owner;
        this.task = task;
        this.nextTick = nextTick;
        this.period = period;
    }

    public void cancel() { cancelled = true; }

    public boolean isCancelled() { return cancelled; }
}
