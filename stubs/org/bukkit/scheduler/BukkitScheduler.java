package org.bukkit.scheduler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.bukkit.plugin.Plugin;

/**
 * Stand-in for Bukkit's scheduler, counted in ticks: a task runs on the tick thread
 * once its delay has passed (at least one tick), and again each period; an
 * asynchronous task runs at once on another thread.
 */
public class BukkitScheduler {

    private final List<BukkitTask> tasks = new CopyOnWriteArrayList<>();
    private final ExecutorService async = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "Scheduler async");
        thread.setDaemon(true);
        return thread;
    });
    private volatile long currentTick;

    public BukkitTask runTask(Plugin plugin, Runnable task) { return runTaskTimer(plugin, task, 0, -1); }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return runTaskTimer(plugin, task, delay, -1); }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        BukkitTask scheduled = new BukkitTask(plugin, task, currentTick + Math.max(1, delay), period);
        tasks.add(scheduled);
        return scheduled;
    }

    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        BukkitTask scheduled = new BukkitTask(plugin, task, currentTick, -1);
        async.execute(() -> {
            if (!scheduled.isCancelled()) run(scheduled);
        });
        return scheduled;
    }

    public void cancelTasks(Plugin plugin) {
        for (BukkitTask task : tasks) if (task.owner == plugin) task.cancel();
    }

    /** One server tick: runs the tasks that are due. */
    public void tick() {
        currentTick++;
        for (BukkitTask task : tasks) {
            if (task.isCancelled()) {
                tasks.remove(task);
            } else if (task.nextTick <= currentTick) {
                run(task);
                if (task.period > 0) task.nextTick = currentTick + task.period;
                else tasks.remove(task);
            }
        }
    }

    private static void run(BukkitTask task) {
        try {
            task.task.run();
        } catch (Throwable e) {
            new IllegalStateException("A task generated an exception", e).printStackTrace();
        }
    }
}
